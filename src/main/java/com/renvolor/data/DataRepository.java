package com.renvolor.data;

import android.content.Context;

import com.renvolor.DeviceManager;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.deskclock.ClockAlarm;
import com.renvolor.user.UserSession;
import com.renvolor.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

//Operations on the local database. Devices and controllers are also mirrored to the server for a logged-in user.
public class DataRepository {
	/**
	 * Static, so every instance reads and writes the same "local_userdata" store.
	 */
	private static PreferenceStore localPrefs = new PreferenceStore("local_userdata");
	private Context context = null;
	private ServerApi checker = new ServerApi();
	private List<String> sceneNames = null;
	
	public DataRepository(Context context) {
		this.context = context;
	}
	
	/**
	 * Clear the database and the cached devices and controllers.
	 */
	public void clearAll() {
		// The lists are emptied rather than set to null, so the lazy loaders treat them as loaded
		// and do not reread the database.
		if(DeviceManager.devices!=null)
			DeviceManager.devices.clear();
		if(DeviceManager.controllers!=null)
			DeviceManager.controllers.clear();
		context.deleteDatabase(DatabaseHelper.getDbName());
		// Opened right after deletion so the database is created again, empty, here rather than on
		// the next access.
		new DatabaseHelper(context).getReadableDatabase().close();				
	}
	
	/**
	 * Insert an entry into the database. 
	 * It just saves it to the local database. It does not communicate with the server.
	 * @param entry
	 */
	public void addChat(RemoteKeyEntry entry) {
		new DatabaseHelper(context).insertChat(entry);
	}
	

	/**
	 * Get a list of chat entry from the local database.
	 * @param name 
	 */
	public List<RemoteKeyEntry> getChats(String name) {
		return new DatabaseHelper(context).getChats(name);
	}
	

	/**
	 * Get a list of chat entry from the local database. This one has the time as well.
	 * @param name 
	 */
	public List<RemoteKeyEntry> getChatsWithTime(String name) {
		return new DatabaseHelper(context).getChatsWithTime(name);
	}
	

	/**
	 * Remove an entry from the database. 
	 * It just saves it to the local database. It does not communicate with the server.
	 * @param entry
	 */
	public void removeChat(RemoteKeyEntry entry) {
		new DatabaseHelper(context).deleteChat(entry);
	}
	
	

	/**
	 * Scene names from the local database. The list is kept, so names a caller adds to it are
	 * stored by save().
	 */
	public List<String> getSceneNames() {
		List<String> list = new DatabaseHelper(context).getSceneNames();			
		sceneNames = list;
		return list;
	}

	/**
	 * Stores the names added to the list last returned by getSceneNames.
	 */
	public void save() {
		if(sceneNames!=null) {
			for(String scene : sceneNames) {
				addScene(scene);
			}
		}
	}
	
	public boolean sceneExists(String scene) {
		return new DatabaseHelper(context).sceneExists(scene);
	}
	
	public void addScene(String scene) {
		DatabaseHelper helper = new DatabaseHelper(context);
		// Duplicate scene names are skipped.
		if(!helper.sceneExists(scene)) {
			helper.addScene(scene);
		}
	}
	

	public boolean hasDevice(String type, String shortName, String longName, String brand) {
		// A null device cache means it was never loaded, so every reader loads it first.
		if(DeviceManager.devices==null)
			loadDevices();
		return DeviceManager.hasDevice(type, shortName, longName, brand);
	}
	
	public Program findDevice(String type, String shortName, String longName, String brand) {
		if(DeviceManager.devices==null)
			loadDevices();
		return DeviceManager.findDevice(type, shortName, longName, brand);
	}

	/**
	 * Fills the cache once; a non-null cache is returned as is and is never reread here. Sync
	 * reads rows through fetchAllDevices instead of this cache.
	 */
	public List<Program> loadDevices() {
		if(DeviceManager.devices==null)
			DeviceManager.devices = new DatabaseHelper(context).getDevices(false);
		return DeviceManager.devices;
	}

