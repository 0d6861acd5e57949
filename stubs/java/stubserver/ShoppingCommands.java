/*
 * Part of the stand-in for the app's backend (stubs/): the shopping area's commands. Each user has
 * one current shopping list (kept in u.area("shopping")). See StubServer for the extension API.
 *
 *   GET  t3=l,5   the current list: {"data":{"shopping_list":{id, start_date, end_date, updated_at,
 *                 last_menu_updated, calendarUpdated, [dishes_info], items:{common_ingredients:{a,b,c},
 *                 no_purchased, purchased, remove_item}}}}, {"data":{}} without a list.
 *                 calendarUpdated: the menu's days of the list's range differ from when it was made.
 *   GET  t3=l,7   the same after a rebuild: names/sections from the catalogue, items regrouped by
 *                 section, common ingredients = the catalogue's ingredients not on the list.
 *   POST t3=l,5   form field shopping_list (JSON), in three uses:
 *                 with start_date/end_date/dishes_info: a new list from the menu's days in that range,
 *                 minus the dishes and categories deactivated per day and meal; its items are the
 *                 ingredients of those dishes (quantities summed per dish, sorted by section), then
 *                 the sent newItems;
 *                 without id: a new list holding the sent newItems;
 *                 with id: newItems added to the current list (an ingredient already waiting on it is
 *                 not added twice; a common one moves onto the list) and updatedItems applied in
 *                 order by item id (purchased, removed, common_ingredient, comment).
 *                 Reply {"data":{"status":"ok","id"}}; HTTP 401 without a session (the app keeps
 *                 its queue).
 * For other areas: listJson(st, u) (the shopping_list object or null), createFromMenu(st, u, start,
 * end) (a list from the menu with nothing deactivated).
 */
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShoppingCommands {
	/** The app's R.array.shop_categories sections, in its order ("(Todas)" left out). */
	static final List<String> SECTIONS = Arrays.asList("Frutas y verduras", "Carnes", "Pescados",
			"L\u00e1cteos y huevos", "Panader\u00eda", "Despensa", "Congelados", "Otros", "Bebidas");

	private ShoppingCommands() {
	}

	static final class Item {
		String id, ingredientId, name, section, importance;
		String purchased = "0", comment = "", fromMenu = "0", userIngredient = "0";
		/** In common_ingredients rather than on the list. */
		boolean common;
		long updated = System.currentTimeMillis();
		/** dish id → {name, count, measure → summed quantity, other quantity texts}. */
		final Map<String, DishUse> uses = new LinkedHashMap<String, DishUse>();
	}

	static final class DishUse {
		String name;
		int count;
		final Map<String, Double> sums = new LinkedHashMap<String, Double>();
		final List<String> texts = new ArrayList<String>();
	}

	static final class ShoppingList {
		String id, start = "", end = "";
		long updated = System.currentTimeMillis();
		JSONObject dishesInfo;
		/** The menu's days of the range when the list was made ("" for a list without dates). */
		String menuSign = "";
		final List<Item> items = new ArrayList<Item>();
		final List<String> removed = new ArrayList<String>();
	}

	static final class Lists {
		ShoppingList current;
		/** The user's own ingredients by lower-case name: {id, name, section}. */
		final Map<String, String[]> own = new LinkedHashMap<String, String[]>();
	}

	static void register(final StubServer s) {
		final Store st = s.state();
		s.command("l,5", r -> {
			Store.User u = s.userFor(r);
			if (!r.has("shopping_list"))
				return u == null ? obj("data", obj("success", "false")) : obj("data", data(st, u));
			if (u == null)
				return Reply.error(401, "session ended");
			return obj("data", obj("status", "ok", "id", post(st, u, new JSONObject(r.param("shopping_list"))).id));
		});
		s.command("l,7", r -> {
			Store.User u = s.userFor(r);
			if (u == null)
				return obj("data", obj("success", "false"));
			if (lists(u).current != null)
				rebuild(st, lists(u).current);
			return obj("data", data(st, u));
		});
	}

	private static Lists lists(Store.User u) {
		return u.area("shopping", Lists::new);
	}

	private static JSONObject data(Store st, Store.User u) throws Exception {
		JSONObject list = listJson(st, u);
		return list == null ? obj() : obj("shopping_list", list);
	}

	private static ShoppingList post(Store st, Store.User u, JSONObject sent) throws Exception {
		Lists lists = lists(u);
		JSONObject items = sent.optJSONObject("items");
		ShoppingList list;
		if (sent.has("start_date") && sent.has("dishes_info")) {
			list = createFromMenu(st, u, sent.optString("start_date"), sent.optString("end_date"),
					sent.optJSONObject("dishes_info"));
		} else if (!sent.has("id") || lists.current == null) {
			list = newList(st, u, "", "");
			addCommons(st, list);
		} else {
			list = lists.current;
		}
		JSONArray added = items == null ? null : items.optJSONArray("newItems");
		for (int i = 0; added != null && i < added.length(); i++)
			addNew(st, u, list, added.getJSONObject(i));
		JSONArray updated = items == null ? null : items.optJSONArray("updatedItems");
		for (int i = 0; updated != null && i < updated.length(); i++)
			update(list, updated.getJSONObject(i));
		list.updated = System.currentTimeMillis();
		return list;
	}

	private static ShoppingList newList(Store st, Store.User u, String start, String end) {
		ShoppingList list = new ShoppingList();
		list.id = st.nextId("shopping_list");
		list.start = start == null ? "" : start;
		list.end = end == null ? "" : end;
		lists(u).current = list;
		return list;
	}

	/** A new current list from the menu's days start..end with nothing deactivated. */
	public static void createFromMenu(Store st, Store.User u, String start, String end) throws Exception {
		createFromMenu(st, u, start, end, obj());
	}

	private static ShoppingList createFromMenu(Store st, Store.User u, String start, String end, JSONObject info)
			throws Exception {
		ShoppingList list = newList(st, u, start, end);
		list.dishesInfo = info == null ? obj() : info;
		list.menuSign = menuSign(st, u, list);
		Map<String, Item> byIngredient = new LinkedHashMap<String, Item>();
		for (Menus.Day day : range(st, u, list)) {
			for (String eat : new String[] { "lunch", "dinner" }) {
				Menus.Meal meal = day.meal(eat);
				for (int i = 0; i < 3 && !meal.out; i++) {
					Store.Dish dish = meal.shown(i) ? st.dishes.get(meal.dish[i]) : null;
					if (dish == null || listed(list.dishesInfo, "dishes", day.date, eat, dish.id)
							|| listed(list.dishesInfo, "categories", day.date, eat, dish.category()))
						continue;
					for (Store.DishIngredient part : dish.ingredients)
						use(st, u, byIngredient, dish, part);
				}
			}
		}
		list.items.addAll(byIngredient.values());
		addCommons(st, list);
		sort(list);
		return list;
	}

	private static List<Menus.Day> range(Store st, Store.User u, ShoppingList list) {
		if (list.start.isEmpty() || list.end.isEmpty() || list.start.compareTo(list.end) > 0)
			return Collections.emptyList();
		return new ArrayList<Menus.Day>(Menus.of(st, u).subMap(list.start, true, list.end, true).values());
	}

	/** Whether the id is in dishes_info.<kind>.deactivated.<date>.<eat>. */
	private static boolean listed(JSONObject info, String kind, String date, String eat, String id) {
		JSONObject kindJson = info.optJSONObject(kind);
		JSONObject deactivated = kindJson == null ? null : kindJson.optJSONObject("deactivated");
		JSONObject day = deactivated == null ? null : deactivated.optJSONObject(date);
		JSONArray ids = day == null ? null : day.optJSONArray(eat);
		for (int i = 0; ids != null && i < ids.length(); i++)
			if (ids.optString(i).equals(id))
				return true;
		return false;
	}

	private static void use(Store st, Store.User u, Map<String, Item> byIngredient, Store.Dish dish,
			Store.DishIngredient part) {
		String[] ingredient = ingredient(st, u, part.ingredientId, part.name, "Otros");
		if (ingredient == null)
			return;
		Item item = byIngredient.get(ingredient[0]);
		if (item == null) {
			item = item(st, ingredient);
			item.fromMenu = "1";
			byIngredient.put(ingredient[0], item);
		}
		DishUse dishUse = item.uses.get(dish.id);
		if (dishUse == null) {
			dishUse = new DishUse();
			dishUse.name = dish.name;
			item.uses.put(dish.id, dishUse);
		}
		dishUse.count++;
		try {
			double amount = Double.parseDouble(part.quantity.trim().replace(',', '.'));
			Double sum = dishUse.sums.get(part.measure);
			dishUse.sums.put(part.measure, sum == null ? amount : sum + amount);
		} catch (NumberFormatException e) {
			if (!part.quantity.trim().isEmpty())
				dishUse.texts.add((part.quantity.trim() + " " + part.measure).trim());
		}
	}

	/**
	 * {id, name, section, importance, user_ingredient} of a catalogue ingredient (by id, else by
	 * name) or of the user's own one (made on first use); null without id and name.
	 */
	private static String[] ingredient(Store st, Store.User u, String id, String name, String section) {
		Store.Ingredient known = id == null || id.isEmpty() ? null : st.ingredients.get(id);
		for (Store.Ingredient each : st.ingredients.values())
			if (known == null && name != null && each.name.equalsIgnoreCase(name.trim()))
				known = each;
		if (known != null)
			return new String[] { known.id, known.name, known.section, known.importance, "0" };
		Map<String, String[]> own = lists(u).own;
		for (String[] each : own.values())
			if (each[0].equals(id))
				return new String[] { each[0], each[1], each[2], "", "1" };
		if (name == null || name.trim().isEmpty())
			return null;
		String[] mine = own.get(name.trim().toLowerCase());
		if (mine == null) {
			mine = new String[] { st.nextId("ingredient"), name.trim(),
					SECTIONS.contains(section) ? section : "Otros" };
			own.put(name.trim().toLowerCase(), mine);
		}
		return new String[] { mine[0], mine[1], mine[2], "", "1" };
	}

	private static Item item(Store st, String[] ingredient) {
		Item item = new Item();
		item.id = st.nextId("shopping_item");
		item.ingredientId = ingredient[0];
		item.name = ingredient[1];
		item.section = ingredient[2];
		item.importance = ingredient[3];
		item.userIngredient = ingredient[4];
		return item;
	}

	/** Common ingredients: every catalogue ingredient the list does not hold yet. */
	private static void addCommons(Store st, ShoppingList list) {
		List<String> held = new ArrayList<String>();
		for (Item item : list.items)
			held.add(item.ingredientId);
		for (Store.Ingredient ingredient : st.ingredients.values()) {
			if (held.contains(ingredient.id))
				continue;
			Item item = item(st, new String[] { ingredient.id, ingredient.name, ingredient.section,
					ingredient.importance, "0" });
			item.common = true;
			list.items.add(item);
		}
	}

	private static void addNew(Store st, Store.User u, ShoppingList list, JSONObject sent) {
		JSONObject ingredientJson = sent.optJSONObject("ingredient");
		if (ingredientJson == null)
			return;
		String[] ingredient = ingredient(st, u, ingredientJson.optString("id", ""), ingredientJson.optString("name", ""),
				ingredientJson.optString("section", ""));
		if (ingredient == null)
			return;
		String comment = sent.optString("comment", "");
		for (Item item : list.items) {
			if (item.ingredientId.equals(ingredient[0]) && (item.common || !item.purchased.equals("1"))) {
				item.common = false;
				if (!comment.isEmpty())
					item.comment = comment;
				item.updated = System.currentTimeMillis();
				return;
			}
		}
		Item item = item(st, ingredient);
		item.purchased = "1".equals(sent.optString("purchased")) ? "1" : "0";
		item.comment = comment;
		list.items.add(item);
		sort(list);
	}

	private static void update(ShoppingList list, JSONObject sent) {
		Item item = null;
		for (Item each : list.items)
			if (each.id.equals(sent.optString("id")))
				item = each;
		if (item == null)
			return;
		if (sent.has("purchased"))
			item.purchased = "1".equals(sent.optString("purchased")) ? "1" : "0";
		if (sent.has("common_ingredient"))
			item.common = "1".equals(sent.optString("common_ingredient"));
		if (sent.has("comment"))
			item.comment = sent.optString("comment");
		item.updated = System.currentTimeMillis();
		if ("1".equals(sent.optString("removed"))) {
			list.items.remove(item);
			list.removed.add(item.id);
		}
	}

	/** t3=l,7: catalogue data again, commons recomputed, items regrouped by section. */
	private static void rebuild(Store st, ShoppingList list) {
		List<String> onList = new ArrayList<String>();
		for (Item item : list.items) {
			Store.Ingredient known = st.ingredients.get(item.ingredientId);
			if (known != null && item.userIngredient.equals("0")) {
				item.name = known.name;
				item.section = known.section;
				item.importance = known.importance;
			}
			if (!item.common)
				onList.add(item.ingredientId);
		}
		for (Iterator<Item> it = list.items.iterator(); it.hasNext();)
			if (it.next().common)
				it.remove();
		addCommons(st, list);
		for (Iterator<Item> it = list.items.iterator(); it.hasNext();) {
			Item item = it.next();
			if (item.common && onList.contains(item.ingredientId))
				it.remove();
		}
		sort(list);
		list.updated = System.currentTimeMillis();
	}

	private static void sort(ShoppingList list) {
		Collections.sort(list.items, (a, b) -> {
			int bySection = section(a) - section(b);
			return bySection != 0 ? bySection : a.name.compareToIgnoreCase(b.name);
		});
	}

	private static int section(Item item) {
		int index = SECTIONS.indexOf(item.section);
		return index < 0 ? SECTIONS.size() : index;
	}

	/** The menu's days of the list's range as text (dishes, eat-out and single-dish flags). */
	private static String menuSign(Store st, Store.User u, ShoppingList list) {
		StringBuilder sign = new StringBuilder();
		for (Menus.Day day : range(st, u, list))
			for (Menus.Meal meal : new Menus.Meal[] { day.lunch, day.dinner })
				sign.append(day.date).append(Arrays.toString(meal.dish)).append(meal.out).append(meal.pu).append(';');
		return sign.toString();
	}

	/** The user's current list in the shape ShoppingListParser reads, or null without one. */
	public static JSONObject listJson(Store st, Store.User u) throws Exception {
		ShoppingList list = lists(u).current;
		if (list == null)
			return null;
		JSONObject commons = obj("a", arr(), "b", arr(), "c", arr());
		JSONArray noPurchased = arr(), purchased = arr(), removed = arr();
		for (Item item : list.items) {
			JSONObject json = itemJson(item);
			if (item.common)
				commons.getJSONArray(commons.has(item.importance) && !item.importance.isEmpty() ? item.importance : "c").put(json);
			else
				(item.purchased.equals("1") ? purchased : noPurchased).put(json);
		}
		for (String id : list.removed)
			removed.put(obj("id", id));
		JSONObject json = obj("id", list.id, "start_date", list.start, "end_date", list.end, "updated_at",
				Store.stamp(list.updated), "last_menu_updated", Store.stamp(Menus.updated(u)), "calendarUpdated",
				!list.start.isEmpty() && !menuSign(st, u, list).equals(list.menuSign), "items", obj(
						"common_ingredients", commons, "no_purchased", noPurchased, "purchased", purchased,
						"remove_item", removed));
		if (list.dishesInfo != null)
			json.put("dishes_info", list.dishesInfo);
		return json;
	}

	private static JSONObject itemJson(Item item) throws Exception {
		JSONArray dishData = arr();
		for (Map.Entry<String, DishUse> entry : item.uses.entrySet()) {
			DishUse dishUse = entry.getValue();
			List<String> amounts = new ArrayList<String>();
			for (Map.Entry<String, Double> sum : dishUse.sums.entrySet())
				amounts.add((number(sum.getValue()) + " " + sum.getKey()).trim());
			amounts.addAll(dishUse.texts);
			StringBuilder quantity = new StringBuilder();
			for (String amount : amounts)
				quantity.append(quantity.length() > 0 ? " + " : "").append(amount);
			dishData.put(obj("dishId", entry.getKey(), "dishName", dishUse.name, "quantity", quantity.toString(),
					"repeatedDish", dishUse.count > 1 ? "1" : "0"));
		}
		return obj("id", item.id, "from_menu", item.fromMenu, "from_category", "0", "purchased", item.purchased,
				"removed", "0", "user_ingredient", item.userIngredient, "common_ingredient", item.common ? "1" : "0",
				"precooked", "0", "comment", item.comment, "updated_at", Store.stamp(item.updated), "ingredient",
				obj("id", item.ingredientId, "name", item.name, "section", item.section, "importance",
						item.importance, "dishData", dishData));
	}

	private static String number(double value) {
		return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
	}
}
