// Stand-in for the app's backend (not served): the replacement server's read-only data, loaded from
// the seed file: device types, brands, models with their keys (code system, code, raw pulses),
// decision trees, area codes, weather, channels with daily schedules, phone settings, accounts and
// the voice keyword table.
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Catalogue {

	/** One key of a remote: name (e.g. POWER), code bytes in hex, raw pulses in microseconds or "". */
	public static class Key {
		public final String name;
		public final String code;
		public final String pulses;

		Key(String name, String code, String pulses) {
			this.name = name;
			this.code = code;
			this.pulses = pulses;
		}
	}

	/** One remote model of the catalogue. */
	public static class Model {
		public final long id;
		public final String type;
		public final String brand;
		public final String name;
		public final String system;
		public final String frequency;
		public final String tags;
		public final String settings;
		public final List<Key> keys = new ArrayList<Key>();

		Model(long id, String type, String brand, String name, String system, String frequency, String tags,
				String settings) {
			this.id = id;
			this.type = type;
			this.brand = brand;
			this.name = name;
			this.system = system;
			this.frequency = frequency;
			this.tags = tags;
			this.settings = settings;
		}

		public Key key(String keyName) {
			for (Key key : keys) {
				if (key.name.equalsIgnoreCase(keyName)) {
					return key;
				}
			}
			return null;
		}
	}

	/** A brand of one device type, with its names for the brand lists. */
	public static class Brand {
		public final String type;
		public final String key;
		public final String english;
		public final String chinese;
		public final String index;

		Brand(String type, String key, String english, String chinese, String index) {
			this.type = type;
			this.key = key;
			this.english = english;
			this.chinese = chinese;
			this.index = index;
		}
	}

	/** A node of a decision tree: a key to try (from a model), or a leaf of remoter ids. */
	static class TreeNode {
		String keyName;
		Model model;
		TreeNode yes;
		TreeNode no;
		List<Long> remoters;
	}

	static class Channel {
		long id;
		String name;
		String region;
		/** minutes after midnight, programme name; sorted */
		List<int[]> times = new ArrayList<int[]>();
		List<String> titles = new ArrayList<String>();
	}

	private final List<String> types = new ArrayList<String>();
	private final Map<String, String> keyNames = new LinkedHashMap<String, String>();
	private final List<Brand> brands = new ArrayList<Brand>();
	private final List<Model> models = new ArrayList<Model>();
	private final Map<String, Object> treeSeeds = new LinkedHashMap<String, Object>();
	private final List<String[]> areas = new ArrayList<String[]>();
	private final Map<String, Map<String, Object>> weather = new LinkedHashMap<String, Map<String, Object>>();
	private final List<Channel> channels = new ArrayList<Channel>();
	private final Map<String, List<Long>> channelLists = new LinkedHashMap<String, List<Long>>();
	private final Map<String, Map<String, Object>> phones = new LinkedHashMap<String, Map<String, Object>>();
	final List<Map<String, Object>> seedAccounts = new ArrayList<Map<String, Object>>();
	final Map<String, Object> semantic;
	private final String defaultSettings;

	public Catalogue(String seedText) {
		Map<String, Object> seed = Json.object(Json.parse(seedText));
		for (Object t : Json.array(seed.get("types"))) {
			types.add(Json.string(t));
		}
		for (Map.Entry<String, Object> e : Json.object(seed.get("keyNames")).entrySet()) {
			keyNames.put(e.getKey(), Json.string(e.getValue()));
		}
		defaultSettings = Json.string(seed.get("settings"));
		for (Object o : Json.array(seed.get("brands"))) {
			Map<String, Object> b = Json.object(o);
			brands.add(new Brand(Json.string(b.get("type")), Json.string(b.get("brand")), Json.string(b.get("english")),
					Json.string(b.get("chinese")), Json.string(b.get("index"))));
		}
		for (Object o : Json.array(seed.get("models"))) {
			Map<String, Object> m = Json.object(o);
			String settings = m.containsKey("settings") ? Json.string(m.get("settings")) : defaultSettings;
			Model model = new Model(Json.number(m.get("id"), -1), Json.string(m.get("type")), Json.string(m.get("brand")),
					Json.string(m.get("model")), Json.string(m.get("system")), Json.string(m.get("frequency")),
					Json.string(m.get("tags")), settings);
			for (Object k : Json.array(m.get("keys"))) {
				// "NAME=code" or "NAME=code=pulses"
				String[] fields = Json.string(k).split("=", -1);
				if (fields.length >= 2) {
					model.keys.add(new Key(fields[0], fields[1], fields.length > 2 ? fields[2] : ""));
				}
			}
			models.add(model);
		}
		for (Object o : Json.array(seed.get("trees"))) {
			Map<String, Object> t = Json.object(o);
			treeSeeds.put(treeKey(Json.string(t.get("type")), Json.string(t.get("brand"))), t.get("root"));
		}
		for (Object o : Json.array(seed.get("areas"))) {
			Map<String, Object> a = Json.object(o);
			areas.add(new String[] { Json.string(a.get("province")), Json.string(a.get("city")),
					Json.string(a.get("district")), Json.string(a.get("code")) });
		}
		for (Object o : Json.array(seed.get("weather"))) {
			Map<String, Object> w = Json.object(o);
			weather.put(Json.string(w.get("area")), w);
		}
		for (Object o : Json.array(seed.get("channels"))) {
			Map<String, Object> c = Json.object(o);
			Channel channel = new Channel();
			channel.id = Json.number(c.get("id"), -1);
			channel.name = Json.string(c.get("name"));
			channel.region = Json.string(c.get("region"));
			for (Object s : Json.array(c.get("schedule"))) {
				// "HH:mm title"
				String line = Json.string(s);
				int space = line.indexOf(' ');
				String[] hm = line.substring(0, space).split(":");
				channel.times.add(new int[] { Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) });
				channel.titles.add(line.substring(space + 1));
			}
			channels.add(channel);
		}
		for (Map.Entry<String, Object> e : Json.object(seed.get("channelLists")).entrySet()) {
			List<Long> ids = new ArrayList<Long>();
			for (Object id : Json.array(e.getValue())) {
				ids.add(Json.number(id, -1));
			}
			channelLists.put(e.getKey(), ids);
		}
		for (Object o : Json.array(seed.get("phones"))) {
			Map<String, Object> p = Json.object(o);
			phones.put(Json.string(p.get("name")).toLowerCase(Locale.ENGLISH), p);
		}
		for (Object o : Json.array(seed.get("accounts"))) {
			seedAccounts.add(Json.object(o));
		}
		semantic = Json.object(seed.get("semantic"));
	}

	private static String treeKey(String type, String brand) {
		return type.toUpperCase(Locale.ENGLISH) + "/" + brand.toUpperCase(Locale.ENGLISH);
	}

	// Catalogue lookups

	public List<String> types() {
		return Collections.unmodifiableList(types);
	}

	public List<Model> models() {
		return Collections.unmodifiableList(models);
	}

	/** Brands of a type that have models, in seed order. */
	public List<Brand> brands(String type) {
		List<Brand> list = new ArrayList<Brand>();
		for (Brand brand : brands) {
			if (brand.type.equalsIgnoreCase(type) && !models(type, brand.key).isEmpty()) {
				list.add(brand);
			}
		}
		return list;
	}

	/**
	 * The brand names to try for a requested brand: itself, and for an area code (six digits, as the
	 * app sends for a cable box) its city and province codes, so that a district finds its city's or
	 * province's cable operator.
	 */
	static List<String> brandCandidates(String brand) {
		List<String> list = new ArrayList<String>();
		if (brand == null) {
			return list;
		}
		brand = brand.trim();
		list.add(brand);
		if (brand.length() == 6 && brand.matches("[0-9]+")) {
			String city = brand.substring(0, 4) + "00";
			String province = brand.substring(0, 2) + "0000";
			if (!list.contains(city)) {
				list.add(city);
			}
			if (!list.contains(province)) {
				list.add(province);
			}
		}
		return list;
	}

	/** Models of a type and brand (the brand resolved as brandCandidates says). */
	public List<Model> models(String type, String brand) {
		List<Model> list = new ArrayList<Model>();
		if (type == null) {
			return list;
		}
		for (String candidate : brandCandidates(brand)) {
			for (Model model : models) {
				if (model.type.equalsIgnoreCase(type) && model.brand.equalsIgnoreCase(candidate)) {
					list.add(model);
				}
			}
			if (!list.isEmpty()) {
				break;
			}
		}
		return list;
	}

	/** The model by type, brand and name; the app's model list shows '/' as '$', so '$' is read as '/'. */
	public Model findModel(String type, String brand, String name) {
		if (name == null) {
			return null;
		}
		String wanted = name.trim().replace('$', '/');
		for (Model model : models(type, brand)) {
			if (model.name.equalsIgnoreCase(wanted)) {
				return model;
			}
		}
		return null;
	}

	public Model findModel(long id) {
		for (Model model : models) {
			if (model.id == id) {
				return model;
			}
		}
		return null;
	}

	public boolean hasBrand(String type, String brand) {
		return !models(type, brand).isEmpty();
	}

	public String keyLabel(String keyName) {
		String label = keyNames.get(keyName);
		return label == null ? keyName : label;
	}

	/**
	 * The key table as the app's device record reads it: one record per key, records joined by "==",
	 * fields by "=": name, shown name, code system, code, and the raw pulses when the model has them.
	 */
	public String buttons(Model model) {
		boolean withPulses = false;
		for (Key key : model.keys) {
			if (!key.pulses.isEmpty()) {
				withPulses = true;
			}
		}
		StringBuilder out = new StringBuilder();
		for (Key key : model.keys) {
			if (out.length() > 0) {
				out.append("==");
			}
			out.append(key.name).append('=').append(keyLabel(key.name)).append('=').append(model.system).append('=')
					.append(key.code);
			if (withPulses) {
				out.append('=').append(key.pulses.isEmpty() ? "0 0" : key.pulses);
			}
		}
		return out.toString();
	}

	/** A model as the device answers carry it; the key table only when asked for. */
	public Map<String, Object> deviceJson(Model model, boolean withButtons) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("Type", model.type);
		json.put("Brand", model.brand);
		json.put("Model", model.name);
		if (withButtons && !model.keys.isEmpty()) {
			json.put("Buttons", buttons(model));
		}
		json.put("Settings", model.settings == null ? "" : model.settings);
		json.put("Frequency", model.frequency == null ? "38000" : model.frequency);
		json.put("RemoterId", String.valueOf(model.id));
		json.put("Tags", model.tags == null ? model.system : model.tags);
		return json;
	}

	/** The same key's pulses for a list of key names ("=" joined), for a user device saved from a model. */
	public String pulsesFor(Model model, String keyNamesText) {
		if (model == null || keyNamesText == null || keyNamesText.isEmpty()) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		boolean any = false;
		String[] names = keyNamesText.split("=");
		for (int i = 0; i < names.length; i++) {
			Key key = model.key(names[i]);
			String pulses = key == null ? "" : key.pulses;
			if (!pulses.isEmpty()) {
				any = true;
			}
			if (i > 0) {
				out.append('=');
			}
			out.append(pulses);
		}
		return any ? out.toString() : null;
	}

	// Decision trees (deviceTree.do)

	/**
	 * The decision tree of a type and brand, in the answer's flat form: nodes numbered 1..n with the
	 * root last; leaves carry remoter ids, inner nodes a key to try (name, code system, code, pulses,
	 * shown name) and the numbers of their "yes" (left) and "no" (right) nodes, 0 for none. Taken from
	 * the seed where it holds one, else built from the brand's models; empty when there is none.
	 */
	public Map<String, Object> treeJson(String type, String brand) {
		TreeNode root = null;
		if (type != null && brand != null) {
			for (String candidate : brandCandidates(brand)) {
				Object seed = treeSeeds.get(treeKey(type, candidate));
				if (seed != null) {
					root = fromSeed(Json.object(seed));
					break;
				}
			}
			if (root == null) {
				List<Model> candidates = new ArrayList<Model>();
				for (Model model : models(type, brand)) {
					if (!model.keys.isEmpty()) {
						candidates.add(model);
					}
				}
				root = build(candidates, false);
			}
		}
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		if (root == null) {
			// No tree: an answer without the node fields, which the app reads as a failed download.
			return json;
		}
		List<TreeNode> order = new ArrayList<TreeNode>();
		number(root, order);
		StringBuilder leafIndex = new StringBuilder();
		StringBuilder leaves = new StringBuilder();
		StringBuilder midIndex = new StringBuilder();
		StringBuilder mids = new StringBuilder();
		for (int i = 0; i < order.size(); i++) {
			TreeNode node = order.get(i);
			String id = String.valueOf(i + 1);
			if (node.remoters != null) {
				append(leafIndex, ",", id);
				StringBuilder ids = new StringBuilder();
				for (Long remoter : node.remoters) {
					append(ids, " ", String.valueOf(remoter));
				}
				append(leaves, ",", ids.toString());
			} else {
				Key key = node.model.key(node.keyName);
				append(midIndex, ",", id);
				append(mids, ",", key.name + ":" + node.model.system + ":" + key.code + ":" + key.pulses + ":"
						+ keyLabel(key.name) + ":" + (order.indexOf(node.yes) + 1) + ":" + (order.indexOf(node.no) + 1));
			}
		}
		json.put("Node count", Integer.valueOf(order.size()));
		json.put("Leaf Nodes Index", leafIndex.toString());
		json.put("Leaf Nodes", leaves.toString());
		json.put("Mid Nodes Index", midIndex.length() == 0 ? "null" : midIndex.toString());
		json.put("Mid Nodes", mids.toString());
		return json;
	}

	private static void append(StringBuilder out, String separator, String item) {
		if (out.length() > 0) {
			out.append(separator);
		}
		out.append(item);
	}

	/** Post-order: children before their node, so the root comes last. */
	private static void number(TreeNode node, List<TreeNode> order) {
		if (node == null) {
			return;
		}
		number(node.yes, order);
		number(node.no, order);
		order.add(node);
	}

	private TreeNode fromSeed(Map<String, Object> seed) {
		if (seed.isEmpty()) {
			return null;
		}
		TreeNode node = new TreeNode();
		if (seed.containsKey("remoters")) {
			node.remoters = new ArrayList<Long>();
			for (Object id : Json.array(seed.get("remoters"))) {
				node.remoters.add(Json.number(id, -1));
			}
			return node;
		}
		node.keyName = Json.string(seed.get("key"));
		node.model = findModel(Json.number(seed.get("model"), -1));
		if (node.model == null || node.model.key(node.keyName) == null) {
			return null;
		}
		node.yes = seed.containsKey("yes") ? fromSeed(Json.object(seed.get("yes"))) : null;
		node.no = seed.containsKey("no") ? fromSeed(Json.object(seed.get("no"))) : null;
		return node;
	}

	private static final String[] TREE_KEYS = { "POWER", "VOL+", "CH+", "MUTE", "MENU", "INPUT", "OK", "UP",
			"PLAY", "fan_speed", "1", "5" };

	/**
	 * Builds a tree over candidate models: each node tries a key of the first candidate; "yes" keeps
	 * the candidates with the same code for that key, "no" the others. A single candidate is a leaf
	 * once some key has been confirmed for it, else it gets one key to confirm (with no "no" node).
	 */
	private TreeNode build(List<Model> candidates, boolean confirmed) {
		if (candidates.isEmpty()) {
			return null;
		}
		Model first = candidates.get(0);
		if (candidates.size() == 1 && confirmed) {
			return leaf(candidates);
		}
		List<String> keyOrder = new ArrayList<String>();
		for (String name : TREE_KEYS) {
			keyOrder.add(name);
		}
		for (Key key : first.keys) {
			keyOrder.add(key.name);
		}
		if (candidates.size() == 1) {
			for (String name : keyOrder) {
				if (first.key(name) != null) {
					TreeNode node = node(first, name);
					node.yes = leaf(candidates);
					return node;
				}
			}
			return null;
		}
		for (String name : keyOrder) {
			Key key = first.key(name);
			if (key == null) {
				continue;
			}
			List<Model> same = new ArrayList<Model>();
			List<Model> other = new ArrayList<Model>();
			for (Model model : candidates) {
				Key theirs = model.key(name);
				if (theirs != null && theirs.code.equalsIgnoreCase(key.code) && model.system.equalsIgnoreCase(first.system)) {
					same.add(model);
				} else {
					other.add(model);
				}
			}
			if (!other.isEmpty()) {
				TreeNode node = node(first, name);
				node.yes = build(same, true);
				node.no = build(other, confirmed);
				return node;
			}
		}
		// Candidates that no key tells apart: one confirmation for all of them.
		TreeNode node = node(first, first.keys.get(0).name);
		node.yes = leaf(candidates);
		return node;
	}

	private static TreeNode node(Model model, String keyName) {
		TreeNode node = new TreeNode();
		node.model = model;
		node.keyName = model.key(keyName).name;
		return node;
	}

	private static TreeNode leaf(List<Model> models) {
		TreeNode node = new TreeNode();
		node.remoters = new ArrayList<Long>();
		for (Model model : models) {
			node.remoters.add(Long.valueOf(model.id));
		}
		return node;
	}

	// Areas and weather

	private static String bare(String name) {
		if (name == null) {
			return "";
		}
		name = name.trim();
		String[] suffixes = { "特别行政区", "自治区", "自治州", "新区", "省", "市", "区", "县" };
		for (String suffix : suffixes) {
			if (name.length() > suffix.length() && name.endsWith(suffix)) {
				return name.substring(0, name.length() - suffix.length());
			}
		}
		return name;
	}

	private static boolean sameName(String wanted, String known) {
		return bare(wanted).equals(bare(known));
	}

	/**
	 * The area code of the most precise row that fits: district, else city, else province; "" when
	 * the province is unknown.
	 */
	public String areaCode(String province, String city, String district) {
		String best = "";
		int bestLevel = -1;
		for (String[] area : areas) {
			if (province != null && !province.isEmpty() && !sameName(province, area[0])) {
				continue;
			}
			int level;
			if (area[2].isEmpty() && area[1].isEmpty()) {
				level = 0;
			} else if (area[2].isEmpty()) {
				if (city == null || !sameName(city, area[1])) {
					continue;
				}
				level = 1;
			} else {
				if (city == null || district == null || !sameName(city, area[1]) || !sameName(district, area[2])) {
					continue;
				}
				level = 2;
			}
			if ((province == null || province.isEmpty()) && level == 0) {
				continue;
			}
			if (level > bestLevel) {
				best = area[3];
				bestLevel = level;
			}
		}
		return best;
	}

	/** Weather of an area code, else of its city, else of its province; null when none. */
	public Map<String, Object> weather(String areaId) {
		for (String candidate : brandCandidates(areaId)) {
			Map<String, Object> w = weather.get(candidate);
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	public Map<String, Object> phone(String name) {
		return name == null ? null : phones.get(name.trim().toLowerCase(Locale.ENGLISH));
	}

	// Channels

	private static String plain(String channelName) {
		return channelName == null ? "" : channelName.replace("高清", "").trim();
	}

	/** Channels of a list (TOP50 by default) plus the region's own channels. */
	List<Channel> channels(String region, String listName) {
		List<Channel> list = new ArrayList<Channel>();
		List<Long> ids = listName == null ? null : channelLists.get(listName);
		if (ids == null) {
			ids = channelLists.get("TOP50");
		}
		if (ids != null) {
			for (Long id : ids) {
				for (Channel channel : channels) {
					if (channel.id == id.longValue()) {
						list.add(channel);
					}
				}
			}
		}
		Set<String> regions = new HashSet<String>(brandCandidates(region));
		for (Channel channel : channels) {
			if (!"CHINA".equals(channel.region) && regions.contains(channel.region) && !list.contains(channel)) {
				list.add(channel);
			}
		}
		return list;
	}

	Channel channel(String name) {
		for (Channel channel : channels) {
			if (plain(channel.name).equalsIgnoreCase(plain(name))) {
				return channel;
			}
		}
		return null;
	}

	/** A channel's programmes of one day: {start millis, end millis} with titles, in order. */
	static List<Object[]> programmes(Channel channel, Calendar day) {
		List<Object[]> list = new ArrayList<Object[]>();
		Calendar midnight = (Calendar) day.clone();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < channel.times.size(); i++) {
			Calendar start = (Calendar) midnight.clone();
			start.add(Calendar.MINUTE, channel.times.get(i)[0]);
			Calendar end = (Calendar) midnight.clone();
			if (i + 1 < channel.times.size()) {
				end.add(Calendar.MINUTE, channel.times.get(i + 1)[0]);
			} else {
				end.add(Calendar.DAY_OF_MONTH, 1);
			}
			list.add(new Object[] { start, end, channel.titles.get(i) });
		}
		return list;
	}
}
