// Stand-in for the app's backend (not served): what the replacement server keeps from the app's
// requests (accounts and sessions, user devices and activities, photo requests and uploaded
// pictures, pushed IR signals, traces, check-ins, settings uploads, crash reports), with accessors
// for checks.
package backend;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

	/** A user account. */
	public static class Account {
		public final String userId;
		public String username;
		/** the names the account had before a username was set: they still log in */
		public final List<String> otherNames = new ArrayList<String>();
		public String password;
		public String email;
		public String nickName;
		public String headIcon;
		/** third-party login: uid type and uid, else null */
		public String uidType;
		public String uid;

		Account(String userId) {
			this.userId = userId;
		}
	}

	/** A photo request: the pictures of one upload (or its follow-ups) and what they were matched to. */
	public static class PhotoRequest {
		public final long picId;
		public final String type;
		public final String brand;
		public final String from;
		public final List<File> files = new ArrayList<File>();
		/** "matched", "unmatched" (waiting for a later match) or "deleted" */
		public String status;
		public Catalogue.Model match;

		PhotoRequest(long picId, String type, String brand, String from) {
			this.picId = picId;
			this.type = type;
			this.brand = brand;
			this.from = from;
		}
	}

	/** One uploaded picture: where it was stored and the form fields sent with it. */
	public static class Upload {
		public final long picId;
		public final File file;
		public final String fileName;
		public final Map<String, String> fields;

		Upload(long picId, File file, String fileName, Map<String, String> fields) {
			this.picId = picId;
			this.file = file;
			this.fileName = fileName;
			this.fields = fields;
		}
	}

	private final Catalogue catalogue;
	private final File uploadDir;
	private final SecureRandom random = new SecureRandom();

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, String> sessions = new LinkedHashMap<String, String>();
	private final Map<String, List<Map<String, String>>> userDevices = new LinkedHashMap<String, List<Map<String, String>>>();
	private final Map<String, List<Map<String, String>>> userActivities = new LinkedHashMap<String, List<Map<String, String>>>();
	private final Map<Long, PhotoRequest> photoRequests = new LinkedHashMap<Long, PhotoRequest>();
	private final List<Upload> uploads = new ArrayList<Upload>();
	private final List<Map<String, String>> pushedSignals = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> traces = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> checkIns = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> usageReports = new ArrayList<Map<String, String>>();
	private final Map<String, String> phoneSettings = new LinkedHashMap<String, String>();
	private final List<Map<String, String>> deviceSettings = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
	private final List<String> passwordResets = new ArrayList<String>();
	private final List<String> requestLog = new ArrayList<String>();
	private long nextUserId = 10001;
	private long nextPicId = 50001;

	Store(Catalogue catalogue, File uploadDir) {
		this.catalogue = catalogue;
		this.uploadDir = uploadDir;
		for (Map<String, Object> seed : catalogue.seedAccounts) {
			Account account = newAccount();
			account.username = Json.string(seed.get("username"));
			account.password = Json.string(seed.get("password"));
			account.email = Json.string(seed.get("email"));
			account.nickName = Json.string(seed.get("nickName"));
		}
	}

	public Catalogue catalogue() {
		return catalogue;
	}

	public File uploadDir() {
		return uploadDir;
	}

	// Accounts and sessions

	private Account newAccount() {
		Account account = new Account(String.valueOf(nextUserId++));
		accounts.put(account.userId, account);
		return account;
	}

	public synchronized Account account(String username) {
		if (username == null) {
			return null;
		}
		for (Account account : accounts.values()) {
			if (username.equals(account.username) || account.otherNames.contains(username)) {
				return account;
			}
		}
		return null;
	}

	public synchronized Account accountByEmail(String email) {
		if (email == null || email.isEmpty()) {
			return null;
		}
		for (Account account : accounts.values()) {
			if (email.equalsIgnoreCase(account.email)) {
				return account;
			}
		}
		return null;
	}

	synchronized Account accountById(String userId) {
		return userId == null ? null : accounts.get(userId);
	}

	synchronized Account thirdPartyAccount(String uidType, String uid) {
		for (Account account : accounts.values()) {
			if (uid != null && uid.equals(account.uid) && (uidType == null || uidType.equals(account.uidType))) {
				return account;
			}
		}
		return null;
	}

	/** Adds an account (as register.do does); null when the name or email is taken. */
	public synchronized Account addAccount(String username, String password, String email) {
		if (account(username) != null || accountByEmail(email) != null) {
			return null;
		}
		Account account = newAccount();
		account.username = username;
		account.password = password;
		account.email = email;
		return account;
	}

	synchronized Account addThirdPartyAccount(String uidType, String uid, String unionId, String nickName,
			String headIcon) {
		Account account = newAccount();
		account.uidType = uidType;
		account.uid = uid;
		// A third-party account has no user name of its own: its login name starts with '+'.
		account.username = "+" + (uidType == null ? "" : uidType) + ":" + uid;
		account.nickName = nickName;
		account.headIcon = headIcon;
		return account;
	}

	synchronized String openSession(Account account) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes) {
			id.append(String.format("%02x", b & 0xff));
		}
		sessions.put(id.toString(), account.userId);
		return id.toString();
	}

	synchronized Account sessionAccount(String sessionId) {
		return sessionId == null ? null : accountById(sessions.get(sessionId));
	}

	synchronized void closeSession(String sessionId) {
		if (sessionId != null) {
			sessions.remove(sessionId);
		}
	}

	/** Number of open sessions of a user (for checks). */
	public synchronized int sessionCount(String username) {
		Account account = account(username);
		int count = 0;
		for (String userId : sessions.values()) {
			if (account != null && userId.equals(account.userId)) {
				count++;
			}
		}
		return count;
	}

	synchronized void recordPasswordReset(String email) {
		passwordResets.add(email);
	}

	// User devices and activities (client/device.do, client/activity.do)

	private static boolean matches(Map<String, String> record, Map<String, String> filter) {
		for (Map.Entry<String, String> e : filter.entrySet()) {
			if (e.getValue() != null && !e.getValue().equals(record.get(e.getKey()))) {
				return false;
			}
		}
		return true;
	}

	private static List<Map<String, String>> bucket(Map<String, List<Map<String, String>>> all, Account account) {
		List<Map<String, String>> list = all.get(account.userId);
		if (list == null) {
			list = new ArrayList<Map<String, String>>();
			all.put(account.userId, list);
		}
		return list;
	}

	/** Stores the fields over the record with the same key fields, or as a new record. */
	synchronized void saveRecord(boolean activity, Account account, Map<String, String> keys, Map<String, String> fields) {
		List<Map<String, String>> list = bucket(activity ? userActivities : userDevices, account);
		for (Map<String, String> record : list) {
			if (matches(record, keys)) {
				record.putAll(fields);
				return;
			}
		}
		Map<String, String> record = new LinkedHashMap<String, String>(keys);
		record.putAll(fields);
		list.add(record);
	}

	synchronized boolean deleteRecord(boolean activity, Account account, Map<String, String> keys) {
		List<Map<String, String>> list = bucket(activity ? userActivities : userDevices, account);
		for (int i = 0; i < list.size(); i++) {
			if (matches(list.get(i), keys)) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}

	synchronized List<Map<String, String>> records(boolean activity, Account account, Map<String, String> filter) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> record : bucket(activity ? userActivities : userDevices, account)) {
			if (matches(record, filter)) {
				found.add(new LinkedHashMap<String, String>(record));
			}
		}
		return found;
	}

	/** The devices saved for a user: one map per device, fields as the app sent them (scene, type, brand, model, name, btnCount, btnNames, ..., updateTimes). */
	public synchronized List<Map<String, String>> userDevices(String username) {
		Account account = account(username);
		return account == null ? new ArrayList<Map<String, String>>() : records(false, account, new LinkedHashMap<String, String>());
	}

	/** The activities (scenes) saved for a user, fields as the app sent them. */
	public synchronized List<Map<String, String>> userActivities(String username) {
		Account account = account(username);
		return account == null ? new ArrayList<Map<String, String>>() : records(true, account, new LinkedHashMap<String, String>());
	}

	// Photo requests and uploads

	synchronized PhotoRequest newPhotoRequest(String type, String brand, String from) {
		PhotoRequest request = new PhotoRequest(nextPicId++, type, brand, from);
		photoRequests.put(Long.valueOf(request.picId), request);
		return request;
	}

	public synchronized PhotoRequest photoRequest(long picId) {
		return photoRequests.get(Long.valueOf(picId));
	}

	public synchronized List<PhotoRequest> photoRequests() {
		return new ArrayList<PhotoRequest>(photoRequests.values());
	}

	synchronized void addUpload(Upload upload) {
		uploads.add(upload);
	}

	/** Every picture received by upload.do, in order. */
	public synchronized List<Upload> uploads() {
		return new ArrayList<Upload>(uploads);
	}

	/**
	 * Marks a stored photo request as matched to a catalogue model (as the people behind the
	 * recogniser would, later): picture.do?action=tryDownload then answers "matched" with that
	 * model. False when the request or the model doesn't exist.
	 */
	public synchronized boolean markPhotoRequestMatched(long picId, String type, String brand, String model) {
		PhotoRequest request = photoRequest(picId);
		Catalogue.Model found = catalogue.findModel(type, brand, model);
		if (request == null || found == null) {
			return false;
		}
		request.match = found;
		request.status = "matched";
		return true;
	}

	/** Marks a stored photo request as deleted (tryDownload then answers "deleted"). */
	public synchronized boolean markPhotoRequestDeleted(long picId) {
		PhotoRequest request = photoRequest(picId);
		if (request == null) {
			return false;
		}
		request.status = "deleted";
		request.match = null;
		return true;
	}

	// Signals, traces, reports

	synchronized void addPushedSignal(Map<String, String> signal) {
		pushedSignals.add(signal);
	}

	/** Signals received by remoteControl.do?action=push (clientId, signalFrequency, signalData, signalType, remoterId). */
	public synchronized List<Map<String, String>> pushedSignals() {
		return new ArrayList<Map<String, String>>(pushedSignals);
	}

	/** The last pushed signal, or null. */
	public synchronized Map<String, String> lastPushedSignal() {
		return pushedSignals.isEmpty() ? null : pushedSignals.get(pushedSignals.size() - 1);
	}

	synchronized void addTrace(Map<String, String> trace) {
		traces.add(trace);
	}

	/** Traces received by phone.do?action=uploadTrace (from, trace, traceBegin). */
	public synchronized List<Map<String, String>> traces() {
		return new ArrayList<Map<String, String>>(traces);
	}

	synchronized void addCheckIn(Map<String, String> checkIn) {
		checkIns.add(checkIn);
	}

	/** Check-ins received by phone.do?action=checkIn (channel, name, brand, ..., from). */
	public synchronized List<Map<String, String>> checkIns() {
		return new ArrayList<Map<String, String>>(checkIns);
	}

	synchronized void addUsageReport(Map<String, String> report) {
		usageReports.add(report);
	}

	/** Reports received by phone.do?action=incrRemoteUseTime. */
	public synchronized List<Map<String, String>> usageReports() {
		return new ArrayList<Map<String, String>>(usageReports);
	}

	synchronized void putPhoneSettings(String phoneName, String settings) {
		phoneSettings.put(phoneName == null ? "" : phoneName.toLowerCase(java.util.Locale.ENGLISH), settings);
	}

	/** Settings uploaded by phone.do?action=uploadSettings, by phone model name (lower case). */
	public synchronized Map<String, String> phoneSettings() {
		return new LinkedHashMap<String, String>(phoneSettings);
	}

	synchronized String phoneSettings(String phoneName) {
		return phoneName == null ? null : phoneSettings.get(phoneName.toLowerCase(java.util.Locale.ENGLISH));
	}

	synchronized void addDeviceSetting(Map<String, String> setting) {
		deviceSettings.add(setting);
	}

	/** Uploads of client/device.do?action=uploadSetting (headsetTime, powerSave, ..., type, model, from). */
	public synchronized List<Map<String, String>> deviceSettings() {
		return new ArrayList<Map<String, String>>(deviceSettings);
	}

	synchronized void addCrashReport(Map<String, String> report) {
		crashReports.add(report);
	}

	/** Crash reports received (the query fields sign, m, m2, v, vc, plus "body"). */
	public synchronized List<Map<String, String>> crashReports() {
		return new ArrayList<Map<String, String>>(crashReports);
	}

	/** Emails for which findPwd.do accepted a password reset. */
	public synchronized List<String> passwordResets() {
		return new ArrayList<String>(passwordResets);
	}

	synchronized void logRequest(String line) {
		requestLog.add(line);
	}

	/** Every request received, as "METHOD path?query", in order. */
	public synchronized List<String> requestLog() {
		return Collections.unmodifiableList(new ArrayList<String>(requestLog));
	}

	/** Number of requests received for a path (e.g. "/keepAlive.do") with an optional action. */
	public synchronized int requestCount(String path, String action) {
		int count = 0;
		for (String line : requestLog) {
			String target = line.substring(line.indexOf(' ') + 1);
			int q = target.indexOf('?');
			String p = q < 0 ? target : target.substring(0, q);
			if (!p.equals(path)) {
				continue;
			}
			if (action == null || (q >= 0 && ("&" + target.substring(q + 1) + "&").contains("&action=" + action + "&"))) {
				count++;
			}
		}
		return count;
	}
}
