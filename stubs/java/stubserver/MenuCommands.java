/*
 * Part of the stand-in for the app's backend (stubs/): the menu area's commands (the user's
 * weekly menu is kept in Menus). See StubServer for the extension API.
 *   m,12  the calendar: family days, sons, school calendars, generate/upload messages (always full)
 *   m,10  generate the family menu            c,14  load a son's school menu (upload)
 *   m,8   eat-out flags of a day              m,11  toggle a meal's single dish
 *   m,9   replace a dish (warns first)        m,6   replace a dish (forced)
 *   m,13  a day's nutrition evaluation
 */
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class MenuCommands {
	private MenuCommands() {
	}

	/** Category codes (cat2) of vegetable or legume first courses, fish and eggs, fruit. */
	private static final List<String> GREENS = java.util.Arrays.asList("12", "21", "23", "28", "31");
	private static final List<String> FISH_EGGS = java.util.Arrays.asList("35", "45");

	static void register(StubServer s) {
		s.command("m,12", r -> {
			Store.User u = s.userFor(r);
			return u == null ? ended() : calendar(s.state(), u);
		});
		s.command("m,10", r -> {
			Store.User u = s.userFor(r);
			if (u == null)
				return status("ERROR", "Sesión caducada");
			Menus.generate(s.state(), u, r.text("son_id"));
			return status("OK", "Menú generado");
		});
		s.command("c,14", r -> {
			Store.User u = s.userFor(r);
			if (u == null)
				return status("ERROR", "Sesión caducada");
			return Menus.upload(s.state(), u, r.text("son_id")) ? status("OK", "Menú escolar cargado")
					: status("ERROR", "No hay menú escolar para este hijo");
		});
		s.command("m,8", r -> {
			Store.User u = s.userFor(r);
			Menus.Day day = u == null ? null : Menus.of(s.state(), u).get(r.text("cday"));
			if (day == null)
				return status("ERROR", "");
			day.lunch.out = "1".equals(r.text("lunch_out"));
			day.dinner.out = "1".equals(r.text("dinner_out"));
			Menus.touch(s.state(), u);
			return status("OK", "");
		});
		s.command("m,11", r -> {
			Store.User u = s.userFor(r);
			Menus.Day day = u == null ? null : Menus.of(s.state(), u).get(r.text("date"));
			if (day == null)
				return obj("data", obj("value", false));
			Menus.Meal meal = day.meal(r.text("type"));
			meal.pu = meal.pu.equals("0") || meal.pu.isEmpty() ? r.text("pos") : "0";
			Menus.touch(s.state(), u);
			return obj("data", obj("value", true));
		});
		s.command("m,9", r -> change(s, r, false));
		s.command("m,6", r -> change(s, r, true));
		s.command("m,13", r -> {
			Store.User u = s.userFor(r);
			return u == null ? ended() : evaluation(s.state(), u, r.text("cday"));
		});
	}

	private static JSONObject ended() {
		return obj("data", obj("success", "false"));
	}

	private static JSONObject status(String code, String msg) {
		return obj("data", obj("status", obj("code", code, "msg", msg)));
	}

	private static JSONObject msgs(String code, String warning) {
		return obj("data", obj("msgs", obj("code", code, "warning", warning)));
	}

	/** The son the menu is made for: the profile's default son, else the first one ("" without sons). */
	static String mainSon(Store.User u) {
		Map<String, String> profile = ProfileCommands.profile(u);
		String first = "";
		for (Map<String, String> son : Menus.sons(u)) {
			if (son.get("id").equals(profile.get("default_son_id")))
				return son.get("id");
			if (first.isEmpty())
				first = son.get("id");
		}
		return first;
	}

	private static JSONObject calendar(Store st, Store.User u) throws Exception {
		JSONArray sonsIds = new JSONArray();
		JSONObject sons = new JSONObject();
		JSONObject schoolCalendars = new JSONObject();
		for (Map<String, String> son : Menus.sons(u)) {
			String id = son.get("id");
			sonsIds.put(id);
			sons.put(id, obj("id", id, "name", son.get("name"), "school_id", son.get("school_id")));
			JSONArray days = new JSONArray();
			String schoolId = Menus.uploaded(u).get(id);
			if (schoolId != null)
				for (Map.Entry<String, String[]> entry : Menus.schoolMenu(st, schoolId).entrySet()) {
					JSONObject day = obj("cday", entry.getKey(), "isholiday", "0", "school_id", schoolId, "lunch_pu", "0");
					for (int i = 0; i < 3; i++) {
						Store.Dish dish = st.dishes.get(entry.getValue()[i]);
						day.put("lunch_" + (i + 1) + "_id", entry.getValue()[i]);
						day.put("dish_" + (i + 1), dish == null ? "" : dish.name);
						day.put("dish_" + (i + 1) + "_cat2", dish == null ? "" : dish.cat2);
						day.put("dish_" + (i + 1) + "_cat3", dish == null ? "" : dish.cat3);
						day.put("dish_" + (i + 1) + "_cat4", dish == null ? "" : dish.cat4);
					}
					days.put(day);
				}
			schoolCalendars.put(id, arr(days));
		}
		JSONArray calendar = new JSONArray();
		for (Menus.Day day : Menus.of(st, u).values()) {
			JSONObject json = obj("cday", day.date, "isholiday", day.holiday ? "1" : "0", "school_id",
					day.lunch.schoolId, "son_id", day.lunch.sonId, "is_school_menu", day.lunch.school ? "1" : "0");
			meal(st, json, "lunch", day.lunch);
			meal(st, json, "dinner", day.dinner);
			calendar.put(json);
		}
		JSONArray actions = arr("generate", obj("name", "Generar menú familiar", "action", "t3=m,10"));
		if (sonsIds.length() > 0) {
			actions.put("upload");
			actions.put(obj("name", "Cargar menú escolar", "action", "t3=c,14"));
		}
		return obj("data", obj("son_id", mainSon(u), "sons_ids", sonsIds, "sons", sons, "calendar", calendar,
				"school_calendars", schoolCalendars, "messages", obj("familiar_menu", actions)));
	}

	private static void meal(Store st, JSONObject json, String eat, Menus.Meal meal) throws Exception {
		for (int i = 0; i < 3; i++) {
			String prefix = eat + "_" + (i + 1) + "_";
			Store.Dish dish = st.dishes.get(meal.dish[i]);
			json.put(prefix + "id", meal.dish[i]);
			json.put(prefix + "id_name", dish == null ? "" : dish.name);
			json.put(prefix + "urlimg", dish == null ? "" : StubServer.imageUrl(dish.image != null ? dish.image : "dish/" + dish.id));
			json.put(prefix + "cat", dish == null ? meal.cat[i] : dish.cat1);
			json.put(prefix + "cat2", dish == null ? "" : dish.cat2);
			json.put(prefix + "cat3", dish == null ? "" : dish.cat3);
			json.put(prefix + "cat4", dish == null ? "" : dish.cat4);
		}
		json.put(eat + "_pu", meal.pu);
		json.put(eat + "_out", meal.out ? "1" : "0");
	}

	/** m,9 / m,6: the dish into slot cat1 of the meal; m,9 first warns when it repeats or does not suit. */
	private static JSONObject change(StubServer s, Request r, boolean force) {
		Store st = s.state();
		Store.User u = s.userFor(r);
		if (u == null)
			return ended();
		String date = String.format("%s-%02d-%02d", r.text("year"), Integer.parseInt(r.text("month")), Integer.parseInt(r.text("day")));
		Menus.Day day = Menus.of(st, u).get(date);
		Store.Dish dish = st.dishes.get(r.text("dish_id"));
		int slot = Integer.parseInt(r.text("cat1")) - 1;
		if (day == null || dish == null || slot < 0 || slot > 2)
			return msgs("ERROR", "No se puede cambiar este plato");
		Menus.Meal meal = day.meal(r.text("eat"));
		if (!force) {
			List<String> used = new ArrayList<String>();
			for (Menus.Meal each : new Menus.Meal[] { day.lunch, day.dinner })
				for (String id : each.dish)
					used.add(id);
			String valid = "dinner".equals(r.text("eat")) ? "2" : "1";
			if (used.contains(dish.id))
				return msgs("ERROR", dish.name + " ya está en el menú de este día. ¿Cambiar igualmente?");
			if (!valid.equals(dish.validfor) && !"3".equals(dish.validfor) && dish.validfor != null)
				return msgs("ERROR", dish.name + " no es un plato recomendado para "
						+ ("2".equals(valid) ? "la cena" : "la comida") + ". ¿Cambiar igualmente?");
		}
		meal.dish[slot] = dish.id;
		if (meal.school && r.text("eat").equals("lunch")) {
			meal.school = false;
			meal.sonId = "";
			meal.schoolId = "";
		}
		Menus.touch(st, u);
		return msgs("OK", "");
	}

	/** m,13: leafs 0..5 from the day's categories, with a message per rule. */
	private static JSONObject evaluation(Store st, Store.User u, String date) {
		Menus.Day day = Menus.of(st, u).get(date);
		JSONArray responses = new JSONArray();
		if (day == null)
			return obj("status", "OK", "lang", u.lang, "data", obj("leafs", 0, "intro_msg", date, "title_msg",
					"No hay menú para este día", "responses", responses));
		int leafs = 0;
		List<Store.Dish> all = new ArrayList<Store.Dish>();
		for (String eat : new String[] { "lunch", "dinner" }) {
			Menus.Meal meal = day.meal(eat);
			String name = eat.equals("lunch") ? "La comida" : "La cena";
			List<Store.Dish> dishes = new ArrayList<Store.Dish>();
			for (int i = 0; i < 3; i++)
				if (meal.shown(i) && st.dishes.get(meal.dish[i]) != null)
					dishes.add(st.dishes.get(meal.dish[i]));
			all.addAll(dishes);
			boolean greens = false;
			for (Store.Dish dish : dishes)
				greens |= GREENS.contains(dish.cat2);
			if (meal.out)
				responses.put(obj("msg", name + " es fuera de casa: elige verdura y fruta.", "type", "info"));
			else if (greens) {
				leafs++;
				responses.put(obj("msg", name + " lleva verdura o legumbre.", "type", "ok"));
			} else
				responses.put(obj("msg", name + " no lleva verdura ni legumbre.", "type", "warning"));
		}
		boolean fishEggs = false, fruit = false, heavyDinner = false;
		for (Store.Dish dish : all) {
			fishEggs |= FISH_EGGS.contains(dish.cat2);
			fruit |= "51".equals(dish.cat2);
		}
		for (int i = 0; i < 3; i++) {
			Store.Dish dish = st.dishes.get(day.dinner.dish[i]);
			heavyDinner |= !day.dinner.out && day.dinner.shown(i) && dish != null && "3".equals(dish.weight);
		}
		leafs += (fishEggs ? 1 : 0) + (fruit ? 1 : 0) + (heavyDinner ? 0 : 1);
		responses.put(obj("msg", fishEggs ? "Hay pescado o huevos." : "Falta pescado o huevos.", "type", fishEggs ? "ok" : "warning"));
		responses.put(obj("msg", fruit ? "Hay fruta de postre." : "Falta fruta de postre.", "type", fruit ? "ok" : "warning"));
		responses.put(obj("msg", heavyDinner ? "La cena es pesada." : "La cena es ligera.", "type", heavyDinner ? "warning" : "ok"));
		return obj("status", "OK", "lang", u.lang, "data", obj("leafs", leafs, "intro_msg", "Menú del " + date,
				"title_msg", leafs >= 4 ? "Menú equilibrado" : leafs >= 2 ? "Menú mejorable" : "Menú desequilibrado",
				"responses", responses));
	}
}
