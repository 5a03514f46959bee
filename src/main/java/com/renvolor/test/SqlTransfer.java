/*
 * Converts SQL dump text files in one directory into a flat button listing. transferSql runs three
 * steps in a fixed order: it parses the INSERT tuples of client_device.txt into the devices
 * vector, marks the ids listed in device_ids.txt as selected, then reads buttons.txt and writes
 * buttons4.txt. Steps two and three depend on step one because they look devices up through
 * findDevice, which searches that vector. ButtonEntry.decodeProtocol rewrites each button's
 * protocol and code before it is written. The static helpers cover file and directory setup,
 * copying, name sanitising and key label mapping, and main runs the conversion on the default
 * directory.
 */
package com.renvolor.test;

import android.annotation.SuppressLint;

import com.renvolor.DeviceManager;
import com.renvolor.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Vector;

public class SqlTransfer {
	
	/**
	 * Default input directory, written with Windows separators; it must end in a separator because
	 * file names are appended to it directly.
	 */
	static String sqlPath = "D:\\remote\\data\\SQL\\";
	/**
	 * Shared by every resetFile call; it grows only when a file already existed and was deleted.
	 */
	static int deletedCount=0;
	/**
	 * Filled in file order by step one; findDevice relies on the ids being strictly ascending.
	 */
	Vector<DeviceEntry> devices;
	Vector<ButtonEntry> buttons;
	
	// Find the device with the given id, searching backward from index id-1
	DeviceEntry findDevice(int id){
		
		// With strictly ascending positive ids, the device with id n sits at index n-1 or earlier,
		// so the search starts there and only moves backward. Example with ids [1,2,4,5]: id 5
		// gives index 4, which is clamped to 3 and matches. Id 4 starts at index 3 (id 5), steps
		// back to index 2 and matches. Id 3 steps back from id 4 to id 2 and then returns null.
		int index=id-1;
		if(index>=devices.size())
			index=devices.size()-1;
		// An empty list, or an id of zero or below, leaves the index negative, so there is no
		// match.
		if(index<0)
			return null;
		DeviceEntry cur=devices.get(index);
		// Stops at the first entry whose id is not above the target, or at index 0.
		while(cur.deviceId>id&&index>0){
			index--;
			cur=devices.get(index);
		}
		if(cur.deviceId!=id)
			cur=null;
		return cur;
	}
	
