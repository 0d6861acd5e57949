/*
 * Keeps pending shopping-list item changes as two JSON arrays in preferences, "newItems" and
 * "updatedItems", and posts them to the server. addNewItem and addUpdateItem append objects to
 * those arrays. sendChanges and createList read both arrays through createItemsObject, wrap them
 * in a shopping_list object with the same fixed request parameters, and start an AQuery call only
 * when helper.checkConex() is true. The reply goes to parseUpdateShoppingList or
 * parseCreateShoppingList, which empty both arrays only when the reply is non-null. After a failed
 * or skipped request the arrays keep their entries and go out again with the next send.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.objects.DishInfo;
import com.belnero.prod.menuterraneus.objects.ShoppingIngredient;
import com.belnero.prod.menuterraneus.objects.ShoppingItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerManage implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Context context;
	private Helper helper;

	public ServerManage(Context context) {
		this.context = context;
		helper = new Helper(context);
	}

	/**
	 * Sends the list id plus both queues. Nothing in the queues changes here; only the reply
	 * callback empties them, so changes made while offline stay queued.
	 */
	public void sendChanges(String list_id) {
		
		String url = context.getString(R.string.base_url) + "t3=l,5";
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("shopping_list", createShoppingListObject(list_id));
		params.put("generated_list", true);
		params.put("cmd-app", helper.getCmdApp());
		params.put("app-key-order", 1);
		params.put("app-key-cmd", helper.getAppKeyCmd());
		params.put("lang", helper.getLang());
		
		// Builds the object a second time only for the log; both builds read the same preferences.
		Log.d("UPDATE SHOPPING LIST", createShoppingListObject(list_id).toString());
		
		if(helper.checkConex()){
			//Create ajax call
			AQuery aq = new AQuery(context);
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			// The callback is named by a string, so renaming parseUpdateShoppingList or changing
			// its (String, JSONObject, AjaxStatus) signature breaks reply handling without a
			// compile error.
			cb.handler(this, "parseUpdateShoppingList").url(url).params(params).type(JSONObject.class);
			// setSSF is a static setter, so the socket factory from helper.getSSL() is set for
			// AjaxCallback as a whole before this request is issued.
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}
		
	}

	/**
	 * Same request as sendChanges(String) but with no list id. It is skipped when data_saved is
	 * false or there is no connection, leaving the queues as they are.
	 */
	public void sendChanges(boolean data_saved) {
		
		String url = context.getString(R.string.base_url) + "t3=l,5";
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("shopping_list", createShoppingListObject());
		params.put("generated_list", true);
		params.put("cmd-app", helper.getCmdApp());
		params.put("app-key-order", 1);
		params.put("app-key-cmd", helper.getAppKeyCmd());
		params.put("lang", helper.getLang());
		
		Log.d("UPDATE SHOPPING LIST", createShoppingListObject().toString());
		
		if(helper.checkConex() && data_saved){
			//Create ajax call
			AQuery aq = new AQuery(context);
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.handler(this, "parseUpdateShoppingList").url(url).params(params).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}
		
	}
	
	/**
	 * A null json means no usable reply, so both queues are kept for the next send. Any non-null
	 * reply empties both, whatever its content.
	 */
	public void parseUpdateShoppingList(String url, JSONObject json, AjaxStatus status){		
		if(json == null){
			Log.d("UPDATE RESPONSE NULL", "UPDATE RESPONSE NULL");
		}else{
			Log.d("UPDATE RESPONSE NO NULL", "UPDATE RESPONSE NO NULL");
			//Restart arrays for new and updated items
			JSONArray newItems = new JSONArray();
			JSONArray updatedItems = new JSONArray();
			// new JSONArray().toString() is "[]", the same value parseCreateShoppingList writes
			// directly.
			helper.savePreferencesValue("newItems", newItems.toString());
			helper.savePreferencesValue("updatedItems", updatedItems.toString());
		}
	}

	/**
	 * Reads the stored array, using "[]" if the key is missing, appends one object and writes the
	 * array back. Entries are never merged, so updating the same item twice queues two objects. If
	 * the stored text is not valid JSON, the change is logged and dropped.
	 */
	public void addUpdateItem(ShoppingItem item, boolean clearUpdateChecked, boolean clearUpdateRemoved, boolean markCommon_ingredient, String comment) {
		//Get list of updatedItems
		String updatedItems_string = helper.getPreferences().getString("updatedItems", "[]");
		JSONArray updatedItems;
		try {
			updatedItems = new JSONArray(updatedItems_string);
			//Add item to updatedItems
			JSONObject updateItem = createUpdatedItemObject(item, clearUpdateChecked, clearUpdateRemoved, markCommon_ingredient, comment);
			updatedItems.put(updateItem);
			helper.savePreferencesValue("updatedItems", updatedItems.toString());
		} catch (JSONException e) {
			Log.d("ERROR RESTORING UPDATED ITEMS", e.getMessage());
		}
		
	}

	/**
	 * Same read-append-write cycle as addUpdateItem, applied to the "newItems" queue.
	 */
	public void addNewItem(ShoppingItem item) {
		//Get list of newItems
		
		String newItems_string = helper.getPreferences().getString("newItems", "[]");
		JSONArray newItems;
		try {
			newItems = new JSONArray(newItems_string);
			//Add item to newItems
			JSONObject newItem = createNewItemObject(item);
			newItems.put(newItem);
			helper.savePreferencesValue("newItems", newItems.toString());
		} catch (JSONException e) {
			Log.d("ERROR RESTORING NEW ITEMS", e.getMessage());
		}
		
	}

	private JSONObject createShoppingListObject(String list_id) {
		
		JSONObject shopping_list = new JSONObject();
		try {
			// putOpt omits the key when the value is null, so a null list_id gives a list object
			// without "id".
			shopping_list.putOpt("id", list_id);
			shopping_list.putOpt("items", createItemsObject());
		} catch (JSONException e) {
			Log.d("ERROR SHOPPING LIST", e.getMessage());
		}
		
		return shopping_list;
	}


	private JSONObject createShoppingListObject() {
		
		JSONObject shopping_list = new JSONObject();
		try {
			shopping_list.putOpt("items", createItemsObject());
		} catch (JSONException e) {
			Log.d("ERROR SHOPPING LIST", e.getMessage());
		}
		
		return shopping_list;
	}

	/**
	 * Each key is added only when its array is non-empty, so two empty queues give {}. If
	 * "newItems" fails to parse, the exception skips the "updatedItems" step as well, and the
	 * result stays {}.
	 */
	private JSONObject createItemsObject() {
		
		JSONObject items = new JSONObject();
		try {
			//Get list of newItems
			String newItems_string = helper.getPreferences().getString("newItems", "[]");
			JSONArray newItems = new JSONArray(newItems_string);
			if(newItems.length() > 0){
				items.putOpt("newItems", newItems);
			}
			
			//Get list of updatedItems
			String updatedItems_string = helper.getPreferences().getString("updatedItems", "[]");
			JSONArray updatedItems = new JSONArray(updatedItems_string);
			if(updatedItems.length() > 0){
				items.putOpt("updatedItems", updatedItems);
			}
		} catch (JSONException e) {
			Log.d("ERROR ITEMS", e.getMessage());
		}
		
		return items;
	}
	
	/**
	 * Sends the item's full state, because the server has no id for it yet. A null or empty
	 * comment leaves out the "comment" key.
	 */
	private JSONObject createNewItemObject(ShoppingItem item) {
		
		JSONObject item_object = new JSONObject();
		try {
			item_object.putOpt("ingredient", createIngredientObject(item.getIngredient()));
			item_object.putOpt("purchased", item.getPurchased());
			item_object.putOpt("removed", item.getRemoved());
			item_object.putOpt("common_ingredient", item.getCommon_ingredient());
			item_object.putOpt("user_ingredient", item.getUser_ingredient());
			if(item.getComment() != null && !item.getComment().equals("")){
				item_object.putOpt("comment", item.getComment());
			}
		} catch (JSONException e) {
			Log.d("ERROR NEW ITEM", e.getMessage());
		}
		
		return item_object;
	}

	/**
	 * Sends the item id and ingredient, plus only the flags that were requested. Each requested
	 * flag holds the opposite of the item's current value. For example, purchased "0" with
	 * clearUpdateChecked true sends "purchased": "1". A null or empty comment adds no key.
	 */
	private JSONObject createUpdatedItemObject(ShoppingItem item, boolean clearUpdateChecked, boolean clearUpdateRemoved, boolean markCommon_ingredient, String comment) {
		
		JSONObject item_object = new JSONObject();
		try {
			item_object.putOpt("id", item.getId());
			item_object.putOpt("ingredient", createIngredientObject(item.getIngredient()));
			if(clearUpdateChecked){
				item_object.putOpt("purchased", switchValue(item.getPurchased()));
			}
			if(clearUpdateRemoved){
				item_object.putOpt("removed", switchValue(item.getRemoved()));
			}
			if(markCommon_ingredient){
				item_object.putOpt("common_ingredient", switchValue(item.getCommon_ingredient()));
			}
			if(comment != null && !comment.equals("")){
				item_object.putOpt("comment", comment);
			}
		} catch (JSONException e) {
			Log.d("ERROR UPDATED ITEM", e.getMessage());
		}
		
		return item_object;
	}

	private JSONObject createIngredientObject(ShoppingIngredient ingredient) {
		
		JSONObject ingredient_object = new JSONObject();
		try {
			// A non-empty id identifies the ingredient on its own; otherwise name and section are
			// sent instead of an id.
			if(ingredient.getId() != null && !ingredient.getId().equals("")){
				ingredient_object.putOpt("id", ingredient.getId());
			}else{
				ingredient_object.putOpt("name", ingredient.getName());
				ingredient_object.putOpt("section", ingredient.getSection());
			}
		} catch (JSONException e) {
			Log.d("ERROR INGREDIENT", e.getMessage());
		}
		
		return ingredient_object;
	}

	/**
	 * Returns "0" for "1" and "1" for anything else, including "0" or "". The value must be
	 * non-null, since equals is called on it.
	 */
	private String switchValue(String value) {
		String new_value;
		if(value.equals("1")){
			new_value = "0";
		}else{
			new_value = "1";
		}
		return new_value;
	}

	/**
	 * Sends the date range, dish and category selections and any queued item changes as a new
	 * list. A non-null reply clears the queues, as for sendChanges.
	 */
	public void createList(String start_date, String end_date,
			HashMap<String, DishInfo> dishes_activated, HashMap<String, DishInfo> dishes_deactivated, HashMap<String, DishInfo> categories_activated, HashMap<String, DishInfo> categories_deactivated) {
		
		JSONObject dishes_info = new JSONObject();
		JSONObject shopping_list = new JSONObject();
		
		// Any JSONException here is ignored. shopping_list keeps the keys added before the
		// failure, and the request is still sent.
		try {
			dishes_info.putOpt("dishes", createDishesObjects(dishes_activated, dishes_deactivated));
			dishes_info.putOpt("categories", createCategoriesObjects(categories_activated, categories_deactivated));
			
			shopping_list.putOpt("dishes_info", dishes_info);
			shopping_list.putOpt("start_date", start_date);
			shopping_list.putOpt("end_date", end_date);
			shopping_list.putOpt("items", createItemsObject());
		} catch (JSONException e) {
		}
		
		// Same endpoint and parameters as sendChanges; only the shopping_list content and the
		// named callback differ.
		String url = context.getString(R.string.base_url) + "t3=l,5";
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("shopping_list", shopping_list);
		params.put("generated_list", true);
		params.put("cmd-app", helper.getCmdApp());
		params.put("app-key-order", 1);
		params.put("app-key-cmd", helper.getAppKeyCmd());
		params.put("lang", helper.getLang());
		
		if(helper.checkConex()){
			//Create ajax call
			AQuery aq = new AQuery(context);
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.handler(this, "parseCreateShoppingList").url(url).params(params).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}
		
	}

	/**
	 * On a null reply the user sees an error toast and both queues are kept. Otherwise the queues
	 * are reset to "[]" and ShoppingList is opened with CLEAR_TOP, so an instance already on the
	 * back stack is brought forward and the activities above it are finished.
	 */
	public void parseCreateShoppingList(String url, JSONObject json, AjaxStatus status){
		if(json == null){
			Toast.makeText(context,
					context.getString(R.string.error_list), Toast.LENGTH_SHORT).show();
		}else{
			helper.savePreferencesValue("newItems", "[]");
			helper.savePreferencesValue("updatedItems", "[]");
			Intent intent = new Intent(context, ShoppingList.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
		}
	}

	private JSONObject createDishesObjects(HashMap<String, DishInfo> dishes_activated, HashMap<String, DishInfo> dishes_deactivated) {
		
		JSONObject dishes = new JSONObject();
		try {
			dishes.putOpt("activated", createDishesArray(dishes_activated));
			dishes.putOpt("deactivated", createDishesArray(dishes_deactivated));
		} catch (JSONException e) {
			Log.d("ERROR DISHES INFO", e.getMessage());
		}
		
		return dishes;
	}
	
	/**
	 * Categories use the same lunch/dinner layout as dishes, built by createDishesArray.
	 */
	private JSONObject createCategoriesObjects(HashMap<String, DishInfo> categories_activated, HashMap<String, DishInfo> categories_deactivated) {
		
		JSONObject categories = new JSONObject();
		try {
			categories.putOpt("activated", createDishesArray(categories_activated));
			categories.putOpt("deactivated", createDishesArray(categories_deactivated));
		} catch (JSONException e) {
			Log.d("ERROR DISHES INFO", e.getMessage());
		}
		
		return categories;
	}

	/**
	 * Used for both dishes and categories. Each key maps to {"lunch": [...], "dinner": [...]},
	 * and a null DishInfo gives two empty arrays.
	 */
	private JSONObject createDishesArray(HashMap<String, DishInfo> dishes) {
		
		JSONObject dishes_object = new JSONObject();
		try {
			// dishes must be non-null. The value is fetched again with dishes.get, which returns
			// the same DishInfo as the entry's value.
			Iterator<?> it = dishes.entrySet().iterator();
			while (it.hasNext()) {
		        @SuppressWarnings("unchecked")
				Map.Entry<String, DishInfo> pairs = (Map.Entry<String, DishInfo>) it.next();
		        DishInfo info = dishes.get(pairs.getKey());
		        JSONArray lunch_array = new JSONArray();
		        if(info != null){
		        	for(int i = 0; i < info.getLunch().size(); i++){
		        		lunch_array.put(info.getLunch().get(i));
		        	}
		        }
		        JSONArray dinner_array = new JSONArray();
		        if(info != null){
		        	for(int i = 0; i < info.getDinner().size(); i++){
		        		dinner_array.put(info.getDinner().get(i));
		        	}
		        }
		        JSONObject inside_object = new JSONObject();
		 	    inside_object.putOpt("lunch", lunch_array);
		 	    inside_object.putOpt("dinner", dinner_array);
		 	    // The map key becomes the JSON property name. For example, key "k" with one lunch
		 	    // entry x and no dinner gives "k": {"lunch": [x], "dinner": []}.
		 	    dishes_object.putOpt(pairs.getKey().toString(), inside_object);
			}
		} catch (JSONException e) {
			Log.d("ERROR DISHES INFO", e.getMessage());
		}
		
		return dishes_object;
	}

}