	private List<Program> fetchAllDevices() {
		return new DatabaseHelper(context).getDevices(true);
	}

	public List<Program> getDevicesInRoom(String channel) {
		if(DeviceManager.devices==null)
			loadDevices();
		return DeviceManager.listDevicesInRoom(channel);
	}

	// Sync states: 1 = added, 2 = updated, -1 = deleted, 0 = in sync with the server.
	public void addDevice(Program remoter) {
		addScene(remoter.getRoom());
		// The cache is updated only when already loaded; otherwise the next load reads the new row
		// from the database.
		if(DeviceManager.devices!=null)
			DeviceManager.addDevice(remoter);
		DatabaseHelper helper = new DatabaseHelper(context);
		// Set before the insert so the row is stored as added. If logged out or the upload fails
		// it stays 1, and refresh uploads it later.
		remoter.setSyncStatus(1);
		if(helper.insertDevice(remoter)) {
			syncDevice(helper, remoter);
		}
	}

	public void updateDevice(Program remoter) {
		DatabaseHelper helper = new DatabaseHelper(context);
		remoter.setSyncStatus(2);
		if(helper.updateDevice(remoter)) {
			syncDevice(helper, remoter);
		}
	}

	public void removeDevice(Program remoter) {
		DatabaseHelper helper = new DatabaseHelper(context);
		if(DeviceManager.devices!=null)
			DeviceManager.removeDeviceById(remoter.getId());
		if(DeviceManager.controllers!=null) {
			// Every controller holding this device gets that slot set to null, is marked updated if
			// it was in sync, then is saved and synced.
			for(Scene aa : DeviceManager.controllers) {
				int index = aa.indexOfDevice(remoter.getId());
				if(index>=0) {
					aa.setDeviceAt(index, null);
					if(aa.getSyncStatus()==0)
						aa.setSyncStatus(2);
					if(helper.updateActivity(aa)) {
						syncActivity(helper, aa);
					}
				}
			}
		}
		// Marked deleted rather than removed; the row is dropped only once the server confirms, in
		// syncDevice or during refresh.
		remoter.setSyncStatus(-1);
		if(helper.updateDevice(remoter)) {
			syncDevice(helper, remoter);
		}
	}

	public void removeAllDevices() {
		if(DeviceManager.devices!=null)
			DeviceManager.clearDevices();
		DatabaseHelper helper = new DatabaseHelper(context);
		for(Program dev : helper.getDevices(false)) {
			dev.setSyncStatus(-1);
			helper.updateDevice(dev);			
			syncDevice(helper, dev);
		}
	}

	
	public boolean hasControllerFor(String lineupId, String lineupName) {
		if(DeviceManager.controllers==null)
			loadControllers();
		return DeviceManager.hasControllerFor(lineupId, lineupName);
	}
	
	public Scene findController(String lineupId, String lineupName) {
		if(DeviceManager.controllers==null)
			loadControllers();
		return DeviceManager.findController(lineupId, lineupName);
	}

	/**
	 * Same load-once rule as loadDevices, applied to controllers.
	 */
	public List<Scene> loadControllers() {
		if(DeviceManager.controllers==null)
			DeviceManager.controllers = new DatabaseHelper(context).getActivities(false);
		return DeviceManager.controllers;
	}

	private List<Scene> fetchAllControllers() {
		return new DatabaseHelper(context).getActivities(true);
	}

	public List<Scene> getControllersByBrand(String brand) {
		if(DeviceManager.controllers==null)
			loadControllers();
		return DeviceManager.findControllersByBrand(brand);
	}

	public void addController(Scene activity) {
		addScene(activity.getRoomName());
		if(DeviceManager.controllers!=null)
			DeviceManager.addController(activity);
		DatabaseHelper helper = new DatabaseHelper(context);
		// Same sync states as devices: stored as added (1) before the insert and reset to 0 only
		// after the server accepts it.
		activity.setSyncStatus(1);
		if(helper.insertActivity(activity)) {
			syncActivity(helper, activity);
		}
	}

