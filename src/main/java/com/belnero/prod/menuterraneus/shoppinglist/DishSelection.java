/*
 * Shows the menu days between a chosen start and finish date as a horizontal strip of day cards,
 * and lets the user switch dishes, or the categories of unfilled dish slots, off and on before a
 * new shopping list is created. onCreate filters the menu dates and then loads the current
 * shopping list, from the server when a connection is available or from the AQuery cache when not.
 * Only once that list is parsed does populateScroll build the cards. Four maps keyed by date
 * string hold the active and inactive dish ids and category ids for lunch and dinner. setLunch and
 * setDinner restore the inactive items the saved list recorded, each tap goes through
 * selectDishes, and the Next action re-adds the saved list's unpurchased items before passing the
 * four maps to ServerManage.createList.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;
import com.belnero.prod.menuterraneus.objects.Dinner;
import com.belnero.prod.menuterraneus.objects.DishInfo;
import com.belnero.prod.menuterraneus.objects.DishesInfo;
import com.belnero.prod.menuterraneus.objects.Lunch;
import com.belnero.prod.menuterraneus.objects.MenuItems;
import com.belnero.prod.menuterraneus.objects.ParsedMenu;
import com.belnero.prod.menuterraneus.objects.ShoppingIngredient;
import com.belnero.prod.menuterraneus.objects.ShoppingItem;
import com.belnero.prod.menuterraneus.objects.ShoppingListObject;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared state is the four date-keyed selection maps plus shopping_list. Every restore step
 * and click handler writes through selectDishes, which keeps two things in step: the maps that
 * Next sends and the activated maps that checkActivated reads.
 */
public class DishSelection extends SherlockActivity {

	/**
	 * Key into menus whose lunch searchLunch uses when neither the school menu nor the menu named
	 * by the lunch itself supplies a first dish.
	 */
	private String son_id;
	private Helper helper;
	/**
	 * Menu data passed in under the "parsed_menu" extra; it supplies the date list, the menus map
	 * and son_id.
	 */
	private ParsedMenu parsed;
	/**
	 * Both dates arrive as yyyy-MM-dd strings and are passed back unchanged to DateSelection and
	 * to createList.
	 */
	private String start_date;
	private String finish_date;
	/**
	 * Menu dates from start_date to finish_date inclusive, in the order parsed lists them;
	 * populateScroll then also drops days before yesterday.
	 */
	private Vector<String> dates;
	/**
	 * Menus keyed by id, where key "0" holds the school menu; searchLunch and searchDinner read
	 * that key first and expect it to exist.
	 */
	private HashMap<String, MenuItems> menus;
	private AQuery aq;
	/**
	 * Stays null until parseShoppingList receives a non-null JSON object. populateScroll,
	 * setLunch, setDinner, checkActivated and selectDishes all dereference it, so none of them may
	 * run before that.
	 */
	private  ShoppingListObject shopping_list;
	/**
	 * Each map is keyed by a yyyy-MM-dd date and holds one DishInfo with a lunch vector and a
	 * dinner vector: dish ids in the dishes maps, category ids in the categories maps.
	 * populateScroll seeds an entry for every shown day, selectDishes moves ids between the active
	 * and inactive pair, and Next hands all four maps to createList.
	 */
	private HashMap<String,DishInfo> dishes_activated, dishes_deactivated,categories_activated,
									 categories_deactivated;

	
	/**
	 * The order matters: parsed must be read before delimiteDates uses its dates.
	 * checkShoppingList comes last because its callback fills the screen from dates, menus and the
	 * four maps created here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pager_menu);
		helper = new Helper(this);
		aq = new AQuery(this);	
		ActionBar ab=getSupportActionBar();
		ab.setHomeButtonEnabled(true);
	
		dishes_activated = new HashMap<String, DishInfo>();
		dishes_deactivated = new HashMap<String, DishInfo>();
		categories_activated = new HashMap<String, DishInfo>();
		categories_deactivated = new HashMap<String, DishInfo>();
		
		//Get start and finish dates chosen
		parsed = (ParsedMenu) getIntent().getSerializableExtra("parsed_menu");
		start_date = getIntent().getStringExtra("start_date");
		finish_date = getIntent().getStringExtra("finish_date");
		
		//Delimite menu dates between start and finish date chosen
		dates = delimiteDates(start_date, finish_date);
		
		menus = parsed.getMenus();
		son_id = parsed.getSon_id();
		checkShoppingList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.dish_selection, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Both handled cases still end in the superclass call, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up returns to DateSelection, clearing the activities above it, and hands back the same
		// two dates so that screen can show them again.
		case android.R.id.home:
			Intent intent = new Intent(this, DateSelection.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("start_date", start_date);
			intent.putExtra("finish_date", finish_date);
			startActivity(intent);
			break;
		case R.id.next:
			// Nothing is sent before the list has loaded (or offline without a readable copy), as
			// the new list takes over its unpurchased items.
			if(shopping_list == null){
				break;
			}
			// Every unpurchased item is passed to addNewItem on this same ServerManage, and only
			// after that is createList called with the four selection maps.
			ServerManage server = new ServerManage(this);
			//Loop over no purchased items and add them again
			if(!(shopping_list.getNo_purchased()==null)){
				// getNo_purchased() is read afresh on each pass. The ingredient of each entry must
				// be non-null, since its id, section and possibly name are read.
				for(int i=0; i<shopping_list.getNo_purchased().size(); i++){
					ShoppingIngredient ingredient;
					String ingredient_id = shopping_list.getNo_purchased().get(i).getIngredient().getId();
					String ingredient_section = shopping_list.getNo_purchased().get
							(i).getIngredient().getSection();
					String user_ingredient = shopping_list.getNo_purchased().get(i).getUser_ingredient();
					String comment = shopping_list.getNo_purchased().get(i).getComment();
					//Link item with existing ingredient if possible
					if(ingredient_id!=null && !ingredient_id.equals("")){
						ingredient = new ShoppingIngredient(ingredient_id, "", 
								ingredient_section, "", null);
					
					}else{//No existing ingredient to link
						String ingredient_name = shopping_list.getNo_purchased().get(i).getIngredient().getName();
						ingredient = new ShoppingIngredient("", ingredient_name, 
								ingredient_section, "", null);
					}	
					//New item
					ShoppingItem new_item = new ShoppingItem("", "0", "0", "0", "0", user_ingredient, "0", "0", 
							comment, "", ingredient);
					server.addNewItem(new_item);
				}
			}
			
			server.createList(start_date, finish_date, dishes_activated, dishes_deactivated, categories_activated, categories_deactivated);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Get shopping list from server or cache depending on connection availability
	 */
	public void checkShoppingList(){

		// The same URL string is both the request and the AQuery cache key, so the offline branch
		// only finds a file stored under this exact URL, including its language and key
		// parameters.
		String url = getString(R.string.base_url)+
		"t3=l,5"+
		"&lang="+helper.getLang()+
		"&cmd-app="+helper.getCmdApp()+
		"&app-key-order=1"+
		"&app-key-cmd="+helper.getAppKeyCmd();
		
		// When online, the list arrives later on the AQuery callback, and this method returns
		// before any card is built.
		if(helper.checkConex()){
			getShoppingList(url);			
		}else{
			// getCachedFile returns null when AQuery holds no file for this URL, which leads to
			// the toast below.
			File json = aq.getCachedFile(url);
			if(json!=null){
				String aux = helper.readCachedFile(json);
				JSONObject object = null;
				// A cached file that is not valid JSON leaves object null. parseShoppingList then
				// does nothing, so no cards appear and shopping_list stays null, which makes Next
				// do nothing.
				try {
					object = new JSONObject(aux);
				} catch (JSONException e) {
				}
				// Calls the callback directly with an empty URL and a null status, reaching the
				// same entry point as the online path.
				parseShoppingList("", object, null);
			}else{
				// With no connection and no cached copy, this toast is the only feedback; the
				// progress bar is left as it is.
				Toast.makeText(this, getResources().getString(
						R.string.no_available), Toast.LENGTH_SHORT).show();
			}
		}	
	}
	
