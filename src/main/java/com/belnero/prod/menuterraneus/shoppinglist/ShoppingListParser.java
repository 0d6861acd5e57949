/*
 * Turns a JSON reply into a ShoppingListObject. parseShoppingList walks data.shopping_list and
 * hands each nested part to a private helper that returns a map or Vector. getInfo maps each key
 * of an activated or deactivated group to its lunch and dinner string lists. getItems builds
 * ShoppingItems with their ShoppingIngredient and, through getDishData, the dishes using it, while
 * getRemovedItems keeps only ids. Missing optional parts come back as empty strings or empty
 * collections except where parseShoppingList itself passes null, and the parser keeps no state
 * between calls.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import com.belnero.prod.menuterraneus.objects.DishData;
import com.belnero.prod.menuterraneus.objects.DishInfo;
import com.belnero.prod.menuterraneus.objects.DishesInfo;
import com.belnero.prod.menuterraneus.objects.ShoppingIngredient;
import com.belnero.prod.menuterraneus.objects.ShoppingItem;
import com.belnero.prod.menuterraneus.objects.ShoppingListObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingListParser {
	
	/**
	 * The result takes one of three shapes. With no shopping_list, every string is "" and every
	 * other argument is null or false. With shopping_list but no "items" object, only the scalar
	 * strings are kept. Otherwise the item collections are non-null, empty where their key is
	 * absent, and dishes_info is null only when "dishes_info" is missing.
	 */
	public ShoppingListObject parseShoppingList(JSONObject json) {
		ShoppingListObject list;
		// A reply without "data" reads as one without "shopping_list".
		JSONObject shopping_list = json.optJSONObject("data") != null ? json.optJSONObject("data").optJSONObject("shopping_list") : null;
		if (shopping_list != null) {
			// Missing keys give "" from optString and false from optBoolean.
			String id = shopping_list.optString("id");
			String start_date = shopping_list.optString("start_date");
			String end_date = shopping_list.optString("end_date");
			String updated_at = shopping_list.optString("updated_at");
			String last_menu_updated = shopping_list.optString("last_menu_updated");
			boolean calendar_updated = shopping_list.optBoolean("calendarUpdated");
			DishesInfo dishes_info = null;
			if (shopping_list.optJSONObject("dishes_info") != null) {
				JSONObject dishes = shopping_list.optJSONObject("dishes_info").optJSONObject("dishes");
				// Starting with empty maps means a missing "dishes" object, or a missing activated
				// or deactivated group, still gives DishesInfo empty maps rather than null.
				HashMap<String, DishInfo> activated_dishes_vector = new HashMap<String, DishInfo>();
				HashMap<String, DishInfo> deactivated_dishes_vector = new HashMap<String, DishInfo>();
				if (dishes != null) {
					if (dishes.optJSONObject("activated") != null) {
						JSONObject activated_dishes = dishes.optJSONObject("activated");
						activated_dishes_vector = getInfo(activated_dishes);
					}
					if (dishes.optJSONObject("deactivated") != null) {
						JSONObject deactivated_dishes = dishes.optJSONObject("deactivated");
						deactivated_dishes_vector = getInfo(deactivated_dishes);
					}
				}
				// Categories are read into the same DishInfo shape as dishes, whether or not
				// "dishes" was present.
				JSONObject categories = shopping_list.optJSONObject("dishes_info").optJSONObject("categories");
				HashMap<String, DishInfo> activated_categories_vector = new HashMap<String, DishInfo>();
				HashMap<String, DishInfo> deactivated_categories_vector = new HashMap<String, DishInfo>();
				if (categories != null) {
					if (categories.optJSONObject("activated") != null) {
						JSONObject activated_categories = categories.optJSONObject("activated");
						activated_categories_vector = getInfo(activated_categories);
					}
					if (categories.optJSONObject("deactivated") != null) {
						JSONObject deactivated_categories = categories.optJSONObject("deactivated");
						deactivated_categories_vector = getInfo(deactivated_categories);
					}
				}
				dishes_info = new DishesInfo(activated_dishes_vector, deactivated_dishes_vector, activated_categories_vector, deactivated_categories_vector);
			}
			if (shopping_list.optJSONObject("items") != null) {
				JSONObject items = shopping_list.optJSONObject("items");
				Vector<ShoppingItem> a_common_ingredients_vector = new Vector<ShoppingItem>();
				Vector<ShoppingItem> b_common_ingredients_vector = new Vector<ShoppingItem>();
				Vector<ShoppingItem> c_common_ingredients_vector = new Vector<ShoppingItem>();
				Vector<ShoppingItem> purchased_vector = new Vector<ShoppingItem>();
				Vector<ShoppingItem> no_purchased_vector = new Vector<ShoppingItem>();
				Vector<String> remove_item_vector = new Vector<String>();
				if (items != null) {
					// The tiers a, b and c are read only when "common_ingredients" exists; a
					// missing tier array makes getItems return an empty Vector.
					if (items.optJSONObject("common_ingredients") != null) {
						JSONArray a_common_ingredients = items.optJSONObject("common_ingredients").optJSONArray("a");
						a_common_ingredients_vector = getItems(a_common_ingredients);
						JSONArray b_common_ingredients = items.optJSONObject("common_ingredients").optJSONArray("b");
						b_common_ingredients_vector = getItems(b_common_ingredients);
						JSONArray c_common_ingredients = items.optJSONObject("common_ingredients").optJSONArray("c");
						c_common_ingredients_vector = getItems(c_common_ingredients);
					}
					if (items.optJSONArray("purchased") != null) {
						JSONArray purchased = items.optJSONArray("purchased");
						purchased_vector = getItems(purchased);
					}
					if (items.optJSONArray("no_purchased") != null) {
						JSONArray no_purchased = items.optJSONArray("no_purchased");
						no_purchased_vector = getItems(no_purchased);
					}
					// From remove_item entries only the "id" is kept.
					if (items.optJSONArray("remove_item") != null) {
						JSONArray remove_item = items.optJSONArray("remove_item");
						remove_item_vector = getRemovedItems(remove_item);
					}
				}
				list = new ShoppingListObject(id, start_date, end_date, updated_at, last_menu_updated, dishes_info, a_common_ingredients_vector, b_common_ingredients_vector, c_common_ingredients_vector, no_purchased_vector, purchased_vector, remove_item_vector,calendar_updated);
			} else {
				// Without an "items" object, a parsed dishes_info and calendarUpdated are not
				// used: the list gets null for them and false.
				list = new ShoppingListObject(id, start_date, end_date, updated_at, last_menu_updated, null, null, null, null, null, null, null,false);
			}
		} else {
			list = new ShoppingListObject("","", "", "", "", null, null, null, null, null, null, null,false);
		}
		return list;
	}
	
	/**
	 * Builds one DishInfo per key of root by copying its "lunch" and "dinner" arrays as strings.
	 * For example, {"7":{"lunch":["x","y"]}} gives key "7" with lunch [x, y] and an empty dinner
	 * list. A null root gives an empty map, and the HashMap keeps no key order.
	 */
	private HashMap<String, DishInfo> getInfo(JSONObject root) {
		HashMap<String, DishInfo> info = new HashMap<String, DishInfo>();
		if(root!=null) {
			@SuppressWarnings("unchecked")
			Iterator<String> it = root.keys();
			while(it.hasNext())		{
				String key = it.next();
				JSONObject object = root.optJSONObject(key);
				Vector<String> lunch_vector = new Vector<String>();
				JSONArray lunch = object.optJSONArray("lunch");
				if(lunch!=null) {
					for (int i=0; i<lunch.length(); i++) {
						// optString turns non-string elements into text, so numbers end up in
						// their string form.
						String item = lunch.optString(i);
						lunch_vector.add(item);
					}
				}
				Vector<String> dinner_vector = new Vector<String>();
				JSONArray dinner = object.optJSONArray("dinner");
				if(dinner!=null) {
					for (int i=0; i<dinner.length(); i++) {
						String item = dinner.optString(i);
						dinner_vector.add(item);
					}
				}
				DishInfo dish_info = new DishInfo(lunch_vector, dinner_vector);
				info.put(key, dish_info);
			}
			return info;
		}
		else return info;
	}
	
	/**
	 * Turns each element into a ShoppingItem in array order, and a null array gives an empty
	 * Vector. Flags such as purchased, removed and precooked stay as the raw strings from
	 * optString, with "" for missing ones. The nested "ingredient" object supplies the
	 * ShoppingIngredient and its dishData list.
	 */
	private Vector<ShoppingItem> getItems(JSONArray array) {
		Vector<ShoppingItem> items = new Vector<ShoppingItem>();
		if(array!=null) {
			for(int i=0; i<array.length();i++) {
				JSONObject object = array.optJSONObject(i);
				String id = object.optString("id");
				String from_menu = object.optString("from_menu");
				String from_category = object.optString("from_category");
				String purchased = object.optString("purchased");
				String removed = object.optString("removed");
				String user_ingredient = object.optString("user_ingredient");
				String common_ingredient = object.optString("common_ingredient");
				String precooked = object.optString("precooked");
				String comment = object.optString("comment");
				String updated_at = object.optString("updated_at");
				JSONObject ingredient_object = object.optJSONObject("ingredient");
				String ingredient_id = ingredient_object.optString("id");
				String ingredient_name = ingredient_object.optString("name");
				String ingredient_section = ingredient_object.optString("section");
				String ingredient_importance = ingredient_object.optString("importance");
				// A missing "dishData" array reaches getDishData as null, which returns an empty
				// Vector.
				JSONArray dish_data_array = ingredient_object.optJSONArray("dishData");
				Vector<DishData> dishData = getDishData(dish_data_array);
				ShoppingIngredient ingredient = new ShoppingIngredient(ingredient_id, ingredient_name, ingredient_section, ingredient_importance, dishData);
				ShoppingItem item = new ShoppingItem(id, from_menu, from_category, purchased, removed, user_ingredient, common_ingredient, precooked, comment, updated_at, ingredient);
				items.add(item);
			}
			return items;
		}
		else return items;
	}
	
	/**
	 * Collects each element's "id" in array order and keeps duplicates; a null array gives an
	 * empty Vector.
	 */
	private Vector<String> getRemovedItems(JSONArray array) {
		Vector<String> items = new Vector<String>();
		if(array!=null) {
			for(int i=0; i<array.length();i++) {
				JSONObject object = array.optJSONObject(i);
				String id = object.optString("id");
				items.add(id);
			}
			return items;
		}
		else return items;
	}
	
	private Vector<DishData> getDishData(JSONArray dish_data_array) {
		Vector<DishData> dishData = new Vector<DishData>();
		if(dish_data_array!=null) {
			for (int i=0; i<dish_data_array.length(); i++) {
				JSONObject dishData_object = dish_data_array.optJSONObject(i);
				// The JSON key "quantity" feeds dishQuantity, and all four values stay strings.
				String dishId = dishData_object.optString("dishId");
				String dishName = dishData_object.optString("dishName");
				String dishQuantity = dishData_object.optString("quantity");
				String repeatedDish = dishData_object.optString("repeatedDish");
				DishData dish_data = new DishData(dishId, dishName, dishQuantity, repeatedDish);
				dishData.add(dish_data);
			}
			return dishData;
		}
		else return dishData;
	}
	
}