	/**
	 * Runs the three conversion steps in order. Any exception in any step is caught by the outer
	 * handler, which also skips every step after it, so a bad line in device_ids.txt means
	 * buttons4.txt is never written.
	 */
	@SuppressLint("Assert")
	public void transferSql(String sqlPath){
		
		new HashMap<String, String>();
		//1. table client_device
		try{
			String filePath = sqlPath + "client_device.txt";
			File tmpFile=new File(filePath);
			if(tmpFile.exists()){
				devices = new Vector<DeviceEntry>();
				String line;
				InputStream instream;
				instream = new FileInputStream(filePath);
				BufferedReader reader=new BufferedReader(new InputStreamReader(instream));
				try{
				
				// A single INSERT line can hold many value tuples, and the inner loop takes them
				// one at a time.
				while((line=reader.readLine())!=null){
					if(line.contains("INSERT INTO")){
						//parse out the device sql records
						int index=line.indexOf('(');
						// Keeps the text from the first "(" onward, so that the line starts at the
						// first tuple.
						line=line.substring(index,line.length());
						int index2;
						String record;
						// Each pass removes one tuple. The length test ends the loop once only a
						// short tail is left.
						while(line!=null&&line.length()>5){
							// Device tuples have eleven fields, so the eleventh comma outside
							// quotes is the one after the tuple's ")". For the last tuple no such
							// comma exists, the line length is returned, and the trailing ");" is
							// dropped by the -2.
							index2=findNthComma(line,11);
							// Skips the leading "(" and drops the ")" and the separator, for
							// example "(1,'x'),(" becomes "1,'x'".
							record=line.substring(1, index2-2);
							// After splitting on quotes, the odd indices hold the quoted strings
							// and the even indices hold the unquoted text between them, with its
							// commas.
							String[] params=record.split("'");
							// An escaped quote (\') also splits the brand, leaving a trailing
							// backslash. The two pieces are joined with a real quote, for example
							// "O\" and "Neil" become "O'Neil", and the later pieces move left by
							// one.
							if(params[1].charAt(params[1].length()-1)=='\\'){
								//the brand contains an escaped "'" char, join it with the next part
								params[1]=params[1].substring(0,params[1].length()-1)+"'"+params[2];
							    for(int i=2;i<=10;i++)
							    	params[i]=params[i+1];
							}
							if(params[3].charAt(params[3].length()-1)=='\\'){
								//the model name contains an escaped "'" char, join it with the next part
								params[3]=params[3].substring(0,params[3].length()-1)+"'"+params[4];
							    for(int i=4;i<=10;i++)
							    	params[i]=params[i+1];
							}
							DeviceEntry device=new DeviceEntry();
							// params[0] is the id followed by its comma, for example "17,", so the
							// last character is cut off.
							device.deviceId=Integer.parseInt(params[0].substring(0,params[0].length()-1));
							if(device.deviceId==83075){}
							device.brand=params[1];
							device.modelName=params[3];
							device.deviceType=params[5];
							device.altType=params[7];
							device.altName=params[9];
							device.extra=null;
							// Splitting ",5,abc," gives "", "5" and "abc", so the values are at
							// indices 1 and 2.
							String[] codeA=params[2].split(",");
							device.codeA=Integer.parseInt(codeA[1]);
							device.codeB=codeA[2];
							String[] codeB=params[4].split(",");
							device.codeC=Integer.parseInt(codeB[1]);
							// A zero value is stored as 1. This field is later written into each
							// device header line of buttons4.txt.
							if(device.codeC==0)
								device.codeC=1;
							device.codeD=Integer.parseInt(codeB[2]);
							devices.add(device);
							// Moves the line to just after the separator comma, so the next pass
							// starts at the next tuple.
							line=line.substring(index2,line.length());
						}
					}
				}
				}finally{
				instream.close();	
				}
			}
			
			//2. mark the devices listed in device_ids.txt as selected
			String selectedIds = sqlPath + "device_ids.txt";
			// Step two expects one decimal device id per line. A blank or non-numeric line makes
			// parseInt throw, which ends the whole conversion.
			File FidFile=new File(selectedIds);
			if(FidFile.exists()){
				String line;
				InputStream instream = new FileInputStream(FidFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
				try{
				while((line=reader.readLine())!=null){
					int deviceId = Integer.parseInt(line);
					//Locate the device in the device list
					DeviceEntry selectDevice=findDevice(deviceId);
					
					if(selectDevice==null){
						System.out.println("Could not find device with id = "+deviceId+" \n");
					}
					else{
						selectDevice.selected=true;
					}
				}
				}finally{
				instream.close();
				}
			}
			
			//3. convert buttons.txt into buttons4.txt
			String buttonFile=sqlPath+"buttons.txt";
			if(new File(buttonFile).exists()){
				String buttonVect=sqlPath+"buttons4.txt";
				// The output is deleted and recreated, so the writer below, opened in append mode,
				// starts from an empty file.
				resetFile(buttonVect);
				new File(buttonVect);
				FileWriter writer2=new FileWriter(buttonVect, true);
				buttons=new Vector<ButtonEntry>(); 
				String line;
				InputStream is_button = new FileInputStream(buttonFile);
				BufferedReader reader=new BufferedReader(new InputStreamReader(is_button));
				try{
				// The id of the last device whose header was handled. A header is written once for
				// each run of consecutive buttons that belong to the same device.
				int devId0 = -1;
				while((line=reader.readLine())!=null){
					if(line.contains("INSERT INTO")){
						//parse out the button sql records
						int index=line.length();
						// Same tuple walk as step one, but button tuples have eight fields.
						index=line.indexOf('(');
						line=line.substring(index,line.length());
						int index2;
						String record;
						while(line!=null&&line.length()>5){
							// Eight fields means seven internal commas, so the eighth comma is the
							// separator after ")".
							index2=findNthComma(line,8);
							record=line.substring(1, index2-2);
							// A plain comma split, so a field that contains a comma would shift
							// every later field.
							String[] params=record.split(",");
							ButtonEntry button=new ButtonEntry();
							button.buttonId=Integer.parseInt(params[0]);
							if(button.buttonId%1000==0){}
							button.mode=Integer.parseInt(params[1]);
							button.label=params[2];
							button.code=params[3];
							button.protocol=params[4];
							button.alias=params[5];
							button.deviceId=Integer.parseInt(params[6]);
							button.remark=params[7];
							
							line=line.substring(index2,line.length());
							// Tuples from INSERT lines are written to the output unchanged,
							// without the device filtering used for the other lines.
							writer2.write(record+"\n");
						}
					}
					else{
						// Lines that are not INSERT statements are read as comma-separated rows
						// whose text fields keep their quotes.
						String[] params=line.split(",");
						ButtonEntry button=new ButtonEntry();
						button.buttonId=Integer.parseInt(params[0]);
						if(button.buttonId%1000==0)
							System.out.println("button_id = "+button.buttonId);
						button.mode=Integer.parseInt(params[1]);
						// substring(1, length-1) removes the surrounding quote characters from the
						// four text fields.
						button.label=params[2].substring(1,params[2].length()-1);
						button.code=params[3].substring(1,params[3].length()-1);
						button.protocol=params[4].substring(1,params[4].length()-1);
						button.alias=params[5].substring(1,params[5].length()-1);
						button.deviceId=Integer.parseInt(params[6]);
						button.remark=params[7];
						
						// Runs before the lookup so that the protocol and code written below are
						// already converted.
						button.decodeProtocol();
						DeviceEntry selectDevice=findDevice(button.deviceId);
						if(selectDevice==null){
							System.out.println("Could not find device with id = "+button.buttonId+" \n");
						}
						else{
							// Buttons of devices whose type contains "2" or equals "AC", or whose
							// brand holds a parenthesised part, are skipped before devId0 is
							// updated.
							if(selectDevice.deviceType.contains("2")||selectDevice.deviceType.equalsIgnoreCase("AC")){
								continue;
							}
							if(selectDevice.brand.contains("(")&&selectDevice.brand.contains(")")){
								continue;
							}
							// The header line has the form type@@brand@@@@model@@codeC@@38000, and
							// each button follows it as an indented line
							// alias@@code@@protocol@@label@@. Only selected devices produce
							// output.
							if(selectDevice.deviceId!=devId0){
								devId0=selectDevice.deviceId;
								if(selectDevice.selected==true)
									writer2.write(selectDevice.deviceType+"@@"+selectDevice.brand+"@@@@"+selectDevice.modelName+"@@"+selectDevice.codeC+"@@38000\n");
							}
							if(selectDevice.selected==true)
								writer2.write("  "+button.alias+"@@"+button.code+"@@"+button.protocol+"@@"+button.label+"@@\n");
						}
					}
					
				}//end while((line=reader.readLine())!=null)
				}finally{
				// Closing in finally releases the files even when a row fails to parse.
				is_button.close();
				reader.close();
				writer2.close();
				}
			}//end if(new File(buttonFile).exists())
			
		}
		catch(Exception e){
			System.out.println("Error : in the transferSql proc");
			e.printStackTrace();
		}
	}

	/**
	 * One row of client_device.txt. The selected flag stays false unless step two finds the
	 * device's id.
	 */
	class DeviceEntry{
		int deviceId;
		String brand;
		String deviceType;
		String modelName;
		int codeA;
		String codeB;
		int codeC;
		int codeD;
		String altName;
		String altType;
		String extra;
		boolean selected=false;
		
		void printRow(){
			System.out.printf("%d\t%s\t%s\t%s\t\n", deviceId, deviceType, brand, modelName);
		}
	}
	
	/**
	 * One button row. The digits buffer holds the code's hex pairs for decodeProtocol.
	 */
	public static class ButtonEntry{
		int buttonId;
		int mode;
		String label;
		String code;
		String protocol;
		String alias;
		int deviceId;
		String remark;
		char [] digits=new char[100];
		
		/**
		 * Positions that fillDigits does not reach read as '0', so a short code yields "00" pairs
		 * instead of empty characters.
		 */
		ButtonEntry(){
			for(int i=0;i<100;i++){
				digits[i]='0';
			}
		}		
		
		void printRow(){
			System.out.printf("%d\t%s\t%s\t%s\t\n", buttonId, label, protocol, code);
		}
		
		/**
		 * Maps a numeric protocol code to a name. For most codes it also rebuilds the code as
		 * space-separated pairs taken from digits in a code-specific order, and then returns true.
		 * Other codes are renamed or left as they are, keep their code, and return false.
		 */
		Boolean decodeProtocol(){
			String codeOrg=this.code;
			// Must run while protocol still holds the numeric code, because fillDigits checks it
			// for "0005".
			this.fillDigits(code);
			if(this.protocol.equals("0043")){
				String[] shortCode=codeOrg.split(" ");
				if(shortCode.length<3){
					this.protocol="SAA3010 RC-5";
				}
				this.protocol="SAA3010 RC-5";
				// Building the code with a leading space and then removing it with substring(1)
				// keeps every pair separated the same way.
				this.code=" "+this.digits[2]+this.digits[3]+" "+this.digits[4]+this.digits[5];
				this.code=this.code.substring(1,this.code.length());
				return true;
			}	
			else if(this.protocol.equals("0051")){
				String[] shortCode=codeOrg.split(" ");
				if(shortCode.length<3){
					this.protocol="uPD6121G";
				}
				this.protocol="uPD6121G";
				
				// The first two pairs are swapped, for example "12 34 56" becomes "34 12 56".
				this.code=" "+this.digits[2]+this.digits[3]+" "+this.digits[0]+this.digits[1]+" "+this.digits[4]+this.digits[5];
				this.code=this.code.substring(1,this.code.length());
				return true;
			}
			else if(this.protocol.equals("0176")){
				String[] shortCode=codeOrg.split(" ");
				if(shortCode.length<4){
					this.protocol="PHILIPS";
				}
				this.protocol="PHILIPS";
				this.code=" "+this.digits[2]+this.digits[3]+" "+this.digits[4]+this.digits[5]+" "+this.digits[6]+this.digits[7];
				this.code=this.code.substring(1,this.code.length());
				return true;
			}
			else if(this.protocol.equals("0206")){
				// not converted
			}
			else if(this.protocol.equals("0106")){
				this.protocol="THOMSON RCT311";
			}
			else if(this.protocol.equals("0021")){
				// not converted
			}
			else if(this.protocol.equals("0287")){
				// not converted
			}
			else if(this.protocol.equals("0171")){
				String[] shortCode=codeOrg.split(" ");
				
				if(shortCode.length<3){
					this.protocol="LG3004/6C(33K)";
				}
				this.protocol="LG3004/6C(33K)";
				this.code=" "+this.digits[2]+this.digits[3]+" "+this.digits[4]+this.digits[5];
				this.code=this.code.substring(1,this.code.length());
				return true;
			}
			else if(this.protocol.equals("0255")||this.protocol.equals("0048")){
				String[] shortCode=codeOrg.split(" ");
				
				if(shortCode.length<2){
					this.protocol="TC9012F";
				}
				this.protocol="TC9012F";
				// The first pair is repeated, for example "AB CD" becomes "ABAB CD".
				this.code=" "+this.digits[0]+this.digits[1]+this.digits[0]+this.digits[1]+" "+this.digits[2]+this.digits[3];
				this.code=this.code.substring(1,this.code.length());
				return true;
				}
			else if(this.protocol.equals("0186")){
				String[] shortCode=codeOrg.split(" ");
				
				if(shortCode.length<1){
					this.protocol="SAF1039";
				}
				this.protocol="SAF1039";
				// Only the first pair is kept, with "00" in front of it.
				this.code="00 "+this.digits[0]+this.digits[1];
				return true;
			}
			else if(this.protocol.equals("0209")){
				this.protocol="M50560";
			}
			else if(this.protocol.equals("0007")){
				this.protocol="KONKA KK-Y261";
			}
			else if(this.protocol.equals("0005")){
				String[] shortCode=codeOrg.split(" ");
				
				if(shortCode.length<3){
					this.protocol="uPD6121F";
				}
				this.protocol="uPD6121F";
				this.code=" "+this.digits[2]+this.digits[3]+" "+this.digits[0]+this.digits[1]+" "+this.digits[4]+this.digits[5];
				this.code=this.code.substring(1,this.code.length());
				return true;				
			}
			else if(this.protocol.equals("0313")){
				String[] shortCode=codeOrg.split(" ");
				
				if(shortCode.length<6){
					this.protocol="DVB/Pan 7051/SAMSUNG";
				}
				this.protocol="DVB/Pan 7051/SAMSUNG";
				// The first four pairs are reversed and pairs five and six are swapped, for
				// example "11 22 33 44 55 66" becomes "44 33 22 11 66 55".
				this.code=" "+this.digits[6]+this.digits[7]+" "+this.digits[4]+this.digits[5]+" "
						+this.digits[2]+this.digits[3]+" "+this.digits[0]+
						this.digits[1]+" "+this.digits[10]+this.digits[11]+" "
						+this.digits[8]+this.digits[9];
				this.code=this.code.substring(1,this.code.length());
				return true;	
				}
			else if(this.protocol.contains("998")){
				this.protocol="TOPWAY-HDDVB";
			}
			else if(this.protocol.equals("0259")){
				String[] shortCode=codeOrg.split(" ");
				
				if(shortCode.length<5){
					this.protocol="PHILIPS RC-6";
				}
				this.protocol="PHILIPS RC-6";
				// The pairs at positions 0, 1, 2 and 4 are used; the pair held in digits 6 and 7
				// is skipped.
				this.code=" "+this.digits[0]+this.digits[1]+" "+this.digits[2]+this.digits[3]
						+" "+this.digits[4]+this.digits[5]+" "+this.digits[8]+this.digits[9];
				this.code=this.code.substring(1,this.code.length());
				return true;	
			}
			else if(this.protocol.equals("0263")){
				String[] shortCode=codeOrg.split(" ");
				
				if(shortCode.length<5){
					this.protocol="DVB-40BIT";
				}
				this.protocol="DVB-40BIT";
				// Pairs p0 p1 p2 p3 p4 become p2 p1 p0 p4 p3.
				this.code=" "+this.digits[4]+this.digits[5]+" "+this.digits[2]+this.digits[3]+" "
						+this.digits[0]+this.digits[1]+" "+this.digits[8]+
						this.digits[9]+" "+this.digits[6]+this.digits[7];
				this.code=this.code.substring(1,this.code.length());
				return true;	
			}
			else{
				// unknown protocol
			}
			return false;
		}
		
		/**
		 * Counts the characters from start up to the next space or the end of the string. It
		 * returns 0 when start is on a space.
		 */
		int countDigitsUntilSpace(String code, int start){
			int count=0;
			int end=start;
			while((end<code.length())&&(code.charAt(end)!=' ')){
				count++;
				end++;
			}
			return count;
		}
		
		// Copies each space separated group of the code into digits,
		// left padded with '0' to an even length; a group longer than 8 stops the parsing
		void fillDigits(String code){
			// wi is the next write position in digits and only grows.
			int wi=0;
			// A short "0005" code gets a "00" pair in front, for example "AB CD" becomes "00 AB
			// CD", so that the pair order expected by decodeProtocol still holds.
			if(this.protocol.equals("0005")&&code.length()<6){
				code="00 "+code;
			}
			int ri0=0;
			while(ri0<code.length()){
				int ri=countDigitsUntilSpace(code,ri0);
				// Repeated spaces produce empty groups, which are stepped over one character at a
				// time.
				if(ri==0){
					ri0++;
					continue;
				}
				// Groups already copied stay in digits when a longer group ends the parse.
				if(ri>8)
					break;
				// An odd-length group is padded on the left, for example "ABC" is stored as
				// "0ABC", so every group fills whole pairs.
				if(ri%2==1)
					this.digits[wi++]='0';
				for(int k=0;k<ri;k++)
					this.digits[wi++]=code.charAt(ri0++);
				// Steps past the space that ended the group.
				ri0++;
			}
		}
	}
	
	/**
	 * Creation is handed to FileUtils and then checked by existence. Failures are printed, never
	 * thrown.
	 */
	public static void makeDirectory(String dirPath){
		try{
			File dir=new File(dirPath);
			FileUtils.createDirectory(dir);
			if(!dir.exists()){
				System.out.println("Error create directory : " + dirPath);
			}
		}
		catch(Exception a){
			System.out.println("Error create directory : " + dirPath);
		}
	}
	
	/**
	 * Leaves an empty file at the path. An existing file is deleted first and counted in
	 * deletedCount, and errors are printed and swallowed.
	 */
	public static void resetFile(String filePath){
		try{
			File file=new File(filePath);
			if(file.exists()){
				deletedCount++;
				file.delete();
			}
			FileUtils.createFile(file);
		}
		catch(Exception a){
			System.out.println("Error create file : " + filePath);
		}
	}
	
	/**
	 * Copies one level only: each entry that listFiles returns goes to copyFile. The target path
	 * is built with a backslash separator.
	 */
	public static void copyDirectory(String srcDir, String dstDir){
		if(!new File(dstDir).exists()){
			makeDirectory(dstDir);
		}
		
		File[] existing=new File(srcDir).listFiles();
		// listFiles returns null when the source is missing or is not a directory.
		if(existing==null){
			System.out.println("Warning : " + srcDir + " doesn't exist");
		}
		else
		{
			for(int i=0;i<existing.length;i++){
				File file=existing[i];
				String fromPath=file.getAbsolutePath();
				String toPath=dstDir+"\\"+ file.getName();
				copyFile(fromPath, toPath);
			}
		}
	}
	
	/**
	 * A missing source is skipped without any message. The nested finally blocks close the input
	 * even when the output cannot be opened.
	 */
	public static void copyFile(String fromPath, String toPath){
		try{
			if(new File(fromPath).exists()){
				int byteRead=0;
				InputStream in=new FileInputStream(fromPath);
				try{
				FileOutputStream out=new FileOutputStream(toPath);
				try{
				byte[] buffer=new byte[1444];
				
				while((byteRead=in.read(buffer))!=-1){
					out.write(buffer, 0, byteRead);
				}
				}finally{
				out.close();
				}
				}finally{
				in.close();
				}
			}
		}catch(Exception a){
			// Any copy failure is printed with its stack trace and swallowed, so callers cannot
			// tell whether the copy worked.
			System.out.println("\u5a75\u72ae\u57bc\u5a09\u6d9a\u7c94\u93be\ue1bc\u6625\u6fe1\u3085\u61ce\u7ead\ufffd\u95c1\u54c4\u6d26\u5b80\u6401\u5d35\u7023\ue1bd\u715b\u95b8\u5c7e\u788d\u942d\u6941\u7e5b\u9361\u612c\u7072\u6960\u70b4\u7465\u9853\u5978\u5d1f\u9853\u72ab\u6799\u95c2\u4f78\u61a1\u9368\u8dfa\ue703\u6d60\u5b2a\u6781\u95bf\u71c2\u62f7");
			a.printStackTrace();
		}
	}
	
	/**
	 * Replaces spaces, <, ", ?, /, \, : and * with underscores, one character at a time, for
	 * example "A/B:C" becomes "A_B_C". An exact "AUX" becomes "AUX2". Because split drops trailing
	 * empty strings, "AB/" becomes "AB".
	 */
	public static String filterSpecChar3(String s){
		if(s.equals("AUX")){
			return "AUX2";
		}
		String ret=s;
		try{
			if(s.contains(" ")){
				String[] names=s.split(" ");
				ret=names[0];
				int ls=names.length;
				for(int i=1;i<ls;i++){
					ret=ret+"_"+names[i];
				}
				s=ret;
			}
			if(s.contains("<")){
				String[] names2=s.split("<");
				ret=names2[0];
				int ls=names2.length;
				for(int i=1;i<ls;i++){
					ret=ret+"_"+names2[i];
				}
				s=ret;
			}
			if(s.contains("\"")){
				String[] names2=s.split("\"");
				ret=names2[0];
				int ls=names2.length;
				for(int i=1;i<ls;i++){
					ret=ret+"_"+names2[i];
				}
				s=ret;
			}
			if(s.contains("?")){
				// ? and * are regex metacharacters, so they are split inside a character class.
				// The backslash split below needs an escaped regex for the same reason.
				String[] names2=s.split("[?]");
				ret=names2[0];
				int ls=names2.length;
				for(int i=1;i<ls;i++){
					ret=ret+"_"+names2[i];
				}
				s=ret;
			}
			if(s.contains("/")){
				String[] names2=s.split("/");
				ret=names2[0];
				int ls=names2.length;
				for(int i=1;i<ls;i++){
					ret=ret+"_"+names2[i];
				}
				s=ret;
			}
			if(s.contains("\\")){
				String[] names2=s.split("\\\\");
				ret=names2[0];
				int ls=names2.length;
				for(int i=1;i<ls;i++){
					ret=ret+"_"+names2[i];
				}
				s=ret;
			}
			if(s.contains(":")){
				String[] names2=s.split(":");
				ret=names2[0];
				int ls=names2.length;
				for(int i=1;i<ls;i++){
					ret=ret+"_"+names2[i];
				}
				s=ret;
			}
			if(s.contains("*")){
				String[] names2=s.split("[*]");
				ret=names2[0];
				int ls=names2.length;
				for(int i=1;i<ls;i++){
					ret=ret+"_"+names2[i];
				}
				s=ret;
			}
		}catch(Exception a){
			System.out.println("Error : in the filterSpecChar(" + s + ")");
			a.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Expands a few short key names: POW, AV, V+, V-, SUBT. and I+. Any other name, listed or not,
	 * is returned unchanged.
	 */
	public static String normalizeKeyCode(String key){
		String ret=key;
		if(key.equals("POW"))
			ret="POWER";
		else if(key.equals("1")||key.equals("2")||key.equals("3")||key.equals("4")||key.equals("5")
				||key.equals("6")||key.equals("7")||key.equals("8")||key.equals("9")||key.equals("-/--")
				||key.equals("0")||key.equals("P/C"))
			ret=key;
		else if(key.equals("AV"))
			ret="INPUT";
		else if(key.equals("UP")||key.equals("LEFT")||key.equals("OK")||key.equals("RIGHT")||key.equals("EXIT")||key.equals("DOWN"))
			ret=key;
		else if(key.equals("V+"))
			ret="VOL+";
		else if(key.equals("MENU")||key.equals("CH+"))
			ret=key;
		else if(key.equals("V-"))
			ret="VOL-";
		else if(key.equals("MUTE")||key.equals("CH-")||key.equals("SLEEP"))
			ret=key;
		else if(key.equals("SUBT."))
			ret="SUBT";
		else if(key.equals("EXPAND")||key.equals("look_back")||key.equals("SOUND")||key.equals("PICTURE"))
			ret=key;
		else if(key.equals("I+"))
			ret="DISPLAY";
		
		return ret;
	}
	
	public static String mapKeyLabel(String key){
		String ret=key;
		// Matching uses the lowercase form, but unmatched keys are returned as the uppercase of
		// the original text.
		key=key.toLowerCase(DeviceManager.locale);
		if(key.equals("on/off"))
			ret="POWER";
		else if(key.contains("guide -/--"))
			ret="-/--";
		else if(key.equals("tv/av"))
			ret="INPUT";
		else if(key.equals("input"))
			ret="INPUT";
		else if(key.equals("ok enter"))
			ret="OK";
		else if(key.equals("menu off")||key.equals("exit"))
			ret="EXIT";
		else if(key.equals("return tv")||key.equals("returntv"))
			ret="RETURN";
		else if(key.equals("volume+"))
			ret="VOL+";
		else if(key.equals("menu"))
			ret="MENU";
		else if(key.equals("chan.up"))
			ret="CH+";
		else if(key.equals("volume-"))
			ret="VOL-";
		else if(key.equals("audio off")||key.equals("mute"))
			ret="MUTE";
		else if(key.equals("chan.down"))
			ret="CH-";
		else if(key.equals("red"))
			ret="RED";
		else if(key.equals("green"))
			ret="GREEN";
		else if(key.equals("yellow"))
			ret="YELLOW";
		else if(key.equals("blue"))
			ret="BLUE";
		else if(key.equals("update"))
			ret="UPDATE";
		else if(key.equals("reveal"))
			ret="REVEAL";
		else if(key.equals("info"))
			ret="INFO";
		else if(key.equals("home"))
			ret="HOME";
		else if(key.equals("menu audio")||key.equals("audio"))
			ret="SOUND";
		else if(key.equals("menu video")||key.equals("video"))
			ret="PICTURE";
		else if(key.equals("sleep timer"))
			ret="SLEEP";
		else if(key.contains("fav p/c"))
			ret="P/C";
		else if(key.contains("subt"))
			ret="SUBT";
		else if(key.contains("txt expand"))
			ret="EXPAND";	
		else if(key.contains("txt stop"))
			ret="TEXT STOP";	
		else if(key.contains("16:9"))
			ret="16:9";
		else if(key.contains("color-"))
			ret="COLOR-";
		else if(key.contains("color+"))
			ret="COLOR+";
		else if(key.contains("bright-"))
			ret="BRIGHT-";
		else if(key.contains("bright+"))
			ret="BRIGHT+";
		else if(key.contains("contrast-"))
			ret="CONTRAST-";
		else if(key.contains("contrast+"))
			ret="CONTRST+";
		else if(key.contains("audio-"))
			ret="AUDIO-";
		else if(key.contains("audio+"))
			ret="AUDIO+";
		else if(key.contains("tone-"))
			ret="TONE-";
		else if(key.contains("tone+"))
			ret="TONE+";
		else if(key.contains("echo-"))
			ret="ECHO-";
		else if(key.contains("echo+"))
			ret="ECHO+";
		else if(key.equals("play"))
			ret="PLAY";
		else if(key.equals("pause"))
			ret="PAUSE";
		else if(key.equals("stop"))
			ret="STOP";
		else if(key.equals("next"))
			ret="NEXT";
		else if(key.equals("prev."))
			ret="PREV";
		else if(key.equals("f.forward")||key.equals("f.fwd")||key.equals("f.adv"))
			ret="FORWARD";
		else if(key.equals("rewind"))
			ret="REWIND";
		else if(key.contains("guide pilot"))
			ret="GUIDE";
		else if(key.equals("zoom"))
			ret="ZOOM";
		else if(key.equals("back"))
			ret="look_back";
		else if(key.equals("display"))
			ret="DISPLAY";
		else if(key.equals("text"))
			ret="TEXT";
		else 
		{
			ret=ret.toUpperCase(DeviceManager.locale);
		}
		return ret;
	}
	
	/**
	 * Returns the index just after the nth comma that lies outside single quotes, or s.length() if
	 * there are fewer commas. A quote preceded by a backslash does not toggle the quote count.
	 * Example: "(1,'a,b'),(2" with n=2 skips the quoted comma, stops at the comma after ")", and
	 * returns 10.
	 */
	public static int findNthComma(String s,int n){
		int par=0;
		int quoa=0;
		int comma=0;
		int ret=0;
		int index=0;
		while(index<s.length()){
			char c=s.charAt(index);
			if(c=='('){
				par++;
			}
			else if(c==')'){
				par--;
			}
			else if(c=='\''&&(index==0||s.charAt(index-1)!='\\')){
				quoa++;
			}
			else if(c==','){
				if(quoa%2==0)
					comma++;
				
				if(comma>=n){
					ret=index+1;
					break;
				}									
			}
			index++;
		}
		// Reached without a break only when fewer than n commas were found.
		if(index>=s.length())
			ret=s.length();
			
		return ret;
	}
	
	/**
	 * Returns true for codes made only of '0' and spaces. An empty string also gives true.
	 */
	public static boolean isAllZero(String code){
		boolean allZero=true;
		for(int i=0;i<code.length();i++){
			char c=code.charAt(i);
			if(c!='0'&&c!=' '){
				allZero=false;
				break;
			}
			allZero=true;
		}
		return allZero;
	}
	
    /**
     * Accepts one optional leading sign followed by decimal digits. Any other character returns
     * -1, which cannot be told apart from a real -1. "" and "-" both give 0, and large values wrap
     * around silently.
     */
    private static int parseSignedInt(String s) {
        int ret;
        int sign = 1;
        char sign_plus = '+';
        char sign_minus = '-';
        int val = 0;

        ret = -1; // return -1 if error
        for (int i = 0; i < s.length(); i++) {
            if (i == 0 && s.charAt(i) == sign_plus)
                continue;
            if (i == 0 && s.charAt(i) == sign_minus)
                sign = -1;
            else {
                int digit = digitValue(s.charAt(i));
                if ((digit < 0)||(digit > 9))
                    return -1;
                val = val * 10 + digit;
            }
        }
        ret = sign * val;

        return ret;
    }
	
    /**
     * Returns 0 to 9 for an ASCII digit and -1 for any other character.
     */
    private static int digitValue(char ch) {
        int digit = -1;
        switch (ch) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                digit = ch - '0';
                break;
        }
        return digit;
    }
    
	public static void main(String[] argv){
		System.out.println("---------- Begin transfer SQL ----------");
		SqlTransfer transfer=new SqlTransfer();
		// Uses the static default directory. The static helpers are not called on this path.
		transfer.transferSql(sqlPath);
		System.out.println("---------- End transfer SQL ----------");
	}
}
