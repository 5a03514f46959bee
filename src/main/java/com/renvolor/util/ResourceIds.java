/*
 * Looks up Android resource ids by name through reflection over a package's generated R class,
 * returning 0 when the package, type or name can't be found.
 */
package com.renvolor.util;

public class ResourceIds {
	/**
	 * The one-argument getters use this package. With its default empty value the lookup for ".R"
	 * fails and they return 0, so setRPackage must be called first.
	 */
	private static String rPackage = "";

	public static String getRPackage() {
		return rPackage;
	}

	public static void setRPackage(String rPackage) {
		ResourceIds.rPackage = rPackage;
	}

	public static int getStringId(String resName){
		return findResourceId(rPackage, "string", resName);
	}

	public static int getLayoutId(String resName){
		return findResourceId(rPackage, "layout", resName);
	}

	public static int getDrawableId(String resName){
		return findResourceId(rPackage, "drawable", resName);
	}
	
	public static int getStringId(String pkg, String resName){
		return findResourceId(pkg, "string", resName);
	}

	public static int getLayoutId(String pkg, String resName){
		return findResourceId(pkg, "layout", resName);
	}

	public static int getDrawableId(String pkg, String resName){
		return findResourceId(pkg, "drawable", resName);
	}
	
	public static int findResourceId(String packageName, String type, String name){
		int id = 0;
		if(packageName == null || type == null || name == null)
			return id;

		Class<?>[] rClass = null;
		try {
			rClass = Class.forName(packageName + ".R").getClasses();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return id;
		}

		Class<?> tempClass = null;
		for(int i = 0; i < rClass.length; ++i){
			// Nested class names have the form "pkg.R$layout", so parts[1] is the resource type.
			String[] parts = rClass[i].getName().split("\\$");
			if(parts[1].equals(type)){
				tempClass = rClass[i];
				break;
			}
		}
		
		try {
			if(tempClass != null){
				// The field is static, so the object passed to getInt is not used.
				id = tempClass.getField(name).getInt(tempClass);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		return id;
	}
}