	public void updateController(Scene activity) {
		DatabaseHelper helper = new DatabaseHelper(context);
		activity.setSyncStatus(2);
		if(helper.updateActivity(activity)) {
			syncActivity(helper, activity);
		}
	}

	public void removeController(Scene activity) {
		if(DeviceManager.controllers!=null)
			DeviceManager.removeController(activity.getId());
		DatabaseHelper helper = new DatabaseHelper(context);
		activity.setSyncStatus(-1);
		if(helper.updateActivity(activity)) {
			syncActivity(helper, activity);
		}
	}

	public void removeAllControllers() {
		if(DeviceManager.controllers!=null)
			DeviceManager.clearControllers();
		DatabaseHelper helper = new DatabaseHelper(context);
		for(Scene activity : helper.getActivities(false)) {
			activity.setSyncStatus(-1);
			helper.updateActivity(activity);			
			syncActivity(helper, activity);
		}
	}
	
	/**
	 * Add a request for new photo and save it to the local database.
	 * @param entry
	 */
	public void addPhotoRequest(Device entry) {
		// Null entries are ignored.
		if(entry!=null) {
			new DatabaseHelper(context).insertPhotoRequest(entry);
		}
	}

	/**
	 * Update an entry in the local database. It just saves it to the local database. 
	 * @param entry
	 */
	public void updatePhotoRequest(Device entry) {
		if(entry!=null) {
			new DatabaseHelper(context).updateRemoter(entry);			
		}

	}

	/**
	 * Remove an entry from the database. 
	 * It just removes it from the local database. It does not communicate with the server.
	 * @param entry
	 */
	public void removePhotoRequest(Device entry) {
		if(entry!=null) {
			new DatabaseHelper(context).deletePhotoRequest(entry);
		}
	}
	
	/**
	 * Get list of entries from the local database. It reads from the local database. 
	 * It does not communicate with the server.
	 */
	public List<Device> getDevices() {
		return new DatabaseHelper(context).getPhotoRequests();
	}
	
	/**
	 * Get list of entries from the local database. It reads from the local database. 
	 * It does not communicate with the server.
	 * @param longTerm
	 */
	public List<Device> getPhotoRequestsFiltered(boolean longTerm) {
		return new DatabaseHelper(context).getPhotoRequestsFiltered(longTerm);
	}
	
	//The alarm operations. It just saves it to the local database. It does not save it to the server.
	public void saveAlarm(SystemSettings alarm) {		
		new DatabaseHelper(context).saveAlarm(alarm);    		
	}

	public List<ClockAlarm> getAlarms() {
		return new DatabaseHelper(context).getAlarms();
	}


	public Long getEarliestClockTime(int deviceId) {
		return new DatabaseHelper(context).getEarliestClockTime(deviceId);
	}

	public void removeExpiredAlarms() {
		new DatabaseHelper(context).removeExpiredAlarms();
	}
	
	public void removeExpiredClocks() {
		new DatabaseHelper(context).removeExpiredClocks();
	}
	
	public boolean saveClock(ChannelRecord clock) {		
		return new DatabaseHelper(context).saveClock(clock);    		
	}

	public boolean updateClock(ChannelRecord clock) {		
		return new DatabaseHelper(context).updateClock(clock);    		
	}

	public boolean deleteClock(ChannelRecord clock) {		
		return new DatabaseHelper(context).deleteClock(clock);    		
	}

	public boolean updateClockTime(Long id, Long newTime) {		
		return new DatabaseHelper(context).updateClockTime(id, newTime);    		
	}

	public List<Settings2> getClocks() {
		return new DatabaseHelper(context).getClocks();
	}

	public ChannelRecord findClock(Settings2 clock) {
		return new DatabaseHelper(context).findClock(clock);
	}

	public List<Settings2> getClocksByDevice(int deviceId) {
		return new DatabaseHelper(context).getClocksByDevice(deviceId);
	}

	public Settings2 findClockById(Long id) {
		return new DatabaseHelper(context).findClockById(id);
	}

