/*
 * Part of the stand-in for the app's backend (stubs/): the dish area's commands (list, search,
 * detail, change stamps and the per-user dish flag toggles). See StubServer for the extension API.
 *
 * A user sees the catalogue (user_id "0") plus his own dishes, with his own flags (Store.User.flag):
 *   t3=d,22 [dish_id]              {"data":{"updated":"yyyy-MM-dd HH:mm:ss"}}: when the user's dishes (or
 *                                  that one dish) last changed; every change below, and every dish edit
 *                                  (DishCommands.touch), moves it to a later second
 *   t3=d,3 page [active=2]         {"data":{"rows":[dish,...]}}: PAGE dishes a page, by name; active
 *                                  ones, or with active=2 the deleted ones; an empty rows ends paging
 *   t3=d,21 [search] active=1|2 [cat] [favorite=0|1]   {"data":[dish,...]}: the active (deleted) dishes
 *                                  whose name holds the text (case and accents ignored), of the category
 *                                  code (cat1..cat4; "" or "0" = any), favourites only when favorite=1
 *   t3=d,9 id                      {"data":{"dish":dish}}
 *   toggles, id and the current value; answer {"data":{"value":new,"lbl":toast,"status":""}}:
 *     d,17 / d,19 active 1<->0, d,18 / d,20 favorite 1<->0, d,29 / d,28 precooked 1<->0,
 *     d,31 / d,30 plato_unico: 2 (marked) <-> the dish's own value ("1" can be one, "0" not)
 * Requests without a valid session answer HTTP 401 (the handlers get null).
 */
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import stubserver.Store.Dish;
import stubserver.Store.User;

final class DishCommands {
	/** Dishes in a page of t3=d,3. */
	static final int PAGE = 20;
	/** Key of the user's whole-list stamp among his stamps. */
	private static final String LIST = "";

	private DishCommands() {
	}

	static void register(final StubServer s) {
		final Store st = s.state();

		s.command("d,22", r -> {
			User u = s.userFor(r);
			if (u == null)
				return Reply.error(401, "session ended");
			Map<String, Long> stamps = stamps(u);
			long updated = value(stamps.get(LIST));
			if (r.text("dish_id").isEmpty()) {
				for (Dish dish : st.dishesFor(u))
					updated = Math.max(updated, dish.updated);
			} else {
				Dish dish = st.dishes.get(r.text("dish_id"));
				updated = Math.max(updated, dish == null ? 0 : Math.max(dish.updated, value(stamps.get(dish.id))));
			}
			return obj("data", obj("updated", Store.stamp(updated)));
		});

		s.command("d,3", r -> {
			User u = s.userFor(r);
			if (u == null)
				return Reply.error(401, "session ended");
			int page = 0;
			try {
				page = Math.max(0, Integer.parseInt(r.text("page")));
			} catch (NumberFormatException e) {
				// page 0
			}
			List<Dish> list = visible(st, u, "2".equals(r.text("active")));
			JSONArray rows = new JSONArray();
			for (int i = page * PAGE; i < list.size() && i < (page + 1) * PAGE; i++)
				rows.put(st.dishJson(list.get(i), u));
			return obj("data", obj("rows", rows));
		});

		s.command("d,21", r -> {
			User u = s.userFor(r);
			if (u == null)
				return Reply.error(401, "session ended");
			String text = plain(r.text("search"));
			String cat = r.text("cat");
			boolean any = cat.isEmpty() || cat.equals("0");
			JSONArray data = arr();
			for (Dish dish : visible(st, u, "2".equals(r.text("active")))) {
				if (!plain(dish.name).contains(text))
					continue;
				if (!any && !cat.equals(dish.cat1) && !cat.equals(dish.cat2) && !cat.equals(dish.cat3) && !cat.equals(dish.cat4))
					continue;
				if ("1".equals(r.text("favorite")) && !"1".equals(u.flag(dish, "favorite")))
					continue;
				data.put(st.dishJson(dish, u));
			}
			return obj("data", data);
		});

		s.command("d,9", r -> {
			User u = s.userFor(r);
			if (u == null)
				return Reply.error(401, "session ended");
			Dish dish = dishOf(st, u, r);
			if (dish == null)
				return Reply.error(404, "no dish " + r.text("id"));
			return obj("data", obj("dish", st.dishJson(dish, u)));
		});

		toggle(s, "d,17", "active", "Plato recuperado", "Plato eliminado");
		toggle(s, "d,19", "active", "Plato recuperado", "Plato eliminado");
		toggle(s, "d,18", "favorite", "A\u00f1adido a favoritos", "Quitado de favoritos");
		toggle(s, "d,20", "favorite", "A\u00f1adido a favoritos", "Quitado de favoritos");
		toggle(s, "d,29", "precooked", "Marcado como precocinado", "Ya no es precocinado");
		toggle(s, "d,28", "precooked", "Marcado como precocinado", "Ya no es precocinado");
		toggle(s, "d,31", "plato_unico", "Marcado como plato \u00fanico", "Ya no es plato \u00fanico");
		toggle(s, "d,30", "plato_unico", "Marcado como plato \u00fanico", "Ya no es plato \u00fanico");
	}

