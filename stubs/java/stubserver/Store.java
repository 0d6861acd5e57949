/*
 * Part of the stand-in for the app's backend (stubs/): the server's in-memory state, loaded fresh
 * from stubs/data/seed.json on every StubServer.start().
 */
package stubserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state. Commands run under this object's lock (StubServer synchronizes on it), so area code
 * reads and writes it freely. Area-specific state: {@link #area(String, Supplier)} here and
 * {@link User#area(String, Supplier)} per user; new ids: {@link #nextId(String)}.
 */
public final class Store {

	public static final class User {
		public String id;
		public String name = "";
		public String email = "";
		public String pass = "";
		public String country = "";
		public String cp = "";
		/** yyyy-MM-dd or "". */
		public String birth = "";
		public String lang = "es";
		public boolean facebook;
		/** Per catalogue dish: the user's own value of a flag ("active", "favorite", "precooked", ...). */
		public final Map<String, Map<String, String>> dishFlags = new HashMap<String, Map<String, String>>();
		private final Map<String, Object> areas = new HashMap<String, Object>();

		/** This user's state for an area, made on first use (e.g. area("sons", ArrayList::new)). */
		public <T> T area(String key, Supplier<T> make) {
			return Store.area(areas, key, make);
		}

		/** A dish flag as this user sees it: the user's own value, else the dish's. */
		public String flag(Dish dish, String key) {
			Map<String, String> own = dishFlags.get(dish.id);
			if (own != null && own.containsKey(key))
				return own.get(key);
			String value = dish.flags.get(key);
			return value == null ? "0" : value;
		}

		public void setFlag(Dish dish, String key, String value) {
			Map<String, String> own = dishFlags.get(dish.id);
			if (own == null) {
				own = new HashMap<String, String>();
				dishFlags.put(dish.id, own);
			}
			own.put(key, value);
		}
	}

	public static final class Ingredient {
		public String id;
		public String name;
		/** Shop section, one of the app's R.array.shop_categories labels. */
		public String section;
		/** "a", "b" or "c". */
		public String importance;
	}

	public static final class DishIngredient {
		/** Id in the ingredient catalogue, or "" for a name typed by a user. */
		public String ingredientId = "";
		public String name = "";
		public String quantity = "";
		/** One of the app's R.array.measure_id codes, or "". */
		public String measure = "";
	}

	public static final class Dish {
		public String id;
		/** "0" = catalogue (system) dish, else the owner's user id. */
		public String userId = "0";
		public String name = "";
		public String author = "";
		/** Top-level group "1", "2" or "3"; cat2 / cat3 / cat4 category codes as the app's arrays hold them, "" when none. */
		public String cat1 = "", cat2 = "", cat3 = "", cat4 = "";
		/** "1" light, "2" normal, "3" heavy. */
		public String weight = "2";
		/** 1-based indexes (season, validfor, frequency, difficulty) and 0-based onlyweeks, as strings; null = not set. */
		public String season, validfor, onlyweeks, frequency, difficulty;
		public String description;
		/** Key of an uploaded image in {@link Store#images}, or null for the placeholder. */
		public String image;
		public long updated = System.currentTimeMillis();
		/** Own flags: "active", "favorite", "precooked", "plato_unico" ("0"/"1"/...). */
		public final Map<String, String> flags = new HashMap<String, String>();
		public final List<DishIngredient> ingredients = new ArrayList<DishIngredient>();

		/** The code the app's lists and icons use for the dish: cat3, else cat2, else cat1. */
		public String category() {
			if (set(cat3))
				return cat3;
			return set(cat2) ? cat2 : cat1;
		}

		private static boolean set(String code) {
			return code != null && !code.isEmpty() && !code.equals("0") && !code.equals("null");
		}
	}

	public static final class School {
		public String id;
		public String name;
		public String province;
		public String locality;
		/** One of the app's R.array.school_type_values. */
		public String type;
	}

	public static final class Campaign {
		public String id;
		public String name;
		/** recipientId → {registrationId, email}. */
		public final Map<String, String[]> subscribers = new LinkedHashMap<String, String[]>();
	}

	/** id → user. */
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** cmd_app token → user. */
	public final Map<String, User> sessions = new HashMap<String, User>();
	/** code → name (no prompt entry). */
	public final Map<String, String> countries = new LinkedHashMap<String, String>();
	public String countryPrompt = "";
	/** province → its localities. */
	public final Map<String, List<String>> provinces = new LinkedHashMap<String, List<String>>();
	public final List<School> schools = new ArrayList<School>();
	/** id → ingredient. */
	public final Map<String, Ingredient> ingredients = new LinkedHashMap<String, Ingredient>();
	/** id → dish: the catalogue (userId "0") and the users' own dishes. */
	public final Map<String, Dish> dishes = new LinkedHashMap<String, Dish>();
	/** Labels of the app's R.array.dishdifficulty_values (a dish's difficulty is the 1-based index). */
	public final List<String> difficulties = new ArrayList<String>();
	/** App versions, oldest first; the last is the current one. */
	public final List<String> versions = new ArrayList<String>();
	public final List<Campaign> campaigns = new ArrayList<Campaign>();
	/** Uploaded images by key (served at /img/<key>). */
	public final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** Parameters of each /track call. */
	public final List<Map<String, List<String>>> tracking = new ArrayList<Map<String, List<String>>>();
	/** Emails a password reminder was asked for (t3=h,4). */
	public final List<String> reminders = new ArrayList<String>();
	/** Contact messages (t3=co,12): {userId, subject, content}. */
	public final List<String[]> contacts = new ArrayList<String[]>();
	/** The last requests served, "METHOD /path?query" (at most 300). */
	public final List<String> log = new ArrayList<String>();

	private final Map<String, Object> areas = new HashMap<String, Object>();
	private final Map<String, Integer> counters = new HashMap<String, Integer>();
	private final SecureRandom random = new SecureRandom();

	public Store(JSONObject seed) throws JSONException {
		countryPrompt = seed.optString("country_prompt", "");
		JSONObject countryJson = seed.getJSONObject("countries");
		for (Iterator<String> keys = countryJson.keys(); keys.hasNext();) {
			String code = keys.next();
			countries.put(code, countryJson.getString(code));
		}
		JSONObject provinceJson = seed.getJSONObject("provinces");
		for (Iterator<String> keys = provinceJson.keys(); keys.hasNext();) {
			String province = keys.next();
			List<String> localities = new ArrayList<String>();
			provinces.put(province, localities);
			JSONObject localityJson = provinceJson.getJSONObject(province);
			for (Iterator<String> names = localityJson.keys(); names.hasNext();) {
				String locality = names.next();
				localities.add(locality);
				JSONArray list = localityJson.getJSONArray(locality);
				for (int i = 0; i < list.length(); i++) {
					JSONArray row = list.getJSONArray(i);
					School school = new School();
					school.id = row.getString(0);
					school.name = row.getString(1);
					school.type = row.getString(2);
					school.province = province;
					school.locality = locality;
					schools.add(school);
				}
			}
		}
		JSONArray ingredientJson = seed.getJSONArray("ingredients");
		for (int i = 0; i < ingredientJson.length(); i++) {
			JSONArray row = ingredientJson.getJSONArray(i);
			Ingredient ingredient = new Ingredient();
			ingredient.id = row.getString(0);
			ingredient.name = row.getString(1);
			ingredient.section = row.getString(2);
			ingredient.importance = row.getString(3);
			ingredients.put(ingredient.id, ingredient);
		}
		JSONArray dishJson = seed.getJSONArray("dishes");
		for (int i = 0; i < dishJson.length(); i++) {
			JSONObject row = dishJson.getJSONObject(i);
			Dish dish = new Dish();
			dish.id = row.getString("id");
			dish.name = row.getString("name");
			dish.author = row.optString("author", "Menuterraneus");
			dish.cat1 = row.optString("cat1", "");
			dish.cat2 = row.optString("cat2", "");
			dish.cat3 = row.optString("cat3", "");
			dish.cat4 = row.optString("cat4", "");
			dish.weight = row.optString("weight", "2");
			dish.season = row.optString("season", "1");
			dish.validfor = row.optString("validfor", "1");
			dish.onlyweeks = row.optString("onlyweeks", "0");
			dish.frequency = row.optString("frequency", "3");
			dish.difficulty = row.optString("difficulty", "1");
			dish.description = row.optString("description", "");
			dish.flags.put("active", "1");
			dish.flags.put("favorite", "0");
			dish.flags.put("precooked", row.optString("precooked", "0"));
			dish.flags.put("plato_unico", row.optString("plato_unico", "0"));
			JSONArray parts = row.optJSONArray("ing");
			for (int j = 0; parts != null && j < parts.length(); j++) {
				JSONArray part = parts.getJSONArray(j);
				DishIngredient used = new DishIngredient();
				used.ingredientId = part.getString(0);
				Ingredient ingredient = ingredients.get(used.ingredientId);
				used.name = ingredient == null ? "" : ingredient.name;
				used.quantity = part.optString(1, "");
				used.measure = part.optString(2, "");
				dish.ingredients.add(used);
			}
			dishes.put(dish.id, dish);
		}
		JSONArray labels = seed.optJSONArray("difficulties");
		for (int i = 0; labels != null && i < labels.length(); i++)
			difficulties.add(labels.getString(i));
		JSONArray versionJson = seed.getJSONArray("versions");
		for (int i = 0; i < versionJson.length(); i++)
			versions.add(versionJson.getString(i));
		JSONArray campaignJson = seed.getJSONArray("campaigns");
		for (int i = 0; i < campaignJson.length(); i++) {
			Campaign campaign = new Campaign();
			campaign.id = campaignJson.getJSONObject(i).getString("id");
			campaign.name = campaignJson.getJSONObject(i).getString("name");
			campaigns.add(campaign);
		}
	}

	/** This store's state for an area, made on first use (e.g. area("evaluations", HashMap::new)). */
	public <T> T area(String key, Supplier<T> make) {
		return area(areas, key, make);
	}

	@SuppressWarnings("unchecked")
	private static <T> T area(Map<String, Object> areas, String key, Supplier<T> make) {
		Object value = areas.get(key);
		if (value == null) {
			value = make.get();
			areas.put(key, value);
		}
		return (T) value;
	}

	/**
	 * A new numeric id of a kind ("user", "dish", "son", ...), above every seed id: users start at
	 * 101 (the app treats a dish user_id above 10 as the user's own), other kinds at 1001.
	 */
	public String nextId(String kind) {
		Integer last = counters.get(kind);
		int next = last != null ? last + 1 : "user".equals(kind) ? 101 : 1001;
		counters.put(kind, next);
		return Integer.toString(next);
	}

	/** A random hex token (a session's cmd_app). */
	public String token() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02x", b & 0xff));
		return text.toString();
	}

	public User userByEmail(String email) {
		if (email == null)
			return null;
		String wanted = email.trim();
		for (User user : users.values())
			if (user.email.equalsIgnoreCase(wanted))
				return user;
		return null;
	}

	/** Adds a user with a new id (fields as given; "" for null). */
	public User addUser(String name, String email, String pass, String country, String cp, String birth) {
		User user = new User();
		user.id = nextId("user");
		user.name = name == null ? "" : name;
		user.email = email == null ? "" : email.trim();
		user.pass = pass == null ? "" : pass;
		user.country = country == null ? "" : country;
		user.cp = cp == null ? "" : cp;
		user.birth = birth == null ? "" : birth;
		users.put(user.id, user);
		return user;
	}

	/** Opens a new session for the user and returns its cmd_app token. */
	public String login(User user) {
		String token = token();
		sessions.put(token, user);
		return token;
	}

	/** The catalogue dishes (userId "0") plus the given user's own ones. */
	public List<Dish> dishesFor(User user) {
		List<Dish> list = new ArrayList<Dish>();
		for (Dish dish : dishes.values())
			if (dish.userId.equals("0") || user != null && dish.userId.equals(user.id))
				list.add(dish);
		return list;
	}

	/**
	 * A dish in the shape the app's dish readers share (list rows, t3=d,9 "dish", Home dish_rows):
	 * flags as the viewer sees them, "cat" = cat1, dish_difficulty as its label, urlimg with w=425.
	 * Areas add or change keys as their handler needs.
	 */
	public JSONObject dishJson(Dish dish, User viewer) throws JSONException {
		JSONArray parts = new JSONArray();
		for (DishIngredient part : dish.ingredients)
			parts.put(StubServer.obj("id", part.ingredientId, "quantity", part.quantity, "measure", part.measure,
					"ingredient", part.name));
		String[] flagNames = { "active", "favorite", "precooked", "plato_unico" };
		JSONObject json = StubServer.obj("id", dish.id, "name", dish.name, "user_id", dish.userId, "author",
				dish.author, "cat", dish.cat1, "cat1", dish.cat1, "cat2", dish.cat2, "cat3", dish.cat3, "cat4",
				dish.cat4, "weight", dish.weight, "season", dish.season, "validfor", dish.validfor, "onlyweeks",
				dish.onlyweeks, "frequency", dish.frequency, "dish_difficulty",
				dish.difficulty == null ? "" : difficultyLabel(dish.difficulty), "description", dish.description,
				"urlimg", StubServer.imageUrl(dish.image != null ? dish.image : "dish/" + dish.id), "updated",
				stamp(dish.updated), "ingredients", parts);
		for (String flag : flagNames)
			json.put(flag, viewer != null ? viewer.flag(dish, flag) : dish.flags.containsKey(flag) ? dish.flags.get(flag) : "0");
		Map<String, String> own = viewer != null ? viewer.dishFlags.get(dish.id) : null;
		for (String key : new String[] { "season", "validfor", "onlyweeks", "frequency", "dish_difficulty" })
			if (own != null && own.containsKey(key)) // the viewer's assignation of a catalogue dish (t3=d,15)
				json.put(key, key.equals("dish_difficulty") ? difficultyLabel(own.get(key)) : own.get(key));
		return json;
	}

	/** The difficulty label for a 1-based index ("" when unknown). */
	public String difficultyLabel(String index) {
		try {
			int i = Integer.parseInt(index.trim());
			return i >= 1 && i <= difficulties.size() ? difficulties.get(i - 1) : "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** A time as the app reads it: "yyyy-MM-dd HH:mm:ss" (device-local zone, as the app compares). */
	public static String stamp(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	/** A date as "yyyy-MM-dd". */
	public static String day(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
	}
}