	public void addDeviceTag(Program device, String tag) {
		// Requires a stored device (non-null id) and a non-empty tag. The device is marked updated
		// and synced only when the tag was not already present.
		if(device!=null && device.getId()!=null && tag!=null && !tag.isEmpty()) {
			DatabaseHelper helper = new DatabaseHelper(context);
			if(device.addTag(tag)) {
				device.setSyncStatus(2);
				if(helper.updateDevice(device)) {
					syncDevice(helper, device);
				}
			}
		}			
	}

	public void removeDeviceTag(Program device, String tag) {
		if(device!=null && device.getId()!=null && tag!=null && !tag.isEmpty()) {
			DatabaseHelper helper = new DatabaseHelper(context);
			// Marked updated and synced only when the tag was found and removed.
			if(device.removeTag(tag)) {
				device.setSyncStatus(2);
				if(helper.updateDevice(device)) {
					syncDevice(helper, device);
				}
			}
		}
	}
	


	public int getLastUsedDeviceIndex() {
		return localPrefs.getInt("LastUsedDeviceIndex", 0);
	}

	public void setLastUsedDeviceIndex(int index) {
		// Negative indexes are stored as 0.
		if(index<0)
			index = 0;
		localPrefs.putInt2("LastUsedDeviceIndex", index);
	} 

	public int incrementUsedTimes() {
		int count = localPrefs.getInt("UsedTimes", 0);
		// The counter stops at 100: a stored 99 becomes and returns 100, and a stored 100 is
		// returned unchanged.
		if(count<100) {
			System.out.println("Used times : "+count);
			localPrefs.putInt2("UsedTimes", ++count);
		}
		return count;
	}

	public void checkIn(boolean force) {
		// Runs once unless forced. The flag is set only when the server answers non-null, so a
		// failed check-in is retried on the next call.
		if(!localPrefs.getBooleanOrDefault("CheckIn", false) || force) {
			boolean succeeded = (checker.checkIn(DeviceManager.currentIrDevice)!=null);
			if(succeeded) {
				localPrefs.putBoolean2("CheckIn", true);
			}
		}
	}

	public void setLastTag(String tag) {
		// Nothing is reported while no current IR device is set.
		if(DeviceManager.currentIrDevice!=null) {
			checker.reportUsage(DeviceManager.currentIrDevice, tag);
		}
	}
	
	/**
	 * Does nothing when logged out. On server success, states 1 and 2 become 0, and -1 deletes the
	 * row. On failure the state is kept so refresh retries; other states are ignored.
	 */
	private void syncDevice(DatabaseHelper helper, Program dev) {
		if(UserSession.isLoggedIn()) {
			switch(dev.getSyncStatus()) {
			case 1:
				if(checker.saveRemote(dev)) {
					dev.setSyncStatus(0);
					helper.updateDevice(dev);			
				}
				break;
			case 2:
				if(checker.updateRemote(dev)) {
					dev.setSyncStatus(0);
					helper.updateDevice(dev);			
				}
				break;
			case -1:
				if(checker.deleteRemote(dev)) {
					helper.deleteDevice(dev);
				}
				break;
			}
		}		
	}

	/**
	 * Same rules as syncDevice, applied to controllers through their sync status.
	 */
	private void syncActivity(DatabaseHelper helper, Scene activity) {
		if(UserSession.isLoggedIn()) {
			int sync = activity.getSyncStatus();
			switch(sync) {
			case 1: 
				if(checker.saveActivity(activity)) {
					activity.setSyncStatus(0);
					helper.updateActivity(activity);			
				}
				break;
			case 2: 
				if(checker.updateActivityUsage(activity)) {
					activity.setSyncStatus(0);
					helper.updateActivity(activity);			
				}
				break;
			case -1: 
				if(checker.deleteActivity(activity)) {
					helper.deleteActivity(activity);
				}
				break;
			}
		}		
	}
	
	/**
	 * Key that matches a local device to its server copy, e.g. "Living/TV/Sony/S01"; null fields
	 * appear as "null". Two devices with the same four fields share one key, and the later one
	 * wins in the maps.
	 */
	private String deviceKey(Program
			 dev) {
		return dev.getRoom()+"/"+dev.getType()+"/"+dev.getBrand()+"/"+dev.getModel();
	}
	
