/*
 * Holds one stored device: room, type, brand and model, its button and code strings, tags, an
 * audio and a consumer PulseTiming set, and channel digit and audio DDR values. The localized
 * getters, getDisplayName and getHardware all read DeviceManager.currentIrDevice, so it must be
 * set before they run. parseSettings and settingsToString carry the timing, digit and DDR fields
 * as comma-separated key:value text, which DataRepository uses to copy a server record onto a
 * local one. The tag methods turn the tag list into text and back in the same way.
 */
package com.renvolor.data;

import com.renvolor.DeviceManager;
import com.renvolor.hardware.PulseTiming;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stored device definition. stateA (getSyncStatus, the status column) holds the sync state
 * DataRepository uses (1 added, 2 updated, -1 deleted, 0 synced); stateB (getUpdateTimes, the
 * update_times column) is the revision compared with the server copy. The private fields keep
 * their original names because instances are serialized into intents and alarms.
 */
public class Program implements Serializable {
	private static final long serialVersionUID = 1L;
	
    private String name;
    private String shortName;
	private String fullName;
	private String code;
	private String fixedName;
	private String lastUsedTime = null; 
	private int buttonCount = 0;
	/**
	 * Each instance gets its own timing objects, so parseSettings and the timing getters never
	 * meet null here.
	 */
	private PulseTiming audioTiming = new PulseTiming();
	private PulseTiming consumerTiming = new PulseTiming();
	private int channelDigit = 2;
	private int audioDdr = 0;
	private int stateA = 0;
	
	private String buttonNames;
	private String customNames;
	private String codeSystems;
	private String codes;
	private String pulses;
	private String acTags;
	private int remoterId;
	private List<String> tags;
	private int stateB = 0;

    /**
     * Room is stored in name, type in shortName, brand in fullName and model in code, and every
     * getter and setter below follows this mapping; fixedName starts null so getDisplayName
     * composes the label.
     */
    public Program(String room, String type, String brand, String model) {
		super();
		this.name = room;
		this.shortName = type;
		this.fullName = brand;
		this.code = model;
		this.fixedName = null;
	}
    
    /**
     * Field initializers run before either constructor body, so id is -1 under both constructors
     * until setId is called.
     */
    private Long id = -1L;
    public Program() {
		super();
		id = -1L;
	}

	
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRoom() {
		return name;
	}

	public void setRoom(String room) {
		this.name = room;
	}

	public String getType() {
		return shortName;
	}

	/**
	 * Needs DeviceManager.currentIrDevice to be set; with language "ZH" the type goes through
	 * toDisplayName.
	 */
	public String getLocalizedType() {
		return DeviceManager.currentIrDevice.getLanguage().equals("ZH") ? DeviceManager.toDisplayName(shortName) : shortName;
	}

	public void setType(String type) {
		this.shortName = type;
	}

	public String getBrand() {
		return fullName;
	}

	public String getLocalizedBrand() {
		return DeviceManager.currentIrDevice.getLanguage().equals("ZH") ? DeviceManager.toDisplayName(fullName) : fullName;
	}

	public void setBrand(String brand) {
		this.fullName = brand;
	}

	public String getModel() {
		return code;
	}

	/**
	 * Walks back from the last character over digits and underscores, never past index 0, and
	 * keeps the rest: "ABC_12" stops at 'C' and gives "ABC", "123" keeps its first digit and gives
	 * "1", and an empty model gives "". A null model throws.
	 */
	public String getModelBase() {
		int ii = code.length()-1;
		while(ii>0) {
			char ch = code.charAt(ii);
			if(ch=='_' || (ch>='0' && ch<='9')) {
				--ii;
			}
			else {
				break;
			}
		}
		return code.substring(0, ii+1);
	}
	
	public void setModel(String model) {
		this.code = model;
	}

