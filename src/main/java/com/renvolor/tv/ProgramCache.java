/*
 * Caches lists of channel schedules in one static map, keyed by "country/date". Each method
 * creates the map on first use. isCacheValid returns true when there is no usable entry or the
 * entry holds a schedule that has run out. putCache and getCache store and read the list for a
 * key.
 */
package com.renvolor.tv;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProgramCache {
    private static Map<String, List<ChannelSchedule>> cacheMap = null;
    
    /**
     * True means there is no entry, the entry is empty, or some schedule with programs has its
     * last end at or before now. False means every non-empty schedule still has programs ahead.
     */
    public static boolean isCacheValid(String country, String date) {
        String key = country + "/" + date;
        if (cacheMap == null) {
            cacheMap = new HashMap<String, List<ChannelSchedule>>();
            return true;
        }
        
        List<ChannelSchedule> programs = cacheMap.get(key);
        if (programs == null || programs.isEmpty())
            return true;
        else {
            Date now = Calendar.getInstance().getTime();
            Iterator<ChannelSchedule> it = programs.iterator();
            while (it.hasNext()) {
                ChannelSchedule schedule = it.next();
                // Schedules with no programs are ignored. A schedule whose latest end is in the
                // past is enough to return true.
                if (schedule.getProgramCount() > 0 && schedule.getLastEndTime() <= now.getTime())
                    return true;
            }
            return false;
        }
    }
    
    public static void putCache(String country, String date, List<ChannelSchedule> programs) {
        String key = country + "/" + date;
        if (cacheMap == null)
            cacheMap = new HashMap<String, List<ChannelSchedule>>();
        
        cacheMap.put(key, programs);
    }
    
    public static List<ChannelSchedule> getCache(String country, String date) {
        String key = country + "/" + date;
        if (cacheMap == null) {
            cacheMap = new HashMap<String, List<ChannelSchedule>>();
        }
        
        return cacheMap.get(key);
    }
}