	/**
	 * Room and activity type joined by "/", e.g. "客厅/Watch TV"; same matching rule as deviceKey.
	 */
	private String activityKey(Scene activity) {
		return activity.getRoomName()+"/"+activity.getActivityType();
	}
	
	public void refresh() {
		// Like syncDevice and syncActivity, nothing to mirror while logged out.
		if(!UserSession.isLoggedIn())
			return;
		// Devices are synced before controllers; syncActivities loads the device cache first.
		syncDevices();
		syncActivities();
	}
	
	private void syncDevices() {
		DatabaseHelper helper = new DatabaseHelper(context);
		// Fetch all from local database
		List<Program> localDevicesList = fetchAllDevices();
		Map<String, Program> localDevices = new HashMap<String, Program>();
		for(Program dev1 : localDevicesList) {
			localDevices.put(deviceKey(dev1), dev1);
		}
		// Fetch from the remote database then, for devices not found locally exactly, 
		// try to see if they are different versions
		List<Program> remoteDevicesList = checker.listDeviceHeaders();
		// Without the server's list nothing can be compared: the local rows stay as they are.
		if(checker.isFailed())
			return;
		List<Program> remoteDevicesList2 = new ArrayList<Program>();
		for(Program dev1 : remoteDevicesList) {
			remoteDevicesList2.add(dev1);
		}
		Map<String, Program> remoteDevices = new HashMap<String, Program>();
		for(Program dev1 : remoteDevicesList2) {
			remoteDevices.put(deviceKey(dev1), dev1);
		}
		Set<String> processed = new HashSet<String>();
		// Local pass. Unmatched rows in state -1 or 0 are deleted locally, 0 meaning a synced row
		// the server no longer has. Rows in state 1 or 2 are uploaded and set to 0 on success.
		for(Program dev1 : localDevicesList) {
			String key = deviceKey(dev1);
			Program remoteDev1 = remoteDevices.get(key);
			if(remoteDev1==null) {
				if(dev1.getSyncStatus()==-1) {
					helper.deleteDevice(dev1);
					if(DeviceManager.devices!=null)
						DeviceManager.removeDeviceById(dev1.getId());
				}
				else if(dev1.getSyncStatus()==0) {
					helper.deleteDevice(dev1);
					if(DeviceManager.devices!=null)
						DeviceManager.removeDeviceById(dev1.getId());
				}
				else if(checker.saveRemote(dev1)) {
					dev1.setSyncStatus(0);
					helper.updateDevice(dev1);									
				}
			}
			else { // Matched
				// Matched keys are recorded so the remote pass skips them.
				processed.add(key);
				// A pending delete goes to the server first. Otherwise getUpdateTimes is compared as
				// a revision: the higher side wins, and equal values need no transfer.
				if(dev1.getSyncStatus()==-1) {
					if(checker.deleteRemote(dev1)) {
						helper.deleteDevice(dev1);									
					}					
				}
				else if(dev1.getUpdateTimes()>remoteDev1.getUpdateTimes()) { // Local is newer. 
					// Once sent the row is in sync (0), as in syncDevice.
					if(checker.updateRemote(dev1)) {
						dev1.setSyncStatus(0);
						helper.updateDevice(dev1);
					}
				}
				else if(dev1.getUpdateTimes()<remoteDev1.getUpdateTimes()) { // Remote is newer. 
					// The full record is fetched before its display name, settings and update times
					// are copied onto the local row, which keeps its id.
					remoteDev1 = checker.findRemoteProgram(dev1.getRoom(), dev1.getType(), dev1.getBrand(), dev1.getModel());
					if(remoteDev1!=null) {
						dev1.setFixedName(remoteDev1.getDisplayName());
						dev1.parseSettings(remoteDev1.settingsToString());
						dev1.setUpdateTimes(remoteDev1.getUpdateTimes());
						helper.updateDevice(dev1);									
					}
				}
			}
		}
		// Remote pass: keys not seen locally are fetched in full, inserted, registered as scenes,
		// and added to the cache if it is loaded.
		for(Program rDev1 : remoteDevicesList2) {
			String key = deviceKey(rDev1);
			if(!processed.contains(key)) { // They are new.
				Program dev1 = checker.findRemoteProgram(rDev1.getRoom(), rDev1.getType(), rDev1.getBrand(), rDev1.getModel());
				if(dev1!=null) {
					helper.insertDevice(dev1);
					addScene(dev1.getRoom());
					if(DeviceManager.devices!=null)
						DeviceManager.addDevice(dev1);
				}
			}
		}
	}

