/*
 * Part of the stand-in for the app's backend (stubs/): the users' weekly menus (shared model; the
 * menu area's commands serve it, Home and Shopping read it).
 *
 * Public API
 *   Menus.of(st, u)                  TreeMap<String, Day>: the user's family calendar, date yyyy-MM-dd
 *                                    → Day (empty until a menu is generated); live, edit in place and
 *                                    call touch(st, u).
 *   Menus.generate(st, u, sonId)     builds the days from today to today+13 (earlier days are kept)
 *                                    from st.dishesFor(u): slot 1 = cat1 "1" (first course), slot 2 =
 *                                    cat1 "2" (second course), slot 3 = cat1 "3" (dessert); only dishes
 *                                    the user has active (u.flag(dish,"active") != "0") and valid for
 *                                    the meal (validfor 1 lunch, 2 dinner, 3 both); favourites first.
 *                                    Menu options (u.area("menu_options"), the u,26 params) when set:
 *                                    cooking_skills "Basico" avoids difficulty 3; activity "0" avoids
 *                                    weight 3, "2" avoids weight 1; weekdays_menu "No" marks Mon-Fri
 *                                    lunches out; pu_weekdays "1" with N_comida / N_cena "1" (N = 1
 *                                    Monday .. 7) makes that meal a single dish (pu "1", slot 1 prefers
 *                                    a plato_unico dish). sonId (may be null/""): that son's uploaded
 *                                    school lunches are copied into the new days again.
 *   Menus.schoolMenu(st, schoolId)   TreeMap<String, String[]>: a school's lunch calendar, Mon-Fri
 *                                    from Monday of this week for 3 weeks, 3 catalogue dish ids per day
 *                                    (made on first use, same for every user).
 *   Menus.upload(st, u, sonId)       loads that son's school menu (his school_id in u.area("sons")):
 *                                    remembered in uploaded(u), and the family lunches on its school
 *                                    days become the school's dishes (Meal.school = true, sonId set).
 *                                    False when the son or his school is unknown.
 *   Menus.uploaded(u)                Map<String, String>: son id → school id of the uploaded menus.
 *   Menus.sons(u)                    the profile's sons (u.area("sons"), keys as s,4 params + "id").
 *   Menus.updated(u)                 time (ms) the user's menu last changed (0 = never); touch sets it.
 *   Day: date, lunch, dinner (Meal), holiday (Saturday/Sunday); Day.meal("lunch"|"dinner").
 *   Meal: dish[0..2] dish ids of slots 1..3 ("" = empty), cat[0..2] the slot's group ("1","2","3"),
 *         out, pu ("0" two dishes, "1" only dish 1, "2" only dish 2), school, sonId, schoolId;
 *         shown(i) says whether slot index i (0..2) is eaten given pu.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Menus {
	private Menus() {
	}

	public static final class Meal {
		public final String[] dish = { "", "", "" };
		public final String[] cat = { "1", "2", "3" };
		public boolean out;
		public String pu = "0";
		public boolean school;
		public String sonId = "";
		public String schoolId = "";

		/** Whether slot index i (0..2) is eaten: pu "1" drops slot 2, pu "2" drops slot 1. */
		public boolean shown(int i) {
			return !(i == 1 && pu.equals("1") || i == 0 && pu.equals("2")) && !dish[i].isEmpty();
		}
	}

	public static final class Day {
		public final String date;
		public final Meal lunch = new Meal();
		public final Meal dinner = new Meal();
		public boolean holiday;

		public Day(String date) {
			this.date = date;
		}

		public Meal meal(String eat) {
			return "dinner".equals(eat) ? dinner : lunch;
		}
	}

	private static final class State {
		final TreeMap<String, Day> days = new TreeMap<String, Day>();
		final Map<String, String> uploaded = new LinkedHashMap<String, String>();
		long updated;
	}

	private static State state(Store.User u) {
		return u.area("menus", State::new);
	}

	public static TreeMap<String, Day> of(Store st, Store.User u) {
		return state(u).days;
	}

	public static Map<String, String> uploaded(Store.User u) {
		return state(u).uploaded;
	}

	public static long updated(Store.User u) {
		return state(u).updated;
	}

	public static void touch(Store st, Store.User u) {
		state(u).updated = System.currentTimeMillis();
	}

	public static List<Map<String, String>> sons(Store.User u) {
		return u.area("sons", ArrayList::new);
	}

	public static TreeMap<String, Day> generate(Store st, Store.User u, String sonId) {
		Map<String, String> options = ProfileCommands.options(u);
		TreeMap<String, Day> days = of(st, u);
		Calendar c = Calendar.getInstance();
		String today = Store.day(c.getTimeInMillis());
		days.tailMap(today, true).clear();
		int[] turn = new int[6];
		for (int n = 0; n < 14; n++) {
			String date = Store.day(c.getTimeInMillis());
			int weekday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
			Day day = new Day(date);
			day.holiday = weekday >= 6;
			fill(st, u, options, day.lunch, "1", "1".equals(options.get(weekday + "_comida")), turn, 0, null);
			fill(st, u, options, day.dinner, "2", "1".equals(options.get(weekday + "_cena")), turn, 3, day.lunch);
			day.lunch.out = "No".equals(options.get("weekdays_menu")) && weekday <= 5;
			days.put(date, day);
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		for (String son : new ArrayList<String>(uploaded(u).keySet()))
			if (sonId == null || sonId.isEmpty() || son.equals(sonId))
				applySchool(st, u, son);
		touch(st, u);
		return days;
	}

	private static void fill(Store st, Store.User u, Map<String, String> options, Meal meal, String valid,
			boolean single, int[] turn, int base, Meal other) {
		meal.pu = single && "1".equals(options.get("pu_weekdays")) ? "1" : "0";
		for (int i = 0; i < 3; i++) {
			final int slot = i;
			List<Store.Dish> pool = new ArrayList<Store.Dish>();
			for (Store.Dish dish : st.dishesFor(u))
				if (dish.cat1.equals(meal.cat[i]) && !"0".equals(u.flag(dish, "active"))
						&& (valid.equals(dish.validfor) || "3".equals(dish.validfor) || dish.validfor == null))
					pool.add(dish);
			pool = prefer(pool, d -> !("Basico".equals(options.get("cooking_skills")) && "3".equals(d.difficulty)));
			pool = prefer(pool, d -> !("0".equals(options.get("activity")) && "3".equals(d.weight)
					|| "2".equals(options.get("activity")) && "1".equals(d.weight)));
			if (i == 0 && meal.pu.equals("1"))
				pool = prefer(pool, d -> "1".equals(u.flag(d, "plato_unico")));
			pool = prefer(pool, d -> other == null || !d.id.equals(other.dish[slot]));
			if (pool.isEmpty())
				continue;
			List<Store.Dish> favourites = prefer(pool, d -> "1".equals(u.flag(d, "favorite")));
			List<Store.Dish> from = favourites.size() < pool.size() && turn[base + i] % 3 == 2 ? favourites : pool;
			meal.dish[i] = from.get(turn[base + i]++ % from.size()).id;
		}
	}

	/** The dishes matching the test, or all when none matches. */
	private static List<Store.Dish> prefer(List<Store.Dish> pool, java.util.function.Predicate<Store.Dish> test) {
		List<Store.Dish> kept = new ArrayList<Store.Dish>();
		for (Store.Dish dish : pool)
			if (test.test(dish))
				kept.add(dish);
		return kept.isEmpty() ? pool : kept;
	}

	public static TreeMap<String, String[]> schoolMenu(Store st, String schoolId) {
		Map<String, TreeMap<String, String[]>> all = st.area("school_menus", HashMap::new);
		TreeMap<String, String[]> menu = all.get(schoolId);
		if (menu != null)
			return menu;
		menu = new TreeMap<String, String[]>();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		int seed = Math.abs(schoolId.hashCode());
		List<List<Store.Dish>> groups = new ArrayList<List<Store.Dish>>();
		for (String group : new String[] { "1", "2", "3" }) {
			List<Store.Dish> list = new ArrayList<Store.Dish>();
			for (Store.Dish dish : st.dishes.values())
				if (dish.userId.equals("0") && dish.cat1.equals(group) && !"2".equals(dish.validfor))
					list.add(dish);
			groups.add(list);
		}
		for (int n = 0; n < 21; n++, c.add(Calendar.DAY_OF_MONTH, 1)) {
			if (n % 7 >= 5)
				continue;
			String[] ids = new String[3];
			for (int i = 0; i < 3; i++)
				ids[i] = groups.get(i).isEmpty() ? "" : groups.get(i).get((seed + n * (i + 2)) % groups.get(i).size()).id;
			menu.put(Store.day(c.getTimeInMillis()), ids);
		}
		all.put(schoolId, menu);
		return menu;
	}

	public static boolean upload(Store st, Store.User u, String sonId) {
		String schoolId = null;
		for (Map<String, String> son : sons(u))
			if (sonId != null && sonId.equals(son.get("id")))
				schoolId = son.get("school_id");
		if (schoolId == null || schoolId.isEmpty() || schoolId.equals("null") || schoolId.equals("0"))
			return false;
		uploaded(u).put(sonId, schoolId);
		applySchool(st, u, sonId);
		touch(st, u);
		return true;
	}

	private static void applySchool(Store st, Store.User u, String sonId) {
		String schoolId = uploaded(u).get(sonId);
		for (Map.Entry<String, String[]> entry : schoolMenu(st, schoolId).entrySet()) {
			Day day = of(st, u).get(entry.getKey());
			if (day == null)
				continue;
			for (int i = 0; i < 3; i++)
				day.lunch.dish[i] = entry.getValue()[i];
			day.lunch.pu = "0";
			day.lunch.out = false;
			day.lunch.school = true;
			day.lunch.sonId = sonId;
			day.lunch.schoolId = schoolId;
		}
	}
}
