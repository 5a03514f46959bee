// Stand-in for the app's backend (not served): the replacement server's account paths (login.do,
// keepAlive.do, register.do, client/info.do, findPwd.do) and the logged-in user's devices and
// activities (client/device.do, client/activity.do), with the session kept in a cookie.
package backend;

import backend.ReplacementServer.Answer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AccountApi {
	static final String SESSION_COOKIE = "JSESSIONID";
	static final String NOT_LOGIN = "NotLogin";

	private static final String[] DEVICE_KEYS = { "scene", "type", "brand", "model" };
	private static final String[] DEVICE_FIELDS = { "name", "btnCount", "btnNames", "btnCustomNames", "btnEncodings",
			"btnCodings", "settings", "favChannels", "updateTimes" };
	private static final String[] ACTIVITY_KEYS = { "scene", "type" };
	private static final String[] ACTIVITY_FIELDS = { "name", "deviceTypes", "deviceBrands", "deviceModels", "btnCount",
			"btnNames", "btnCustomNames", "deviceUseds", "settings", "updateTimes" };

	private final Store store;

	AccountApi(Store store) {
		this.store = store;
	}

	private Store.Account session(Request request) {
		return store.sessionAccount(request.cookies.get(SESSION_COOKIE));
	}

	private Answer loggedIn(Store.Account account, Map<String, Object> json) {
		Answer answer = Answer.json(json);
		String sessionId = store.openSession(account);
		answer.headers.put("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
		return answer;
	}

	// login.do, keepAlive.do, register.do, findPwd.do

	Answer login(Request request) {
		String action = request.text("action");
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		if (action.equals("logout")) {
			store.closeSession(request.cookies.get(SESSION_COOKIE));
			Answer answer = Answer.text("success");
			answer.headers.put("Set-Cookie", SESSION_COOKIE + "=deleted; Path=/; Max-Age=0");
			return answer;
		} else if (action.equals("loginBy")) {
			if (!request.has("uid")) {
				json.put("Status", "uid is empty");
				return Answer.json(json);
			}
			Store.Account account;
			synchronized (store) {
				account = store.thirdPartyAccount(request.param("uidType"), request.param("uid"));
				if (account == null) {
					account = store.addThirdPartyAccount(request.param("uidType"), request.param("uid"),
							request.param("unionId"), request.param("nickName"), request.param("headIcon"));
				}
			}
			json.put("Status", "success");
			json.put("UserId", account.userId);
			json.put("Username", account.username);
			return loggedIn(account, json);
		} else if (!action.isEmpty()) {
			return Answer.notFound();
		}
		String name = request.text("username");
		Store.Account account = store.account(name);
		if (account == null) {
			account = store.accountByEmail(name);
		}
		if (account == null || account.password == null || !account.password.equals(request.text("password"))) {
			json.put("Status", "username or password is wrong");
			return Answer.json(json);
		}
		json.put("Status", "success");
		json.put("UserId", account.userId);
		json.put("Username", account.username);
		json.put("Password", account.password);
		return loggedIn(account, json);
	}

	Answer keepAlive(Request request) {
		return Answer.text(session(request) != null ? "success" : NOT_LOGIN);
	}

	Answer register(Request request) {
		String username = request.text("username").trim();
		String email = request.text("email").trim();
		if (username.isEmpty() || request.text("password").isEmpty()) {
			return Answer.text("username or password is empty");
		}
		synchronized (store) {
			if (store.account(username) != null) {
				return Answer.text("username was already registrated: " + username);
			}
			if (store.accountByEmail(email) != null) {
				return Answer.text("email was already registrated: " + email);
			}
			store.addAccount(username, request.text("password"), email);
		}
		return Answer.text("success");
	}

	Answer findPassword(Request request) {
		String email = request.text("email").trim();
		if (store.accountByEmail(email) == null) {
			return Answer.text("email is not registered: " + email);
		}
		store.recordPasswordReset(email);
		return Answer.text("success");
	}

	// client/info.do

	Answer info(Request request) {
		Store.Account account = session(request);
		String action = request.text("action");
		if (action.equals("update")) {
			if (account == null) {
				return Answer.text(NOT_LOGIN);
			}
			synchronized (store) {
				String username = request.param("username");
				if (username != null && !username.isEmpty()) {
					Store.Account other = store.account(username);
					if (other != null && other != account) {
						return Answer.text("username was already registrated: " + username);
					}
				}
				String email = request.param("email");
				if (email != null && !email.isEmpty()) {
					Store.Account other = store.accountByEmail(email);
					if (other != null && other != account) {
						return Answer.text("email was already registrated: " + email);
					}
				}
				if (username != null && !username.isEmpty() && !username.equals(account.username)) {
					// The username is added to the account: the name it had still logs in.
					account.otherNames.add(account.username);
					account.username = username;
				}
				if (email != null) {
					account.email = email;
				}
				if (request.param("nickName") != null) {
					account.nickName = request.param("nickName");
				}
				if (request.param("headIcon") != null) {
					account.headIcon = request.param("headIcon");
				}
			}
			return Answer.text("success");
		} else if (!action.isEmpty()) {
			return Answer.notFound();
		}
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		if (account == null) {
			json.put("Status", NOT_LOGIN);
			return Answer.json(json);
		}
		json.put("Status", "success");
		json.put("Username", account.username);
		if (account.nickName != null) {
			json.put("NickName", account.nickName);
		}
		if (account.headIcon != null) {
			json.put("HeadIcon", account.headIcon);
		}
		if (account.email != null) {
			json.put("Email", account.email);
		}
		return Answer.json(json);
	}

	// client/device.do and client/activity.do

	private static Map<String, String> pick(Request request, String[] names) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String name : names) {
			if (request.param(name) != null) {
				fields.put(name, request.param(name));
			}
		}
		return fields;
	}

	private static Integer integer(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	Answer userDevices(Request request) {
		Store.Account account = session(request);
		if (account == null) {
			return Answer.text(NOT_LOGIN);
		}
		String action = request.text("action");
		Map<String, String> keys = pick(request, DEVICE_KEYS);
		if (action.equals("save")) {
			if (keys.size() < DEVICE_KEYS.length) {
				return Answer.text("failure: scene, type, brand and model are needed");
			}
			store.saveRecord(false, account, keys, pick(request, DEVICE_FIELDS));
			return Answer.text("success");
		} else if (action.equals("delete")) {
			store.deleteRecord(false, account, keys);
			return Answer.text("success");
		} else if (action.equals("getDevices") || action.equals("getDeviceHeaders")) {
			boolean full = action.equals("getDevices");
			List<Object> list = new ArrayList<Object>();
			for (Map<String, String> record : store.records(false, account, keys)) {
				list.add(deviceJson(record, full));
			}
			return Answer.json(list);
		}
		return Answer.notFound();
	}

	private Map<String, Object> deviceJson(Map<String, String> record, boolean full) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("Scene", record.get("scene"));
		json.put("Device", record.get("type"));
		json.put("Brand", record.get("brand"));
		json.put("Model", record.get("model"));
		if (record.get("name") != null) {
			json.put("Name", record.get("name"));
		}
		Integer updateTimes = integer(record.get("updateTimes"));
		json.put("UpdateTimes", updateTimes == null ? Integer.valueOf(0) : updateTimes);
		if (!full) {
			return json;
		}
		Integer count = integer(record.get("btnCount"));
		if (count != null) {
			json.put("ButtonCount", count);
			json.put("ButtonNames", text(record.get("btnNames")));
			json.put("ButtonCustomNames", text(record.get("btnCustomNames")));
			json.put("ButtonEncodings", text(record.get("btnEncodings")));
			json.put("ButtonCodings", text(record.get("btnCodings")));
			// The app doesn't send pulses: they come from the catalogue model the device was made from.
			Catalogue.Model model = store.catalogue().findModel(record.get("type"), record.get("brand"), record.get("model"));
			String pulses = store.catalogue().pulsesFor(model, record.get("btnNames"));
			if (pulses != null) {
				json.put("ButtonPulses", pulses);
			}
		}
		if (record.get("settings") != null) {
			json.put("Settings", record.get("settings"));
		}
		if (record.get("favChannels") != null) {
			json.put("FavChannels", record.get("favChannels"));
		}
		return json;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	Answer userActivities(Request request) {
		Store.Account account = session(request);
		if (account == null) {
			return Answer.text(NOT_LOGIN);
		}
		String action = request.text("action");
		Map<String, String> keys = pick(request, ACTIVITY_KEYS);
		if (action.equals("save")) {
			if (keys.size() < ACTIVITY_KEYS.length) {
				return Answer.text("failure: scene and type are needed");
			}
			store.saveRecord(true, account, keys, pick(request, ACTIVITY_FIELDS));
			return Answer.text("success");
		} else if (action.equals("delete")) {
			store.deleteRecord(true, account, keys);
			return Answer.text("success");
		} else if (action.equals("getActivities") || action.equals("getActivityHeaders")) {
			boolean full = action.equals("getActivities");
			List<Object> list = new ArrayList<Object>();
			for (Map<String, String> record : store.records(true, account, keys)) {
				list.add(activityJson(record, full));
			}
			return Answer.json(list);
		}
		return Answer.notFound();
	}

	private static Map<String, Object> activityJson(Map<String, String> record, boolean full) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("Scene", record.get("scene"));
		json.put("Type", record.get("type"));
		if (record.get("name") != null) {
			json.put("Name", record.get("name"));
		}
		if (full) {
			if (record.get("deviceTypes") != null) {
				json.put("DeviceTypes", record.get("deviceTypes"));
				json.put("DeviceBrands", text(record.get("deviceBrands")));
				json.put("DeviceModels", text(record.get("deviceModels")));
			}
			Integer count = integer(record.get("btnCount"));
			if (count != null && record.get("btnNames") != null && record.get("btnCustomNames") != null
					&& record.get("deviceUseds") != null) {
				json.put("ButtonCount", count);
				json.put("ButtonNames", record.get("btnNames"));
				json.put("ButtonCustomNames", record.get("btnCustomNames"));
				json.put("DeviceUseds", record.get("deviceUseds"));
			}
			if (record.get("settings") != null) {
				json.put("Settings", record.get("settings"));
			}
		}
		Integer updateTimes = integer(record.get("updateTimes"));
		json.put("UpdateTimes", updateTimes == null ? Integer.valueOf(0) : updateTimes);
		return json;
	}
}
