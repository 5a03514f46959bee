// Stand-in for the app's backend (not served): the replacement server's catalogue-side paths:
// device.do, deviceTree.do, upload.do, picture.do, area.do, channelList.do, python/v1/weather,
// phone.do, remoteControl.do and client/device.do's uploadSetting/getSettings.
package backend;

import backend.ReplacementServer.Answer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class CatalogueApi {
	private final Store store;
	private final Catalogue catalogue;

	CatalogueApi(Store store) {
		this.store = store;
		this.catalogue = store.catalogue();
	}

	// device.do

	Answer device(Request request) {
		String action = request.text("action");
		if (action.equals("listTypes")) {
			return Answer.json(new ArrayList<String>(catalogue.types()));
		} else if (action.equals("listBrands")) {
			return Answer.json(brandList(request.text("type"), "ZH".equalsIgnoreCase(request.text("language"))));
		} else if (action.equals("listCityBrands")) {
			return Answer.json(brandList(request.has("type") ? request.text("type") : "CABLE", true));
		} else if (action.equals("listModels")) {
			List<String> names = new ArrayList<String>();
			for (Catalogue.Model model : catalogue.models(request.text("type"), request.text("brand"))) {
				names.add(model.name);
			}
			return Answer.json(names);
		} else if (action.equals("getDevices")) {
			List<Object> list = new ArrayList<Object>();
			for (Catalogue.Model model : catalogue.models(request.text("type"), request.text("brand"))) {
				list.add(catalogue.deviceJson(model, false));
			}
			return Answer.json(list);
		} else if (action.isEmpty()) {
			Catalogue.Model model = null;
			if (request.has("deviceId")) {
				model = catalogue.findModel(Json.number(request.param("deviceId"), -1));
			} else if (request.has("remoterId")) {
				model = catalogue.findModel(Json.number(request.param("remoterId"), -1));
			} else {
				model = catalogue.findModel(request.param("type"), request.param("brand"), request.param("model"));
			}
			return Answer.json(model == null ? new LinkedHashMap<String, Object>() : catalogue.deviceJson(model, true));
		}
		return Answer.notFound();
	}

	/**
	 * Brand entries as the brand chooser splits them: Chinese lists "index/KEY/name/KEY/count",
	 * others "KEY/name/KEY/count"; KEY is what the later calls send as the brand.
	 */
	private List<String> brandList(String type, boolean chinese) {
		List<String> list = new ArrayList<String>();
		for (Catalogue.Brand brand : catalogue.brands(type)) {
			int count = catalogue.models(type, brand.key).size();
			if (chinese) {
				list.add(brand.index + "/" + brand.key + "/" + brand.chinese + "/" + brand.key + "/" + count);
			} else {
				list.add(brand.key + "/" + brand.english + "/" + brand.key + "/" + count);
			}
		}
		return list;
	}

	// deviceTree.do

	Answer deviceTree(Request request) {
		if (!request.text("action").equals("getTree")) {
			return Answer.notFound();
		}
		return Answer.json(catalogue.treeJson(request.param("type"), request.param("brand")));
	}

	// upload.do and picture.do

	private static boolean isPicture(byte[] data) {
		if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff) {
			return true; // JPEG
		}
		if (data.length >= 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return true;
		}
		return data.length >= 2 && data[0] == 'B' && data[1] == 'M';
	}

	/**
	 * Stores the pictures and answers from the catalogue by the type and brand sent with them: a
	 * coarse frame ("caffe") gets whether a picture came; a picture of a catalogue brand is matched
	 * to that brand's first model; other pictures open a photo request that stays unmatched until
	 * the store marks it (Store.markPhotoRequestMatched).
	 */
	Answer upload(Request request) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		if (request.files.isEmpty()) {
			json.put("Status", "failed");
			return Answer.json(json);
		}
		Map<String, String> fields = new LinkedHashMap<String, String>(request.params);
		boolean pictures = true;
		for (Request.FilePart part : request.files) {
			pictures &= isPicture(part.data);
		}
		if ("true".equalsIgnoreCase(request.text("caffe"))) {
			saveFiles(request, -1, null, fields);
			json.put("Status", pictures ? "caffe_remote" : "caffe_not_remote");
			List<Object> labels = new ArrayList<Object>();
			Map<String, Object> label = new LinkedHashMap<String, Object>();
			label.put("name", pictures ? "remote control" : "unknown object");
			label.put("ratio", pictures ? "90" : "10");
			labels.add(label);
			json.put("caffe_result", labels);
			return Answer.json(json);
		}
		String type = request.text("type");
		String brand = request.text("brand");
		Store.PhotoRequest photo = null;
		if (request.has("picId")) {
			photo = store.photoRequest(Json.number(request.param("picId"), -1));
		}
		synchronized (store) {
			if (photo == null) {
				photo = store.newPhotoRequest(type, brand, request.param("from"));
				if (!pictures) {
					photo.status = "deleted";
				} else {
					List<Catalogue.Model> models = catalogue.models(type, brand);
					if (!models.isEmpty()) {
						photo.match = models.get(0);
						photo.status = "matched";
					} else {
						photo.status = "unmatched";
					}
				}
			}
			saveFiles(request, photo.picId, photo, fields);
		}
		if (!pictures) {
			json.put("Status", "notRemote");
			json.put("PicId", Long.valueOf(photo.picId));
			return Answer.json(json);
		}
		return Answer.json(photoAnswer(photo));
	}

	private void saveFiles(Request request, long picId, Store.PhotoRequest photo, Map<String, String> fields) {
		for (Request.FilePart part : request.files) {
			String safe = part.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
			File file = new File(store.uploadDir(), (picId > 0 ? picId : "frame") + "_" + System.nanoTime() + "_" + safe);
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(part.data);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("can't store " + file, e);
			}
			if (photo != null) {
				photo.files.add(file);
			}
			store.addUpload(new Store.Upload(picId, file, part.fileName, fields));
		}
	}

	private Map<String, Object> photoAnswer(Store.PhotoRequest photo) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("Status", photo.status);
		json.put("PicId", Long.valueOf(photo.picId));
		if ("matched".equals(photo.status) && photo.match != null) {
			json.put("Device", catalogue.deviceJson(photo.match, true));
		}
		return json;
	}

	Answer picture(Request request) {
		String action = request.text("action");
		if (action.equals("tryDownload")) {
			Store.PhotoRequest photo = null;
			synchronized (store) {
				for (String field : new String[] { "picId1", "picId2" }) {
					long picId = Json.number(request.param(field), -1);
					if (photo == null && picId > 0) {
						photo = store.photoRequest(picId);
					}
				}
				Map<String, Object> json;
				if (photo == null || "deleted".equals(photo.status)) {
					json = new LinkedHashMap<String, Object>();
					json.put("Status", "deleted");
				} else {
					json = photoAnswer(photo);
				}
				return Answer.json(json);
			}
		} else if (action.equals("download")) {
			String from = request.text("from");
			List<Object> list = new ArrayList<Object>();
			for (Store.PhotoRequest photo : store.photoRequests()) {
				if ("matched".equals(photo.status) && photo.match != null && from.equals(photo.from)) {
					list.add(catalogue.deviceJson(photo.match, false));
				}
			}
			return Answer.json(list);
		}
		return Answer.notFound();
	}

	// area.do, weather

	Answer area(Request request) {
		if (!request.text("action").equals("getCode")) {
			return Answer.notFound();
		}
		return Answer.text(catalogue.areaCode(request.param("province"), request.param("city"), request.param("district")));
	}

	Answer weather(Request request) {
		Map<String, Object> weather = catalogue.weather(request.param("areaId"));
		if (weather == null) {
			return Answer.text("Something error!");
		}
		return Answer.json(weather);
	}

	// channelList.do

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm";

	private static String format(Calendar time) {
		return new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).format(time.getTime());
	}

	/** A time as the app may send it: "yyyy-MM-dd HH:mm[:ss]", "yyyyMMddHHmmss", a date, or millis. */
	static Calendar parseTime(String text, Calendar otherwise) {
		if (text == null || text.trim().isEmpty()) {
			return otherwise;
		}
		text = text.trim();
		Calendar time = Calendar.getInstance();
		if (text.matches("[0-9]{12,13}")) {
			time.setTimeInMillis(Long.parseLong(text));
			return time;
		}
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyyMMddHHmmss", "yyyy/MM/dd HH:mm:ss",
				"yyyy/MM/dd HH:mm", "yyyy-MM-dd" };
		for (String pattern : formats) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
			format.setLenient(false);
			try {
				time.setTime(format.parse(text));
				return time;
			} catch (ParseException e) {
				// next format
			}
		}
		return otherwise;
	}

	Answer channelList(Request request) {
		String action = request.text("action");
		String region = request.has("region") ? request.text("region") : "CHINA";
		if (action.equals("index")) {
			List<String> list = new ArrayList<String>();
			for (Catalogue.Channel channel : catalogue.channels(region, null)) {
				list.add(channel.id + "/" + channel.name);
			}
			return Answer.json(list);
		} else if (action.equals("getChannelsAndProgramsBetweenTime")) {
			Calendar now = Calendar.getInstance();
			Calendar begin = parseTime(request.param("beginTime"), now);
			Calendar later = (Calendar) begin.clone();
			later.add(Calendar.HOUR_OF_DAY, 4);
			Calendar end = parseTime(request.param("endTime"), later);
			List<String> list = new ArrayList<String>();
			for (Catalogue.Channel channel : catalogue.channels(region, request.param("name"))) {
				StringBuilder programmes = new StringBuilder();
				Calendar day = (Calendar) begin.clone();
				day.add(Calendar.DAY_OF_MONTH, -1);
				while (!day.after(end)) {
					for (Object[] programme : Catalogue.programmes(channel, day)) {
						Calendar start = (Calendar) programme[0];
						Calendar stop = (Calendar) programme[1];
						if (stop.after(begin) && start.before(end)) {
							if (programmes.length() > 0) {
								programmes.append(',');
							}
							programmes.append(programme[2]).append('@').append(format(start)).append('@').append(format(stop));
						}
					}
					day.add(Calendar.DAY_OF_MONTH, 1);
				}
				list.add(channel.id + "/" + channel.name + "/" + programmes);
			}
			return Answer.json(list);
		} else if (action.equals("getChannelLatestPrograms")) {
			List<String> list = new ArrayList<String>();
			Catalogue.Channel channel = catalogue.channel(request.param("channelName"));
			if (channel != null) {
				Calendar today = Calendar.getInstance();
				for (Object[] programme : Catalogue.programmes(channel, today)) {
					list.add(programme[2] + "@" + format((Calendar) programme[0]));
				}
				// tomorrow's first programme closes today's last one
				Calendar tomorrow = (Calendar) today.clone();
				tomorrow.add(Calendar.DAY_OF_MONTH, 1);
				Object[] next = Catalogue.programmes(channel, tomorrow).get(0);
				list.add(next[2] + "@" + format((Calendar) next[0]));
			}
			return Answer.json(list);
		}
		return Answer.notFound();
	}

	// phone.do

	/** What the server knows for a phone model: uploaded settings, else the seed's, else nothing. */
	private Map<String, Object> phoneAnswer(String phoneName) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		String uploaded = store.phoneSettings(phoneName);
		if (uploaded != null) {
			json.put("Settings", uploaded);
			return json;
		}
		Map<String, Object> seed = catalogue.phone(phoneName);
		if (seed != null) {
			for (Map.Entry<String, Object> e : seed.entrySet()) {
				if (!e.getKey().equals("name")) {
					json.put(e.getKey(), Json.string(e.getValue()));
				}
			}
		}
		return json;
	}

	Answer phone(Request request) {
		String action = request.text("action");
		Map<String, String> fields = new LinkedHashMap<String, String>(request.params);
		fields.remove("action");
		if (action.equals("checkIn")) {
			store.addCheckIn(fields);
			return Answer.json(phoneAnswer(request.param("name")));
		} else if (action.equals("incrRemoteUseTime")) {
			store.addUsageReport(fields);
			return Answer.json(phoneAnswer(request.param("name")));
		} else if (action.equals("uploadSettings")) {
			store.putPhoneSettings(request.param("name"), request.text("settings"));
			return Answer.text("success");
		} else if (action.equals("uploadTrace")) {
			store.addTrace(fields);
			return Answer.text("success");
		}
		return Answer.notFound();
	}

	// remoteControl.do

	/** A pushed signal for the remote receiver: kept when it has a receiver id, a carrier and pulses. */
	Answer remoteControl(Request request) {
		if (!request.text("action").equals("push")) {
			return Answer.notFound();
		}
		String data = request.text("signalData");
		boolean valid = request.has("clientId") && request.text("signalFrequency").matches("[0-9]+");
		int pulses = 0;
		for (String item : data.split(":")) {
			if (item.isEmpty()) {
				continue;
			}
			if (!item.matches("-?[0-9]+")) {
				valid = false;
				break;
			}
			pulses++;
		}
		if (!valid || pulses == 0) {
			return Answer.text("FAILURE");
		}
		Map<String, String> signal = new LinkedHashMap<String, String>(request.params);
		signal.remove("action");
		store.addPushedSignal(signal);
		return Answer.text("SUCCESS");
	}

	// client/device.do uploadSetting / getSettings (no login needed)

	Answer deviceSettings(Request request) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		if (request.text("action").equals("uploadSetting")) {
			Map<String, String> fields = new LinkedHashMap<String, String>(request.params);
			fields.remove("action");
			store.addDeviceSetting(fields);
			json.put("Status", "success");
			return Answer.json(json);
		}
		// getSettings: the latest uploaded settings for the type and model, else the catalogue's
		String type = request.text("type");
		String model = request.text("model");
		List<Map<String, String>> uploads = store.deviceSettings();
		for (int i = uploads.size() - 1; i >= 0; i--) {
			Map<String, String> upload = uploads.get(i);
			if (type.equalsIgnoreCase(upload.get("type")) && model.equalsIgnoreCase(upload.get("model"))) {
				json.putAll(upload);
				return Answer.json(json);
			}
		}
		Catalogue.Model found = catalogue.findModel(type, request.param("brand"), model);
		if (found != null) {
			json.put("Type", found.type);
			json.put("Brand", found.brand);
			json.put("Model", found.name);
			json.put("Settings", found.settings);
		}
		return Answer.json(json);
	}
}
