/*
 * Holds one television channel's name, id and time-ordered list of programs, each a DateTime
 * carrying a label plus begin and end times. loadFromFile fills the list from a local text file,
 * while parseRawLines replaces it with "name@date time" lines fetched from ServerApi. Both loaders
 * chain end times as they go: each new program sets the previous one's end to its own begin. The
 * query methods then scan the list by begin and end milliseconds. All of them share the cursor
 * field. They return nothing useful until a loader or addProgram has filled the list.
 */
package com.renvolor.tv;

import com.renvolor.data.remote.ServerApi;
import com.renvolor.network.BaseTask;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Programs are kept in time order as loaded. Each entry's getMillis is its begin time, and the
 * value set through setEnd (read by getEndMillis, getEndHour and getEndMinute) is its end, which
 * is the next program's begin time.
 */
public class ChannelSchedule implements Serializable {
	private static final long serialVersionUID = 1L;
	private String channelName;
    private Integer channelId;
    /**
     * The order matters: getProgramsBetween stops at the first program that ends at or after its
     * upper bound.
     */
    private List<DateTime> programs = new LinkedList<DateTime>();
    private List<String> rawLines;
    /**
     * Each query replaces this with a fresh iterator. It is transient, so it is not serialized
     * with the schedule.
     */
    private transient Iterator<DateTime> cursor;
    public String getChannelName() {
        return channelName;
    }
    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
    public Integer getChannelId() {
        return channelId;
    }
    
