/*
 * Part of the stand-in for the app's backend (stubs/): creating and editing dishes, and the
 * ingredient catalogue.
 *
 *   GET  t3=in,8   the ingredient catalogue: {"data":[{"id","name","cat":<shop section>}]}
 *                  (the dish editor's autocomplete; also the shopping list's new-item dialog).
 *   POST t3=d,4    create an own dish; t3=d,5 update one (its "id"). Body (form or multipart):
 *                  name, author, cat_clasif (category code), [cat4 family], description, season,
 *                  validfor, onlyweeks, frequency, dish_difficulty (1-based), weight, favorite,
 *                  precooked, active, [img file]; query: ingredient[], quantity[], measure[] by index.
 *                  {"status":{"code":"OK"},"data":{"id"}} or {"status":{"code":"ERROR","warning":<msg>}}.
 *   GET  t3=d,15   this user's assignation of a catalogue dish (dish_id, season, validfor, onlyweeks,
 *                  frequency, dish_difficulty, active, favorite, precooked), kept per user in
 *                  User.dishFlags (Store.dishJson shows it to that user):
 *                  {"status":{"code":"OK"}} or {"status":{"code":"ERROR","msgerr":{"cat_clasif":<msg>}}}.
 * An uploaded image is kept in Store.images under a new key, served at the dish's urlimg.
 */
package stubserver;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.obj;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Store.Dish;
import stubserver.Store.DishIngredient;
import stubserver.Store.Ingredient;
import stubserver.Store.User;

final class DishEditCommands {
	/** The category codes of the app's R.array.category_icons, "0" (all) left out. */
	static final List<String> CATEGORIES = Arrays.asList("1", "11", "12", "19", "21", "23", "28", "31", "2", "33",
			"34", "35", "36", "37", "38", "45", "47", "3", "51", "52", "53");

	private DishEditCommands() {
	}

	static void register(final StubServer s) {
		final Store st = s.state();

		s.command("in,8", r -> {
			JSONArray data = arr();
			for (Ingredient ingredient : st.ingredients.values())
				data.put(obj("id", ingredient.id, "name", ingredient.name, "cat", ingredient.section));
			return obj("data", data);
		});

		s.command("d,4", r -> save(st, s.userFor(r), r, null));
		s.command("d,5", r -> save(st, s.userFor(r), r, r.text("id")));

		s.command("d,15", r -> {
			User u = s.userFor(r);
			if (u == null)
				return assignationError("Tu sesi\u00f3n ha caducado.");
			Dish dish = st.dishes.get(r.text("dish_id"));
			if (dish == null)
				return assignationError("El plato no existe.");
			if (!dish.userId.equals("0"))
				return assignationError("Solo se asignan platos del cat\u00e1logo.");
			String error = checkAssignation(st, r);
			if (error != null)
				return assignationError(error);
			for (String key : new String[] { "season", "validfor", "onlyweeks", "frequency", "dish_difficulty" })
				u.setFlag(dish, key, r.text(key));
			for (String key : new String[] { "active", "favorite", "precooked" })
				if (r.has(key))
					u.setFlag(dish, key, r.text(key));
			DishCommands.touch(st, u, dish);
			return obj("status", obj("code", "OK"));
		});
	}

	private static Object save(Store st, User u, Request r, String id) {
		if (u == null)
			return saveError("Tu sesi\u00f3n ha caducado.");
		Dish dish;
		if (id == null) {
			dish = new Dish();
		} else {
			dish = st.dishes.get(id);
			if (dish == null)
				return saveError("El plato no existe.");
			if (!dish.userId.equals(u.id))
				return saveError("Solo puedes editar tus platos.");
		}
		String name = r.text("name");
		String category = r.text("cat_clasif");
		String error = name.isEmpty() ? "Falta el nombre." : !CATEGORIES.contains(category) ? "Falta la categor\u00eda."
				: !inRange(r.text("weight"), 1, 3) ? "Tipo no v\u00e1lido." : checkAssignation(st, r);
		if (error != null)
			return saveError(error);
		if (id == null) {
			dish.id = st.nextId("dish");
			dish.userId = u.id;
			st.dishes.put(dish.id, dish);
		}
		dish.name = name;
		dish.author = r.text("author");
		int code = Integer.parseInt(category);
		dish.cat1 = code <= 3 ? category : code <= 31 ? "1" : code <= 47 ? "2" : "3";
		dish.cat2 = category;
		dish.cat3 = "";
		dish.cat4 = r.text("cat4");
		dish.description = r.param("description", "");
		dish.weight = r.text("weight");
		dish.season = r.text("season");
		dish.validfor = r.text("validfor");
		dish.onlyweeks = r.text("onlyweeks");
		dish.frequency = r.text("frequency");
		dish.difficulty = r.text("dish_difficulty");
		for (String key : new String[] { "active", "favorite", "precooked" }) {
			String value = r.text(key).equals("1") ? "1" : "0";
			dish.flags.put(key, value);
			u.setFlag(dish, key, value);
		}
		if (!dish.flags.containsKey("plato_unico"))
			dish.flags.put("plato_unico", "0");
		List<String> names = r.params("ingredient[]");
		List<String> quantities = r.params("quantity[]");
		List<String> measures = r.params("measure[]");
		dish.ingredients.clear();
		for (int i = 0; i < names.size(); i++) {
			DishIngredient part = new DishIngredient();
			part.name = names.get(i).trim();
			if (part.name.isEmpty())
				continue;
			part.quantity = i < quantities.size() ? quantities.get(i).trim() : "";
			part.measure = i < measures.size() ? measures.get(i).trim() : "";
			for (Ingredient known : st.ingredients.values())
				if (known.name.equalsIgnoreCase(part.name))
					part.ingredientId = known.id;
			dish.ingredients.add(part);
		}
		byte[] image = r.file("img");
		if (image != null && image.length > 0) {
			dish.image = "dish/" + dish.id + "/" + st.nextId("image");
			st.images.put(dish.image, image);
		}
		DishCommands.touch(st, u, dish);
		return obj("status", obj("code", "OK"), "data", obj("id", dish.id));
	}

	/** The message for the first assignation value out of range, or null. */
	private static String checkAssignation(Store st, Request r) {
		if (!inRange(r.text("season"), 1, 3))
			return "Temporada no v\u00e1lida.";
		if (!inRange(r.text("validfor"), 1, 3))
			return "Comida o cena no v\u00e1lido.";
		if (!inRange(r.text("onlyweeks"), 0, 2))
			return "D\u00edas no v\u00e1lidos.";
		if (!inRange(r.text("frequency"), 1, 4))
			return "Frecuencia no v\u00e1lida.";
		if (!inRange(r.text("dish_difficulty"), 1, st.difficulties.size()))
			return "Dificultad no v\u00e1lida.";
		return null;
	}

	private static boolean inRange(String value, int low, int high) {
		try {
			int number = Integer.parseInt(value);
			return number >= low && number <= high;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static JSONObject saveError(String message) {
		return obj("status", obj("code", "ERROR", "warning", message));
	}

	private static JSONObject assignationError(String message) {
		return obj("status", obj("code", "ERROR", "msgerr", obj("cat_clasif", message)));
	}
}
