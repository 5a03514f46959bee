/*
 * Describes one device's code set and splits its raw record text into parallel accumulated lists.
 * addRaw appends each record's fields to their own strings, names, values and extra joined by "=",
 * ranges and heights by ",", and counts each accepted record in entryCount. The seven-argument
 * constructor stores rawInfo and parses it at once; appendRawInfo and setRawInfo only change the
 * stored text. The localized getters and composeName read the current IR device's language from
 * DeviceManager.
 */
package com.renvolor.data;

import com.renvolor.DeviceManager;

public class ChannelProgram {
    /**
     * Accumulators start empty so the first value added gets no leading separator.
     */
    private String rawInfo = "";
    private String names = "";
    private String values = "";
    private String ranges = "";
    private String heights = "";
    private String extra = "";
    private int entryCount = 0;
    private String type;
    private String displayName;
    private String model;
    private String settings;
    private String tags;
    private String frequency;
    private String remoterId;

    /**
     * Leaves the parsed lists empty, entryCount at 0 and settings, tags, frequency and remoterId
     * null.
     */
    public ChannelProgram(String type, String name, String model) {
        this.type = type;
        this.displayName = name;
        this.model = model;
    }

    /**
     * rawInfo is stored and also parsed, so entryCount reflects it. Null settings leave the field
     * null.
     */
    public ChannelProgram(String type, String name, String model, String rawInfo, String settings, String tags, int remoterId) {
        this.type = type;
        this.displayName = name;
        this.model = model;
        this.rawInfo = rawInfo;
        if (rawInfo != null) {
            addRaw(rawInfo);
        }
        if (settings != null) {
            this.settings = settings;
        }
        this.tags = tags;
        // Stored as the decimal text of the int, e.g. 42 becomes "42".
        this.remoterId = String.valueOf(remoterId);
    }

    public String getRemoterId() {
        return this.remoterId;
    }

    public void setRemoterId(String remoterId) {
        this.remoterId = remoterId;
    }

    public String getTags() {
        return this.tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getFrequency() {
        return this.frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getValues() {
        return this.values;
    }

    /**
     * Example: "A=1=2=3==B=4=5=6=7" splits on "==" into two records, giving names "A=B", values
     * "1=4", ranges "2,5", heights "3,6", extra "7" and entryCount 2. Records with fewer than four
     * fields are skipped, and calling it again appends to what is already there.
     */
    public void addRaw(String all_record) {
        String[] records = all_record.split("==");
        for (int i = 0; i < records.length; i++) {
            String[] item = records[i].split("=");
            if (item.length >= 4) {
                String temp = item[0];
                if (this.names.isEmpty()) {
                    this.names = temp;
                } else {
                    this.names += "=" + temp;
                }
                temp = item[1];
                if (this.values.isEmpty()) {
                    this.values = temp;
                } else {
                    this.values += "=" + temp;
                }
                temp = item[2];
                if (this.ranges.isEmpty()) {
                    this.ranges = temp;
                } else {
                    this.ranges += "," + temp;
                }
                temp = item[3];
                if (this.heights.isEmpty()) {
                    this.heights = temp;
                } else {
                    this.heights += "," + temp;
                }
                // Only records with exactly five fields add to extra, so extra can hold fewer
                // entries than names, and a record with six fields adds nothing to it.
                if (item.length == 5) {
                    temp = item[4];
                    if (this.extra.isEmpty()) {
                        this.extra = temp;
                    } else {
                        this.extra += "=" + temp;
                    }
                }
                this.entryCount++;
            }
        }
    }

    public String getNames() {
        return this.names;
    }

    /**
     * Only the stored text changes: nothing is parsed, so names, values and entryCount stay as
     * they were.
     */
    public void appendRawInfo(String item) {
        if (this.rawInfo.isEmpty()) {
            this.rawInfo = item;
        } else {
            this.rawInfo += "," + item;
        }
    }

    public String getRanges() {
        return this.ranges;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHeights() {
        return this.heights;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getExtra() {
        return this.extra;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getEntryCount() {
        return this.entryCount;
    }

    public void setRawInfo(String rawInfo) {
        this.rawInfo = rawInfo;
    }

    public String getType() {
        return this.type;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getModel() {
        return this.model;
    }

    public String getRawInfo() {
        return this.rawInfo;
    }

    public String getSettings() {
        return this.settings;
    }

    public String getLocalizedType() {
        // The comparison is case-sensitive and needs DeviceManager.currentIrDevice to be set; any
        // other language returns the raw type.
        if (DeviceManager.currentIrDevice.getLanguage().equals("ZH")) {
            return DeviceManager.toDisplayName(this.type);
        }
        return this.type;
    }

    public String getLocalizedDisplayName() {
        if (DeviceManager.currentIrDevice.getLanguage().equals("ZH")) {
            return DeviceManager.toDisplayName(this.displayName);
        }
        return this.displayName;
    }

    /**
     * CABLE uses the model alone. Otherwise name and type are joined, with a space only when the
     * name ends in a Latin letter and the type starts with an uppercase one. E.g. "Sony" and "TV"
     * give "Sony TV". Both parts must be non-empty.
     */
    public String composeName() {
        String ret = "";
        // The CABLE test uses the raw type, not its localized form.
        if (this.type.equals("CABLE")) {
            ret = this.model;
        } else {
            String prefix = getLocalizedDisplayName();
            String suffix = getLocalizedType();
            char last = prefix.charAt(prefix.length() - 1);
            char first = suffix.charAt(0);
            // Example: a Chinese display name ends in a non-Latin character, so the two parts are
            // joined with no space.
            if ((((last < 'A' || last > 'Z') && (last < 'a' || last > 'z')) || first < 'A' || first > 'Z')) {
                ret = getLocalizedDisplayName() + getLocalizedType();
            } else {
                ret = getLocalizedDisplayName() + " " + getLocalizedType();
            }
        }
        return ret;
    }
}
