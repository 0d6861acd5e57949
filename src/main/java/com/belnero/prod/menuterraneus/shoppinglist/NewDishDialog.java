/*
 * Adds a new entry to a shopping list through a dialog with a name field, a section spinner and a
 * comment. dishesDialog first starts a request for the known ingredients and then builds the
 * dialog. When the answer arrives, parseIngredients fills the name suggestions and the lookup
 * maps, and picking a suggestion moves the spinner to that ingredient's category. On OK, a name
 * found in the lookup is sent by its id and any other name as a user ingredient; once the change
 * is sent, ShoppingList is brought to the front.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.help.SubjectAdapter;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.objects.ShoppingIngredient;
import com.belnero.prod.menuterraneus.objects.ShoppingItem;

import java.util.HashMap;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewDishDialog {

	private Context context;
	private AutoCompleteTextView name_edit;
	private RelativeLayout layout;
	private Spinner sections;
	private Helper helper;
	
	/**
	 * Maps ingredient id to name, rebuilt on each answer.
	 */
	private HashMap<String, String> ingredients;
	// Empty until parseIngredients fills it, so OK before the answer takes any name as the
	// user's own.
	private HashMap<String, String> ingredients_ids = new HashMap<String, String>();
	/**
	 * Maps ingredient name to its category text, used to move the spinner when a suggestion is
	 * picked.
	 */
	private HashMap<String, String> ingredients_sections;
	
	/**
	 * Suggestion names in server order. Duplicates stay here, while the name-keyed maps keep only
	 * the last entry for each name.
	 */
	private String[] values;

	public NewDishDialog(Context context){
		this.context = context;
		helper = new Helper(context);
	}

	public void dishesDialog(final String list_id){
		AlertDialog.Builder dishesDialog = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AboutDialog));

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The request answers later, on the main thread, after layout below is inflated.
		// parseIngredients then gives name_edit its suggestions.
		getIngredientsSet();
		
		layout = (RelativeLayout)inflater.inflate(R.layout.new_dish_dialog, null);
		name_edit = (AutoCompleteTextView) layout.findViewById(R.id.name);
		final EditText comment_edit = (EditText) layout.findViewById(R.id.comment);
		
		sections = (Spinner) layout.findViewById(R.id.section);
		SubjectAdapter sections_adapter = new SubjectAdapter(context, R.layout.subject_spinner, context.getResources().getStringArray(R.array.shop_categories));
		sections.setAdapter(sections_adapter);
		
		dishesDialog.setTitle(context.getString(R.string.new_item));
		dishesDialog.setView(layout);
		
		dishesDialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {   
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				
				String comment = comment_edit.getText().toString();
				String name = name_edit.getText().toString();
				String[] shop_categories = context.getResources().getStringArray(R.array.shop_categories);
				String section = shop_categories[sections.getSelectedItemPosition()];
				// Position 0 is sent as the second-to-last category; with 10 categories, index 8
				// is used.
				if(sections.getSelectedItemPosition()==0){ // Other is selected
					section = shop_categories[shop_categories.length-2];
				}
				// A typed name matches only if it equals a known name exactly, case included,
				// whether or not a suggestion was picked.
				String id = ingredients_ids.get(name);
				ShoppingIngredient ingredient;
				String user_ingredient = "0";
				// A known name sends only its id, with an empty name and user flag 0. An unknown
				// name sends the typed name with no id and flag 1.
				if(id == null || id.equals("")){
					ingredient = new ShoppingIngredient("", name, section, "", null);
					user_ingredient = "1";
				} else {
					ingredient = new ShoppingIngredient(id, "", section, "", null);
				}
				
				// The ingredient is built before this check, but nothing is sent when the name is
				// empty.
				if(name.equals("")){
					Toast.makeText(context, context.getString(R.string.name_section_empty), Toast.LENGTH_SHORT).show();
				} else {

					ShoppingItem item = new ShoppingItem("", "0", "0", "0", "0", user_ingredient, "0", "0", comment, "", ingredient);

					ServerManage server = new ServerManage(context);
					server.addNewItem(item);
					// When there is no list id, sendChanges(true) is called instead of the
					// list-specific send.
					if(list_id!=null){
						server.sendChanges(list_id);
					} else {
						server.sendChanges(true);
					}

					Intent intent = new Intent(context, ShoppingList.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					
					dialog.dismiss();
				}
			}
		});
		dishesDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = dishesDialog.create();
		// Not cancelable, so back or a touch outside does not close it; only the buttons do.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	private void getIngredientsSet() {
		
		String url = context.getString(R.string.base_url)+"t3=in,8&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1"+"&app-key-cmd="+helper.getAppKeyCmd();
		
		AQuery aq = new AQuery(context);
		
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseIngredients").url(url).expire(1471228928L).type(JSONObject.class);
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}
	
	public void parseIngredients(String url, JSONObject json, AjaxStatus status){
		if(json != null){
			// The answer must carry a data array whose entries give id, name and cat.
			values = new String[json.optJSONArray("data").length()];
			ingredients = new HashMap<String, String>();
			ingredients_ids = new HashMap<String, String>();
			ingredients_sections = new HashMap<String, String>();
			for(int i=0;i<json.optJSONArray("data").length();i++){
				JSONArray ingredients_array = json.optJSONArray("data");
				ingredients.put(ingredients_array.optJSONObject(i).optString("id"), ingredients_array.optJSONObject(i).optString("name"));
				ingredients_ids.put(ingredients_array.optJSONObject(i).optString("name"), ingredients_array.optJSONObject(i).optString("id"));
				ingredients_sections.put(ingredients_array.optJSONObject(i).optString("name"), ingredients_array.optJSONObject(i).optString("cat"));
				values[i] = ingredients_array.optJSONObject(i).optString("name");
			}
			
			// Looked up again from layout, which dishesDialog sets before this answer arrives.
			name_edit = (AutoCompleteTextView) layout.findViewById(R.id.name);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.other_spinner, values);
			name_edit.setAdapter(adapter);
			name_edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		        @Override
		        public void onItemClick(AdapterView<?> parent, View view, 
		            int position, long id) {
		        	String[] shop_sections = context.getResources().getStringArray(R.array.shop_categories);
		        	// Each category equal to the ingredient's cat is selected in turn, so the last
		        	// match wins. With no match, the spinner keeps its current choice.
		        	for(int i=0;i<shop_sections.length;i++){
		        		if(ingredients_sections.get(parent.getItemAtPosition(position)).equals(shop_sections[i])){
		        			sections.setSelection(i, true);
		        		}
		        	}
		        }
		    });
			
		} else {
			return;
		}
	}
}
