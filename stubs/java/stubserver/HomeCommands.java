/*
 * Part of the stand-in for the app's backend (stubs/): the home area's command. See StubServer for
 * the extension API.
 *
 *   GET t3=h,7   the dashboard, computed from the user's state ({"data":{"success":"false"}} without a
 *                valid session), {"lang", "data":{success, user_id, son_id, school_id, dish_rows,
 *                school_calendars, shopping_list, shopping_list_more_lbl, banner, next_meal,
 *                notifications, menu_messages}}:
 *     next_meal      the next meal of the menu (Menus) not yet past and not eaten out: lunch until
 *                    16:00, then dinner; menu "1"/"2" = its first and second course, <eat>_pu = the
 *                    meal's single-dish flag. Without one: an empty menu and the actions "Generar
 *                    menú" (t3=m,10) and, when a son has a school, "Cargar menú escolar" (t3=c,14).
 *     school_calendars  per son {"son":{...}, "menu":{date:{cday, dish_1..3}}} (menu once uploaded).
 *     son_id / school_id  the profile's default son (else the first) and his school.
 *     shopping_list  the current list (ShoppingCommands.listJson): its first PREVIEW items still to
 *                    buy, keyed "0".., plus num_more_items; shopping_list_more_lbl "y N más..."
 *                    when more are left.
 *     dish_rows      one dish: the user's active dishes by name, the day of the year picks one.
 *     banner         the coupon page, addressed to the user.
 *     notifications  "complete your menu options" while none are set; "your menu changed" when the
 *                    shopping list's days of the menu changed since it was made.
 */
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.Dish;
import stubserver.Store.User;

final class HomeCommands {
	/** Shopping items shown on the dashboard. */
	static final int PREVIEW = 5;

	private HomeCommands() {
	}

	static void register(final StubServer s) {
		final Store st = s.state();
		s.command("h,7", r -> {
			User u = s.userFor(r);
			if (u == null)
				return obj("data", obj("success", "false"));
			return obj("lang", u.lang, "data", home(st, u));
		});
	}

	private static JSONObject home(Store st, User u) throws Exception {
		String sonId = MenuCommands.mainSon(u);
		String schoolId = "";
		JSONObject calendars = new JSONObject();
		JSONArray actions = arr(obj("url", "t3=m,10", "name", "Generar men\u00fa", "class", "generate"));
		for (Map<String, String> son : Menus.sons(u)) {
			String id = son.get("id");
			String school = school(son);
			if (id.equals(sonId))
				schoolId = school;
			if (!school.isEmpty() && actions.length() == 1)
				actions.put(obj("url", "t3=c,14", "name", "Cargar men\u00fa escolar", "class", "upload"));
			JSONObject entry = obj("son", obj("id", id, "name", son.get("name"), "school_id", school, "birth",
					son.get("birth"), "school_level", son.get("school_level")));
			String uploaded = Menus.uploaded(u).get(id);
			if (uploaded != null) {
				JSONObject menu = new JSONObject();
				for (Map.Entry<String, String[]> day : Menus.schoolMenu(st, uploaded).entrySet()) {
					JSONObject json = obj("cday", day.getKey(), "school_id", uploaded, "isholiday", "0");
					for (int i = 0; i < 3; i++)
						json.put("dish_" + (i + 1), name(st, day.getValue()[i]));
					menu.put(day.getKey(), json);
				}
				entry.put("menu", menu);
			}
			calendars.put(id, entry);
		}
		JSONObject list = ShoppingCommands.listJson(st, u);
		JSONObject shopping = obj("items", obj());
		String more = "";
		JSONArray notifications = arr();
		if (ProfileCommands.options(u).isEmpty())
			notifications.put(obj("title", "Completa tu perfil", "description",
					"Indica tus preferencias de men\u00fa en tu perfil para que el men\u00fa se ajuste a tu familia."));
		if (list != null) {
			JSONArray pending = list.getJSONObject("items").getJSONArray("no_purchased");
			JSONObject items = new JSONObject();
			for (int i = 0; i < pending.length() && i < PREVIEW; i++)
				items.put(Integer.toString(i), pending.getJSONObject(i));
			int left = Math.max(0, pending.length() - PREVIEW);
			items.put("num_more_items", left);
			if (left > 0)
				more = "y " + left + " m\u00e1s...";
			shopping = obj("id", list.get("id"), "start_date", list.get("start_date"), "end_date",
					list.get("end_date"), "updated_at", list.get("updated_at"), "last_menu_updated",
					list.get("last_menu_updated"), "user_id", u.id, "items", items);
			if (list.optBoolean("calendarUpdated"))
				notifications.put(obj("title", "Tu men\u00fa ha cambiado", "description",
						"Tu lista de la compra no recoge los \u00faltimos cambios del men\u00fa: vuelve a crearla."));
		}
		return obj("success", "true", "user_id", u.id, "son_id", sonId, "school_id", schoolId, "dish_rows",
				arr(st.dishJson(dishOfDay(st, u), u)), "school_calendars", calendars, "shopping_list", shopping,
				"shopping_list_more_lbl", more, "banner", obj("title", "<b>Cupones para " + u.name + "</b>",
						"description", "Descuentos de esta semana en los productos de tu lista.", "image_url",
						StubServer.imageUrl("banner/coupon"), "url", StubServer.url("/pages/coupon")),
				"next_meal", nextMeal(st, u, actions), "notifications", notifications, "menu_messages",
				obj("empty_menu", arr("No tienes men\u00fa", actions)));
	}

