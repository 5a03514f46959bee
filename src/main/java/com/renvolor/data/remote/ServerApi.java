/*
 * Client for a remote-control backend and a separate message service. Each request method builds a
 * URL or a list of name/value parameters and passes it to an HttpRequestTask, together with this
 * object and a REQ_ code. It then returns an instance field. dispatchRequest routes a response
 * body by that code to a private parser, which fills the matching field or updates UserSession,
 * AppConfig and DeviceManager.currentIrDevice. Results live in shared fields, so a list returned
 * by one call is the same object that the next call of that kind clears or replaces, and
 * overlapping requests on one instance overwrite each other's results.
 */
package com.renvolor.data.remote;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.renvolor.DeviceManager;
import com.renvolor.app.RemoteApp;
import com.renvolor.data.ChannelProgram;
import com.renvolor.data.Device;
import com.renvolor.data.Program;
import com.renvolor.data.ProgramNode;
import com.renvolor.data.RecognitionResult;
import com.renvolor.data.Scene;
import com.renvolor.hardware.DeviceInfo;
import com.renvolor.hardware.IrController;
import com.renvolor.hardware.PulseTiming;
import com.renvolor.network.BaseTask;
import com.renvolor.semantic.IntentParser;
import com.renvolor.semantic.ResultParser;
import com.renvolor.tv.TvDevice;
import com.renvolor.user.UserSession;
import com.renvolor.util.AppConfig;
import com.renvolor.util.DateUtil;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so the cached result fields are serialized along with the instance.
 */
public class ServerApi implements Serializable {
	private static final long serialVersionUID = 113092825439278445L;

	/**
	 * Response kinds passed to HttpRequestTask and back into dispatchRequest. REQ_NONE matches no
	 * case and REQ_RESERVED has an empty case, so responses tagged with either are dropped and
	 * dispatchRequest returns null.
	 */
	private static final int REQ_NONE = -1;
	private static final int REQ_TEXT = 0;
	private static final int REQ_STRING_LIST = 1;
	private static final int REQ_DEVICE_LIST = 2;
	private static final int REQ_DEVICE = 3;
	private static final int REQ_DEVICE_TREE = 4;
	private static final int REQ_UPLOAD = 5;
	private static final int REQ_PICTURE = 6;
	private static final int REQ_REMOTE_LIST = 7;
	private static final int REQ_ACTIVITY_LIST = 8;
	private static final int REQ_STATUS = 9;
	private static final int REQ_SETTINGS = 10;

	private static final int REQ_RESERVED = 11;

	private static final int REQ_USER_INFO = 12;
	private static final int REQ_LOGIN = 13;
	private static final int REQ_WEATHER = 14;
	private static final int REQ_MESSAGE = 15;

	/**
	 * Text result written by the REQ_TEXT, REQ_LOGIN, REQ_USER_INFO and REQ_WEATHER handlers and
	 * by markNetworkError. Most text-returning methods reset it before sending and read it once
	 * the task call returns.
	 */
	private String resultText;
	/**
	 * Shared by every list-of-strings request. parseStringList appends to it without a null check,
	 * so callers create or clear it before the request.
	 */
	private List<String> stringList;
	/**
	 * Filled by parseDeviceList for both listDevices and listPictures, which clear it first.
	 */
	private List<ChannelProgram> deviceList;
	/**
	 * Set by parseDevice. The getDevice methods null it beforehand, so a request whose response
	 * never parses returns null.
	 */
	private ChannelProgram device;
	/**
	 * Replaced, not appended to, by parseDeviceTree, which first sets it to null. A tree response
	 * that fails JSON parsing therefore leaves it null.
	 */
	private List<ProgramNode> deviceTree;
	/**
	 * Built by handlePictureMatch for both the upload and the picture-download paths.
	 */
	private RecognitionResult recognitionResult;
	private List<Program> remoteList;
	private List<Scene> activityList;
	private TvDevice tvInfo;


	private static final String RUYI_URL = "http://api.ruyi.ai";
	private static final String RUYI_APP_KEY = "YOUR_RUYI_APP_KEY";
	private static String sessionKey = null;
	private static String lastQuery=null;
	private String queryString = "q="+lastQuery+"&app_key="+RUYI_APP_KEY+"&user_id=123456";
	/**
	 * Base of the message-service URL. sendMessage appends the query itself to this.
	 */
	private String messageBaseUrl = RUYI_URL + "/v1/message?";
	private String messageUrl = messageBaseUrl + queryString;
	/**
	 * Map of intent parameters produced by parseMessage and returned by sendMessage. It is reset
	 * to null before each message request.
	 */
	private Map<String,String> resultMap;

	/**
	 * Cleared at the start of every dispatchRequest and set by markNetworkError, so isFailed
	 * reports on the most recent outcome only.
	 */
	private boolean failed = false;

	/**
	 * Receives the raw response body with the REQ_ code the request was created with, resets
	 * failed, and hands the text to the parser for that code. Data codes return the parsed object.
	 * REQ_SETTINGS, REQ_RESERVED, REQ_USER_INFO, REQ_LOGIN, REQ_WEATHER and unknown codes such as
	 * REQ_NONE return null, because their handlers work only through resultText and static session
	 * or config state.
	 */
	public Object dispatchRequest(int requestType, String resultText) {
		Object resultObject = null;
		failed = false;
		switch (requestType) {
		case REQ_TEXT:
			resultObject = setResultText(resultText);
			break;
		case REQ_STRING_LIST:
			resultObject = parseStringList(resultText);
			break;
		case REQ_DEVICE_LIST:
			resultObject = parseDeviceList(resultText);
			break;
		case REQ_DEVICE:
			resultObject = parseDevice(resultText);
			break;
		case REQ_DEVICE_TREE:
			resultObject = parseDeviceTree(resultText);
			break;
		// Upload and picture-download responses share the same Status-based format, so both go
		// through handlePictureMatch into recognitionResult.
		case REQ_UPLOAD:
		case REQ_PICTURE:
			resultObject = handlePictureMatch(resultText);
			break;
		case REQ_REMOTE_LIST:
			resultObject = parseRemoteList(resultText);
			break;
		case REQ_ACTIVITY_LIST:
			resultObject = parseActivityList(resultText);
			break;
		case REQ_STATUS:
			// Device-status responses update DeviceManager.currentIrDevice. The returned object is
			// that device or null, as decided in handleDeviceInfo.
			resultObject = handleDeviceInfo(resultText);
			break;
		case REQ_SETTINGS:
			// settings responses are not parsed
			break;
		case REQ_RESERVED:
			break;
		case REQ_USER_INFO:
			handleUserInfo(resultText);
			break;
		case REQ_LOGIN:
			handleLogin(resultText);
			break;
		case REQ_WEATHER:
			handleWeather(resultText);
			break;
		case REQ_MESSAGE:
			resultObject = parseMessage(resultText);
			break;

		}

		return resultObject;
	}

	/**
	 * Base for every backend endpoint in this class. Only the message request in sendMessage goes
	 * elsewhere.
	 */
	public static final String SERVER_URL = "https://api.tvcontrol.example:8000";
	public static final String SHARE_URL = "http://share.tvcontrol.example/app";

	/**
	 * Sets resultText to a fixed marker so text-returning callers see it instead of a reply, and
	 * sets failed, which stays true until the next dispatchRequest.
	 */
	public void markNetworkError() {
		resultText = "Network Error";
		failed = true;
	}

	public boolean isFailed() {
		return failed;
	}

	/**
	 * Returns the stringList object itself. It holds whatever the REQ_STRING_LIST branch appended,
	 * and is empty if nothing was parsed.
	 */
	public List<String> listTypes() {
		if (stringList == null) {
			stringList = new ArrayList<String>();
		} else {
			stringList.clear();
		}
		String query = "action=listTypes";
		String url = SERVER_URL + "/device.do?" + query;
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_STRING_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return stringList;
	}

	/**
	 * A null type returns the freshly cleared, empty list without any request. The single-argument
	 * URLEncoder.encode uses the platform default charset. The language filter is added only when
	 * non-empty.
	 */
	public List<String> listBrands(String type, String language) {
		if (stringList == null) {
			stringList = new ArrayList<String>();
		} else {
			stringList.clear();
		}
		if (type == null) {
			return stringList;
		}
		String url =
				SERVER_URL + "/device.do?" + "action=listBrands&type="
						+ URLEncoder.encode(type);
		if (language !=null && !language.isEmpty()) {
			url += "&language="+URLEncoder.encode(language);
		}
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_STRING_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return stringList;
	}

