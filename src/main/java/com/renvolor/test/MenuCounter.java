/*
 * Counts how often each name occurs in a text file of key=value lines, then prints every name with
 * its count, highest count first. countFile reads the lines and adds to the shared static counts
 * map. scanDirectory walks a directory tree and calls countFile for each .txt file, so every file
 * read adds to the same totals. main counts one fixed file, sorts a copy of the map's entries by
 * count and prints them.
 */
package com.renvolor.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class MenuCounter {

	/**
	 * Shared by every countFile call in the run, so counts add up across files and are never
	 * reset.
	 */
	private static Map<String, Integer> counts = new HashMap<String, Integer>();
	
	public static void main(String[] args) {

		try {
			countFile("d:\\devuser\\Virtual Machines\\share\\data\\device\\menu.txt");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        List<Map.Entry<String,Integer>> infoIds = new LinkedList<Map.Entry<String,Integer>>(counts.entrySet());  
        // Collections.sort is stable, so names with equal counts keep the HashMap's iteration
        // order.
        Collections.sort(infoIds, new Comparator<Map.Entry<String,Integer>>() { 
        	@Override
        	public int compare(Map.Entry<String,Integer> objA, Map.Entry<String,Integer> objB) { 
        		// for descending:  B, A
        		return objB.getValue().compareTo(objA.getValue());
        	} 
        }); 
        
        ListIterator<Map.Entry<String,Integer>> iterator = infoIds.listIterator();
        while(iterator.hasNext()) {
        	Map.Entry<String, Integer> entry = iterator.next();
        	System.out.printf("%s  %d\n", entry.getKey(), entry.getValue());
        }
        System.out.printf("finished");
        
    }

    private static void scanDirectory(String directoryName) throws IOException {
        File directory = new File(directoryName);
        // get all the files from a directory
        File[] fList = directory.listFiles();
        
        for (int i = 0; i < fList.length; i++) {
            if (fList[i].isFile()) {
                // Only .txt files are counted, and every subdirectory is walked recursively.
                if (fList[i].getName().endsWith(".txt")) {
                	countFile(fList[i].getPath());
                }
                
            } else {
            	scanDirectory(fList[i].getPath());
            }
        }
    }

    public static void countFile(String inFile) throws IOException {
    	File file = new File(inFile);
    	
    	if (file.isFile()) {
    		BufferedReader reader = new BufferedReader(new FileReader(file));
    		String tempString = null;
    		
			while ((tempString = reader.readLine()) != null) {
				if (!tempString.isEmpty()) {
					// For "item=Open menu", temp[1] is "Open menu" and the counted name is "Open".
					// A line like "key=" splits to one element, because trailing empty strings are
					// dropped, so it is skipped.
					String temp[] = tempString.split("=");	
					if (temp.length >= 2) {
						String temp2[] = temp[1].split(" ");

						// The message only reports the line: the first word is still counted when
						// the value has no space.
						if (temp2.length < 2) {
							System.out.println("parse error : " + file.getName());
						}
						
						String name = temp2[0].trim();
						// A name's first sighting stores 1; each later one adds 1.
						if (!counts.containsKey(name))
							counts.put(name, 1);
						else {
							int i = counts.get(name);
							counts.put(name, i+1);
						}
					}
				}
			}
			reader.close();
		}
    }
}