	/** The next meal not yet past and not eaten out, or an empty one with the actions. */
	private static JSONObject nextMeal(Store st, User u, JSONArray actions) throws Exception {
		Calendar now = Calendar.getInstance();
		String today = Store.day(now.getTimeInMillis());
		boolean lunchPast = now.get(Calendar.HOUR_OF_DAY) >= 16;
		now.add(Calendar.DAY_OF_MONTH, 1);
		String tomorrow = Store.day(now.getTimeInMillis());
		for (Menus.Day day : Menus.of(st, u).tailMap(today, true).values()) {
			for (String eat : new String[] { "lunch", "dinner" }) {
				Menus.Meal meal = day.meal(eat);
				if (meal.out || eat.equals("lunch") && lunchPast && day.date.equals(today))
					continue;
				JSONObject menu = new JSONObject();
				for (int i = 0; i < 2; i++) {
					Dish dish = st.dishes.get(meal.dish[i]);
					if (dish != null)
						menu.put(Integer.toString(i + 1), obj("name", dish.name, "cat", i == 0 ? "Primer plato"
								: "Segundo plato", "img", StubServer.imageUrl(dish.image != null ? dish.image : "dish/" + dish.id)));
				}
				if (menu.length() == 0)
					continue;
				String when = day.date.equals(today) ? "de hoy" : day.date.equals(tomorrow) ? "de ma\u00f1ana"
						: "del " + day.date.substring(8) + "/" + day.date.substring(5, 7);
				return obj("type", eat, "title", (eat.equals("lunch") ? "Comida " : "Cena ") + when, "lunch_pu",
						eat.equals("lunch") ? meal.pu : "0", "dinner_pu", eat.equals("dinner") ? meal.pu : "0", "menu",
						menu, "actions", arr());
			}
		}
		return obj("type", "lunch", "title", "Pr\u00f3xima comida", "lunch_pu", "0", "dinner_pu", "0", "menu", obj(),
				"actions", actions);
	}

	/** A son's school id, "" when he has none. */
	private static String school(Map<String, String> son) {
		String id = son.get("school_id");
		return id == null || id.equals("0") || id.equals("null") ? "" : id;
	}

	private static String name(Store st, String dishId) {
		Dish dish = st.dishes.get(dishId);
		return dish == null ? "" : dish.name;
	}

	/** One of the user's active dishes by name, changing with the day of the year. */
	private static Dish dishOfDay(Store st, User u) {
		List<Dish> active = new ArrayList<Dish>();
		for (Dish dish : st.dishesFor(u))
			if (!DishCommands.deleted(u, dish))
				active.add(dish);
		if (active.isEmpty())
			active = st.dishesFor(u);
		active.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
		return active.get(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % active.size());
	}
}
