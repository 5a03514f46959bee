/*
 * Keeps the app's shared state in static fields and answers queries over two in-memory lists:
 * devices, holding Program entries, and controllers, holding Scene entries. Device lookups match
 * on room, type, brand and model, and findDeviceForRequest turns a map of request options into one
 * device, moving the match to the head of the list. The display-name, English-name and key-group
 * tables start null and are filled only by their init methods, so the getters and toDisplayName
 * return null, or the input unchanged, until those have run. The controller methods read
 * controllers without a null check, so it must be set first.
 */
package com.renvolor;

import android.annotation.SuppressLint;
import android.content.Context;

import com.renvolor.activity.MainFragmentActivity;
import com.renvolor.data.Program;
import com.renvolor.data.Scene;
import com.renvolor.hardware.DeviceInfo;
import com.renvolor.util.AppConfig;
import com.renvolor.util.LocationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class DeviceManager {
	public static boolean scanEnabled = true;
	public static boolean demoMode = false;
	public static boolean remoteEnabled = true;
	public static DeviceInfo currentIrDevice = null;
	public static Locale locale = null;
	
	public static LocationHelper locationHelper = new LocationHelper();
	public static AppConfig weather = new AppConfig();
	public static Context appContext = null;
	public static Context baseContext = null;
	public static MainFragmentActivity mainActivity = null;
	public static int currentIndex = 1;
	public static boolean networkReady = true;
	public static boolean showSplash = true;
	public static boolean startupInProgress = false;
	public static boolean plugInDialogShowing = false;
	public static boolean flagS = false;
	public static boolean finishSceneFlow = false;
	public static boolean scenesChanged = false;
	
	public static String currentRoomName = null;
	/**
	 * Newest entries sit first: addDevice and prependDevice insert at index 0, and
	 * findDeviceForRequest moves each match there. Null until addDevice creates it or it is
	 * assigned.
	 */
	public static List<Program> devices = null;
	public static boolean loading = false;
	public static boolean syncing = false;
	public static List<Scene> controllers = null;
	
	public static boolean refreshFlag = false;
	public static boolean reloadFlag = false;
	public static boolean syncFlag = false;
	public static boolean enabledFlag = true;
	
	/**
	 * Null until initDisplayNames runs; until then toDisplayName returns its input unchanged.
	 */
	public static HashMap<String,String> displayNames = null;
	public static HashMap<String,String> englishNames = null;
	
	// Devices with 频道 function
	private static final String[] tvCableNetboxKeys = new String[] {RemoteConstants.TYPE_TV,RemoteConstants.TYPE_CABLE,RemoteConstants.TYPE_NETBOX};
	// Devices with temperature function
	private static final String[] acKeys = new String[] {RemoteConstants.TYPE_AC};	
	// Devices with many universal keys
	private static final String[] allSourceKeys = new String[] {RemoteConstants.TYPE_TV,RemoteConstants.TYPE_CABLE,RemoteConstants.TYPE_NETBOX,RemoteConstants.TYPE_PROJ};
	
	/**
	 * Holds the same single AC type as acKeys but as a separate array; initKeyGroups maps the AC
	 * mode and fan-speed keys to this one.
	 */
	private static final String[] acOnlyKeys = new String[] {RemoteConstants.TYPE_AC};
	// Devices with many individual keys
	private static final String[] cableKeys = new String[] {RemoteConstants.TYPE_CABLE};
	private static final String[] netboxKeys = new String[] {RemoteConstants.TYPE_NETBOX};
	private static final String[] projKeys = new String[] {RemoteConstants.TYPE_PROJ};
	
	/**
	 * Maps a command key, or the value of a request option, to the device types that can take it.
	 * Null until initKeyGroups builds it, and getKeyGroup returns null meanwhile.
	 */
	private static HashMap<String,String[]> keyGroups = null;
	
	/**
	 * Room names come from Program.getRoom(). Duplicates are dropped by exact, case-sensitive
	 * comparison and first-seen order is kept. Returns an empty list, never null, when devices is
	 * null.
	 */
	public static List<String> listRoomNames() {
		List<String> rooms = new ArrayList<String>();
				
		if(devices != null) {
			for(Program device : devices) {
				String name = device.getRoom();
				
				if(rooms.indexOf(name) < 0) {
					rooms.add(name);	
				}
			}
		}
		
		return rooms;
	}
	
	/**
	 * Returns the rooms, in listRoomNames order, that hold the device pair an activity needs: TV
	 * with CABLE for ACTIVITY_WATCH_TV, TV with DVD for ACTIVITY_WATCH_DISK, and TV with NETBOX
	 * for ACTIVITY_ONLINE_VIDEO. Any other activity string yields an empty list. For example, a
	 * room holding a TV and a CABLE device is returned for Watch TV but not for Online Video.
	 */
	public static List<String> findRoomsForActivity(String activity) {
		List<String> rooms = DeviceManager.listRoomNames();
		List<String> devRooms = new ArrayList<String> ();
		List<Program> devInRoom;
		Program devInfo;
		boolean hasTV;
		boolean hasCable;
		boolean hasDVD;
		boolean hasNetbox;
		
		for (int i = 0; i < rooms.size(); ++i){ // dual loop for all device information found
			hasTV = false;
			hasCable = false;
			hasDVD = false;
			hasNetbox = false;
			
			// Room names are deduplicated case-sensitively, but listDevicesInRoom matches rooms
			// ignoring case, so two rooms that differ only in case each see the devices of both.
			devInRoom = DeviceManager.listDevicesInRoom(rooms.get(i));
			for (int j = 0; j < devInRoom.size(); ++j){
				devInfo = devInRoom.get(j);
				// Type comparison is case-sensitive, so a device whose type is stored as "tv" sets
				// no flag.
				if ( devInfo.getType().equals(RemoteConstants.TYPE_TV))
					hasTV = true;
				else if ( devInfo.getType().equals(RemoteConstants.TYPE_CABLE) )
					hasCable = true;
				else if ( devInfo.getType().equals(RemoteConstants.TYPE_DVD) )
					hasDVD = true;
				else if ( devInfo.getType().equals(RemoteConstants.TYPE_NETBOX) )
					hasNetbox = true;					
			}
			// Connect Activity==>Room
			if ( activity.equals(RemoteConstants.ACTIVITY_WATCH_TV) ){
				if ( hasTV && hasCable )
					devRooms.add(rooms.get(i));		
			} else if ( activity.equals(RemoteConstants.ACTIVITY_WATCH_DISK ) ){
				if ( hasTV && hasDVD )
					devRooms.add(rooms.get(i));		
				
			} else if ( activity.equals(RemoteConstants.ACTIVITY_ONLINE_VIDEO) ){
				if ( hasTV && hasNetbox )
					devRooms.add(rooms.get(i));		
			}
		}
		
		return devRooms;
	}
	
	/**
	 * True when some device matches all four fields, each compared ignoring case: name against the
	 * room, shortName against the type, code against the brand and scheduleNote against the model.
	 */
	public static boolean hasDevice(String name, String shortName, String code, String scheduleNote) {
		boolean found = false;
		if(devices != null) {
			for(Program device : devices) {
				if(device.getRoom().equalsIgnoreCase(name) && device.getType().equalsIgnoreCase(shortName) && device.getBrand().equalsIgnoreCase(code) && device.getModel().equalsIgnoreCase(scheduleNote)) {
					found = true;
					break;
				}
			}
		}
		
		return found;
	}
	
	/**
	 * Linear scan that returns the first device whose id equals the argument, or null when none
	 * does or devices is null.
	 */
	public static Program findDeviceById(long id) {
		Program device = null;
		if(devices != null) {
			for(Program dev : devices) {
				if(dev.getId() == id) {
					device = dev;
					break;
				}
			}
		}
		
		return device;
	}
	
	/**
	 * Uses the same match as hasDevice but returns the first matching device. Here the room is
	 * compared case-sensitively, while type, brand and model ignore case. Returns null when
	 * nothing matches.
	 */
	public static Program findDevice(String name, String shortName, String code, String scheduleNote) {
		Program device = null;
		if(devices != null) {
			for(Program dev : devices) {
				if(dev.getRoom().equals(name) && dev.getType().equalsIgnoreCase(shortName) && dev.getBrand().equalsIgnoreCase(code) && dev.getModel().equalsIgnoreCase(scheduleNote)) {
					device = dev;
					break;
				}
			}
		}
		
		return device;
	}	
	
	/**
	 * Returns a new list, never null, of the devices whose room equals for_name ignoring case,
	 * kept in list order.
	 */
	public static List<Program> listDevicesInRoom(String for_name) {
		List<Program> roomDevices = new ArrayList<Program>();

		if(devices != null) {
			for(Program device : devices) {
				if(device.getRoom().equalsIgnoreCase(for_name))
					roomDevices.add(device);
			}
		}
		return roomDevices;
	}
	
	/**
	 * Creates the list on first use and inserts at index 0, so the newest device is scanned first
	 * by every lookup.
	 */
	public static void addDevice(Program device) {
		if(devices == null)
			devices = new ArrayList<Program>();
		devices.add(0, device);
	}
	
	/**
	 * True when any scene reports the id at a non-negative indexOfDevice position; controllers
	 * must be non-null.
	 */
	public static boolean isControllerBound(long id) {
		boolean found = false;
		for(Scene s : controllers) {
			if(s.indexOfDevice(id) >= 0) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Finds the first device with the id and removes it only after the loop has ended, since
	 * removing inside the for-each would break the iteration. Returns false when devices is null
	 * or no id matches.
	 */
	public static boolean removeDeviceById(long id) {
		boolean result = false;
		
		if(devices != null) {
			Program device = null;
			for(Program dev : devices) {
				if(dev.getId() == id) {
					device = dev;
					break;
				}
			}
			
			if(device != null) {
				devices.remove(device);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Empties the list in place and keeps the same list object; does nothing while it is null.
	 */
	public static void clearDevices() {
		if(devices != null) {
			devices.clear();
		}
	}
	
	/**
	 * Matches brand against each controller's room name and model against its activity type, both
	 * ignoring case, and stops at the first hit.
	 */
	public static boolean hasControllerFor(String brand, String model) {
		boolean has = false;
		for(Scene controller : controllers) {
			if(controller.getRoomName().equalsIgnoreCase(brand)) {
				if(controller.getActivityType().equalsIgnoreCase(model)) {
					has = true;
					break;
				}
			}
		}
		
		return has;
	}
	
	public static Scene findControllerById(long id) {
		Scene result = null;
		
		for(Scene controller : controllers) {
			if(controller.getId() == id) {
				result = controller;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Works like hasControllerFor but returns the first match. A null brand skips the room-name
	 * test, so the activity type alone decides.
	 */
	public static Scene findController(String brand, String model) {
		Scene result = null;
		for(Scene controller : controllers) {
			if(brand == null || controller.getRoomName().equalsIgnoreCase(brand)) {
				if(controller.getActivityType().equalsIgnoreCase(model)) {
					result = controller;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Collects every controller whose room name equals brand ignoring case, in list order; returns
	 * an empty list when none match.
	 */
	public static List<Scene> findControllersByBrand(String brand) {
		List<Scene> brandControllers = new ArrayList<Scene>();
		
		for(Scene controller : controllers) {
			if(controller.getRoomName().equalsIgnoreCase(brand)) {
				brandControllers.add(controller);
			}
		}
		
		return brandControllers;
	}
	
	public static void addController(Scene controller) {
		controllers.add(controller);
	}
	
	/**
	 * Removes the match after the search loop for the same reason as removeDeviceById; returns
	 * false when no controller has the id.
	 */
	public static boolean removeController(long id) {
		boolean removed = false;
		Scene controller = null;
		
		for(Scene c : controllers) {
			if(c.getId() == id) {
				controller = c;
				break;
			}
		}
		
		if(controller != null) {
			controllers.remove(controller);
			removed = true;
		}
		
		return removed;
	}
	
	public static void clearControllers() {
		controllers.clear();
	}
	
	public static int getDataVersion() {
		return 2;
	}
	
	/**
	 * Builds the map once, and later calls see it non-null and return. Keys are device-type
	 * constants, brand and provider codes, and remote key labels, mostly in upper case, each
	 * mapped to Chinese display text.
	 */
	public static void initDisplayNames() {
		if(displayNames == null) {
			displayNames = new HashMap<String,String>();
			
			displayNames.put(RemoteConstants.TYPE_TV, "电视");
			displayNames.put(RemoteConstants.TYPE_CABLE, "机顶盒");
			displayNames.put(RemoteConstants.TYPE_NETBOX, "网络盒子");
			displayNames.put(RemoteConstants.TYPE_AC, "空调");
			displayNames.put(RemoteConstants.TYPE_PROJ, "投影仪");
			displayNames.put(RemoteConstants.TYPE_FAN, "风扇");
			displayNames.put(RemoteConstants.TYPE_PA, "音响");
			
			displayNames.put("GREE", "格力");
			displayNames.put("KELON", "科龙");
			displayNames.put("MIDEA", "美的");
			displayNames.put("DAIKIN", "大金");
			displayNames.put("GALANZ", "格兰仕");
			displayNames.put("CHANGHONG", "长虹");
			displayNames.put("SKYWORTH","创维");
			displayNames.put("PHILIPS","飞利浦");
			displayNames.put("HAIER","海尔");
			displayNames.put("HISENSE", "海信");
			displayNames.put("KONKA", "康佳");
			displayNames.put("LETV","乐视");
			displayNames.put("SAMSUNG","三星");
			displayNames.put("SONY", "索尼");
			displayNames.put("SHARP", "夏普");
			displayNames.put("XIAOMI", "小米");
			displayNames.put("HITACHI", "日立");
			displayNames.put("APPLE", "苹果");
			displayNames.put("ACER", "宏碁");
			displayNames.put("BBK", "步步高");
			displayNames.put("PIONEER", "先锋");
			displayNames.put("PANASONIC", "松下");
			displayNames.put("AGB(SABA)", "尼尔森");
			displayNames.put("ASUS","华硕");
			displayNames.put("ELTA","爱尔达");
			displayNames.put("AIWA","爱华");
			displayNames.put("AKIRA","爱家乐");
			displayNames.put("EMERSON","艾默生");
			displayNames.put("AUX","奥克斯");
			displayNames.put("POLAROID","宝丽莱");
			displayNames.put("TOSHIBA","东芝");
			displayNames.put("FUJITSU","富士通");
			displayNames.put("COBY","高飞");
			displayNames.put("BENQ","明基");
			displayNames.put("CASIO","卡西欧");
			displayNames.put("MITSUBISHI","三菱");
			displayNames.put("SANYO","三洋");
			displayNames.put("SVA","上广电");
			displayNames.put("JVC","胜利");
			displayNames.put("THOMSON","汤姆逊");
			displayNames.put("SCHNEIDER","施耐德");
			displayNames.put("DENON","天龙");
			displayNames.put("MICROSTAR","微星");
			displayNames.put("PRIMA","厦华");
			displayNames.put("HYUNDAI","现代");
			displayNames.put("SIEMENS","西门子");
			displayNames.put("PANDA","熊猫");
			displayNames.put("IKEA","宜家");
			displayNames.put("INTEL","英特尔");
			displayNames.put("UNIDEN","友利电");
			displayNames.put("VIEWSONIC","优派");
			//IPTV
			displayNames.put("China Telecom","电信");
			displayNames.put("BGCTV", "北京歌华");
			displayNames.put("BRTNIPTV","北京联通IPTV");
			displayNames.put("SHCT", "上海电信");
			displayNames.put("GZCN", "广州有线");
			displayNames.put("NJCN","南京有线");
			displayNames.put("SZCN","苏州有线");
			displayNames.put("SZCT","苏州电信");
			displayNames.put("CQCN","重庆有线");
			displayNames.put("HNBN", "湖南广电");
			displayNames.put("AHBN", "安徽广电");
			displayNames.put("FJBN", "福建广电");
			displayNames.put("GZBN", "贵州广电");
			displayNames.put("HBBN", "河北广电");
			displayNames.put("HNCN", "河南有线");
			displayNames.put("WXCN", "无锡有线");			
			displayNames.put("XJBN", "乌鲁木齐广电");
			displayNames.put("KAIBOER", "开博尔");
			
			displayNames.put("MENU", "菜单");
			displayNames.put("EXIT", "退出");
			displayNames.put("TOP MENU", "主菜单");
			displayNames.put("TITLE", "标题");
			displayNames.put("DIGEST", "文摘");
			
			displayNames.put("PLAY", "播放");
			displayNames.put("PAUSE", "暂停");
			displayNames.put("STOP", "停止");
			
			displayNames.put("FORWARD", "快进");
			displayNames.put("REWIND", "快退");
			
			displayNames.put("RED", "红");
			displayNames.put("GREEN", "绿");
			displayNames.put("YELLOW", "黄");
			displayNames.put("BLUE", "蓝");

			displayNames.put("SOUND", "声音");
			displayNames.put("PICTURE", "画面");
			displayNames.put("PHOTO", "照片");
			displayNames.put("ROTATE", "旋转");
			displayNames.put("SWIVEL", "转动");
			
			displayNames.put("INFO", "信息");
			displayNames.put("TEXT", "文字");
			
			displayNames.put("SLEEP", "休眠");
			
			displayNames.put("RETURN", "返回");
			displayNames.put("UPDATE", "更新");
			displayNames.put("SUBT", "字幕");
			displayNames.put("EXPAND", "扩展");
			displayNames.put("DISPLAY", "显示");
			displayNames.put("PAGE+", "下一页");
			displayNames.put("PAGE-", "上一页");
			
			displayNames.put("BRIGHT+", "亮度+");
			displayNames.put("BRIGHT-", "亮度-");
			displayNames.put("CONTRST+", "对比+");
			displayNames.put("CONTRST-", "对比-");
			displayNames.put("COLOR+", "颜色+");
			displayNames.put("COLOR-", "颜色-");
			
			displayNames.put("DIMMER", "暗淡");
			displayNames.put("AUDIO+", "声音+");
			displayNames.put("AUDIO-", "声音-");
			displayNames.put("TONE+", "音调+");
			displayNames.put("TONE-", "音调-");
			displayNames.put("ECHO+", "回声+");
			displayNames.put("ECHO-", "回声-");
			displayNames.put("BROWSE", "浏览");
			
			displayNames.put("REP/A-B", "重复/A-B");
			displayNames.put("REPEAT/1/ALL", "重复/1/全部");
			displayNames.put("RECORD", "录制");
			displayNames.put("SLOW DOWN", "慢速");
			displayNames.put("ZOOM", "缩放");
			displayNames.put("SETUP", "设置");
			displayNames.put("ANGLE", "角度");			
		}
	}
	
	/**
	 * Builds once a table from Chinese key labels to English key names. It is mostly the reverse
	 * of the key-label entries in displayNames, plus 电视 mapped to TV.
	 */
	public static void initEnglishNames(){
		if ( englishNames == null ){
			englishNames = new HashMap<String,String>();
			
			englishNames.put("电视", "TV");
			englishNames.put("菜单", "MENU");
			englishNames.put("主菜单", "TOP MENU");
			englishNames.put("标题", "TITLE");
			englishNames.put("文摘", "DIGEST");
			
			englishNames.put("播放", "PLAY");
			englishNames.put("暂停", "PAUSE");
			englishNames.put("停止", "STOP");
			
			englishNames.put("快进", "FORWARD");
			englishNames.put("快退", "REWIND");
			
			englishNames.put("红", "RED");
			englishNames.put("绿", "GREEN");
			englishNames.put("黄", "YELLOW");
			englishNames.put("蓝", "BLUE");

			englishNames.put("声音", "SOUND");
			englishNames.put("画面", "PICTURE");
			englishNames.put("照片", "PHOTO");
			englishNames.put("旋转", "ROTATE");
			englishNames.put("转动", "SWIVEL");
			
			englishNames.put("信息", "INFO");
			englishNames.put("文字", "TEXT");
			
			englishNames.put("休眠", "SLEEP");
			
			englishNames.put("返回", "RETURN");
			englishNames.put("更新", "UPDATE");
			englishNames.put("字幕", "SUBT");
			englishNames.put("扩展", "EXPAND");
			englishNames.put("显示", "DISPLAY");
			englishNames.put("下一页", "PAGE+");
			englishNames.put("上一页", "PAGE-");
			
			englishNames.put("亮度+", "BRIGHT+");
			englishNames.put("亮度-", "BRIGHT-");
			englishNames.put("对比+", "CONTRST+");
			englishNames.put("对比-", "CONTRST-");
			englishNames.put("颜色+", "COLOR+");
			englishNames.put("颜色-", "COLOR-");
			
			englishNames.put("暗淡", "DIMMER");
			englishNames.put("声音+", "AUDIO+");
			englishNames.put("声音-", "AUDIO-");
			englishNames.put("音调+", "TONE+");
			englishNames.put("音调-", "TONE-");
			englishNames.put("回声+", "ECHO+");
			englishNames.put("回声-", "ECHO-");
			englishNames.put("浏览", "BROWSE");
			
			englishNames.put("重复/A-B", "REP/A-B");
			englishNames.put("重复/1/全部", "REPEAT/1/ALL");
			englishNames.put("录制", "RECORD");
			englishNames.put("慢速", "SLOW DOWN");
			englishNames.put("缩放", "ZOOM");
			englishNames.put("设置", "SETUP");
			englishNames.put("角度", "ANGLE");
		}
	}
	
	/**
	 * Upper-cases name with the locale field before the lookup, so "play" finds the PLAY entry and
	 * returns its display text. A name with no entry, or any name before initDisplayNames has run,
	 * is returned unchanged.
	 */
	public static String toDisplayName(String name) {
		if(displayNames != null) {
			if(displayNames.containsKey(name.toUpperCase(DeviceManager.locale)))
				return displayNames.get(name.toUpperCase(DeviceManager.locale));
			else
				return name;
		}
		else
			return name;
	}		
	
	/**
	 * Tests each byte of the string's default-charset encoding for the ASCII range '0' to '9'
	 * (0x30 to 0x39) and returns false at the first byte outside it. "123" gives true, "12a" gives
	 * false, and an empty string gives true because the loop never runs.
	 */
	public static boolean isDigits(String str) {
		boolean isDigit = false;
		byte[] bytes = str.getBytes();
		for(int i = 0; i < bytes.length; i++) {
			if(bytes[i] >= 0x30 && bytes[i] <= 0x39)
				;
			else
				return false;
		}
		
		isDigit = true;				
		return isDigit;
	}
	
	/**
	 * Builds the map once. Channel keys map to TV, CABLE and NETBOX; temperature and
	 * air-conditioner mode keys map to AC only; navigation keys such as 菜单 and 确定 map to TV,
	 * CABLE, NETBOX and PROJ. Each <type>adjust key maps to its own type, except TVadjust, which
	 * takes all four source types.
	 */
	public static void initKeyGroups() {
		if(keyGroups == null) {
			keyGroups = new HashMap<String,String[]> ();
			
			// Devices with 频道 function
			keyGroups.put("频道", tvCableNetboxKeys);
			// Devices with temperature function			
			keyGroups.put("温度", acKeys);
			keyGroups.put("风速", acOnlyKeys);
			keyGroups.put("制热", acOnlyKeys);
			keyGroups.put("制冷", acOnlyKeys);
			keyGroups.put("送风", acOnlyKeys);
			keyGroups.put("自动", acOnlyKeys);
			keyGroups.put("摆风", acOnlyKeys);
			keyGroups.put("扫风", acOnlyKeys);
			keyGroups.put("除湿", acOnlyKeys);
			keyGroups.put("HOT", acOnlyKeys);
			keyGroups.put("COLD", acOnlyKeys);
			
			// Devices with many universal keys			
			keyGroups.put("主页", allSourceKeys);
			keyGroups.put("菜单", allSourceKeys);						
			keyGroups.put("左", allSourceKeys);
			keyGroups.put("右", allSourceKeys);
			keyGroups.put("下", allSourceKeys);
			keyGroups.put("上", allSourceKeys);
			keyGroups.put("确定", allSourceKeys);
			keyGroups.put("返回", allSourceKeys);		
			
			keyGroups.put("TVadjust", allSourceKeys);
			keyGroups.put("ACadjust", acOnlyKeys);
			keyGroups.put("CABLEadjust", cableKeys);
			keyGroups.put("NETBOXadjust", netboxKeys);
			keyGroups.put("PROJadjust", projKeys);
		}
	}
	
	/**
	 * Returns the stored array itself, or null when the key is absent or initKeyGroups has not
	 * run. One array is shared by every key in its group, so changing it would affect all of them.
	 */
	public static String[] getKeyGroup( String key_subject ){
		String[] keys = null;
	
		if ( keyGroups != null ){
			if ( keyGroups.containsKey(key_subject) )
				keys = keyGroups.get(key_subject);
		}
		
		return keys;
	}
	
	/**
	 * Returns the live list, not a copy, so a caller's changes alter the shared state.
	 */
	public static List<Program> getDevices() {
		return devices;
	}		
	
	/**
	 * Resolves request options to one device in three steps, each returning as soon as it decides.
	 * First, a devId option is matched against each id's string form. Otherwise, a service option
	 * naming a TV or AC type is used. Otherwise, the first option whose key or value is in
	 * keyGroups is used. Returns null for null options or no match, and devices must be non-null
	 * once a step reaches its device loop.
	 */
	public static Program findDeviceForRequest(Map<String, String> options) {
		Program device = null;
		String type = null;
		String[] keys = null;
		
		if(options == null || options.keySet() == null || options.values() == null) {
			return device;
		}
		
		// Built here so that getKeyGroup below works even if nothing called initKeyGroups earlier.
		DeviceManager.initKeyGroups();
		
		// A devId that matches returns at once without moving the device; one that matches nothing
		// falls through to the later steps.
		if(options.containsKey("devId")) {
			for(Program d : devices) {
				if(options.get("devId").equals(d.getId().toString())) {
					device = d;
					return device;
				}
			}
		}
		// Uses a substring test, with TV checked first: a service of "tv_remote" selects TYPE_TV
		// and "aircon" selects TYPE_AC. A service naming neither leaves type null and moves on to
		// the key-group step.
		if(options.containsKey("service") && options.get("service") != null) {
			if(options.get("service").contains("tv") || options.get("service").contains("TV")) {
				type = RemoteConstants.TYPE_TV;
			} else if(options.get("service").contains("air") || options.get("service").contains("AIR") || options.get("service").contains("AC") || options.get("service").contains("ac")) {
					type = RemoteConstants.TYPE_AC;
			}
		}
		// Once a type is chosen the result is final, and even null is returned here without trying
		// the key groups. The modifier is matched to the brand ignoring case and room is matched
		// exactly; an absent option matches any device.
		if(type != null) {
			for(Program d : devices) {
				if(!type.equals(d.getType()))
					continue;
				
				if((options.get("modifier") != null && options.get("modifier").equalsIgnoreCase(d.getBrand())) || options.get("modifier") == null) {
					if((options.get("room") != null && options.get("room").equals(d.getRoom())) || options.get("room") == null) {
						device = d;
						// move the device to the head of list so that it will be searched first in next round
						devices.remove(device);
						devices.add(0, device);
						
						// Leaving the loop right after the remove and add keeps the for-each from
						// advancing over a list it has just changed.
						break;
					}
				}
			}
			
			return device;
		}
		
		// Takes the first option, in the map's iteration order, whose key or else whose value
		// names a key group. For {"action": "温度"} the value matches, and keys becomes the AC-only
		// group.
		for(String key : options.keySet()) { // check which type of key it is
			if ( DeviceManager.getKeyGroup(key) != null ) {
				keys = getKeyGroup(key);
				break;
			}
			else if ( DeviceManager.getKeyGroup( options.get(key) ) != null ) {
				keys = getKeyGroup( options.get(key) );
				break;
			}
		}
		
		// Picks the first device in list order whose type is in the group, then moves it to index
		// 0. Unlike the service step, the modifier here must equal the brand exactly, including
		// case.
		if ( keys != null ) {
			for(Program d : devices) {
				for ( int i = 0; i < keys.length; ++i ) {
					if(d.getType().equals(keys[i])) {
						if(((options.get("modifier") != null && options.get("modifier").equals(d.getBrand())) || options.get("modifier") == null)) {
							if((options.get("room") != null && options.get("room").equals(d.getRoom())) || options.get("room") == null) {
								// find matching device
								device = d;
								// move the device to the head of list so that it will be searched first in next round
								devices.remove(device);
								devices.add(0, device);
								
								break;
							}
						}
					}					
				}
				// Exits the outer loop right after the inner break, before the for-each asks for
				// its next element on the modified list.
				if ( device != null )
					break;
			}					
		}

		return device;
	}	
	
	/**
	 * Removes by equals from the live list; devices must be non-null.
	 */
	public static void removeDeviceEntry(Program device) {
		devices.remove(device);
	}
	
	/**
	 * Inserts at index 0 like addDevice, but requires devices to exist already.
	 */
	public static void prependDevice(Program device) {
		devices.add(0, device);
	}
}
