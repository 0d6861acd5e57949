/*
 * Builds a ParsedMenu from a menu JSON response: first a family calendar shared by all children,
 * then one menu set per child drawn from that child's school calendar. The family calendar is
 * parsed first into day-keyed Lunch and Dinner maps stored under key "0". The per-child pass reads
 * those maps back as fallbacks, so that order must hold. Children's ids and names go into lookup
 * maps before the calendars, and the child loop walks those entries. When an action bar menu is
 * given, each child with a school calendar entry also gets an item in a submenu.
 */
package com.belnero.prod.menuterraneus.menu;

import android.content.Context;
import android.content.res.Configuration;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.objects.Dinner;
import com.belnero.prod.menuterraneus.objects.Lunch;
import com.belnero.prod.menuterraneus.objects.MenuItems;
import com.belnero.prod.menuterraneus.objects.ParsedMenu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ParserMenu {
	
	/**
	 * Used for the family tag string and to read the current screen orientation.
	 */
	private final Context context;

	public ParserMenu(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns null for a null response, and menu_view may be null, in which case no submenu items
	 * are added. The data object, its sons_ids and calendar arrays and a sons entry for every
	 * listed id must be present. The optional getters return null for absent keys, and the chained
	 * calls on them would then throw.
	 */
	public ParsedMenu parseMenu(JSONObject response, Menu menu_view){
		if (response != null){
			ParsedMenu parsedMenu = new ParsedMenu();
			String son_id = response.optJSONObject("data").optString("son_id");
			parsedMenu.setSon_id(son_id);
			JSONArray sons_ids = response.optJSONObject("data").optJSONArray("sons_ids");
			// Key "0" stands for the whole family and is skipped by the per-child loop further
			// down.
			parsedMenu.getSons().put("0", this.context.getString(R.string.familiar_tag));
			// Fills three maps per child: id to name, name back to id, and id to school id. If two
			// children share a name, only the later id stays in the name-to-id map.
			for (int i = 0; i < sons_ids.length(); i++){
				JSONObject son = response.optJSONObject("data").optJSONObject("sons").optJSONObject(sons_ids.optString(i));
				parsedMenu.getSons().put(sons_ids.optString(i), son.optString("name"));
				parsedMenu.getSons_ids().put(son.optString("name"), sons_ids.optString(i));
				parsedMenu.getSchools().put(sons_ids.optString(i), son.optString("school_id"));
			}
			// Each calendar entry describes one day with three lunch and three dinner courses,
			// each carrying an id, a name, an image URL and four category fields.
			JSONArray calendar = response.optJSONObject("data").optJSONArray("calendar");
			for (int i = 0; i<calendar.length(); i++){
				JSONObject menu = calendar.optJSONObject(i);
				String school_id = menu.optString("school_id");
				String menu_son_id = menu.optString("son_id");
				String cday = menu.optString("cday");
				String lunch1_id = menu.optString("lunch_1_id");  
				String lunch2_id = menu.optString("lunch_2_id");
				String lunch3_id = menu.optString("lunch_3_id");
				String lunch1_id_name = menu.optString("lunch_1_id_name");
				// An empty dish name falls back to the category name, so lunch_1_id_name "" with
				// lunch_1_cat_name "Pasta" yields "Pasta".
				if (lunch1_id_name.equals("")){
					lunch1_id_name = menu.optString("lunch_1_cat_name");
				}
				String lunch2_id_name = menu.optString("lunch_2_id_name");
				if (lunch2_id_name.equals("")){
					lunch2_id_name = menu.optString("lunch_2_cat_name");
				}
				String lunch3_id_name = menu.optString("lunch_3_id_name");
				if (lunch3_id_name.equals("")){
					lunch3_id_name = menu.optString("lunch_3_cat_name");
				}
				String lunch1_urlimg = menu.optString("lunch_1_urlimg");
				String lunch2_urlimg = menu.optString("lunch_2_urlimg");
				String lunch3_urlimg = menu.optString("lunch_3_urlimg");
				String lunch1_cat = menu.optString("lunch_1_cat");
				String lunch2_cat = menu.optString("lunch_2_cat");
				String lunch3_cat = menu.optString("lunch_3_cat");
				String lunch1_cat2 = menu.optString("lunch_1_cat2");
				String lunch2_cat2 = menu.optString("lunch_2_cat2");
				String lunch3_cat2 = menu.optString("lunch_3_cat2");
				String lunch1_cat3 = menu.optString("lunch_1_cat3");
				String lunch2_cat3 = menu.optString("lunch_2_cat3");
				String lunch3_cat3 = menu.optString("lunch_3_cat3");
				String lunch1_cat4 = menu.optString("lunch_1_cat4");
				String lunch2_cat4 = menu.optString("lunch_2_cat4");
				String lunch3_cat4 = menu.optString("lunch_3_cat4");
				String lunch_pu = menu.optString("lunch_pu");
				boolean lunch_out;
				// These flags are true only for the string "1"; "0", any other value and a missing
				// key (read as "") all give false.
				if (menu.optString("lunch_out").equals("1")){
					lunch_out = true;
				}else{
					lunch_out = false;
				}
				boolean lunch_holiday;
				if (menu.optString("isholiday").equals("1")){
					lunch_holiday = true;
				}else{
					lunch_holiday = false;
				}
				boolean is_school_menu;
				if (menu.optString("is_school_menu").equals("1")){
					is_school_menu = true;
				}else{
					is_school_menu = false;
				}
				Lunch lunch = new Lunch(lunch1_id, lunch2_id, lunch3_id, lunch1_id_name, lunch2_id_name, lunch3_id_name,
						lunch1_cat, lunch2_cat, lunch3_cat, lunch1_cat2, lunch2_cat2, lunch3_cat2,
						lunch1_cat3, lunch2_cat3, lunch3_cat3, lunch1_cat4, lunch2_cat4, lunch3_cat4,
						school_id, lunch_out, lunch_holiday, lunch1_urlimg, lunch2_urlimg, lunch3_urlimg,
						menu_son_id, is_school_menu, lunch_pu);
				// Keyed by cday, so a later calendar entry for the same day replaces the earlier
				// one.
				parsedMenu.getLunchs().put(cday, lunch);
				
				String dinner1_id = menu.optString("dinner_1_id");
				String dinner2_id = menu.optString("dinner_2_id");
				String dinner3_id = menu.optString("dinner_3_id");
				String dinner1_id_name = menu.optString("dinner_1_id_name");
				if(dinner1_id_name.equals("")) {
					dinner1_id_name = menu.optString("dinner_1_cat_name");
				}
				String dinner2_id_name = menu.optString("dinner_2_id_name");
				if(dinner2_id_name.equals("")) {
					dinner2_id_name = menu.optString("dinner_2_cat_name");
				}
				String dinner3_id_name = menu.optString("dinner_3_id_name");
				if(dinner3_id_name.equals("")) {
					dinner3_id_name = menu.optString("dinner_3_cat_name");
				}
				String dinner1_urlimg = menu.optString("dinner_1_urlimg");
				String dinner2_urlimg = menu.optString("dinner_2_urlimg");
				String dinner3_urlimg = menu.optString("dinner_3_urlimg");
				String dinner1_cat = menu.optString("dinner_1_cat");
				String dinner2_cat = menu.optString("dinner_2_cat");
				String dinner3_cat = menu.optString("dinner_3_cat");
				String dinner1_cat2 = menu.optString("dinner_1_cat2");
				String dinner2_cat2 = menu.optString("dinner_2_cat2");
				String dinner3_cat2 = menu.optString("dinner_3_cat2");
				String dinner1_cat3 = menu.optString("dinner_1_cat3");
				String dinner2_cat3 = menu.optString("dinner_2_cat3");
				String dinner3_cat3 = menu.optString("dinner_3_cat3");
				String dinner1_cat4 = menu.optString("dinner_1_cat4");
				String dinner2_cat4 = menu.optString("dinner_2_cat4");
				String dinner3_cat4 = menu.optString("dinner_3_cat4");
				String dinner_pu = menu.optString("dinner_pu");
				boolean dinner_out;
				if (menu.optString("dinner_out").equals("1")){
					dinner_out = true;
				}else{
					dinner_out = false;
				}
				boolean dinner_holiday;
				// The dinner uses the same isholiday field as that day's lunch.
				if (menu.optString("isholiday").equals("1")){
					dinner_holiday = true;
				}else{
					dinner_holiday = false;
				}
				Dinner dinner = new Dinner(dinner1_id, dinner2_id, dinner3_id, dinner1_id_name, dinner2_id_name, dinner3_id_name,
						dinner1_cat, dinner2_cat, dinner3_cat, dinner1_cat2, dinner2_cat2, dinner3_cat2,
						dinner1_cat3, dinner2_cat3, dinner3_cat3, dinner1_cat4, dinner2_cat4, dinner3_cat4,
						school_id, dinner_out, dinner_holiday, dinner1_urlimg, dinner2_urlimg, dinner3_urlimg,
						false, dinner_pu);
				parsedMenu.getDinners().put(cday, dinner);	
				// Each day is added once, even if the calendar repeats it.
				if (!parsedMenu.getDates().contains(cday)){
					parsedMenu.getDates().add(cday);
				}
			}
			// The family menu set, stored under "0" beside the per-child sets added below.
			MenuItems menuItems = new MenuItems(parsedMenu.getDinners(), parsedMenu.getLunchs());
			parsedMenu.getMenus().put("0", menuItems);
			
			// May be null, and then every child takes the family fallback branch.
			JSONObject sons_calendars = response.optJSONObject("data").optJSONObject("school_calendars");
			Iterator it = parsedMenu.getSons().entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pairs = (Map.Entry)it.next();
		        // Skips the family entry put under "0" earlier.
		        if (!pairs.getKey().toString().equals("0")){
		        	// The child's entry is expected to be an array whose first element is the
		        	// array of days; if any level is missing, son_calendar stays null.
		        	JSONArray aux = sons_calendars == null ? null : sons_calendars.optJSONArray(pairs.getKey().toString());
		        	JSONArray son_calendar = aux == null ? null : aux.optJSONArray(0);
		        	JSONObject son = response.optJSONObject("data").optJSONObject("sons").optJSONObject(pairs.getKey().toString());
		        	HashMap<String,Lunch> son_lunchs = new HashMap<String,Lunch>();
		        	HashMap<String,Dinner> son_dinners = new HashMap<String,Dinner>();
		        	if (son_calendar != null){
			        	int son_menus = son_calendar.length();
			        	if (son_menus > 0){
			        		// The menu's school_id comes from the child whose id equals the
			        		// top-level son_id, and only when that child's calendar has at least
			        		// one day.
			        		if (son.optString("id").equals(parsedMenu.getSon_id())){
			        			parsedMenu.setSchool_id(son.optString("school_id"));
			        		}
			        		for (int i = 0; i < son_menus; i++){
			        			JSONObject son_menu = son_calendar.optJSONObject(i);
			        			// Parsing requires each cday in yyyy-MM-dd form; any other format
			        			// makes parseDateTime throw.
			        			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
			        			DateTime date = formatter.parseDateTime(son_menu.optString("cday"));
			        			date.plusMinutes(5);
			        			boolean lunch_holiday;
								// This holiday test is the reverse of the family one: only "0"
								// means a school day, so a missing isholiday (read as "") counts
								// as a holiday.
								if (son_menu.optString("isholiday").equals("0")){
									lunch_holiday = false;
								}else{
									lunch_holiday = true;
								}
								String cday = son_menu.optString("cday");
								String school_id = son_menu.optString("school_id");
			        			// On a school day the lunch is built from the school's dish
			        			// fields. Category, image URLs and child id are passed blank, the
			        			// slot that receives is_school_menu in the family call gets true,
			        			// and lunch_out is always false.
			        			if (!lunch_holiday){
			        				String lunch1_id = son_menu.optString("lunch_1_id");  
			    					String lunch2_id = son_menu.optString("lunch_2_id");
			    					String lunch3_id = son_menu.optString("lunch_3_id");
			    					String lunch1_id_name = son_menu.optString("dish_1");
			    					String lunch2_id_name = son_menu.optString("dish_2");
			    					String lunch3_id_name = son_menu.optString("dish_3");
			    					String lunch1_cat2 = son_menu.optString("dish_1_cat2");
			    					String lunch2_cat2 = son_menu.optString("dish_2_cat2");
			    					String lunch3_cat2 = son_menu.optString("dish_3_cat2");
			    					String lunch1_cat3 = son_menu.optString("dish_1_cat3");
			    					String lunch2_cat3 = son_menu.optString("dish_2_cat3");
			    					String lunch3_cat3 = son_menu.optString("dish_3_cat3");
			    					String lunch1_cat4 = son_menu.optString("dish_1_cat4");
			    					String lunch2_cat4 = son_menu.optString("dish_2_cat4");
			    					String lunch3_cat4 = son_menu.optString("dish_3_cat4");
			    					String lunch_pu = son_menu.optString("lunch_pu");
			    					boolean lunch_out = false;
			    					Lunch lunch = new Lunch(lunch1_id, lunch2_id, lunch3_id, lunch1_id_name, lunch2_id_name, lunch3_id_name,
			    							"", "", "", lunch1_cat2, lunch2_cat2, lunch3_cat2,
			    							lunch1_cat3, lunch2_cat3, lunch3_cat3, lunch1_cat4, lunch2_cat4, lunch3_cat4,
			    							school_id, lunch_out, lunch_holiday, "", "", "",
			    							"", true, lunch_pu);
			    					son_lunchs.put(cday, lunch);
			        			}else{
			        				// On a holiday the family lunch for that date is reused; it is
			        				// null when the family calendar has no such day.
			        				son_lunchs.put(cday, parsedMenu.getLunchs().get(cday));
			        			}	
			        			// Dinners always come from the family calendar, so a child's
			        			// dinner for a day the family calendar lacks is null.
			        			son_dinners.put(cday, parsedMenu.getDinners().get(cday));
			        		}
			        	}else{
			        		// An empty school calendar gives the child every family day unchanged.
			        		Iterator it2 = parsedMenu.getLunchs().entrySet().iterator();
			        		while (it2.hasNext()) {
			        			String day = (String) ((HashMap.Entry)it2.next()).getKey();
			        			son_lunchs.put(day, parsedMenu.getLunchs().get(day));
			        			son_dinners.put(day, parsedMenu.getDinners().get(day));
			        		}
			        	}
		        	}else{
		        		// The same family copy is used when the school calendar entry is missing
		        		// altogether.
		        		Iterator it2 = parsedMenu.getLunchs().entrySet().iterator();
		        		while (it2.hasNext()) {
		        			String day = (String) ((HashMap.Entry)it2.next()).getKey();
		        			son_lunchs.put(day, parsedMenu.getLunchs().get(day));
		        			son_dinners.put(day, parsedMenu.getDinners().get(day));

		        		}
		        	}
		        	MenuItems sonMenuItems = new MenuItems(son_dinners, son_lunchs);
		        	// Stored under the id field inside the child object, and the name entry is
		        	// written again under that same key.
		        	parsedMenu.getMenus().put(son.optString("id"), sonMenuItems);
		        	parsedMenu.getSons().put(son.optString("id"), son.optString("name"));
		        	// Only children whose school calendar entry was found, even an empty one, get
		        	// a submenu item.
		        	if (son_calendar != null && menu_view != null){
		        		// In landscape the submenu belongs to the first action bar item, otherwise
		        		// to the second. The item id is the child's id read with optInt, so a
		        		// non-numeric id gives 0.
		        		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
		        			SubMenu subMenu = menu_view.getItem(0).getSubMenu();
				        	subMenu.add(0, son.optInt("id"), 0, son.optString("name"));
		        		}else{
		        			SubMenu subMenu = menu_view.getItem(1).getSubMenu();
				        	subMenu.add(0, son.optInt("id"), 0, son.optString("name"));
		        		}
		        	}
		        }
		    }		    
		    return parsedMenu;
		}else{
			return null;
		}
	}

}