	private void syncActivities() {
		DatabaseHelper helper = new DatabaseHelper(context);
		// Loads the device cache before the controllers are synced.
		loadDevices();
		// Fetch all from local database
		List<Scene> localActivitiesList = fetchAllControllers();
		Map<String, Scene> localActivities = new HashMap<String, Scene>();
		for(Scene a1 : localActivitiesList) {
			localActivities.put(activityKey(a1), a1);
		}
		// Fetch from the remote database then, for activities not found locally exactly, 
		// try to see if they are different versions
		List<Scene> remoteActivitiesList =  checker.listActivityHeaders();
		if(checker.isFailed())
			return;
		List<Scene> remoteActivitiesList2 = new ArrayList<Scene>();
		for(Scene a1 : remoteActivitiesList) {
			remoteActivitiesList2.add(a1);
		}
		Map<String, Scene> remoteActivities = new HashMap<String, Scene>();
		for(Scene a1 : remoteActivitiesList2) {
			remoteActivities.put(activityKey(a1), a1);
		}
		Set<String> processed = new HashSet<String>();
		// Same passes as syncDevices, on scenes.
		for(Scene a1 : localActivitiesList) {
			String key = activityKey(a1);
			Scene remoteA1 = remoteActivities.get(key);
			if(remoteA1==null) {
				if(a1.getSyncStatus()==-1) {
					helper.deleteActivity(a1);
					if(DeviceManager.controllers!=null)
						DeviceManager.removeController(a1.getId());
				}
				else if(a1.getSyncStatus()==0) {
					helper.deleteActivity(a1);
					if(DeviceManager.controllers!=null)
						DeviceManager.removeController(a1.getId());
				}
				else if(checker.saveActivity(a1)) {
					a1.setSyncStatus(0);
					helper.updateActivity(a1);									
				}
			}
			else { // Matched
				processed.add(key);
				if(a1.getSyncStatus()==-1) {
					if(checker.deleteActivity(a1)) {
						helper.deleteActivity(a1);									
					}					
				}
				else if(a1.getUpdateTimes()>remoteA1.getUpdateTimes()) {
					if(checker.updateActivityUsage(a1)) {
						a1.setSyncStatus(0);
						helper.updateActivity(a1);
					}
				}
				else if(a1.getUpdateTimes()<remoteA1.getUpdateTimes()) {
					remoteA1 = checker.getActivity(a1.getRoomName(), a1.getActivityType());
					if(remoteA1!=null) {
						a1.setSettingsText(remoteA1.getSettingsText());
						// The local name is replaced by the server's name.
						a1.setName(remoteA1.getName());
						a1.setUpdateTimes(remoteA1.getUpdateTimes());
						a1.setSyncStatus(0);
						helper.updateActivity(a1);									
					}
				}
				else if(a1.getSyncStatus()!=0) { // Same revision as the server's: nothing to send.
					a1.setSyncStatus(0);
					helper.updateActivity(a1);
				}
			}
		}
		for(Scene ra1 : remoteActivitiesList2) {
			String key = activityKey(ra1);
			if(!processed.contains(key)) {
				Scene a1 = checker.getActivity(ra1.getRoomName(), ra1.getActivityType());
				if(a1!=null) {
					helper.insertActivity(a1);
					addScene(ra1.getRoomName());
					if(DeviceManager.controllers!=null)
						DeviceManager.addController(a1);
				}
			}
		}
	}
	
}