    /**
     * Removes every "高清" from the name. The result is the key for the server lookup in
     * parseRawLines and for the logo in the program screen.
     */
    public String getPlainChannelName() {
		String tempString = channelName;
		if (channelName.contains("高清")) 
			tempString = tempString.replace("高清", "");
		
		return tempString;
    }
    
    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }
    
    public void clearPrograms() {
        programs.clear();
    }
    
    public void addProgram(DateTime dt) {
        programs.add(dt);
    }
    
    public int getProgramCount() {
        return programs.size();
    }
    
    /**
     * Returns the largest end time in milliseconds, or 0 for an empty list. ProgramCache compares
     * it with the current time to decide whether a schedule has run out.
     */
    public Long getLastEndTime() {
        Long endTime = 0L;
        cursor = programs.iterator();
        while (cursor.hasNext()) {
            DateTime p = cursor.next();
            if (p.getEndMillis() > endTime)
                endTime = p.getEndMillis();
        }
        return endTime;
    }
    
    /**
     * Returns false only when the file cannot be opened. Read errors and malformed lines still
     * give true, and programs are appended to the list without clearing it first.
     */
    public boolean loadFromFile(String filename) {
        FileInputStream fstream;
        try {
            fstream = new FileInputStream(filename);
        } catch (FileNotFoundException e) {
            System.out.printf("ERROR: Program file %s does not exist\n", filename);
            return false;
        }
        
        BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
        
        String strLine;
        DateTime lastProgram = null;
        boolean firstLine = true;
        try {
            while ((strLine = br.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                    // The first line carries the channel name after "Name:". Without that marker,
                    // indexOf gives -1, so the name becomes the line from index 4 onward.
                    channelName = strLine.substring(strLine.indexOf("Name:")+5);
                    
                } else {
                    // Each later line must be "Time:Y-M-D h:m:s.f", a tab, then "Name:title". Any
                    // other shape is skipped.
                    String[] items = strLine.split("\t");
                    // The do/while(false) lets each break drop just this line and go on reading.
                    do {
                        if (items.length != 2)
                            break;
                        int iTime = items[0].indexOf("Time:");
                        int iName = items[1].indexOf("Name:");
                        if (iTime == -1 || iName == -1)
                            break;
                        String name = items[1].substring(iName+5);
                        items = items[0].substring(iTime+5).split(" ");
                        if (items.length < 2)
                            break;
                        String[] tokens = items[0].split("-");
                        if (tokens.length != 3)
                            break;
                        int year = parseNumber(tokens[0]);
                        int month= parseNumber(tokens[1]);
                        int day  = parseNumber(tokens[2]);
                        // parseNumber gives -1 for a non-digit and 0 for an empty string, so a
                        // zero or negative value rejects the line.
                        if (year <= 0 || month <= 0 || day <= 0)
                            break;
                        if (items[1].lastIndexOf(".") == -1)
                            break;
                        // Cuts off the fraction after the last '.', then expects exactly
                        // hour:minute:second.
                        tokens = items[1].substring(0, items[1].lastIndexOf(".")).split(":");
                        if (tokens.length != 3)
                            break;
                        int hour = parseNumber(tokens[0]);
                        int min = parseNumber(tokens[1]);
                        int sec = parseNumber(tokens[2]);
                        if (hour < 0 || min < 0 || sec < 0)
                            break;
                        DateTime p = new DateTime(name, year, month, day, hour, min, sec);
                        programs.add(p);
                        // The previous program ends where this one begins.
                        if (lastProgram != null)
                            lastProgram.setEnd(year, month, day, hour, min, sec);
                        lastProgram = p;
                    } while (false);
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        
        try {
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The last program has no successor, so its end is set here.
        if (lastProgram != null) {
            // the last program runs until 23:59:59 of its day
            lastProgram.setEnd(lastProgram.getYear(), lastProgram.getMonth(), lastProgram.getDay(),
                                 23, 59, 59);
        }
        return true;
    }
    
    // raw lines look like "name@year-month-day hour:minute"
    public void parseRawLines() {
        DateTime lastProgram = null;
        
        ServerApi api = new ServerApi();
        // Unlike loadFromFile, this replaces the whole list with the server's latest lines for the
        // channel's plain name.
        rawLines = api.listLatestPrograms(getPlainChannelName(), (BaseTask) null);
        
        programs.clear();
        for (int i = 0; i < rawLines.size(); i++) {
            String[] items = rawLines.get(i).split("@");
            do {
                if (items.length != 2)
                    break;
                String name = items[0];
                items = items[1].split(" ");
                if (items.length != 2)
                    break;
                String[] tokens = items[0].split("-");
                String[] tokens2 = items[1].split(":");
                if (tokens.length != 3)
                    break;
                if (tokens2.length != 2)
                    break;
                
                int year, month, day, hour, min, sec;
                try {
                    year  = Integer.parseInt(tokens[0]);
                    month = Integer.parseInt(tokens[1]);
                    day   = Integer.parseInt(tokens[2]);
                    hour  = Integer.parseInt(tokens2[0]);
                    min   = Integer.parseInt(tokens2[1]);
                    // The raw format has only hour:minute, so seconds are always 0.
                    sec   = 0;
                } catch (Exception e) {
                    // not well formatted raw line
                    break;
                }
                
                DateTime p;
                try {
                    p = new DateTime(name, year, month, day, hour, min, sec);
                    // The end starts equal to the begin. The next program overwrites it, but the
                    // final one keeps zero length, and getProgramAt never returns a zero-length
                    // program.
                    p.setEnd(year, month, day, hour, min, sec);
                    if (lastProgram != null)
                        lastProgram.setEnd(year, month, day, hour, min, sec);
                    lastProgram = p;
                } catch (Exception e) {
                    break;
                }
                
                try {
                    programs.add(p);
                } catch (Exception e) {
                    break;
                }
            } while (false);
        }
    }
    
    public DateTime getCurrentProgram() {
        return getProgramAt(Calendar.getInstance().getTime());
    }
    
    /**
     * A linear scan returns the first program whose half-open span [begin, end) holds the time, or
     * null if none does.
     */
    public DateTime getProgramAt(Date dt) {
        long theTime = dt.getTime();
        
        cursor = programs.iterator();
        while (cursor.hasNext()) {
            DateTime p = cursor.next();
            if (p.getMillis() <= theTime && p.getEndMillis() > theTime)
                return p;
        }
        return null;
    }
    
    public List<DateTime> getPrograms() {
        return programs;
    }
    
    public List<DateTime> getUpcomingPrograms() {
    	return getProgramsAfter(Calendar.getInstance().getTime());
    }
    
    /**
     * Includes the program already running: at 10:00, a 09:30–10:30 program is kept because its
     * end is later than 10:00.
     */
    public List<DateTime> getProgramsAfter(Date dt) {
        List<DateTime> upcoming = new LinkedList<DateTime>();
        long theTime = dt.getTime();
        
        cursor = programs.iterator();
        while (cursor.hasNext()) {
            DateTime p = cursor.next();
            if (p.getEndMillis() > theTime)
                upcoming.add(p);
        }
        
        return upcoming;
    }
    
    /**
     * Keeps programs that overlap [from, to]: begin <= to and end > from.
     */
    public List<DateTime> getProgramsBetween(Date from, Date to) {
        List<DateTime> programsBetween = new LinkedList<DateTime>();
        long fromTimeStamp = from.getTime();
        long toTimeStamp = to.getTime();
        
        cursor = programs.iterator();
        while (cursor.hasNext()) {
            DateTime p = cursor.next();
            if (p.getMillis() <= toTimeStamp && p.getEndMillis() > fromTimeStamp)
                programsBetween.add(p);
            else if (p.getEndMillis() >= toTimeStamp)
                break;
        }
        
        return programsBetween;
    }
    
    // returns the digit value of the character, returns -1 if not a digit [0-9]
    private int digitValue(char c) {
        switch (c) {
        case '0': return 0;
        case '1': return 1;
        case '2': return 2;
        case '3': return 3;
        case '4': return 4;
        case '5': return 5;
        case '6': return 6;
        case '7': return 7;
        case '8': return 8;
        case '9': return 9;
        default:
            return -1;
        }
    }
    
    /**
     * Builds the value digit by digit. "09" goes 0 → 0 → 9; "" stays 0; "1a" becomes -1 once it
     * reaches the 'a'.
     */
    private int parseNumber(String s) {
        int v = 0;
        do {
            for (int pos = 0; pos < s.length(); pos++) {
                v *= 10;
                int d = digitValue(s.charAt(pos));
                if (d < 0 || d > 9) {
                    v = -1;
                    break;
                }
                v += d;
            }
        } while (false);
        return v;
    }
}
