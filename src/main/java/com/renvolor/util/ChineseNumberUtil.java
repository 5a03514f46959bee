/*
 * Converts between Chinese numerals and ints. chineseToInt scans left to right, building each term
 * in a multiplier and adding it to the result when the next digit starts. intToChinese maps digits
 * to characters, inserts place units, then collapses zeros and trims the output. isDigits checks
 * for ASCII digits.
 */
package com.renvolor.util;

public class ChineseNumberUtil {
	/**
	 * Characters in neither table, such as "零", are skipped. For "一百零五": "一" sets multiplier to 1,
	 * "百" makes it 100, and "五" adds 100 to result and sets 5. The last character then adds 5,
	 * giving 105. Empty input returns 0.
	 */
	public static int chineseToInt(String input){
		char[] nums = {'一','二','三','四','五','六','七','八','九'};
		char[] digits = {'十','百','千','万','亿'};
		int multiplier = 1;
		int one = 0;
		int result = 0;
		for(int i = 0; i < input.length(); ++i){
			char chr = input.charAt(i);
			boolean digit = true;
			for(int k = 0; k < nums.length; ++k){
				if(chr == nums[k]){
					digit = false;
					if(one != 0){
						result += multiplier;
						one = 0;
					}
					multiplier = k + 1;
					break;
				}
			}
			
			if(digit){
				for(int k = 0; k < digits.length; ++k){
					if(chr == digits[k]){
						switch(k){
						case 0: multiplier *= 10; break;
						case 1: multiplier *= 100; break;
						case 2: multiplier *= 1000; break;
						// "万" folds everything below a hundred million, plus the pending term,
						// into the multiplier times ten thousand.
						case 3: multiplier = (result % 100000000 + multiplier) * 10000; result -= result % 100000000; break;
						case 4: multiplier = (result + multiplier) * 100000000; result = 0; break;
						default: multiplier *= 10; break;
						}
						one++;
					}
				}
			}
			
			if(i == input.length() - 1)
				result += multiplier;
		}	
		return result;
	}
	
	/**
	 * value needs to be non-negative with at most nine digits, since a '-' fails parseInt and ePos
	 * holds nine units. For 100005 the text with units reads "一十万零万零千零百零十五个" and ends as "十万零五".
	 */
	public static String intToChinese(int value){	//value为整型数
		String[] hanArr = { "零", "一", "二", "三", "四", "五", "六", "七", "八","九" }; //数字0~9
		String[] ePos = { "个", "十", "百", "千", "万", "十", "百", "千", "亿" }; //权位
				
		String valStr = String.valueOf(value); //转成字符串
		StringBuffer sb = new StringBuffer();
		//逐个替换成汉字
		for (int i = 0; i < valStr.length(); i++) {
		    sb.append(hanArr[Integer.parseInt(String.valueOf(valStr
		                    .charAt(i)))]);
		}
		//加权位
		int len = String.valueOf(sb).length();
		int posIndex = 0;
		// Inserting from the right puts one unit after each digit, with ePos[0] after the last
		// one.
		while (len > 0) {
		    sb = sb.insert(len, ePos[posIndex]);
		    len--;
		    posIndex++;
		}
		
		//合并有序的零，去掉无序的零
		String t = "";
	    String st = sb.toString();
	    String preChar = "";
	    String nexChar = "";
	    char zero = '零';
	    
		// Digits and units alternate, so the text is walked in pairs. A zero drops its unit, except
		// "万" when digits above it in its section are non-zero, and consecutive zeros merge.
		for (int ind = 0; ind < st.length(); ind += 2) {
	        preChar = st.substring(ind, ind + 1);
	        nexChar = st.substring(ind + 1, ind + 2);
	        if (preChar.equals(String.valueOf(zero))) {
	            String head = t.endsWith(preChar) ? t.substring(0, t.length() - 1) : t;
	            if (nexChar.equals("万") && head.length() > 0 && !head.endsWith("亿"))
	                t = head + nexChar;
	            else if (!t.endsWith(preChar))
	                t += preChar;
	        } else {
	            t += preChar;
	            t += nexChar;
	        }
	    }
		
		if(t.startsWith("一十"))
			t = "十" + t.substring(2);
		if(t.charAt(t.length() - 1) == '个')
			t = t.substring(0, t.length() - 1);
		
		if(t.charAt(t.length() - 1) == zero && t.length() > 1)
			t = t.substring(0, t.length() - 1);
	  
	    return t;  	
	}
	
	/**
	 * Empty input returns true.
	 */
	public static boolean isDigits(String input){
		boolean digit = true;
		for(int i = 0; i < input.length(); ++i){
			char chr = input.charAt(i);
			if(chr < '0' || chr > '9')
			{
				digit = false;
				break;
			}
		}
		
		return digit;
	}
	
	public static void main(String[] args){
		int i = ChineseNumberUtil.chineseToInt("十一");
		System.out.println(i);
		
		String s = ChineseNumberUtil.intToChinese(50500);
		System.out.println(s);
		
		for(int k = 0; k < 200; k++){
			s = ChineseNumberUtil.intToChinese(k);
			System.out.println(s);
		}

	}
}
