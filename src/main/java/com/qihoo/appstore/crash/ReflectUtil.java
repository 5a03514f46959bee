package com.qihoo.appstore.crash;

import java.lang.reflect.Method;

/**
 * Reflection helpers that return null instead of throwing.
 */
public class ReflectUtil
{
    /**
     * The named method of the named class, made accessible, or null when either is missing.
     */
    public static Method getMethod(String className, String methodName, Class<?>... parameterTypes)
    {
        try
        {
            Method method = Class.forName(className).getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    /**
     * Calls the method on the target (null for a static method); null when the method is null or
     * the call throws.
     */
    public static Object invoke(Object target, Method method, Object... args)
    {
        if (method == null)
        {
            return null;
        }
        try
        {
            return method.invoke(target, args);
        }
        catch (Throwable e)
        {
            return null;
        }
    }
}