	/**
	 * Marks the dish changed now for the user (his list and the dish): what t3=d,22 reports moves to a
	 * later second, so the app refetches instead of using its cached copy. Dish edits call it too.
	 */
	public static void touch(Store st, User u, Dish dish) {
		long now = (System.currentTimeMillis() / 1000 + 1) * 1000;
		if (dish != null)
			dish.updated = Math.max(now, dish.updated + 1000);
		if (u != null) {
			Map<String, Long> stamps = stamps(u);
			stamps.put(LIST, Math.max(now, value(stamps.get(LIST)) + 1000));
			if (dish != null)
				stamps.put(dish.id, dish.updated);
		}
	}

	/**
	 * t3=<t3>&id=<dish>&<flag>=<current>: sets the flag to the other value than the one the app shows
	 * (the stored one when none is sent) and answers the new value with its label.
	 */
	private static void toggle(final StubServer s, String t3, final String flag, final String on, final String off) {
		s.command(t3, r -> {
			User u = s.userFor(r);
			if (u == null)
				return Reply.error(401, "session ended");
			Store st = s.state();
			Dish dish = dishOf(st, u, r);
			if (dish == null)
				return Reply.error(404, "no dish " + r.text("id"));
			String current = r.has(flag) ? r.text(flag) : u.flag(dish, flag);
			String value;
			if (flag.equals("plato_unico")) {
				String own = "1".equals(dish.flags.get(flag)) ? "1" : "0";
				value = current.equals("2") ? own : "2";
			} else {
				value = current.equals("1") ? "0" : "1";
			}
			u.setFlag(dish, flag, value);
			touch(st, u, dish);
			boolean set = value.equals(flag.equals("plato_unico") ? "2" : "1");
			return obj("data", obj("value", value, "lbl", set ? on : off, "status", ""));
		});
	}

	/** The dish of the request's id if the user sees it (catalogue or his own), else null. */
	private static Dish dishOf(Store st, User u, Request r) {
		Dish dish = st.dishes.get(r.text("id"));
		return dish != null && (dish.userId.equals("0") || dish.userId.equals(u.id)) ? dish : null;
	}

	/** The user's active dishes (or deleted ones), by name. */
	private static List<Dish> visible(Store st, User u, boolean deleted) {
		List<Dish> list = new ArrayList<Dish>();
		for (Dish dish : st.dishesFor(u))
			if (deleted(u, dish) == deleted)
				list.add(dish);
		final Collator collator = Collator.getInstance(new Locale("es"));
		Collections.sort(list, (a, b) -> collator.compare(a.name, b.name));
		return list;
	}

	/** Deleted for the user: an active flag "0" (a dish without any active flag is active). */
	static boolean deleted(User u, Dish dish) {
		Map<String, String> own = u.dishFlags.get(dish.id);
		boolean set = own != null && own.containsKey("active") || dish.flags.containsKey("active");
		return set && "0".equals(u.flag(dish, "active"));
	}

	private static Map<String, Long> stamps(User u) {
		return u.area("dish_stamps", HashMap::new);
	}

	private static long value(Long stamp) {
		return stamp == null ? 0 : stamp;
	}

	/** Lower case without accents, for the name search. */
	private static String plain(String text) {
		return Normalizer.normalize(text == null ? "" : text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "");
	}
}
