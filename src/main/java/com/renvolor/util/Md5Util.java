/*
 * Computes the lowercase hex MD5 of a string's UTF-8 bytes. Both methods return the input
 * unchanged when it is null or empty, or when hashing throws; md5NonBlank also skips
 * whitespace-only input.
 */
package com.renvolor.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	public static String md5(String s) {
	    if (s == null || s.equals(""))
	    	return s;
	    
	    try { 
	            // Create MD5 Hash 
	            MessageDigest digest = java.security.MessageDigest 
	                    .getInstance("MD5"); 
	             
	            char hexChars[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'}; 
	             
	            byte[] bytes = digest.digest(s.getBytes("UTF8")); 
	             
	            StringBuffer buf = new StringBuffer(); 
	             
	            // Each byte gives two characters, high nibble first. Byte 0xAB masks to 171, so
	            // 171 / 16 = 10 gives 'a' and 171 % 16 = 11 gives 'b'. The mask keeps negative
	            // bytes in 0 to 255.
	            for (int i = 0; i < bytes.length; i++) { 
	                    buf.append(hexChars[(bytes[i] & 0xff) / 16]); 
	                    buf.append(hexChars[(bytes[i] & 0xff) % 16]); 
	            } 
	             
	            // Return the hex value 
	            return buf.toString(); 
	
	    } catch (NoSuchAlgorithmException nsae) { 
	    } catch (Exception e) { 
	    	
	    } 
	    return s; 

	} // md5 
	
	public static String md5NonBlank(String s) { 

	    if (s == null || s.trim().equals(""))
	    	return s;
	    
	    try { 
	            // Create MD5 Hash 
	            MessageDigest digest = java.security.MessageDigest 
	                    .getInstance("MD5"); 
	            
	            char hexChars[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'}; 
	             
	            byte[] bytes = digest.digest(s.getBytes("UTF8")); 
	             
	            StringBuilder buf = new StringBuilder(); 
	             
	            for (int i = 0; i < bytes.length; i++) { 
	            		// Shift and mask give the same two characters as division and remainder do
	            		// in md5.
	            		buf.append(hexChars[(bytes[i] & 0xf0) >>> 4]);
	            		buf.append(hexChars[bytes[i] & 0xf]);
	            } 
	             
	            // Return the hex value 
	            return buf.toString(); 
	
	    } catch (NoSuchAlgorithmException nsae) { 
	    } catch (Exception e) { 
	    	
	    } 
	    return s; 

	}
}
