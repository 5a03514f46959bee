package com.renvolor.user;

import com.renvolor.app.ServiceLocator;
import com.renvolor.data.remote.ServerApi;
import com.renvolor.util.PreferenceStore;

import java.util.Locale;

/**
 * The signed-in user. The account (login name, password) and the profile (username, nickname,
 * email, avatar) are kept in the app's preferences, so that autoLogin can log in again after a
 * restart; whether the user is logged in holds for this run only. The network side is ServerApi's.
 */
public class UserSession {
	private static final String KEY_LOGIN_NAME = "UserLoginName";
	private static final String KEY_PASSWORD = "UserPassword";
	private static final String KEY_USER_ID = "UserId";
	private static final String KEY_USERNAME = "UserName";
	private static final String KEY_NICKNAME = "UserNickName";
	private static final String KEY_EMAIL = "UserEmail";
	private static final String KEY_AVATAR = "UserHeadIcon";

	private static volatile boolean loggedIn = false;
	private static String lastError = "";
	private static String resetError = "";

	private static PreferenceStore prefs() {
		return new PreferenceStore();
	}

	private static String read(String key) {
		String value = prefs().getString(key);
		return value == null || value.isEmpty() ? null : value;
	}

	private static void write(String key, String value) {
		if (value == null) {
			prefs().remove2(key);
		} else {
			prefs().putString2(key, value);
		}
	}

	private static boolean isSuccess(String result) {
		return result != null && result.trim().toLowerCase(Locale.ENGLISH).equals("success");
	}

	public static boolean isLoggedIn() {
		return loggedIn;
	}

	public static void setLoggedIn(boolean value) {
		loggedIn = value;
	}

	/**
	 * Logs in with the account kept from the last login; false when there is none or the server
	 * refuses it.
	 */
	public static boolean autoLogin() {
		String loginName = getLoginName();
		String password = getPassword();
		if (loginName == null || password == null) {
			return false;
		}
		return login(loginName, password);
	}

	/**
	 * Logs in, loads the profile and syncs the stored devices and scenes with the account's
	 * (DataRepository.refresh); on refusal getLastError() holds the server's answer.
	 */
	public static boolean login(String loginName, String password) {
		ServerApi api = new ServerApi();
		String result = api.login(loginName, password);
		if (!isSuccess(result)) {
			lastError = result;
			return false;
		}
		if (getLoginName() == null) {
			setLoginName(loginName);
		}
		setPassword(password);
		api.fetchProfile();
		// The devices and scenes kept while logged out go up, the account's copies come back.
		ServiceLocator.getInstance().getStore().refresh();
		return true;
	}

	/**
	 * Creates the account on the server; on refusal getLastError() holds the server's answer.
	 */
	public static boolean register(String username, String password, String email) {
		String result = new ServerApi().register(username, password, email);
		if (!isSuccess(result)) {
			lastError = result;
			return false;
		}
		return true;
	}

	/**
	 * Ends the session on the server and forgets the account here, so that no automatic login follows.
	 */
	public static void logout() {
		if (loggedIn) {
			new ServerApi().logout();
		}
		clear();
		loggedIn = false;
	}

	/**
	 * Forgets the account and the profile.
	 */
	public static void clear() {
		write(KEY_LOGIN_NAME, null);
		write(KEY_PASSWORD, null);
		write(KEY_USER_ID, null);
		write(KEY_USERNAME, null);
		write(KEY_NICKNAME, null);
		write(KEY_EMAIL, null);
		write(KEY_AVATAR, null);
	}

	/**
	 * Sends the profile to the server; on refusal getLastError() holds the server's answer.
	 */
	public static boolean updateProfile(String username, String nickname, String email, String avatarPath) {
		String result = new ServerApi().updateProfile(username, nickname, email, avatarPath);
		if (!isSuccess(result)) {
			lastError = result == null ? "" : result;
			return false;
		}
		return true;
	}

	public static String getLastError() {
		return lastError;
	}

	/**
	 * Asks the server to mail a new password; on refusal getResetError() holds the server's answer.
	 */
	public static boolean requestPasswordReset(String email) {
		String result = new ServerApi().findPassword(email);
		if (!isSuccess(result)) {
			resetError = result == null || result.isEmpty() ? "Network Error" : result;
			return false;
		}
		return true;
	}

	public static String getResetError() {
		return resetError;
	}

	public static String getLoginName() {
		return read(KEY_LOGIN_NAME);
	}

	public static void setLoginName(String value) {
		write(KEY_LOGIN_NAME, value);
	}

	public static String getPassword() {
		return read(KEY_PASSWORD);
	}

	public static void setPassword(String value) {
		write(KEY_PASSWORD, value);
	}

	public static void setUserId(String value) {
		write(KEY_USER_ID, value);
	}

	public static String getUsername() {
		return read(KEY_USERNAME);
	}

	public static void setUsername(String value) {
		write(KEY_USERNAME, value);
	}

	public static String getNickname() {
		return read(KEY_NICKNAME);
	}

	public static void setNickname(String value) {
		write(KEY_NICKNAME, value);
	}

	public static String getEmail() {
		return read(KEY_EMAIL);
	}

	public static void setEmail(String value) {
		write(KEY_EMAIL, value);
	}

	public static String getAvatarPath() {
		return read(KEY_AVATAR);
	}

	public static void setAvatarPath(String value) {
		write(KEY_AVATAR, value);
	}
}