	/**
	 * Same as listBrands, but the type is fixed to CABLE and no language is sent.
	 */
	public List<String> listCityBrands() {
		if (stringList == null) {
			stringList = new ArrayList<String>();
		} else {
			stringList.clear();
		}
		String url =
				SERVER_URL + "/device.do?" + "action=listCityBrands&type="
						+ URLEncoder.encode("CABLE");
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_STRING_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return stringList;
	}
	
	/**
	 * Each non-empty part is appended in province, city, district order, and action=getCode comes
	 * last. Example: province "A" and city "B" give /area.do?province=A&city=B&action=getCode.
	 * resultText is emptied first, so without a text response the call returns "".
	 */
	public String fetchAreaCode(String province, String city, String district) {
		String url =SERVER_URL + "/area.do?";
		if (province!=null && !province.isEmpty()) {
			url += "province="+URLEncoder.encode(province);
		}
		if (city!=null && !city.isEmpty()) {
			url += "&city="+URLEncoder.encode(city);
		}
		if (district!=null && !district.isEmpty()) {
			url += "&district="+URLEncoder.encode(district);
		}
		url +=  "&action=getCode";
		resultText = "";
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_TEXT);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return resultText.trim();
	}

	/**
	 * Both arguments must be non-null, because URLEncoder.encode throws NullPointerException on a
	 * null string.
	 */
	public List<String> listModels(String type, String brand) {
		if (stringList == null) {
			stringList = new ArrayList<String>();
		} else {
			stringList.clear();
		}
		String query = "action=listModels" + "&type=" + URLEncoder.encode(type);
		query += "&brand=" + URLEncoder.encode(brand);
		String url = SERVER_URL + "/device.do?" + query;

		// The REQ_STRING_LIST parser appends to whichever list stringList points to at dispatch
		// time. Here that is this new list, which is the one returned.
		stringList = new ArrayList<String>();
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_STRING_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return stringList;
	}

	/**
	 * Returns null rather than an empty list when type or brand is missing. Callers must handle
	 * both null and empty.
	 */
	public List<ChannelProgram> listDevices(String type, String brand) {
		if (deviceList == null) {
			deviceList = new ArrayList<ChannelProgram>();
		} else {
			deviceList.clear();
		}
		if (type == null || type.isEmpty() || brand==null || brand.isEmpty()) {
			return null;
		}
		String query = "action=getDevices" + "&type=" + URLEncoder.encode(type);
		query += "&brand=" + URLEncoder.encode(brand);
		// When the current IR device has a unique id, it is sent as from.
		DeviceInfo deviceInfo = DeviceManager.currentIrDevice;
		if (deviceInfo!=null && deviceInfo.getUniqueId()!=null) {
			query += "&from="+URLEncoder.encode(deviceInfo.getUniqueId());
		}
		String url = SERVER_URL + "/device.do?" + query;
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_DEVICE_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return deviceList;
	}

	/**
	 * All four query values are encoded explicitly as UTF-8. Any missing or empty type, brand or
	 * model returns null with no request.
	 */
	public ChannelProgram getDevice(String type, String brand, String model) {
		device = null;
		if (type == null || type.isEmpty() || brand==null || brand.isEmpty() || model==null || model.isEmpty()) {
			return device;
		}
		String url =SERVER_URL + "/device.do?";
		try {
			url +=  "type=" + URLEncoder.encode(type,"UTF-8");
			url += "&brand=" + URLEncoder.encode(brand,"UTF-8");
			url += "&model=" + URLEncoder.encode(model, "UTF-8");
			DeviceInfo deviceInfo = DeviceManager.currentIrDevice;
			if (deviceInfo!=null && deviceInfo.getUniqueId()!=null) {
				url += "&from="+URLEncoder.encode(deviceInfo.getUniqueId(),"UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpRequestTask task = new HttpRequestTask(url, this, REQ_DEVICE);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return device;
	}

	/**
	 * A null id returns null without a request. The id is sent as deviceId, plus from when the
	 * current IR device has a unique id.
	 */
	public ChannelProgram getDeviceById(Long deviceId) {
		device = null;
		if (deviceId == null) {
			return device;
		}
		String url =SERVER_URL + "/device.do?";
		if (deviceId!=null) {
			url +=  "deviceId="+URLEncoder.encode(deviceId.toString());
		}
		DeviceInfo deviceInfo = DeviceManager.currentIrDevice;
		if (deviceInfo!=null && deviceInfo.getUniqueId()!=null) {
			url += "&from="+URLEncoder.encode(deviceInfo.getUniqueId());
		}

		HttpRequestTask task = new HttpRequestTask(url, this, REQ_DEVICE);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return device;
	}

	/**
	 * remoterId is the only required value. Picture ids are sent only when positive, so 0 and
	 * negatives are treated as absent.
	 */
	public ChannelProgram getDeviceByIds(String type, String brand, Long remoterId, Long picId1, Long picId2) {
		device = null;
		if (remoterId == null) {
			return device;
		}
		String url =SERVER_URL + "/device.do?";
		if (type!=null) {
			url +=  "type=" + URLEncoder.encode(type);
		}
		if (brand!=null) {
			url += "&brand=" + URLEncoder.encode(brand);
		}
		if (remoterId!=null) {
			url += "&remoterId="+URLEncoder.encode(remoterId.toString());
		}
		if (picId1!=null && picId1>0) {
			url += "&picId1="+URLEncoder.encode(picId1.toString());
		}
		if (picId2!=null && picId2>0) {
			url += "&picId2="+URLEncoder.encode(picId2.toString());
		}

		HttpRequestTask task = new HttpRequestTask(url, this, REQ_DEVICE);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return device;
	}

	/**
	 * Absent type or brand simply drops that filter. The returned list is whatever parseDeviceTree
	 * stored, which may be null after a JSON failure.
	 */
	public List<ProgramNode> getDeviceTree(String type, String brand) {
		if (deviceTree == null) {
			deviceTree = new ArrayList<ProgramNode>();
		} else {
			deviceTree.clear();
		}
		String url = SERVER_URL + "/deviceTree.do?action=getTree";
		if (type!=null) {
			url += "&type=" + URLEncoder.encode(type);
		}
		if (brand!=null) {
			url += "&brand=" + URLEncoder.encode(brand);
		}
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_DEVICE_TREE);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return deviceTree;
	}

	/**
	 * file1 is required and file2 optional, so one or two files are uploaded. args is handed to
	 * UploadTask along with them. The task is started with start() instead of execute(), and the
	 * REQ_UPLOAD response is parsed by handlePictureMatch into recognitionResult.
	 */
	public RecognitionResult uploadImages(File file1, File file2, Map<String, String> args) {
		recognitionResult = null;
		if (file1 == null) {
			return recognitionResult;
		}
		List<File> fileList = new ArrayList<File>();
		fileList.add(file1);
		if (file2 != null) {
			fileList.add(file2);
		}

		UploadTask task =
				new UploadTask(fileList, SERVER_URL + "/upload.do", args, this, REQ_UPLOAD);
		try {
			task.start();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return recognitionResult;
	}

	/**
	 * Both picture ids of request must be non-null, because toString is called on each. The result
	 * is whatever handlePictureMatch builds from the REQ_PICTURE response, or null.
	 */
	public RecognitionResult downloadPictures(Device request) {
		recognitionResult = null;
		String url =
				SERVER_URL
						+ "/picture.do?action=tryDownload&picId1="
						+ URLEncoder.encode(request.getPicId1().toString());
		url +=
				"&picId2=" + URLEncoder.encode(request.getPicId2().toString());
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_PICTURE);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return recognitionResult;
	}

	/**
	 * Reuses the device-list parser, so the response must have the same concatenated-object format
	 * as listDevices. from must be non-null.
	 */
	public List<ChannelProgram> listPictures(String from) {
		if (deviceList == null) {
			deviceList = new ArrayList<ChannelProgram>();
		} else {
			deviceList.clear();
		}
		String url =
				SERVER_URL + "/picture.do?action=download&from=" + URLEncoder.encode(from);
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_DEVICE_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return deviceList;
	}

	/**
	 * Only type, model and from are URL-encoded. The other values are appended as given.
	 * String.valueOf turns a null type or model into the text "null". deviceInfo must be non-null.
	 */
	public void uploadDeviceSetting(DeviceInfo deviceInfo,final String headsetTime,final String powerSave,final String vibrate,
			final String compatible, final String channelDigit, final String remote, final String intervalTime,final String bestVolume,final String type, final String model) {
		String url =
				SERVER_URL + "/client/device.do?action=uploadSetting&headsetTime=" + headsetTime;
		url += "&powerSave=" + powerSave;
		url += "&vibrate=" + vibrate;
		url += "&compatible=" + compatible;
		url += "&channelDigit=" + channelDigit;
		url += "&remote=" + remote;
		url += "&type=" + URLEncoder.encode(String.valueOf(type));
		url += "&model=" + URLEncoder.encode(String.valueOf(model));
		url += "&intervalTime=" + intervalTime;
		url += "&bestVolume=" + bestVolume;
		String from = deviceInfo.getUniqueId();
		if (from!=null && !from.isEmpty()) {
			url += "&from=" + URLEncoder.encode(from);
		}

		HttpRequestTask task = new HttpRequestTask(url, this, REQ_STATUS);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Describes the phone and app through optional parameters, each sent only when non-empty;
	 * hasIR is always sent. action is appended unencoded as type. Location fields come from
	 * DeviceManager.locationHelper: city and district are sent only when a non-empty province is
	 * present.
	 */
	public void reportUsage(DeviceInfo deviceInfo, String action) {
		String url =
				SERVER_URL + "/phone.do?action=incrRemoteUseTime";
		String value = deviceInfo.getUmengChannel();
		if (value!=null && !value.isEmpty()) {
			url += "&channel=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getModel();
		if (value!=null && !value.isEmpty()) {
			url += "&name=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getBrand();
		if (value!=null && !value.isEmpty()) {
			url += "&brand=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getManufacturer();
		if (value!=null && !value.isEmpty()) {
			url += "&manufacture=" + URLEncoder.encode(value);
		}
		// Assigned to a Boolean because toString is needed for the query value.
		Boolean hasIr = deviceInfo.hasIrEmitter();
		url += "&hasIR=" + URLEncoder.encode(hasIr.toString());
		value = deviceInfo.getScreenSize();
		if (value!=null && !value.isEmpty()) {
			url += "&screen=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getVersionName();
		if (value!=null && !value.isEmpty()) {
			url += "&version=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getSystemVersion();
		if (value!=null && !value.isEmpty()) {
			url += "&system=" + URLEncoder.encode(value);
		}
		if (action != null) {
			url += "&type=" + action;
		}

		// getLocation may return null, in which case no location fields are sent.
		BDLocation location = DeviceManager.locationHelper.getLocation();
		String province = location==null ? null : location.getProvince();
		if (province!=null && !province.isEmpty()) {
			url += "&province=" + URLEncoder.encode(province);
			String city = location.getCity();
			if (city!=null && !city.isEmpty()) {
				url += "&city=" + URLEncoder.encode(city);
			}
			String district = location.getDistrict();
			if (district!=null && !district.isEmpty()) {
				url += "&district=" + URLEncoder.encode(district);
			}
		}
		value = deviceInfo.getUniqueId();
		if (value!=null && !value.isEmpty()) {
			url += "&from=" + URLEncoder.encode(value);
		}
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_STATUS);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same phone description as reportUsage, without type. It returns the deviceInfo
	 * argument itself. The REQ_STATUS response is applied by handleDeviceInfo to
	 * DeviceManager.currentIrDevice, which may or may not be this same object.
	 */
	public DeviceInfo checkIn(DeviceInfo deviceInfo) {
		String url = SERVER_URL + "/phone.do?action=checkIn";
		String value = deviceInfo.getUmengChannel();
		if (value!=null && !value.isEmpty()) {
			url += "&channel=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getModel();
		if (value!=null && !value.isEmpty()) {
			url += "&name=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getBrand();
		if (value!=null && !value.isEmpty()) {
			url += "&brand=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getManufacturer();
		if (value!=null && !value.isEmpty()) {
			url += "&manufacture=" + URLEncoder.encode(value);
		}
		Boolean hasIr = deviceInfo.hasIrEmitter();
		url += "&hasIR=" + URLEncoder.encode(hasIr.toString());
		value = deviceInfo.getScreenSize();
		if (value!=null && !value.isEmpty()) {
			url += "&screen=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getVersionName();
		if (value!=null && !value.isEmpty()) {
			url += "&version=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getSystemVersion();
		if (value!=null && !value.isEmpty()) {
			url += "&system=" + URLEncoder.encode(value);
		}

		BDLocation location = DeviceManager.locationHelper.getLocation();
		String province = location==null ? null : location.getProvince();
		if (province!=null && !province.isEmpty()) {
			url += "&province=" + URLEncoder.encode(province);
			String city = location.getCity();
			if (city!=null && !city.isEmpty()) {
				url += "&city=" + URLEncoder.encode(city);
			}
			String district = location.getDistrict();
			if (district!=null && !district.isEmpty()) {
				url += "&district=" + URLEncoder.encode(district);
			}
		}
		value = deviceInfo.getUniqueId();
		if (value!=null && !value.isEmpty()) {
			url += "&from=" + URLEncoder.encode(value);
		}
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_STATUS);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return deviceInfo;
	}

	/**
	 * Last type/brand/model triple requested by getDeviceSettings, joined with slashes. Null parts
	 * appear as "null".
	 */
	private String deviceTypeLabel;

	/**
	 * Logs the triple under the tag deviceType. It sends only the non-empty parts as filters and
	 * tags the request REQ_SETTINGS, a code whose dispatch branch does no parsing.
	 */
	public List<PulseTiming> getDeviceSettings(String type, String brand, String model) {
		deviceTypeLabel = type+"/"+brand+"/"+model;
		String label = "deviceType";
		Log.e(label, deviceTypeLabel);
		String url =SERVER_URL + "/client/device.do?action=getSettings";
		if (type!=null && !type.isEmpty()) {
			url +=  "&type=" + URLEncoder.encode(type);
		}
		if (brand!=null && !brand.isEmpty()) {
			url += "&brand=" + URLEncoder.encode(brand);
		}
		if (model!=null && !model.isEmpty()) {
			url += "&model=" + URLEncoder.encode(model);
		}

		HttpRequestTask task = new HttpRequestTask(url, this, REQ_SETTINGS);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tagged REQ_NONE, so dispatchRequest ignores whatever the server replies. The settings text
	 * is URL-encoded and sent only when non-empty.
	 */
	public void uploadSettings(DeviceInfo deviceInfo, String settings) {
		String url = SERVER_URL + "/phone.do?action=uploadSettings";
		String value = deviceInfo.getModel();
		if (value!=null && !value.isEmpty()) {
			url += "&name=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getBrand();
		if (value!=null && !value.isEmpty()) {
			url += "&brand=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getManufacturer();
		if (value!=null && !value.isEmpty()) {
			url += "&manufacture=" + URLEncoder.encode(value);
		}
		Boolean hasIr = deviceInfo.hasIrEmitter();
		url += "&hasIR=" + URLEncoder.encode(hasIr.toString());
		value = deviceInfo.getSystemVersion();
		if (value!=null && !value.isEmpty()) {
			url += "&system=" + URLEncoder.encode(value);
		}
		value = deviceInfo.getUniqueId();
		if (value!=null && !value.isEmpty()) {
			url += "&from=" + URLEncoder.encode(value);
		}

		if (settings!=null && !settings.isEmpty()) {
			url += "&settings=" + URLEncoder.encode(settings);
		}
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_NONE);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * openFlag must be non-null, since its toString is sent as traceBegin. The reply is tagged
	 * REQ_NONE and discarded.
	 */
	public void uploadTrace(DeviceInfo deviceInfo, String content, Boolean openFlag) {
		String url = SERVER_URL + "/phone.do?action=uploadTrace";
		String value = deviceInfo.getUniqueId();
		if (value!=null && !value.isEmpty()) {
			url += "&from=" + URLEncoder.encode(value);
		}
		if (content!=null && !content.isEmpty()) {
			url += "&trace=" + URLEncoder.encode(content);
		}
		url += "&traceBegin=" + URLEncoder.encode(openFlag.toString());
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_NONE);
		task.setVerbose(false);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Timings are sent as one colon-terminated list. Each value and its colon are encoded
	 * together, so {9000, 4500} becomes 9000%3A4500%3A. A signalType other than POWER_SIGNAL or
	 * NORMAL_SIGNAL, including null, is sent as REPEAT_SIGNAL. The reply text comes back through
	 * resultText.
	 */
	public String pushSignal(String from, int pulseFrequency, int[] pulseTimings,
			IrController.SignalType signalType, int remoterId) {
		String url =
				SERVER_URL + "/remoteControl.do?action=push";
		try {
			if (from!=null && !from.isEmpty()) {
				url +=  "&clientId=" + URLEncoder.encode(from, "UTF-8");
			}

			url +=
					"&signalFrequency="
							+ URLEncoder.encode(Integer.toString(pulseFrequency), "UTF-8");
			url +=  "&signalData=";
			// pulseTimings must be non-null, because its length is read directly.
			for (int i=0; i<pulseTimings.length; i++) {
				url += URLEncoder.encode(Integer.toString(pulseTimings[i]) + ":", "UTF-8");
			}
			if (IrController.SignalType.POWER_SIGNAL == signalType) {
				url += "&signalType=" + URLEncoder.encode("POWER_SIGNAL", "UTF-8");
			} else if (IrController.SignalType.NORMAL_SIGNAL == signalType) {
				url += "&signalType=" + URLEncoder.encode("NORMAL_SIGNAL", "UTF-8");
			} else {
				url += "&signalType=" + URLEncoder.encode("REPEAT_SIGNAL", "UTF-8");
			}
			url += "&remoterId=" + URLEncoder.encode(Integer.toString(remoterId), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpRequestTask task = new HttpRequestTask(url, this, REQ_TEXT);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return resultText;
	}

	/**
	 * Without a region, the index is requested unfiltered. The reply is parsed as a JSON array of
	 * strings into stringList.
	 */
	public List<String> listChannelsByRegion(String region) {
		if (stringList == null) {
			stringList = new ArrayList<String>();
		} else {
			stringList.clear();
		}
		String url = SERVER_URL + "/channelList.do?action=index";
		if (region!=null && !region.isEmpty()) {
			url += "&region="+URLEncoder.encode(region);
		}
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_STRING_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return stringList;
	}

	/**
	 * Times are formatted by DateUtil.formatDateTime and then URL-encoded. When a BaseTask is
	 * supplied, the request is started through startWith(task) instead of a plain execute().
	 */
	public List<String> listPrograms(
			String region, String channelName, Calendar beginTime,
			Calendar endTime, BaseTask task) {
		if (stringList == null) {
			stringList = new ArrayList<String>();
		} else {
			stringList.clear();
		}
		String url = SERVER_URL + "/channelList.do?action=getChannelsAndProgramsBetweenTime";
		if (region!=null && !region.isEmpty()) {
			url += "&region="+URLEncoder.encode(region);
		}
		if (channelName!=null && !channelName.isEmpty()) {
			url += "&name="+URLEncoder.encode(channelName);
		}
		if (beginTime!=null) {
			url += "&beginTime="+URLEncoder.encode(DateUtil.formatDateTime(beginTime));
		}
		if (endTime!=null) {
			url += "&endTime="+URLEncoder.encode(DateUtil.formatDateTime(endTime));
		}
		HttpRequestTask requestTask = new HttpRequestTask(url, this, REQ_STRING_LIST);
		try {
			if (task!=null) {
				requestTask.startWith(task);
			} else {
				requestTask.execute();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return stringList;
	}


	/**
	 * An empty or null channel name returns the cleared list without sending anything.
	 */
	public List<String> listLatestPrograms(String channelName, BaseTask task) {
		if (stringList == null) {
			stringList = new ArrayList<String>();
		} else {
			stringList.clear();
		}
		if (channelName==null || channelName.isEmpty()) {
			return stringList;
		}
		String url = SERVER_URL + "/channelList.do?action=getChannelLatestPrograms&channelName="+URLEncoder.encode(channelName);
		HttpRequestTask requestTask = new HttpRequestTask(url, this, REQ_STRING_LIST);
		try {
			if (task!=null) {
				requestTask.startWith(task);
			} else {
				requestTask.execute();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return stringList;
	}

	/**
	 * Both branches leave resultText empty before the request. handleWeather then sets it to "OK"
	 * or "ERROR", so "" means no weather response was dispatched. areaId is appended without
	 * encoding.
	 */
	public String fetchWeather(String areaId,BaseTask task) {
		if (resultText == null) {
			resultText = new String();
		} else {
			resultText = "";
		}
		String url = SERVER_URL+ "/python/v1/weather?areaId="+areaId;
		HttpRequestTask requestTask = new HttpRequestTask(url, this, REQ_WEATHER);
		try {
			if (task!=null) {
				requestTask.startWith(task);
			} else {
				requestTask.execute();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return resultText;
	}

	/**
	 * Credentials travel as name/value parameters instead of in the query string. handleLogin sets
	 * resultText to the server's Status, or "" when the reply has none.
	 */
	public String login(String username, String password) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("username", username));
		parameters.add(new BasicNameValuePair("password", password));

		resultText = "";
		HttpRequestTask requestTask =
				new HttpRequestTask(SERVER_URL+"/login.do", parameters, this, REQ_LOGIN);
		try {
			requestTask.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return resultText;
	}

	/**
	 * Only non-empty identity fields are sent. from is always added from
	 * DeviceManager.currentIrDevice, which must be non-null here.
	 */
	public String loginByThirdParty(String uid,String unionId,String uidType,String nickName,String headIcon) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		if (uid!=null && !uid.isEmpty()) {
			parameters.add(new BasicNameValuePair("uid", uid));
		}
		if (unionId!=null && !unionId.isEmpty()) {
			parameters.add(new BasicNameValuePair("unionId", unionId));
		}
		if (uidType!=null && !uidType.isEmpty()) {
			parameters.add(new BasicNameValuePair("uidType", uidType));
		}
		if (nickName!=null && !nickName.isEmpty()) {
			parameters.add(new BasicNameValuePair("nickName", nickName));
		}
		if (headIcon!=null && !headIcon.isEmpty()) {
			parameters.add(new BasicNameValuePair("headIcon", headIcon));
		}
		String value = DeviceManager.currentIrDevice.getUniqueId();
		parameters.add(new BasicNameValuePair("from", value));

		resultText = "";
		String url = SERVER_URL+"/login.do?action=loginBy";
		HttpRequestTask requestTask = new HttpRequestTask(url, parameters, this, REQ_LOGIN);
		try {
			requestTask.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return resultText;
	}

	/**
	 * Passes an empty parameter list to pick the parameter-carrying constructor. The reply text is
	 * returned as is.
	 */
	public String logout() {
		ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();

		resultText = "";
		String url = SERVER_URL+"/login.do?action=logout";
		HttpRequestTask task = new HttpRequestTask(url, parameters, this, REQ_TEXT);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return resultText;
	}

	/**
	 * The REQ_TEXT reply overwrites resultText even though nothing is returned. A later read of
	 * resultText may therefore see the keep-alive reply.
	 */
	public void keepAlive() {
		String url = SERVER_URL+"/keepAlive.do";
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_TEXT);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the current IR device's unique id as from, so DeviceManager.currentIrDevice must be
	 * non-null.
	 */
	public String register(String username, String password,
			String email) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("username", username));
		parameters.add(new BasicNameValuePair("password", password));
		parameters.add(new BasicNameValuePair("email", email));
		String value = DeviceManager.currentIrDevice.getUniqueId();
		parameters.add(new BasicNameValuePair("from", value));

		resultText = "";
		String url = SERVER_URL+"/register.do";
		HttpRequestTask requestTask = new HttpRequestTask(url, parameters, this, REQ_TEXT);
		try {
			requestTask.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return resultText;
	}

	/**
	 * Null fields are left out entirely. Empty strings are still sent, so they reach the server as
	 * empty values.
	 */
	public String updateProfile(String username, String nickName, String email, String headIcon) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		if (username!=null) {
			parameters.add(new BasicNameValuePair("username", username));
		}
		if (nickName!=null) {
			parameters.add(new BasicNameValuePair("nickName", nickName));
		}
		if (email!=null) {
			parameters.add(new BasicNameValuePair("email", email));
		}
		if (headIcon!=null) {
			parameters.add(new BasicNameValuePair("headIcon", headIcon));
		}

		resultText = "";
		String url = SERVER_URL+"/client/info.do?action=update";
		HttpRequestTask task =
				new HttpRequestTask(url, parameters, this, REQ_TEXT);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return resultText;
	}

	/**
	 * handleUserInfo copies the profile into UserSession and puts the server Status into
	 * resultText, which is returned.
	 */
	public String fetchProfile() {
		resultText = "";
		String url = SERVER_URL+"/client/info.do";
		HttpRequestTask task =
				new HttpRequestTask(url, this, REQ_USER_INFO);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return resultText;
	}

	/**
	 * The address is sent as a parameter, and the server's reply text is returned unchanged.
	 */
	public String findPassword(String email) {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("email", email));

		resultText = "";
		HttpRequestTask task =
				new HttpRequestTask(SERVER_URL+"/findPwd.do", parameters, this, REQ_TEXT);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return resultText;
	}

	/**
	 * Fills the shared remoteList through parseRemoteList. listDeviceHeaders and findRemoteProgram
	 * clear the same list.
	 */
	public List<Program> listRemoteDevices() {
		if (remoteList == null) {
			remoteList = new ArrayList<Program>();
		} else {
			remoteList.clear();
		}
		String url = SERVER_URL+"/client/device.do?action=getDevices";
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_REMOTE_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return remoteList;
	}

	/**
	 * Same parser and list as listRemoteDevices, but a different action on the same endpoint.
	 */
	public List<Program> listDeviceHeaders() {
		if (remoteList == null) {
			remoteList = new ArrayList<Program>();
		} else {
			remoteList.clear();
		}

		String url = SERVER_URL+"/client/device.do?action=getDeviceHeaders";
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_REMOTE_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return remoteList;
	}

	/**
	 * Returns true only when the reply, lower-cased with Locale.ENGLISH and trimmed, is exactly
	 * "success". For example, " Success\n" gives true and "success: 1" gives false. A null program
	 * returns false without a request.
	 */
	public boolean saveRemote(Program ch) {
		if (ch != null) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// scene, type, brand and model together identify the stored remote. deleteRemote and
			// updateRemote send the same four values.
			parameters.add(new BasicNameValuePair("scene", ch.getRoom()));
			parameters.add(new BasicNameValuePair("type", ch.getType()));
			parameters.add(new BasicNameValuePair("brand", ch.getBrand()));
			parameters.add(new BasicNameValuePair("model", ch.getModel()));
			if (ch.getDisplayName() != null) {
				parameters.add(new BasicNameValuePair("name", ch.getDisplayName()));
			}
			// Button counts and update times are turned into text by concatenating with "".
			parameters.add(new BasicNameValuePair("btnCount", ch.getButtonCount() + ""));
			parameters.add(new BasicNameValuePair("btnNames", ch.getButtonNames()));
			parameters.add(new BasicNameValuePair("btnCustomNames", ch
					.getCustomNames()));
			parameters.add(new BasicNameValuePair("btnEncodings", ch.getCodeSystems()));
			parameters.add(new BasicNameValuePair("btnCodings", ch.getCodes()));
			parameters.add(new BasicNameValuePair("settings", ch.settingsToString()));
			String tags = ch.getTagsText();
			if (tags!=null && !tags.isEmpty()) {
				parameters.add(new BasicNameValuePair("favChannels", tags));
			}
			parameters.add(new BasicNameValuePair("updateTimes", ch
					.getUpdateTimes() + ""));

			resultText = "";
			String url = SERVER_URL+"/client/device.do?action=save";
			HttpRequestTask task =
					new HttpRequestTask(url, parameters, this, REQ_TEXT);
			try {
				task.execute();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return resultText.toLowerCase(Locale.ENGLISH).trim().equals("success");
		}

		return false;
	}

	/**
	 * All four keys are required. The request goes to the same getDevices action as
	 * listRemoteDevices, with the keys as parameters, and only the first parsed remote is
	 * returned, or null when none came back.
	 */
	public Program findRemoteProgram(String scene, String type, String brand,
			String model) {
		if (scene == null
				|| scene.isEmpty()
				|| type == null
				|| type.isEmpty()
				|| brand == null
				|| brand.isEmpty()
				|| model == null
				|| model.isEmpty()) {
			return null;
		}
		String url =
				SERVER_URL + "/client/device.do?action=getDevices";
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("scene", scene));
		parameters.add(new BasicNameValuePair("type", type));
		parameters.add(new BasicNameValuePair("brand", brand));
		parameters.add(new BasicNameValuePair("model", model));
		if (remoteList == null) {
			remoteList = new ArrayList<Program>();
		} else {
			remoteList.clear();
		}
		HttpRequestTask task =
				new HttpRequestTask(url, parameters, this, REQ_REMOTE_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return remoteList.size() > 0 ? remoteList.get(0) : null;
	}

	/**
	 * Sends only the identifying fields and the optional display name. Success uses the same
	 * case-insensitive "success" test as saveRemote.
	 */
	public boolean deleteRemote(Program ch) {
		if (ch != null) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("scene", ch.getRoom()));
			parameters.add(new BasicNameValuePair("type", ch.getType()));
			parameters.add(new BasicNameValuePair("brand", ch.getBrand()));
			parameters.add(new BasicNameValuePair("model", ch.getModel()));
			if (ch.getDisplayName() != null) {
				parameters.add(new BasicNameValuePair("name", ch.getDisplayName()));
			}

			resultText = "";
			String url = SERVER_URL+"/client/device.do?action=delete";
			HttpRequestTask task =
					new HttpRequestTask(url, parameters, this, REQ_TEXT);
			try {
				task.execute();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return resultText.toLowerCase(Locale.ENGLISH).trim().equals("success");
		}

		return false;
	}

	/**
	 * Uses the same save action as saveRemote but leaves out all button data. Only the identifying
	 * fields, settings, tags and update count are sent.
	 */
	public boolean updateRemote(Program ch) {
		if (ch != null) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("scene", ch.getRoom()));
			parameters.add(new BasicNameValuePair("type", ch.getType()));
			parameters.add(new BasicNameValuePair("brand", ch.getBrand()));
			parameters.add(new BasicNameValuePair("model", ch.getModel()));
			if (ch.getDisplayName() != null) {
				parameters.add(new BasicNameValuePair("name", ch.getDisplayName()));
			}
			parameters.add(new BasicNameValuePair("settings", ch.settingsToString()));
			String tags = ch.getTagsText();
			if (tags!=null && !tags.isEmpty()) {
				parameters.add(new BasicNameValuePair("favChannels", tags));
			}
			parameters.add(new BasicNameValuePair("updateTimes", ch
					.getUpdateTimes() + ""));

			resultText = "";
			String url = SERVER_URL+"/client/device.do?action=save";
			HttpRequestTask task =
					new HttpRequestTask(url, parameters, this, REQ_TEXT);
			try {
				task.execute();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return resultText.toLowerCase(Locale.ENGLISH).trim().equals("success");
		}

		return false;
	}

	/**
	 * Header requests fill activityList through parseActivityList. That parser drops activities
	 * whose devices cannot be resolved locally.
	 */
	public List<Scene> listActivityHeaders() {
		if (activityList == null) {
			activityList = new ArrayList<Scene>();
		} else {
			activityList.clear();
		}

		String url = SERVER_URL+"/client/activity.do?action=getActivityHeaders";
		HttpRequestTask task = new HttpRequestTask(url, this, REQ_ACTIVITY_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return activityList;
	}

	/**
	 * Device types, brands and models are joined with commas in matching positions, so
	 * parseActivityList can split them back by index. A null device slot leaves an empty field:
	 * [TV/A/M1, null, AMP/B/M2] gives deviceTypes "TV,,AMP".
	 */
	public boolean saveActivity(Scene activity) {
		if (activity != null) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("scene", activity.getRoomName()));
			parameters.add(new BasicNameValuePair("type", activity.getActivityType()));
			if (activity.getName() != null) {
				parameters.add(new BasicNameValuePair("name", activity.getName()));
			}

			String deviceTypes = "";
			String deviceBrands = "";
			String deviceModels = "";
			for (int i = 0; i < activity.getDeviceCount(); i++) {
				if (i > 0) {
					deviceTypes += ",";
					deviceBrands += ",";
					deviceModels += ",";
				}
				if (activity.getDeviceAt(i) != null) {
					deviceTypes += activity.getDeviceAt(i).getType();
					deviceBrands += activity.getDeviceAt(i).getBrand();
					deviceModels += activity.getDeviceAt(i).getModel();
				}
			}
			parameters.add(new BasicNameValuePair("deviceTypes", deviceTypes));
			parameters.add(new BasicNameValuePair("deviceBrands", deviceBrands));
			parameters.add(new BasicNameValuePair("deviceModels", deviceModels));
			parameters.add(new BasicNameValuePair("btnCount", activity.getButtonCount()
					+ ""));
			parameters.add(new BasicNameValuePair("btnNames", activity
					.getButtonNames()));
			parameters.add(new BasicNameValuePair("btnCustomNames",
					activity.getCustomNames()));
			parameters.add(new BasicNameValuePair("deviceUseds",
					activity.getDeviceUseds()));
			if (activity.getSettingsText() != null) {
				parameters.add(new BasicNameValuePair("settings", activity.getSettingsText()));
			}
			parameters.add(new BasicNameValuePair("updateTimes", activity
					.getUpdateTimes() + ""));

			resultText = "";
			String url = SERVER_URL+"/client/activity.do?action=save";
			HttpRequestTask task =
					new HttpRequestTask(url, parameters, this, REQ_TEXT);
			try {
				task.execute();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return resultText.toLowerCase(Locale.ENGLISH).trim().equals("success");
		}

		return false;
	}

	/**
	 * Scene and type are both required. The first activity parsed from the reply is returned, or
	 * null when the list is empty or every entry was filtered out.
	 */
	public Scene getActivity(String scene, String type) {
		if (scene == null
				|| scene.isEmpty()
				|| type == null
				|| type.isEmpty()) {
			return null;
		}
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("scene", scene));
		parameters.add(new BasicNameValuePair("type", type));

		if (activityList == null) {
			activityList = new ArrayList<Scene>();
		} else {
			activityList.clear();
		}
		String url = SERVER_URL+"/client/activity.do?action=getActivities";
		HttpRequestTask task =
				new HttpRequestTask(url, parameters, this, REQ_ACTIVITY_LIST);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return activityList.size() > 0 ? activityList.get(0) : null;
	}

	/**
	 * Settings are sent with the key fields when present. The same "success" comparison as
	 * saveActivity decides the result.
	 */
	public boolean deleteActivity(Scene activity) {
		if (activity != null) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("scene", activity.getRoomName()));
			parameters.add(new BasicNameValuePair("type", activity.getActivityType()));
			if (activity.getName() != null) {
				parameters.add(new BasicNameValuePair("name", activity.getName()));
			}
			if (activity.getSettingsText() != null) {
				parameters.add(new BasicNameValuePair("settings", activity.getSettingsText()));
			}

			resultText = "";
			String url = SERVER_URL+"/client/activity.do?action=delete";
			HttpRequestTask task =
					new HttpRequestTask(url, parameters, this, REQ_TEXT);
			try {
				task.execute();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return resultText.toLowerCase(Locale.ENGLISH).trim().equals("success");
		}

		return false;
	}

	/**
	 * Reuses the save action, but sends only the key fields, deviceUseds, the optional name and
	 * the update count.
	 */
	public boolean updateActivityUsage(Scene activity) {
		if (activity != null) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("scene", activity.getRoomName()));
			parameters.add(new BasicNameValuePair("type", activity.getActivityType()));
			parameters.add(new BasicNameValuePair("deviceUseds",
					activity.getDeviceUseds()));
			if (activity.getName() != null) {
				parameters.add(new BasicNameValuePair("name", activity.getName()));
			}
			parameters.add(new BasicNameValuePair("updateTimes", activity
					.getUpdateTimes() + ""));

			resultText = "";
			String url = SERVER_URL+"/client/activity.do?action=save";
			HttpRequestTask task =
					new HttpRequestTask(url, parameters, this, REQ_TEXT);
			try {
				task.execute();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return resultText.toLowerCase(Locale.ENGLISH).trim().equals("success");
		}

		return false;
	}


	/**
	 * The message is UTF-8 URL-encoded into the q parameter, and a null message makes encode throw
	 * NullPointerException. The URL starts from messageBaseUrl. resultMap is reset to null first,
	 * so without a REQ_MESSAGE response the caller receives null.
	 */
	public Map<String, String> sendMessage(String message) {
		String postData = null;
		try {
			postData = URLEncoder.encode(message, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String url = messageBaseUrl + "q="+postData+"&app_key="+RUYI_APP_KEY+"&user_id=123456";
		resultMap = null;
		HttpRequestTask task =
				new HttpRequestTask(url, this, REQ_MESSAGE);
		try {
			task.execute();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return resultMap;
	}

	/**
	 * Stores the raw reply as the text result and also returns it as the dispatch value.
	 */
	private String setResultText(String resultText) {
		this.resultText = resultText;
		return this.resultText;
	}

	/**
	 * Expects a JSON array whose elements are read with getString and appended to the existing
	 * stringList. On a JSON error the trace is printed, and entries added before the error stay.
	 */
	private List<String> parseStringList(String resultText) {
		try {
			JSONArray jsonArray = new JSONArray(resultText);
			for (int i = 0; i < jsonArray.length(); i++) {
				String s = jsonArray.getString(i);
				stringList.add(s);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return stringList;
	}

	/**
	 * The reply is a run of JSON objects written back to back. It is rewritten into a proper array
	 * before parsing. When any object mentions Buttons, the objects containing that word are
	 * dropped and the rest rejoined. Otherwise "}{" is just turned into "},{".
	 */
	private List<ChannelProgram> parseDeviceList(String resultText) {
		try {
			String s = null;
			if (resultText.contains("Buttons")) {
				// Rebuild the concatenated objects as a JSON array, leaving out those with button data
				s = resultText.replace("\r\n", "").replace("[{", "").replace("}]", "");
				String[] items = s.split("\\}\\{");
				// The leading line breaks mark "nothing appended yet": the first kept item gets
				// "{" and later ones "},{". JSONArray skips the whitespace. If every item is
				// dropped, the text ends as "[}]", which throws JSONException, so the list stays
				// empty.
				s = "\r\n\r\n\r\n\r\n[";
				for (int i = 0; i < items.length; i++) {
					if (!items[i].contains("Buttons")) {
						if (s.equals("\r\n\r\n\r\n\r\n[")) {
							s += "{" + items[i];
						} else {
							s += "},{" + items[i];
						}

					}
				}
				s += "}]";
			} else {
				s = resultText.replace("}{", "},{");
			}

			JSONArray jsonArray = new JSONArray(s);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Type, Brand, Model and Settings are read with getString, which throws when a key
				// is missing. That ends the loop, and the earlier entries are kept.
				String type = jsonObject.getString("Type");
				String brand = jsonObject.getString("Brand");
				String model = jsonObject.getString("Model");
				String buttonCodings = "";
				if (jsonObject.has("Buttons")) {
					buttonCodings = jsonObject.getString("Buttons");
				}
				String settings = jsonObject.getString("Settings");
				ChannelProgram program =
						new ChannelProgram(type, brand, model, buttonCodings, settings, "", -1);
				if (jsonObject.has("Tags")) {
					String tags = jsonObject.getString("Tags");
					program.setTags(tags);
				}
				if (jsonObject.has("Frequency")) {
					String frequency = jsonObject.getString("Frequency");
					program.setFrequency(frequency);
				}
				if (jsonObject.has("RemoterId")) {
					String deviceId = jsonObject.getString("RemoterId");
					program.setRemoterId(deviceId);
					// An empty RemoterId is replaced by the text after the first "PAI_" in the
					// model, up to any second occurrence. Model "X_PAI_42" gives 42. A model
					// without that marker keeps the empty id.
					if (deviceId.isEmpty()) {
						// fall back to the id embedded in the model name
						String[] fields = model.split("PAI_");
						if (fields.length>1)
							program.setRemoterId(fields[1]);
					}
				}
				deviceList.add(program);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return deviceList;
	}

	/**
	 * Buttons and Settings become null when absent and Tags becomes "". A RemoterId that is absent
	 * or non-numeric becomes -1. Missing Type, Brand or Model throws JSONException, so device
	 * keeps the null the caller set.
	 */
	private ChannelProgram parseDevice(String resultText) {
		try {
			JSONObject jsonObject = new JSONObject(resultText);
			String type = jsonObject.getString("Type");
			String brand = jsonObject.getString("Brand");
			String model = jsonObject.getString("Model");
			String buttonCodings =
					jsonObject.has("Buttons") ? jsonObject.getString("Buttons")
							: null;
			String settings = jsonObject.has("Settings") ? jsonObject.getString("Settings") : null;
			String tags = jsonObject.has("Tags") ? jsonObject.getString("Tags") : "";
			int deviceId = jsonObject.has("RemoterId") ? parseRemoterId(jsonObject.getString("RemoterId")) : -1;
			device =
					new ChannelProgram(type, brand, model, buttonCodings, settings, tags, deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return device;
	}

	/**
	 * Example: "17" gives 17, and "" or "12a" give -1, because NumberFormatException is caught.
	 */
	private static int parseRemoterId(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Rebuilds a binary tree from flat strings. "Node count" gives N nodes with 1-based ids. Leaf
	 * Nodes Index lists leaf ids, and Leaf Nodes lists, in the same positions, space-separated
	 * timestamps per leaf. Mid Nodes gives colon-separated fields per inner node. The returned
	 * list holds all N nodes in id order, including any id never mentioned.
	 */
	private List<ProgramNode> parseDeviceTree(String resultText) {
		try {
			deviceTree = null;

			JSONObject jsonObject = new JSONObject(resultText);
			int itemCount = jsonObject.getInt("Node count");
			String leafIndex = jsonObject.getString("Leaf Nodes Index");
			String midIndex = jsonObject.getString("Mid Nodes Index");
			String leafNodes = jsonObject.getString("Leaf Nodes");
			String midNodes = jsonObject.getString("Mid Nodes");

			ProgramNode[] nodeArray = new ProgramNode[itemCount];
			for (int i = 0; i < itemCount; i++) {
				nodeArray[i] = new ProgramNode();
			}

			String[] IDList = leafIndex.split(",");
			String[] timestampList = leafNodes.split(",");
			// Example: index "1,3" with leaf text "5 6,7" gives node 1 timestamps [5, 6] and node
			// 3 [7]. Every id must be between 1 and N.
			for (int j = 0; j < IDList.length; j++) {
				int id = Integer.parseInt(IDList[j]);
				ProgramNode node = nodeArray[id - 1];

				node.setIndex(id);
				List<Long> timestamps = new ArrayList<Long>();

				String[] timestampStringList = timestampList[j].split(" ");
				for (int k = 0; k < timestampStringList.length; k++) {
					timestamps.add(Long
							.parseLong(timestampStringList[k]));
				}
				node.setTimestamps(timestamps);
			}

			// The literal text "null" is treated the same as an empty index, meaning no inner
			// nodes.
			if (!(midIndex.isEmpty() || midIndex.equals("null"))) {
				IDList = midIndex.split(",");
				String[] pathList = midNodes.split(",");
				for (int j = 0; j < IDList.length; j++) {
					int id = Integer.parseInt(IDList[j]);
					ProgramNode node = nodeArray[id - 1];

					node.setIndex(id);
					String[] nodeIDList = pathList[j].split(":");

					// the last two fields are the 1-based ids of the left and right children
					if (nodeIDList.length == 5) {
						node.setName(nodeIDList[0]);
						node.setUrl(nodeIDList[1]);
						node.setIconPath(nodeIDList[2]);
						int leftID = Integer.parseInt(nodeIDList[3]);
						int rightID = Integer.parseInt(nodeIDList[4]);

						if (leftID > 0) {
							node.setLeft(nodeArray[leftID - 1]);
							nodeArray[leftID - 1].setParent(node);
						}

						if (rightID > 0) {
							node.setRight(nodeArray[rightID - 1]);
							nodeArray[rightID - 1].setParent(node);
						}
					} else if (nodeIDList.length == 7) {
						node.setName(nodeIDList[0]);
						node.setUrl(nodeIDList[1]);
						node.setIconPath(nodeIDList[2]);
						node.setTitle(nodeIDList[3]);
						node.setSubtitle(nodeIDList[4]);
						int leftID = Integer.parseInt(nodeIDList[5]);
						int rightID = Integer.parseInt(nodeIDList[6]);

						if (leftID > 0) {
							node.setLeft(nodeArray[leftID - 1]);
							nodeArray[leftID - 1].setParent(node);
						}

						if (rightID > 0) {
							node.setRight(nodeArray[rightID - 1]);
							nodeArray[rightID - 1].setParent(node);
						}
					}
				}
			}

			// Copied into an ArrayList so the result is independent of the fixed-size list view
			// returned by Arrays.asList.
			deviceTree = new ArrayList<ProgramNode>(Arrays.asList(nodeArray));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return deviceTree;
	}

	/**
	 * Scene, Device (read as the type), Brand, Model and UpdateTimes are required for each object.
	 * Button fields are read as a group only when ButtonCount is present, and ButtonPulses is
	 * optional within that group.
	 */
	private List<Program> parseRemoteList(String resultText) {
		try {
			JSONArray jsonArray = new JSONArray(resultText);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				String scene = jsonObject.getString("Scene");
				String type = jsonObject.getString("Device");
				String brand = jsonObject.getString("Brand");
				String model = jsonObject.getString("Model");
				Program program = new Program();
				program.setRoom(scene);
				program.setType(type);
				program.setBrand(brand);
				program.setModel(model);
				program.setUpdateTimes(jsonObject.getInt("UpdateTimes"));

				if (jsonObject.has("Name")) {
					program.setFixedName(jsonObject.getString("Name"));
				}

				if (jsonObject.has("ButtonCount")) {
					int btnCount = jsonObject.getInt("ButtonCount");
					String btnNames = jsonObject.getString("ButtonNames");
					String btnCustomNames = jsonObject.getString("ButtonCustomNames");
					String btnEncodings = jsonObject.getString("ButtonEncodings");
					String btnCodings = jsonObject.getString("ButtonCodings");

					program.setButtonCount(btnCount);
					program.setButtonNames(btnNames);
					program.setCustomNames(btnCustomNames);
					program.setCodeSystems(btnEncodings);
					program.setCodes(btnCodings);
					if (jsonObject.has("ButtonPulses")) {
						String btnPulses = jsonObject.getString("ButtonPulses");
						program.setPulses(btnPulses);
					}
				}

				if (jsonObject.has("Settings")) {
					program.parseSettings(jsonObject
							.getString("Settings"));
				}

				remoteList.add(program);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return remoteList;
	}

	/**
	 * Each activity names its devices as comma lists aligned by position. Every entry must resolve
	 * through DeviceManager.findDevice for that scene, or the activity is skipped. The brand and
	 * model lists need at least as many entries as the type list.
	 */
	private List<Scene> parseActivityList(String resultText) {
		try {
			JSONArray jsonArray = new JSONArray(resultText);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String scene = jsonObject.getString("Scene");
				String type = jsonObject.getString("Type");
				String name = null;
				if (jsonObject.has("Name")) {
					name = jsonObject.getString("Name");
				}
				boolean flag = true;
				Program[] deviceList = null;
				if (jsonObject.has("DeviceTypes")) {
					String deviceTypes = jsonObject.getString("DeviceTypes");
					String deviceBrands = jsonObject.getString("DeviceBrands");
					String deviceModels = jsonObject.getString("DeviceModels");
					String[] deviceTypeList = deviceTypes.split(",");
					String[] deviceBrandList = deviceBrands.split(",");
					String[] deviceModelList = deviceModels.split(",");
					deviceList = new Program[deviceTypeList.length];

					for (int t = 0; t < deviceTypeList.length; t++) {
						deviceList[t] =
								DeviceManager.findDevice(scene,
										deviceTypeList[t], deviceBrandList[t], deviceModelList[t]);
						if (deviceList[t] == null) {
							flag = false;
						}
					}
				}

				if (flag) {
					int btnCount = 0;
					String btnNames = null;
					String btnCustomNames = null;
					int[] deviceUseds = null;

					if (jsonObject.has("ButtonCount")) {
						btnCount = jsonObject.getInt("ButtonCount");
						btnNames = jsonObject.getString("ButtonNames");
						btnCustomNames = jsonObject.getString("ButtonCustomNames");
						String deviceUsedList = jsonObject.getString("DeviceUseds");
						// DeviceUseds is split on "=", and its first ButtonCount entries become
						// the per-button device indexes. "0=2=1" with ButtonCount 3 gives [0, 2,
						// 1].
						String[] list = deviceUsedList.split("=");
						deviceUseds = new int[btnCount];
						for (int t = 0; t < btnCount; t++) {
							deviceUseds[t] = Integer.parseInt(list[t]);
						}
					}

					Scene activity = null;
					// A full Scene is built only when devices were listed and there is at least
					// one button. Otherwise a bare Scene carries just the room, type and name.
					if (deviceList != null && deviceList.length > 0
							&& btnCount > 0) {
						activity =
								new Scene(scene, type, name, deviceList,
										deviceUseds, btnNames, btnCustomNames);
					} else {
						activity = new Scene();
						activity.setRoomName(scene);
						activity.setActivityType(type);
						activity.setName(name);
					}

					if (jsonObject.has("Settings")) {
						String settings = jsonObject.getString("Settings");

						activity.setSettingsText(settings);
					}
					activity.setUpdateTimes(jsonObject.getInt("UpdateTimes"));

					activityList.add(activity);
				} else {
					continue;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return activityList;
	}

	/**
	 * Stores the Status in resultText and copies the present profile fields into UserSession. A
	 * username starting with "+" is kept only as the login name, and the username is cleared.
	 * Status is read with getString, so a reply without it throws before any field is copied.
	 */
	private void handleUserInfo(String text) {
		try {
			JSONObject jsonObject = new JSONObject(text);
			String value;
			resultText = jsonObject.getString("Status");
			if (jsonObject.has("Username")) {
				value = jsonObject.getString("Username");
				UserSession.setLoginName(value);
				if (!value.startsWith("+")) {
					UserSession.setUsername(value);
				} else {
					UserSession.setUsername(null);
				}
			}
			if (jsonObject.has("NickName")) {
				value = jsonObject.getString("NickName");
				UserSession.setNickname(value);
			}
			if (jsonObject.has("HeadIcon")) {
				value = jsonObject.getString("HeadIcon");
				UserSession.setAvatarPath(value);
			}
			if (jsonObject.has("Email")) {
				value = jsonObject.getString("Email");
				UserSession.setEmail(value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * resultText defaults to "" when Status is missing, so only a Status equal to "success",
	 * ignoring case, changes the session. In that case UserSession is cleared first. A missing
	 * UserId or Username is then stored as null, and the session is marked logged in.
	 */
	private void handleLogin(String text) {
		try {
			JSONObject jsonObject = new JSONObject(text);
			resultText = "";
			if (jsonObject.has("Status")) {
				resultText = jsonObject.getString("Status");
			}
			if (resultText.equalsIgnoreCase("success")) {
				UserSession.clear();
				if (jsonObject.has("UserId")) {
					UserSession.setUserId(jsonObject.getString("UserId"));
				}	else {
					UserSession.setUserId(null);
				}
				if (jsonObject.has("Username")) {
					UserSession.setUsername(jsonObject.getString("Username"));
					UserSession.setLoginName(jsonObject.getString("Username"));
				}	else {
					UserSession.setUsername(null);
				}
				if (jsonObject.has("Password")) {
					UserSession.setPassword(jsonObject.getString("Password"));
				}
				UserSession.setLoggedIn(true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * A reply without Status returns null, leaving the field as the caller reset it. Otherwise the
	 * Status becomes the result's name. "matched" carries a Device object built like a device-list
	 * entry. The two caffe statuses carry name/ratio labels, where ratio must be an integer
	 * string. Any other status may carry a PicId.
	 */
	private RecognitionResult handlePictureMatch(String resultText) {
		try {
			JSONObject jsonObject = new JSONObject(resultText);
			if (!jsonObject.has("Status")) {
				return null;
			}

			String status = jsonObject.getString("Status");
			recognitionResult = new RecognitionResult();
			recognitionResult.setName(status);
			if (status.equals("matched")) {
				JSONObject deviceObject = jsonObject.getJSONObject("Device");
				String type = deviceObject.getString("Type");
				String brand = deviceObject.getString("Brand");
				String model = deviceObject.getString("Model");
				String buttonCodings =
						deviceObject.has("Buttons") ? deviceObject.getString("Buttons")
								: null;
				String settings = deviceObject.has("Settings") ? deviceObject.getString("Settings") : null;
				ChannelProgram program =
						new ChannelProgram(type, brand, model, buttonCodings, settings, "", -1);

				if (deviceObject.has("Frequency")) {
					String frequency = deviceObject.getString("Frequency");
					program.setFrequency(frequency);
				}

				if (deviceObject.has("RemoterId")) {
					String deviceId = deviceObject.getString("RemoterId");
					program.setRemoterId(deviceId);
				}

				if (deviceObject.has("Tags")) {
					String tags = deviceObject.getString("Tags");
					program.setTags(tags);
				}
				recognitionResult.setMatchedProgram(program);
			} else {
				if (status.equals("caffe_remote") || status.equals("caffe_not_remote")) {
					JSONArray caffeResult = jsonObject.getJSONArray("caffe_result");
					for (int i=0; i<caffeResult.length(); i++) {
						JSONObject result = (JSONObject)caffeResult.get(i);
						if (result.has("name") && result.has("ratio")) {
							String name = result.getString("name");
							int ratio = Integer.parseInt(result.getString("ratio"));
							recognitionResult.addLabel(name, ratio);
						}
					}
				} else {
					if (jsonObject.has("PicId")) {
						Long picId = jsonObject.getLong("PicId");
						recognitionResult.setId(picId);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return recognitionResult;
	}

	// Returns the current device only when the response carries a volume value
	private DeviceInfo handleDeviceInfo(String resultText) {
		// AudioJack is applied whenever present. Compatible is stored only when the preference
		// still holds the default -1, so the first server value is kept.
		DeviceInfo deviceInfo = DeviceManager.currentIrDevice;
		if (resultText != null && !resultText.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(resultText);
				if (jsonObject.has("AudioJack")) {
					String value = jsonObject.getString("AudioJack");
					DeviceManager.currentIrDevice.setAudioJackPos(value);
				}

				if (jsonObject.has("Compatible")) {
					int value = Integer.parseInt(jsonObject.getString("Compatible"));
					if (RemoteApp.getPreferences().getInt("Compatible", -1) == -1) {
						RemoteApp.getPreferences().putInt2("Compatible", value);
					}
				}

				if (jsonObject.has("Volume")) {
					// The server volume is applied only when no Volume preference is stored. The
					// device is still returned when a preference exists.
					if (RemoteApp.getPreferences().getInt("Volume", -1) == -1) {
						deviceInfo.setVolume(Integer.parseInt(jsonObject.getString("Volume")));
					}
					return deviceInfo;
				} else {
					// Without a top-level Volume, the Settings text is scanned as comma-separated
					// key:value pairs. "Mode:1,Volume:12" yields volume 12. A pair is used only
					// when it splits into exactly two parts, and the key is matched ignoring case.
					if (jsonObject.has("Settings")) {
						String values = jsonObject.getString("Settings");
						String[] items = values.split(",");
						for (int i=0; i<items.length; i++) {
							String[] fields = items[i].split(":");
							if (fields.length==2) {
								if (fields[0].equalsIgnoreCase("Volume")) {
									if (RemoteApp.getPreferences().getInt("Volume", -1) == -1) {
										deviceInfo.setVolume(Integer.parseInt(fields[1]));
									}
									return deviceInfo;
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached when no volume was found or the JSON failed to parse. In both cases the
			// dispatch result is null, even though AudioJack or Compatible may already have been
			// applied.
			deviceInfo = null;
		} else {
			deviceInfo = null;
		}

		return deviceInfo;
	}

	private void handleWeather(String resultText) {
		// An empty reply, a null reply and the exact text "Something error!" all count as failure
		// without parsing.
		if (resultText == null || resultText.isEmpty() || resultText.equals("Something error!")) {
			this.resultText = "ERROR";
		} else {
			try {
				JSONObject jsonObject = new JSONObject(resultText);
				// All four keys are required. A missing one throws JSONException and yields
				// "ERROR", but any AppConfig values set before it stay.
				AppConfig.setTemperature(jsonObject.getString("temperature"));
				AppConfig.setAqi(jsonObject.getString("aqi"));
				AppConfig.setAqiLevel(jsonObject.getString("aqiLevel"));
				AppConfig.setWeather(jsonObject.getString("weather"));
				this.resultText = "OK";
			} catch (JSONException e) {
				e.printStackTrace();
				this.resultText = "ERROR";
			}
		}
	}


	/**
	 * ResultParser turns the JSON reply into a nested map, and IntentParser extracts the parameter
	 * map from it. That map is stored in resultMap for sendMessage and also returned to
	 * dispatchRequest.
	 */
	private Map<String, String> parseMessage(String resultText){
		ResultParser resultParser = new ResultParser();
		Map<String, Object> result = resultParser.parseJsonToMap(resultText);
		IntentParser intentParser = new IntentParser();
		resultMap = intentParser.getParameters(result);

		return resultMap;
	}

}