	/**
	 * A non-empty fixedName always wins, and type "CABLE" uses the model base. Brand and type must
	 * be non-empty, since their last and first characters are read.
	 */
	public String getDisplayName() {
		if(fixedName!=null && !fixedName.equals("")) {
			return fixedName;
		}
		// The match is exact and case-sensitive, so "cable" goes on to the brand-and-type label.
		if(shortName.equals("CABLE")) {
            return getModelBase();
        }
		// On a "ZH" device both values pass through toDisplayName before the spacing rule below
		// looks at their edge characters.
		String ln = getLocalizedBrand();
		String sn = getLocalizedType();

        char c1 = ln.charAt(ln.length()-1);
		char c2 = sn.charAt(0); 
		// A space is added only after a Latin letter and before an uppercase type:
		// "Sony"+"TV" gives "Sony TV", "Sony"+"tv" gives "Sonytv".
		if((c1>='A' && c1<='Z') || (c1>='a' && c1<='z')) { // English word in the brand
			if(c2>='A' && c2<='Z') { // And a capital letter in the type
            	return getLocalizedBrand() + " " + getLocalizedType();
			}
		}
    	return getLocalizedBrand() + getLocalizedType();
	}

	public void setFixedName(String fixedName) {
		this.fixedName = fixedName;
	}

	public void setLastUsedTime(String lastUsedTime) {
		this.lastUsedTime = lastUsedTime;
	}

	public String getLastUsedTime() {
		return lastUsedTime;
	}

	public int getButtonCount() {
		return buttonCount;
	}

	public void setButtonCount(int buttonCount) {
		this.buttonCount = buttonCount;
	}

	public String getButtonNames() {
		return buttonNames;
	}

	public void setButtonNames(String buttonNames) {
		this.buttonNames = buttonNames;
	}

	public String getCustomNames() {
		return customNames;
	}

	public void setCustomNames(String customNames) {
		this.customNames = customNames;
	}

	public String getCodeSystems() {
		return codeSystems;
	}

	public void setCodeSystems(String codeSystems) {
		this.codeSystems = codeSystems;
	}

	public String getCodes() {
		return codes;
	}

	public void setCodes(String codes) {
		this.codes = codes;
	}

	public String getPulses() {
		return pulses;
	}

	public void setPulses(String pulses) {
		this.pulses = pulses;
	}

	public String getAcTags() {
		return acTags;
	}

	public void setAcTags(String acTags) {
		this.acTags = acTags;
	}

	public int getRemoterId() {
		return remoterId;
	}

	public void setRemoterId(int remoterId) {
		this.remoterId = remoterId;
	}

	/**
	 * Needs a button count above 0 and both codeSystems and codes set.
	 */
	public boolean isValid() {
		return buttonCount>0 && codeSystems!=null && codes != null;
	}

	/**
	 * Reads comma-separated key:value items. Keys not listed below, and items that do not split
	 * into exactly two parts, are ignored, and fields with no matching key keep their values:
	 * "ChannelDigit:3,AudioDDR:1" sets only those two. A non-numeric value throws
	 * NumberFormatException from Integer.parseInt, and items read before it stay applied.
	 */
	public void parseSettings(String settings) {
		if(settings!=null) {
			String[] items = settings.split(",");
			for(int ii=0; ii<items.length; ++ii) {
				String[] pairs = items[ii].split(":");
				if(pairs.length==2) { // {key, value} pair
					// For both audio and consumer timing, the long repeat count goes to the start
					// pulse, the short repeat count to the end pulse and the sleep time to the gap
					// length.
					if(pairs[0].equals("AudioLongRepeatCount")) {
						audioTiming.setStartPulse(Integer.parseInt(pairs[1]));
					}
					else if(pairs[0].equals("AudioShortRepeatCount")) {
						audioTiming.setEndPulse(Integer.parseInt(pairs[1]));
					}
					else if(pairs[0].equals("AudioSleepTime")) {
						audioTiming.setGapLength(Integer.parseInt(pairs[1]));
					}
					else if(pairs[0].equals("ConsumerLongRepeatCount")) {
						consumerTiming.setStartPulse(Integer.parseInt(pairs[1]));
					}
					else if(pairs[0].equals("ConsumerShortRepeatCount")) {
						consumerTiming.setEndPulse(Integer.parseInt(pairs[1]));
					}
					else if(pairs[0].equals("ConsumerSleepTime")) {
						consumerTiming.setGapLength(Integer.parseInt(pairs[1]));
					}
					else if(pairs[0].equals("ChannelDigit")) {
						channelDigit = Integer.parseInt(pairs[1]);
					}
					else if(pairs[0].equals("AudioDDR")) {
						audioDdr = Integer.parseInt(pairs[1]);
					}
				}
			}
		}
	}
	