	/**
	 * Request shopping list from server
	 */
	private void getShoppingList(String url){
		// handler() names parseShoppingList by string, and AQuery finds it by reflection on this
		// activity. Renaming it, making it non-public or changing its (String, JSONObject,
		// AjaxStatus) parameters would stop the callback from being found.
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseShoppingList").url(url).type(JSONObject.class);
		// setSSF is static on AjaxCallback, so the socket factory from helper also applies to
		// later AQuery requests, not only to this one.
		AjaxCallback.setSSF(helper.getSSL());
		// The request carries helper's auth handle, and type(JSONObject.class) makes AQuery hand
		// the response to the callback as a JSONObject.
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}
	
	/**
	 * Parse callback response
	 * @param url
	 * @param json
	 * @param status
	 */
	public void parseShoppingList(String url, JSONObject json, AjaxStatus status) {

		// When the request fails, AQuery passes a null json, and it is ignored: no cards are drawn
		// and shopping_list keeps its previous value.
		if(json!=null){
			ShoppingListParser parser = new ShoppingListParser();
	    	// shopping_list must be set before populateScroll, because setLunch, setDinner and
	    	// selectDishes read it while the cards are built.
	    	shopping_list = parser.parseShoppingList(json);	    	
	    	populateScroll();
		}
	}
	
	/**
	 * Delimite menu dates between start and finish dates chosen in DateSelection
	 * @param start_date
	 * @param finish_date
	 * @return
	 */
	private Vector<String> delimiteDates(String start_date, String finish_date){
		// The result keeps parsed's order and may be empty when no menu date falls in range;
		// populateScroll then only hides the progress bar and the no_menu text.
		Vector<String> dates = new Vector<String>();
		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
		DateTime date;
		// parseDateTime throws IllegalArgumentException for a string not in yyyy-MM-dd form, and
		// that would abort onCreate.
		DateTime start = fmt.parseDateTime(start_date);
		DateTime finish = fmt.parseDateTime(finish_date);

		for(int i=0; i<parsed.getDates().size(); i++){
			date = fmt.parseDateTime(parsed.getDates().get(i));
			// A date d is kept when start <= d <= finish: all values are taken at start of day,
			// and adding one minute turns isAfter and isBefore into inclusive tests. For d equal
			// to start, d plus one minute is after start, so d is kept; for d one day after
			// finish, d is not before finish plus one minute, so d is dropped.
			if(date.withTimeAtStartOfDay().plusMinutes(1).isAfter(start.withTimeAtStartOfDay())  && 
					date.withTimeAtStartOfDay().isBefore(finish.withTimeAtStartOfDay().plusMinutes(1))){
				dates.add(parsed.getDates().get(i));
			}
		}
		
		return dates;
	}
	