	/**
	 * Always writes all eight keys in parseSettings' order with no trailing comma, so parsing the
	 * result restores every value; a new Program ends with "ChannelDigit:2,AudioDDR:0".
	 */
	public String settingsToString() {
		String text = "";
		text += "AudioLongRepeatCount:"+audioTiming.getStartPulse()+","
				+ "AudioShortRepeatCount:"+audioTiming.getEndPulse()+","
				+ "AudioSleepTime:"+audioTiming.getGapLength()+","
				+ "ConsumerLongRepeatCount:"+consumerTiming.getStartPulse()+","
				+ "ConsumerShortRepeatCount:"+consumerTiming.getEndPulse()+","
				+ "ConsumerSleepTime:"+consumerTiming.getGapLength()+","
				+ "ChannelDigit:"+channelDigit+","
				+ "AudioDDR:"+audioDdr;
		return text;
	}
	
	// The timing for the current IR device's mode.
	public PulseTiming getHardware() {
		// The returned object is the field itself, so changes made through it stay in this
		// Program.
		return DeviceManager.currentIrDevice.hasIrEmitter() ? consumerTiming : audioTiming;
	}
	
	public PulseTiming getAudioHardware() {
		return audioTiming;
	}
	
	public PulseTiming getConsumerHardware() {
		return consumerTiming;
	}

	public int getChannelDigit() {
		return channelDigit;
	}

	public void setChannelDigit(int channelDigit) {
		this.channelDigit = channelDigit;
	}

	public int getAudioDdr() {
		return audioDdr;
	}

	public void setAudioDdr(int audioDdr) {
		this.audioDdr = audioDdr;
	}

	/**
	 * Joins tags with commas and no spaces, so ["a","b"] gives "a,b"; a null or empty list gives
	 * "".
	 */
	public String getTagsText() {
		String text = "";
		if(tags!=null) {
			for(int ii=0; ii<tags.size(); ++ii) {
				if(ii == 0) {
					text += tags.get(ii);
				}
				else {
					text += ","+tags.get(ii);
				}
			}
		}
		return text;
	}
	
	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	
	/**
	 * Null or empty text leaves the current list untouched rather than clearing it. Otherwise a
	 * new list replaces it. String.split drops trailing empty items, so "a,b," gives ["a","b"],
	 * and duplicates are kept, unlike in addTag.
	 */
	public void setTagsFromText(String sic) {
		if(sic!=null && !sic.isEmpty()) {
			String[] al = sic.split(",");
			tags = new ArrayList<String>();
			for(int ii=0; ii<al.length; ++ii) {
				tags.add(al[ii]);
			}
		}
	}

	/**
	 * Matching uses equals, so it is case-sensitive. A duplicate returns false and changes
	 * nothing, and DataRepository only marks the device updated and saves it when this returns
	 * true. A null list is created on the first add.
	 */
	public boolean addTag(String tag) {
		if(tags!=null) {
			for(int ii=0; ii<tags.size(); ++ii) {
				if(tag.equals(tags.get(ii)))
					return false;
			}
			tags.add(tag);
			return true;
		}
		else {
			tags = new ArrayList<String>();
			tags.add(tag);
			return true;
		}
	}

	/**
	 * Removes only the first equal entry and returns true; returns false when the tag is absent or
	 * the list is null.
	 */
	public boolean removeTag(String tag) {
		boolean result = false;
		if(tags!=null) {
			for(int ii=0; ii<tags.size(); ++ii) {
				if(tag.equals(tags.get(ii))) {
					tags.remove(ii);
					return true;
				}
			}
		}
		return result;
	}

	public void setSyncStatus(int syncStatus) {
		this.stateA = syncStatus;
	}

	public int getSyncStatus() {
		return stateA;
	}

	public void setUpdateTimes(int updateTimes) {
		this.stateB = updateTimes;
	}

	public int getUpdateTimes() {
		return stateB;
	}
}