	/**
	 * Fill diary menu information and set onClickListeners
	 */
	@SuppressWarnings("deprecation")
	private void populateScroll(){
		LinearLayout menu_content = (LinearLayout) findViewById(R.id.menu_content);	//Menu content layout
		RelativeLayout entry;
		// Yesterday at midnight is the cutoff. A day equal to it or later gets a card, while
		// earlier days in range get neither a card nor map entries, so they are absent from what
		// Next sends.
		DateTime yesterday = new DateTime().minusDays(1).withTimeAtStartOfDay();
		//For every date in response, create corresponding diary_menu ScrollView items
		for(int i=0; i<dates.size(); i++){
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			DateTime entry_date = fmt.parseDateTime(dates.get(i));
			if(entry_date.isAfter(yesterday) || entry_date.equals(yesterday)){
				//Get lunch and dinner info for given day
				Lunch lunch = searchLunch(dates.get(i));
				Dinner dinner = searchDinner(dates.get(i));
				Vector<String> lunch_vector = new Vector<String>();
				Vector<String> dinner_vector = new Vector<String>();
				// A slot counts as a chosen dish when its id is neither "0" nor empty and the meal
				// is not out, and those ids start as active. For example, lunch ids "12", "0" and
				// "34" give lunch_vector ["12", "34"].
				if(!lunch.getLunch1_id().equals("0") && !lunch.getLunch1_id().equals("") && !lunch.isLunch_out()){
					lunch_vector.add(lunch.getLunch1_id());
				}
				if(!lunch.getLunch2_id().equals("0") && !lunch.getLunch2_id().equals("") && !lunch.isLunch_out()){
					lunch_vector.add(lunch.getLunch2_id());
				}
				if(!lunch.getLunch3_id().equals("0") && !lunch.getLunch3_id().equals("") && !lunch.isLunch_out()){
					lunch_vector.add(lunch.getLunch3_id());
				}

				if(!dinner.getDinner1_id().equals("0") && !dinner.getDinner1_id().equals("") && !dinner.isDinner_out()){
					dinner_vector.add(dinner.getDinner1_id());
				}
				if(!dinner.getDinner2_id().equals("0") && !dinner.getDinner2_id().equals("") && !dinner.isDinner_out()){
					dinner_vector.add(dinner.getDinner2_id());
				}
				if(!dinner.getDinner3_id().equals("0") && !dinner.getDinner3_id().equals("") && !dinner.isDinner_out()){
					dinner_vector.add(dinner.getDinner3_id());
				}
				
				// The day's entries must be in all four maps before setLunch and setDinner run
				// below, since their restore step calls selectDishes, which reads these entries.
				DishInfo info_activated = new DishInfo(lunch_vector, dinner_vector);
				dishes_activated.put(dates.get(i), info_activated);
				
				
				// Every shown day starts with nothing inactive; restored or tapped items are moved
				// in here later by selectDishes.
				DishInfo info_deactivated = new DishInfo(new Vector<String>(), new Vector<String>());
				dishes_deactivated.put(dates.get(i), info_deactivated);
				
				//Get categories lunch and dinner info for given day
				Vector<String> lunch_vector_cat = new Vector<String>();
				Vector<String> dinner_vector_cat = new Vector<String>();
				// A lunch slot adds its category only when it has no concrete dish id, the day is
				// not a school menu and lunch is not out, which is why the matching branches are
				// empty. The id added is the most specific category that getCategory finds.
				if(lunch.isIs_school_menu() || (!lunch.getLunch1_id().equals("0") && !lunch.getLunch1_id().equals("")) || lunch.isLunch_out()){
					
				}else{
					lunch_vector_cat.add(getCategory(lunch.getLunch1_cat(),
							lunch.getLunch1_cat2(), lunch.getLunch1_cat3(), lunch.getLunch1_cat4()));
				}
				
				if(lunch.isIs_school_menu() || (!lunch.getLunch2_id().equals("0") && !lunch.getLunch2_id().equals("")) || lunch.isLunch_out()){
					
				}else{
					lunch_vector_cat.add(getCategory(lunch.getLunch2_cat(),
							lunch.getLunch2_cat2(), lunch.getLunch2_cat3(), lunch.getLunch2_cat4()));
				}
				
				if(lunch.isIs_school_menu() || (!lunch.getLunch3_id().equals("0") && !lunch.getLunch3_id().equals("")) || lunch.isLunch_out()){
					
				}else{
					lunch_vector_cat.add(getCategory(lunch.getLunch3_cat(),
							lunch.getLunch3_cat2(), lunch.getLunch3_cat3(), lunch.getLunch3_cat4()));
				}
				
				// Dinner uses the same test without the school-menu condition, so a dinner slot
				// with id "0" or empty adds its category unless dinner is out.
				if((dinner.getDinner1_id().equals("0") || dinner.getDinner1_id().equals("")) && !dinner.isDinner_out()){
					dinner_vector_cat.add(getCategory(dinner.getDinner1_cat(),
							dinner.getDinner1_cat2(), dinner.getDinner1_cat3(), dinner.getDinner1_cat4()));
				}
				
				if((dinner.getDinner2_id().equals("0") || dinner.getDinner2_id().equals("")) && !dinner.isDinner_out()){
					dinner_vector_cat.add(getCategory(dinner.getDinner2_cat(),
							dinner.getDinner2_cat2(), dinner.getDinner2_cat3(), dinner.getDinner2_cat4()));
				}
				
				if((dinner.getDinner3_id().equals("0") || dinner.getDinner3_id().equals("")) && !dinner.isDinner_out()){	
					dinner_vector_cat.add(getCategory(dinner.getDinner3_cat(),
							dinner.getDinner3_cat2(), dinner.getDinner3_cat3(), dinner.getDinner3_cat4()));			
				}
				
				DishInfo info_cat_activated = new DishInfo(lunch_vector_cat, dinner_vector_cat);
				categories_activated.put(dates.get(i), info_cat_activated);
				
				DishInfo info_cat_deactivated = new DishInfo(new Vector<String>(), new Vector<String>());
				categories_deactivated.put(dates.get(i), info_cat_deactivated);

				//Fill day layout with information
				DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Only a display of exactly 320 by 480 pixels in this order gets the compact
                // layout; any other size, including 480 by 320, uses diary_menu.
                if(metrics.heightPixels == 320 && metrics.widthPixels == 480){
                	entry = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.diary_menu_320, null);
                }else{
                	entry = (RelativeLayout) View.inflate(getApplicationContext(), R.layout.diary_menu, null);
                }

				// Dinner is filled before lunch. A meal marked out shows the out image instead of
				// its three slots and gets no click listeners, so it cannot be toggled.
				if(!dinner.isDinner_out()){
					setDinner(dinner, entry, dates.get(i));
				}else{
					dinnerOut(entry, dinner);
				}
				if(!lunch.isLunch_out()){
					setLunch(lunch, entry, dates.get(i));
				}else{
					lunchOut(entry, lunch);
				}
				TextView date = (TextView) entry.findViewById(R.id.date);
				fmt= DateTimeFormat.forPattern("dd-MM-yy");
				// The label is the localized weekday name, a comma, and the date in dd-MM-yy form.
				String date_value = getDayOfWeekString(entry_date.getDayOfWeek())+","+
						fmt.print(entry_date);
				
				date.setText(date_value);
				Resources.Theme theme = getApplicationContext().getTheme();
				TypedValue styleID = new TypedValue();
				//Check if large screen or not and set corresponsing appearance
				if(metrics.densityDpi>=DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, styleID, true)){
					date.setTextAppearance(getApplicationContext(), styleID.data);
				}else if(theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)){
					date.setTextAppearance(getApplicationContext(), styleID.data);
				}
				date.setTextColor(Color.BLACK);
				menu_content.addView(entry);
			}
		}
		//Hide progress bar
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(ProgressBar.INVISIBLE);
		
		//Hide no menu message
		TextView no_menu = (TextView) findViewById(R.id.no_menu);
		no_menu.setVisibility(TextView.INVISIBLE);
		
		//Update HorizontalScrollView
		HorizontalScrollView menu_scroll = (HorizontalScrollView) findViewById(R.id.menu_scroll);
		menu_scroll.invalidate();
		
	}
	
	/**
	 * Search lunch day menu for given date
	 * @param date - Day wanted
	 * @return
	 */
	private Lunch searchLunch(String date){
		// Lookup order: first the school menu under key "0". If that lunch's first slot has no
		// dish (id "0" or empty), next the menu named by that lunch's own son id, but only when
		// its lunch for the date has a non-empty first name. After that comes the menu under
		// son_id, and finally a placeholder. A school lunch with a real first dish is returned as
		// it is.
		String no_disp = getResources().getString(R.string.no_disp);
		Lunch lunch = menus.get("0").getLunch(date);	//Get lunch for school menu if existing
				
		if(lunch==null){
			// The placeholder uses the no_disp text for its names, so the fallback checks below
			// can still run on it when the school menu has no lunch for the date.
			lunch = new Lunch("-1", "", "", no_disp, no_disp, no_disp,
					"","","","","","","","","","","","",
	                "", false, false, "","","","", false, "");
		}
		if(lunch.getLunch1_id().equals("0") || lunch.getLunch1_id().equals("")){
			if(menus.get(lunch.getSon_id()) != null && menus.get(lunch.getSon_id()).getLunch(date) != null && !menus.get(lunch.getSon_id()).getLunch(date).getLunch1_name().equals("")){
				lunch = menus.get(lunch.getSon_id()).getLunch(date);
			}else{
				MenuItems aux = menus.get(son_id);	//Get lunch for son
				if(aux!=null && aux.getLunch(date)!=null){
					lunch = aux.getLunch(date);
				}else{
					lunch = new Lunch("-1", "", "", no_disp, no_disp, no_disp,
							"","","","","","","","","","","","",
			                "", false, false, "","","","", false, "");
				}
			}
		}
		return lunch;
	}
	
	/**
	 * Search dinner day menu for given date
	 * @param date - Day wanted
	 * @return
	 */
	private Dinner searchDinner(String date){
		// Unlike searchLunch, there is no fallback to other menus: a missing school dinner yields
		// the no_disp placeholder.
		String no_disp = getResources().getString(R.string.no_disp);
		Dinner dinner = menus.get("0").getDinner(date);	//Get dinner for school menu if existing

		if(dinner==null){
			dinner = new Dinner("-1", "", "", no_disp, no_disp, no_disp,
					"","","","","","","","","","","","",
	                "", false, false, "","","",false,"");
		}
		return dinner;
	}
	
	/**
	 * Fill menu options information and set onClickListeners if needed
	 * @param cday - Day of the dish
	 * @param dish_id - Dish ID
	 * @param dish_name - Dish name
	 * @param dish_cat - Dish category
	 * @param dish_cat2
	 * @param dish_cat3
	 * @param dish_cat4
	 * @param dish_layout - Dish layout
	 * @param name_tv - Dish name TextView
	 * @param cat_iv - Dish category ImageView
	 * @param theme
	 * @param styleID
	 * @param metrics - Information about the display
	 * @param lunch - lunch or dinner
	 */
	private void setDish(final String cday, final String dish_id, String dish_name, final String dish_cat, 
			final String dish_cat2, final String dish_cat3, final String dish_cat4, RelativeLayout dish_layout, 
			final TextView name_tv, ImageView cat_iv, final Resources.Theme theme, final TypedValue styleID,
			DisplayMetrics metrics, final Boolean lunch) {
		
		// For the icon, helper.getCategoryIcon on cat2 and cat3 is tried first, and a result of 0
		// falls back to the drawable named after dish_cat. An empty name hides the icon instead.
		name_tv.setText(dish_name);
		int category;
		if(!dish_name.equals("")){				
			category = helper.getCategoryIcon(dish_cat2, dish_cat3);
			if(category==0){
				category = getCategorySelfIcon(dish_cat);
			}
			cat_iv.setImageResource(category);
		}else{
			cat_iv.setImageResource(R.drawable.category_12);
			cat_iv.setVisibility(ImageView.INVISIBLE);
		}
		// Slots with id "" or "-1" get neither the lunch tint nor a click listener, so they cannot
		// be toggled. Slots with id "0" stay clickable and toggle their category instead of a
		// dish.
		if(dish_id.equals("") || dish_id.equals("-1")){
			
		}else{
			//If lunch, change background to difference
			if(lunch){
				dish_layout.setBackgroundColor(Color.parseColor("#ffe9b2"));
			}

			// Each tap asks checkActivated whether the item is active, which reads the activated
			// maps that selectDishes keeps up to date in shopping_list, so taps alternate. For
			// example, tapping active dish "34" calls selectDishes(..., true), moving it to the
			// inactive list and greying the slot; a second tap no longer finds it active and
			// restores it.
			dish_layout.setOnClickListener(new View.OnClickListener() {
				@Override
	    	    public void onClick(View v) {
	    	    		if(!dish_id.equals("")){
	    	    			String category = getCategory(dish_cat, dish_cat2,
	    	    					dish_cat3, dish_cat4);
	    	    		    // && binds tighter than ||, so a category slot (id "0") is checked in
	    	    		    // the categories map by its category, and any other slot in the dishes
	    	    		    // map by its own id.
	    	    		    if(dish_id.equals("0") && checkActivated(category,cday, lunch, false) || 
	    	    		    		!dish_id.equals("0") && checkActivated(dish_id,cday, lunch, true)){
	    	    		    	selectDishes(dish_id, category, lunch, cday, true);
	    	    		    	
	    	    		    	name_tv.setPaintFlags(name_tv.getPaintFlags()  |    
	    	                            Paint.STRIKE_THRU_TEXT_FLAG);
	    	    		    	name_tv.setTextColor(Color.parseColor("#7e7e7e"));
	    	    		    	v.setBackgroundColor(Color.parseColor("#9d9fa0"));
	    	    		    }else{
	    	    		    	selectDishes(dish_id, category, lunch, cday, false);
	    	    		    	
	    	    		    	// Lunch slots get their lunch tint back on reactivation and dinner
	    	    		    	// slots a separate tint; dinner slots have no tint set before
	    	    		    	// their first tap.
	    	    		    	if(lunch){
	    	    		    		v.setBackgroundColor(Color.parseColor("#ffe9b2"));
	    	    		    	}else{
	    	    		    		v.setBackgroundColor(Color.parseColor("#ddedc1"));
	    	    		    	}
	    	    		    	name_tv.setPaintFlags(name_tv.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
	    	    		    	name_tv.setTextColor(Color.BLACK);
	    	    		    }
	    	    		}
	    	    }
	    	});
		}
		//Check if large screen or not and set corresponsing appearance
		if(metrics.densityDpi>=DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, styleID, true)){
			name_tv.setTextAppearance(getApplicationContext(), styleID.data);
		}else if(theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)){
			name_tv.setTextAppearance(getApplicationContext(), styleID.data);
		}
		// Because black is set here, setLunch and setDinner call deactivateView only after
		// setDish, so a restored inactive slot keeps its deactivated text color.
		name_tv.setTextColor(Color.BLACK);	
		
	}
	
	/**
	 * Given Lunch object, associate date menu information with diary_menu
	 * @param lunch
	 * @param rl - diary_menu RelativeLayout
	 */
	private void setLunch(Lunch lunch, RelativeLayout rl, String cday){
		// Fills the three lunch slots, then greys and records any slot the saved list marked
		// inactive for this day, first by dish id and then by category.
		Resources.Theme theme = getApplicationContext().getTheme();
		TypedValue styleID = new TypedValue();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		TextView lunch1_name = (TextView) rl.findViewById(R.id.lunch1_dish);
		RelativeLayout lunch1 = (RelativeLayout) rl.findViewById(R.id.lunch1);
		ImageView lunch1_cat = (ImageView) rl.findViewById(R.id.lunch1_img);
		setDish(cday, lunch.getLunch1_id(), 
				lunch.getLunch1_name(), lunch.getLunch1_cat(), lunch.getLunch1_cat2(),
				lunch.getLunch1_cat3(), lunch.getLunch1_cat4(), lunch1, lunch1_name,
				lunch1_cat, theme, styleID, metrics, true);
		TextView lunch2_name = (TextView) rl.findViewById(R.id.lunch2_dish);
		RelativeLayout lunch2 = (RelativeLayout) rl.findViewById(R.id.lunch2);
		ImageView lunch2_cat = (ImageView) rl.findViewById(R.id.lunch2_img);
		setDish(cday, lunch.getLunch2_id(), 
				lunch.getLunch2_name(), lunch.getLunch2_cat(), lunch.getLunch2_cat2(),
				lunch.getLunch2_cat3(), lunch.getLunch2_cat4(), lunch2, lunch2_name,
				lunch2_cat, theme, styleID, metrics, true);
		TextView lunch3_name = (TextView) rl.findViewById(R.id.lunch3_dish);
		RelativeLayout lunch3 = (RelativeLayout) rl.findViewById(R.id.lunch3);
		ImageView lunch3_cat = (ImageView) rl.findViewById(R.id.lunch3_img);
		setDish(cday, lunch.getLunch3_id(), 
				lunch.getLunch3_name(), lunch.getLunch3_cat(), lunch.getLunch3_cat2(),
				lunch.getLunch3_cat3(), lunch.getLunch3_cat4(), lunch3, lunch3_name,
				lunch3_cat,theme, styleID, metrics, true);
		
		// Restoring only runs when the server list carries dishes_info, and its deactivated maps
		// are then expected to be present.
		if(shopping_list.getDishes_info()!=null){
			Vector<String> deactivated; 
			if(shopping_list.getDishes_info().getDeactivated_dishes().get(cday)!=null){
				deactivated = shopping_list.getDishes_info().getDeactivated_dishes().get(cday).getLunch();
				if(!(deactivated==null)){
					// Each saved id is tested against the slots in order, and the else-if stops at
					// the first match, so an id shared by two slots greys only the first.
					// selectDishes(..., true) moves that id from the active to the inactive lunch
					// vector for this day, as a tap would.
					for(int i=0; i<deactivated.size(); i++){
						if(deactivated.get(i).equals(lunch.getLunch1_id())){
							deactivateView(lunch1, lunch1_name);
							selectDishes(lunch.getLunch1_id(), 
									getCategory(lunch.getLunch1_cat(),
									lunch.getLunch1_cat2(), lunch.getLunch1_cat3(), lunch.getLunch1_cat4()), true, cday, true);
						}else if(deactivated.get(i).equals(lunch.getLunch2_id())){
							deactivateView(lunch2, lunch2_name);
							selectDishes(lunch.getLunch2_id(), getCategory(lunch.getLunch2_cat(),
									lunch.getLunch2_cat2(), lunch.getLunch2_cat3(), lunch.getLunch2_cat4()), true, cday, true);
						}else if(deactivated.get(i).equals(lunch.getLunch3_id())){
							deactivateView(lunch3, lunch3_name);
							selectDishes(lunch.getLunch3_id(), getCategory(lunch.getLunch3_cat(),
									lunch.getLunch3_cat2(), lunch.getLunch3_cat3(), lunch.getLunch3_cat4()), true, cday, true);
						}
					}
				}
				
			}
			
			if(shopping_list.getDishes_info().getDeactivated_categories().get(cday)!=null){
				deactivated = shopping_list.getDishes_info().getDeactivated_categories().get(cday).getLunch();
				if(!(deactivated==null)){
					// Category entries are compared with each slot's getCategory result, so a
					// matching slot is greyed even if it holds a concrete dish. Such a slot is
					// then recorded by its dish id rather than as a category.
					for(int i=0; i<deactivated.size(); i++){
						if(deactivated.get(i).equals(getCategory(lunch.getLunch1_cat(),
								lunch.getLunch1_cat2(), lunch.getLunch1_cat3(), lunch.getLunch1_cat4()))){
							deactivateView(lunch1, lunch1_name);
							selectDishes(lunch.getLunch1_id(), 
									getCategory(lunch.getLunch1_cat(),
									lunch.getLunch1_cat2(), lunch.getLunch1_cat3(), lunch.getLunch1_cat4()), true, cday, true);
						}else if(deactivated.get(i).equals(getCategory(lunch.getLunch2_cat(),
								lunch.getLunch2_cat2(), lunch.getLunch2_cat3(), lunch.getLunch2_cat4()))){
							deactivateView(lunch2, lunch2_name);
							selectDishes(lunch.getLunch2_id(), getCategory(lunch.getLunch2_cat(),
									lunch.getLunch2_cat2(), lunch.getLunch2_cat3(), lunch.getLunch2_cat4()), true, cday, true);
						}else if(deactivated.get(i).equals(getCategory(lunch.getLunch3_cat(),
								lunch.getLunch3_cat2(), lunch.getLunch3_cat3(), lunch.getLunch3_cat4()))){
							deactivateView(lunch3, lunch3_name);
							selectDishes(lunch.getLunch3_id(), getCategory(lunch.getLunch3_cat(),
									lunch.getLunch3_cat2(), lunch.getLunch3_cat3(), lunch.getLunch3_cat4()), true, cday, true);
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Given Dinner object, associate date menu information with diary_menu
	 * @param dinner
	 * @param rl - diary_menu RelativeLayout
	 */
	private void setDinner(Dinner dinner, RelativeLayout rl, String cday){
		// Same flow as setLunch for the three dinner slots, passing false so that every change
		// lands in the dinner vectors.
		Resources.Theme theme = getApplicationContext().getTheme();
		TypedValue styleID = new TypedValue();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		
		TextView dinner1_name = (TextView) rl.findViewById(R.id.dinner1_dish);
		RelativeLayout dinner1 = (RelativeLayout) rl.findViewById(R.id.dinner1);
		ImageView dinner1_cat = (ImageView) rl.findViewById(R.id.dinner1_img);
		setDish(cday, dinner.getDinner1_id(), 
				dinner.getDinner1_name(), dinner.getDinner1_cat(), dinner.getDinner1_cat2(),
				dinner.getDinner1_cat3(), dinner.getDinner1_cat4(), dinner1, dinner1_name,
				dinner1_cat, theme, styleID, metrics, false);
		TextView dinner2_name = (TextView) rl.findViewById(R.id.dinner2_dish);
		RelativeLayout dinner2 = (RelativeLayout) rl.findViewById(R.id.dinner2);
		ImageView dinner2_cat = (ImageView) rl.findViewById(R.id.dinner2_img);
		setDish(cday, dinner.getDinner2_id(), 
				dinner.getDinner2_name(), dinner.getDinner2_cat(), dinner.getDinner2_cat2(),
				dinner.getDinner2_cat3(), dinner.getDinner2_cat4(), dinner2, dinner2_name,
				dinner2_cat,theme, styleID, metrics, false);
		TextView dinner3_name = (TextView) rl.findViewById(R.id.dinner3_dish);
		RelativeLayout dinner3 = (RelativeLayout) rl.findViewById(R.id.dinner3);
		ImageView dinner3_cat = (ImageView) rl.findViewById(R.id.dinner3_img);
		setDish(cday, dinner.getDinner3_id(), 
				dinner.getDinner3_name(), dinner.getDinner3_cat(), dinner.getDinner3_cat2(),
				dinner.getDinner3_cat3(), dinner.getDinner3_cat4(), dinner3, dinner3_name,
				dinner3_cat,theme, styleID, metrics, false);
		
		if(shopping_list.getDishes_info()!=null){
			Vector<String> deactivated; 
			if(shopping_list.getDishes_info().getDeactivated_dishes().get(cday)!=null){
				deactivated = shopping_list.getDishes_info().getDeactivated_dishes().get(cday).getDinner();
				if(!(deactivated==null)){
					for(int i=0; i<deactivated.size(); i++){
						if(deactivated.get(i).equals(dinner.getDinner1_id())){
							deactivateView(dinner1, dinner1_name);
							selectDishes(dinner.getDinner1_id(), 
									getCategory(dinner.getDinner1_cat(),
									dinner.getDinner1_cat2(), dinner.getDinner1_cat3(),dinner.getDinner1_cat4()), false, cday, true);
						}else if(deactivated.get(i).equals(dinner.getDinner2_id())){
							deactivateView(dinner2, dinner2_name);
							selectDishes(dinner.getDinner2_id(), 
									getCategory(dinner.getDinner2_cat(),
									dinner.getDinner2_cat2(), dinner.getDinner2_cat3(),dinner.getDinner2_cat4()), false, cday, true);
						}else if(deactivated.get(i).equals(dinner.getDinner3_id())){
							deactivateView(dinner3, dinner3_name);
							selectDishes(dinner.getDinner3_id(), 
									getCategory(dinner.getDinner3_cat(),
									dinner.getDinner3_cat2(), dinner.getDinner3_cat3(), dinner.getDinner3_cat4()), false, cday, true);
						}
					}
				}
				
			}
			
			if(shopping_list.getDishes_info().getDeactivated_categories().get(cday)!=null){
				deactivated = shopping_list.getDishes_info().getDeactivated_categories().get(cday).getDinner();
				if(!(deactivated==null)){
					for(int i=0; i<deactivated.size(); i++){
						if(deactivated.get(i).equals(getCategory(dinner.getDinner1_cat(),
								dinner.getDinner1_cat2(), dinner.getDinner1_cat3(),dinner.getDinner1_cat4()))){
							deactivateView(dinner1, dinner1_name);
							selectDishes(dinner.getDinner1_id(), 
									getCategory(dinner.getDinner1_cat(),
									dinner.getDinner1_cat2(), dinner.getDinner1_cat3(),dinner.getDinner1_cat4()), false, cday, true);
						}else if(deactivated.get(i).equals(getCategory(dinner.getDinner2_cat(),
								dinner.getDinner2_cat2(), dinner.getDinner2_cat3(),dinner.getDinner2_cat4()))){
							deactivateView(dinner2, dinner2_name);
							selectDishes(dinner.getDinner2_id(), 
									getCategory(dinner.getDinner2_cat(),
									dinner.getDinner2_cat2(), dinner.getDinner2_cat3(),dinner.getDinner2_cat4()), false, cday, true);
						}else if(deactivated.get(i).equals(getCategory(dinner.getDinner3_cat(),
								dinner.getDinner3_cat2(), dinner.getDinner3_cat3(), dinner.getDinner3_cat4()))){
							deactivateView(dinner3, dinner3_name);
							selectDishes(dinner.getDinner3_id(), 
									getCategory(dinner.getDinner3_cat(),
									dinner.getDinner3_cat2(), dinner.getDinner3_cat3(), dinner.getDinner3_cat4()), false, cday, true);
						}
					}
				}
				
			}
		}
	}
	
	
	/**
	 * Applies the same strike-through, text color and background that a tap uses when switching an
	 * item off; used here for items restored as inactive.
	 */
	private void deactivateView(View view, TextView name){
		name.setPaintFlags(name.getPaintFlags()  |    
                Paint.STRIKE_THRU_TEXT_FLAG);
		name.setTextColor(Color.parseColor("#7e7e7e"));
		view.setBackgroundColor(Color.parseColor("#9d9fa0"));		
	}
	
	/**
	 * General fill in menus option
	 * @param rl
	 * @param name_tv
	 * @param dish
	 * @param dish1
	 * @param dish2
	 * @param dish3
	 * @param divider1
	 * @param divider2
	 * @param dish1_iv
	 * @param dish2_iv
	 * @param dish3_iv
	 * @param dish_name
	 * @param dish_cat
	 * @param dish_cat2
	 * @param dish_cat3
	 * @param dish_cat4
	 * @param lunch
	 */
	private void dishOut(RelativeLayout rl, TextView name_tv, RelativeLayout dish,
			RelativeLayout dish1, RelativeLayout dish2, RelativeLayout dish3,
			View divider1, View divider2, ImageView dish1_iv, ImageView dish2_iv,
			ImageView dish3_iv, String dish_name, String dish_cat, String dish_cat2, String dish_cat3, String dish_cat4, boolean lunch){
		// Puts the meal's first dish name into the first slot's TextView and, when there is a
		// name, its category icon. It then hides all three slots, their icons and both dividers,
		// and adds the out image in the middle of the meal's container.
		name_tv.setText(dish_name);
		int category;
		if(!dish_name.equals("")){				
			category = helper.getCategoryIcon(dish_cat2, dish_cat3);
			if(category==0){
				category = getCategorySelfIcon(dish_cat);
			}
			dish1_iv.setImageResource(category);
		}
		
		
		Resources.Theme theme = getApplicationContext().getTheme();
		TypedValue styleID = new TypedValue();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		//Check if large screen or not and set corresponsing appearance
		if(metrics.densityDpi>=DisplayMetrics.DENSITY_XHIGH && theme.resolveAttribute(android.R.attr.textAppearanceMedium, styleID, true)){
			name_tv.setTextAppearance(getApplicationContext(), styleID.data);
		}else if(theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)){
			name_tv.setTextAppearance(getApplicationContext(), styleID.data);
		}
		
		//Set layout paddings and visibilities
		int paddLR = (int) (5 * metrics.density);
		int paddTB = (int) (2 * metrics.density);
		
		dish.setPadding(paddLR, paddTB, paddLR, paddTB);
		
		dish1.setVisibility(RelativeLayout.INVISIBLE);
		dish1_iv.setImageResource(R.drawable.category_12);
		dish1_iv.setVisibility(ImageView.INVISIBLE);
		divider1.setVisibility(View.INVISIBLE);
	
		dish2.setVisibility(RelativeLayout.INVISIBLE);
		dish2_iv.setImageResource(R.drawable.category_12);
		dish2_iv.setVisibility(ImageView.INVISIBLE);
		divider2.setVisibility(View.INVISIBLE);
		
		dish3.setVisibility(RelativeLayout.INVISIBLE);
		dish3_iv.setImageResource(R.drawable.category_12);
		dish3_iv.setVisibility(ImageView.INVISIBLE);
		dish3.setPadding(paddLR, paddTB, paddLR, paddTB);
		
		// The out image is created in code and added to the R.id.lunch or R.id.dinner container of
		// rl, which is the same view that lunchOut and dinnerOut pass as dish. Each call adds one
		// image.
		ImageView img = new ImageView(getApplicationContext());
		img.setImageResource(R.drawable.out_img);
		img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        img.setLayoutParams(params);
        if(lunch){
                RelativeLayout aux = (RelativeLayout) rl.findViewById(R.id.lunch);
                aux.addView(img);
        }else{
                RelativeLayout aux = (RelativeLayout) rl.findViewById(R.id.dinner);
                aux.addView(img);
        }
	}
	
	/**
	 * Given lunch object, hide lunch dishes of diary_menu and show the out image instead
	 * @param rl - diary_menu RelativeLayout
	 * @param lunch - Lunch object
	 */
	private void lunchOut(RelativeLayout rl, Lunch lunch){
		// Collects the lunch views of the card and hands them, with the first lunch slot's name
		// and categories, to dishOut.
		RelativeLayout lunch_layout = (RelativeLayout) rl.findViewById(R.id.lunch);
		RelativeLayout lunch1 = (RelativeLayout) rl.findViewById(R.id.lunch1);
		ImageView lunch1_iv = (ImageView) rl.findViewById(R.id.lunch1_img);
		View divider1 = rl.findViewById(R.id.lunch1_divider);
		RelativeLayout lunch2 = (RelativeLayout) rl.findViewById(R.id.lunch2);
		ImageView lunch2_iv = (ImageView) rl.findViewById(R.id.lunch2_img);
		View divider2 = rl.findViewById(R.id.lunch2_divider);
		RelativeLayout lunch3 = (RelativeLayout) rl.findViewById(R.id.lunch3);
		ImageView lunch3_iv = (ImageView) rl.findViewById(R.id.lunch3_img);
		TextView lunch1_name = (TextView) rl.findViewById(R.id.lunch1_dish);
		dishOut(rl, lunch1_name, lunch_layout, lunch1, lunch2, lunch3, divider1, divider2,
				lunch1_iv, lunch2_iv, lunch3_iv, lunch.getLunch1_name(), lunch.getLunch1_cat(), lunch.getLunch1_cat2(), lunch.getLunch1_cat3(), lunch.getLunch1_cat4(), true);
		
	}
	
	/**
	 * Given dinner object, hide dinner dishes of diary_menu and show the out image instead
	 * @param rl
	 * @param dinner
	 */
	private void dinnerOut(RelativeLayout rl, Dinner dinner){
		// Collects the dinner views of the card and hands them, with the first dinner slot's name
		// and categories, to dishOut.
		RelativeLayout dinner_layout = (RelativeLayout) rl.findViewById(R.id.dinner);
		RelativeLayout dinner1 = (RelativeLayout) rl.findViewById(R.id.dinner1);
		ImageView dinner1_iv = (ImageView) rl.findViewById(R.id.dinner1_img);
		View divider1 = rl.findViewById(R.id.dinner1_divider);
		RelativeLayout dinner2 = (RelativeLayout) rl.findViewById(R.id.dinner2);
		ImageView dinner2_iv = (ImageView) rl.findViewById(R.id.dinner2_img);
		View divider2 = rl.findViewById(R.id.dinner2_divider);
		RelativeLayout dinner3 = (RelativeLayout) rl.findViewById(R.id.dinner3);
		ImageView dinner3_iv = (ImageView) rl.findViewById(R.id.dinner3_img);
		TextView dinner1_name = (TextView) rl.findViewById(R.id.dinner1_dish);
		dishOut(rl, dinner1_name, dinner_layout, dinner1, dinner2, dinner3, 
				divider1, divider2, dinner1_iv, dinner2_iv, dinner3_iv, dinner.getDinner1_name(),
				dinner.getDinner1_cat(), dinner.getDinner1_cat2(), dinner.getDinner1_cat3(), dinner.getDinner1_cat4(), false);
	}
	
	/**
	 * Pick the most specific dish category set (cat3, then cat2, else cat1)
	 * @return Category id
	 */
	private String getCategory(String cat1, String cat2, String cat3, String cat4){
		
		String category;
		// Expects non-null strings. "0" and empty count as unset for cat3 and cat2, but cat1 is
		// returned as it is. For example, cat1 "5", cat2 "9", cat3 "0" gives "9", and with cat2
		// and cat3 both unset the result is "5". The result is the id stored in the category
		// vectors and compared in setLunch and setDinner.
		if(!cat3.equals("") && !cat3.equals("0")){
			category = cat3;
		}else if(!cat2.equals("") && !cat2.equals("0")){
			category = cat2;
		}else{
			category = cat1;
		}
		return category;	
	}
	
	/**
	 * Associate dish cat with corresponding own icon
	 * @param cat - Dish category
	 * @return Category icon
	 */
	private int getCategorySelfIcon(String cat){
		// getIdentifier looks up the drawable named "category_" plus cat at run time and returns 0
		// when none exists; for cat "7" that is category_7 if it is present.
		return getResources().getIdentifier("category_" + cat, "drawable", 
				getApplicationContext().getPackageName()); 
	}
	
	/**
	 * Get appropriate day of the week string depending on input integer
	 * @param index
	 * @return
	 */
	private String getDayOfWeekString (int index){
		// Joda's getDayOfWeek runs from 1 for Monday to 7 for Sunday, so daysofweek must list
		// seven names starting with Monday; index 3 reads element 2.
		return getResources().getStringArray(R.array.daysofweek)[index-1];
		
	}
	
	private boolean checkActivated(String id, String cday, boolean lunch, boolean dish){
		// Reports whether id is in the active lunch or dinner vector saved for cday in
		// shopping_list, using the dishes map when dish is true and the categories map otherwise.
		// With no dishes_info, or with no entry for cday, every item counts as active, so the
		// first tap on an untouched item switches it off.
		boolean found = false;
		if(shopping_list.getDishes_info()!=null){
			HashMap<String, DishInfo> activated_map = new HashMap<String, DishInfo>(); 
			if(dish){
				activated_map = shopping_list.getDishes_info().getActivated_dishes();
			}else{
				activated_map = shopping_list.getDishes_info().getActivated_categories();
			}
			
			if(activated_map.get(cday)!=null){
				Vector<String> activated = new Vector<String>(); 
				if(lunch){
					activated = activated_map.get(cday).getLunch();
				}else{
					activated = activated_map.get(cday).getDinner();
				}
				// A linear search that stops at the first equal id.
				for(int i=0; i<activated.size() && !found; i++){
					if(activated.get(i).equals(id)){
						found = true;
					}
				}
			}else{
				found = true;		// True in dishes_info but not in activated dishes
			}
		}else{
			found = true;			// True if no dishes_info 
		}
		return found;
	}
	
	/**
	 * For categories and dishes, store ids of chosen meals
	 * @param id
	 * @param cat_id
	 * @param lunch
	 * @param cday
	 * @param activated
	 */
	private void selectDishes(String id, String cat_id, boolean lunch, 
			String cday, boolean activated){

		
		// Needs an entry for cday in all four member maps; populateScroll puts them there before
		// setLunch, setDinner or any tap can reach this method.
		DishInfo info_activated = dishes_activated.get(cday); 	//Get DishInfo object for given date
		DishInfo info_deactivated = dishes_deactivated.get(cday);
		DishInfo info_cat_activated = categories_activated.get(cday);
		DishInfo info_cat_deactivated = categories_deactivated.get(cday);
		
		Vector<String> activated_vector = new Vector<String>();
		Vector<String> activated_cat_vector = new Vector<String>();
		Vector<String> deactivated_vector = new Vector<String>();
		Vector<String> deactivated_cat_vector = new Vector<String>();
		
		// lunch picks which half of each DishInfo is changed. The vectors are the objects held
		// inside those DishInfo values, so the edits below change them in place.
		if(lunch){
				activated_vector = info_activated.getLunch();
				activated_cat_vector = info_cat_activated.getLunch();
				deactivated_vector = info_deactivated.getLunch();
				deactivated_cat_vector = info_cat_deactivated.getLunch();
		}else{
				activated_vector = info_activated.getDinner();
				activated_cat_vector = info_cat_activated.getDinner();
				deactivated_vector = info_deactivated.getDinner();
				deactivated_cat_vector = info_cat_deactivated.getDinner();
		}
		
		//Add dish/category meal selected to corresponding Vector<String>
		if(activated){
			if(!id.equals("0")){
				if(activated_vector!=null){
					for(int i=0; i<activated_vector.size(); i++){
						if(activated_vector.get(i).equals(id)){
							activated_vector.remove(i);
						}
					}
				}
				if(deactivated_vector==null){
					Vector<String> lunch_vector = new Vector<String>();
					Vector<String> dinner_vector = new Vector<String>();
					info_deactivated = new DishInfo(lunch_vector, dinner_vector);
				}
				deactivated_vector.add(id);
			}else{
				if(activated_cat_vector!=null){
					for(int i=0; i<activated_cat_vector.size(); i++){
						if(activated_cat_vector.get(i).equals(cat_id)){
							activated_cat_vector.remove(i);
						}
					}
				}
				if(deactivated_cat_vector==null){
					Vector<String> lunch_vector = new Vector<String>();
					Vector<String> dinner_vector = new Vector<String>();
					info_cat_deactivated = new DishInfo(lunch_vector, dinner_vector);
				}
				deactivated_cat_vector.add(cat_id);
			}
		}else{
			if(!id.equals("0")){
				if(deactivated_vector!=null){
					for(int i=0; i<deactivated_vector.size(); i++){
						if(deactivated_vector.get(i).equals(id)){
							deactivated_vector.remove(i);
						}
					}
				}
				if(activated_vector==null){
					Vector<String> lunch_vector = new Vector<String>();
					Vector<String> dinner_vector = new Vector<String>();
					info_activated = new DishInfo(lunch_vector, dinner_vector);
				}
				activated_vector.add(id);
			}else{
				if(deactivated_cat_vector!=null){
					for(int i=0; i<deactivated_cat_vector.size(); i++){
						if(deactivated_cat_vector.get(i).equals(cat_id)){
							deactivated_cat_vector.remove(i);
						}
					}
				}
				if(activated_cat_vector==null){
					Vector<String> lunch_vector = new Vector<String>();
					Vector<String> dinner_vector = new Vector<String>();
					info_cat_activated = new DishInfo(lunch_vector, dinner_vector);
				}
				activated_cat_vector.add(cat_id);
			}
		}
		//Set new information in DishInfo object
		if(lunch){
			if(activated){
				info_activated.setLunch(activated_vector);
				info_cat_activated.setLunch(activated_cat_vector);
			}else{
				info_deactivated.setLunch(deactivated_vector);
				info_cat_deactivated.setLunch(deactivated_cat_vector);
			}
		}else{
			if(activated){
				info_activated.setDinner(activated_vector);
				info_cat_activated.setDinner(activated_cat_vector);									

			}else{
				info_deactivated.setDinner(deactivated_vector);
				info_cat_deactivated.setDinner(deactivated_cat_vector);
			}
		}
		
		//Set information in final Hash
		if(shopping_list.getDishes_info()==null){
			HashMap<String, DishInfo> activated_dishes = new HashMap<String, DishInfo>();
			HashMap<String, DishInfo> deactivated_dishes = new HashMap<String, DishInfo>();
			HashMap<String, DishInfo> activated_categories = new HashMap<String, DishInfo>();
			HashMap<String, DishInfo> deactivated_categories = new HashMap<String, DishInfo>();
			DishesInfo dishes_info = new DishesInfo(activated_dishes,deactivated_dishes,activated_categories,
					deactivated_categories);
			shopping_list.setDishes_info(dishes_info);
		}
		
		//activated dishes
		if(shopping_list.getDishes_info().getActivated_dishes()==null){
			HashMap<String, DishInfo> activated_dishes = new HashMap<String, DishInfo>();
			shopping_list.getDishes_info().setActivated_dishes(activated_dishes);
		}
		// The local activated DishInfo objects are also put in shopping_list, where checkActivated
		// reads them. The saved deactivated ones stay as the server sent them: setLunch and
		// setDinner may still be restoring from them.
		shopping_list.getDishes_info().getActivated_dishes().put(cday, info_activated);
		
		//deactivated dishes
		if(shopping_list.getDishes_info().getDeactivated_dishes()==null){
			HashMap<String, DishInfo> deactivated_dishes = new HashMap<String, DishInfo>();
			shopping_list.getDishes_info().setDeactivated_dishes(deactivated_dishes);
		}
		
		//activated categories
		if(shopping_list.getDishes_info().getActivated_categories()==null){
			HashMap<String, DishInfo> activated_categories= new HashMap<String, DishInfo>();
			shopping_list.getDishes_info().setActivated_categories(activated_categories);
		}
		// Category changes are stored as well, so that checkActivated sees them on the next tap of
		// a category slot.
		shopping_list.getDishes_info().getActivated_categories().put(cday, info_cat_activated);
		
		//deactivated categories
		if(shopping_list.getDishes_info().getDeactivated_categories()==null){
			HashMap<String, DishInfo> deactivated_categories = new HashMap<String, DishInfo>();
			shopping_list.getDishes_info().setDeactivated_categories(deactivated_categories);
		}
		
		
		// These member maps are what Next sends to createList, so every change ends up here.
		dishes_activated.put(cday, info_activated); //Add DishInfo new state to memory structure
		dishes_deactivated.put(cday, info_deactivated);
		categories_activated.put(cday, info_cat_activated);
		categories_deactivated.put(cday, info_cat_deactivated);
		
		
	}
	
	@Override
	public void onStart() {
		// Starts the EasyTracker session for this screen, paired with activityStop in onStop. The
		// Woopra event is sent on every start, including a return from another screen, and relies
		// on helper having been created in onCreate.
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this); 
		new WoopraManager(helper).sendEvent("Shopping List Dish Selection Screen", "Shopping List Dish Selection Screen");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this); 
	}
}
