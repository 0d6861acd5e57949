/*
 * Shows a child's or the family's lunches and dinners day by day. The data is JSON from the
 * server, or a copy saved as menu_saved in the AQuery cache directory. onCreate builds the side
 * drawer and calls newGetMenu; AQuery routes its online reply back to newParseMenu by method name,
 * while the offline path calls newParseMenu directly with the saved copy. newParseMenu stores the
 * request time, runs ParserMenu, copies its results into the shared fields (sons, sons_ids,
 * schools, menus, dates), rebuilds the drawer and fills either a ViewPager of MenuEntry fragments
 * in portrait or a horizontal row of inflated day views in landscape. Changing child, rotating and
 * marking a day as out all restart this activity with extras instead of redrawing in place.
 */
package com.belnero.prod.menuterraneus.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.dishes.DishDetail;
import com.belnero.prod.menuterraneus.dishes.Dishes;
import com.belnero.prod.menuterraneus.help.CustomWebView;
import com.belnero.prod.menuterraneus.help.Help;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.ResultsListener;
import com.belnero.prod.menuterraneus.helper.WoopraManager;
import com.belnero.prod.menuterraneus.home.Home;
import com.belnero.prod.menuterraneus.objects.Dinner;
import com.belnero.prod.menuterraneus.objects.Lunch;
import com.belnero.prod.menuterraneus.objects.MenuItems;
import com.belnero.prod.menuterraneus.objects.ParsedMenu;
import com.belnero.prod.menuterraneus.profile.PagerProfile;
import com.belnero.prod.menuterraneus.shoppinglist.DateSelection;
import com.belnero.prod.menuterraneus.shoppinglist.ShoppingList;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.simonvt.widget.MenuDrawer;
import net.simonvt.widget.MenuDrawerManager;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagerMenu extends SherlockFragmentActivity implements OnClickListener{

	/**
	 * Menu specific variables
	 */
	private MenuDrawerManager menuDrawer;
	
	/**
	 * Helper clas instace
	 */
	private Helper helper;
	
	/**
	 * Action bar menu kept by onCreateOptionsMenu. It is null until that runs, which may happen
	 * after newParseMenu, so newParseMenu checks it before use and ParserMenu receives it as it
	 * is.
	 */
	private Menu menu;
	
	/**
	 * Item ids for the fixed action bar entries. onOptionsItemSelected matches these before its
	 * default branch, which handles the familiar entry (id 0) and the children added under their
	 * parsed numeric ids, so only child ids outside 1 to 9 reach that default branch.
	 */
	private static final int SONS = 1;
	private static final int TODAY = 2;
	private static final int OPTIONS = 3;
	private static final int GENERATE = 4;
	private static final int UPLOAD = 5;
	private static final int LIST = 6;
	private static final int OUT = 7;
	private static final int MENU_OPTIONS = 8;
	private static final int EVALUATION = 9;
	/**
	 * Selected son_id
	 */
	private String selected_menu = "0";
	
	/**
	 * Main son id
	 */
	private String son_id;
	
	/**
	 * Main school id
	 */
	private String school_id;
	
	/**
	 * Hashmap with sons names
	 */
	private HashMap<String,String> sons;
	
	/**
	 * Hashmap with sons ids as keys
	 */
	private HashMap<String,String> sons_ids;
	
	/**
	 * Hashmap with schools
	 */
	private HashMap<String,String> schools;
	
	/**
	 * Vector with menu dates
	 */
	private Vector<String> dates;
	
	/**
	 * Objec to store all the menus parsed
	 */
	private HashMap<String,MenuItems> menus;

	/**
	 * Object with the messages
	 */
	private JSONObject messages;

	/**
	 * Object to store the parsed menu
	 */
	private ParsedMenu parsed;
	
	/**
	 * Found again in newParseMenu after setMenu replaces the content view. Only populateFragments
	 * gives it an adapter; its current item indexes dates for TODAY, EVALUATION, outDialog,
	 * doOutUpdate and parseOutUpdate.
	 */
	private ViewPager pager;
	/**
	 * One MenuEntry per entry of dates, in the same order, built by populateFragments.
	 */
	private List<Fragment> fragments;
	private MenuEntryPagerAdapter adapter;
	private TitlePageIndicator indicator;
	/**
	 * Kept so the ResultsListener set in generateDialog() can dismiss the dialog once the helper
	 * reports success.
	 */
	private AlertDialog generateDialog;
	/**
	 * Page titles, one per date: the weekday name, a comma, then the date as dd-MM-yy.
	 */
	private String[] titles;
	/**
	 * Out flags for the current page's day: index 0 is lunch and index 1 is dinner, the order
	 * doOutUpdate reads. outDialog refills it each time it opens.
	 */
	private boolean[] checked;
	/**
	 * True while the out dialog is open, so a second OUT selection does not open another; the
	 * dialog's dismiss listener clears it.
	 */
	private boolean showing = false;
	
	/**
	 * Set by addSonsSubmenu once the parsed sons are in the submenu; it disables the sons item only
	 * when this is true and sons is empty.
	 */
	private boolean sonsAdded = false;
	/**
	 * addSonsSubmenu runs both from onCreateOptionsMenu and after parsing, and this flag keeps the
	 * familiar entry from being added twice.
	 */
	private boolean familiarAdded = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before any content view is set, and setMenu sets it
		// through the drawer manager, so this line has to stay above setMenu.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		helper = new Helper(this,this);
		// Empty maps and an empty dates vector let setMenu and the action bar code run before any
		// menu is parsed; newParseMenu replaces them with the parser's results.
		sons = new HashMap<String,String>();
		sons_ids = new HashMap<String,String>();
		schools = new HashMap<String,String>();
		dates = new Vector<String>();
		menus = new HashMap<String,MenuItems>();
		parsed = new ParsedMenu();
		
		// A restart for another child passes selected_menu. A missing or empty extra keeps "0",
		// the key the familiar submenu entry stands for and the family fallback in menus.
		if(getIntent().getStringExtra("selected_menu") != null && !getIntent().getStringExtra("selected_menu").equals("")){
			selected_menu = getIntent().getStringExtra("selected_menu");
		}
				
		// This first call runs with sons_ids empty, so the drawer uses the layout without the
		// upload entry; newParseMenu calls setMenu again once the data is known.
		setMenu();
		// Keeps the window's progress spinner hidden; the layout's own progress bar is hidden
		// later by the populate methods.
		setSupportProgressBarIndeterminateVisibility(false);
		
		/**
		 * Get the menu structure
		 */
		newGetMenu();
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Instead of adjusting views, the activity restarts itself with CLEAR_TOP and the current
		// selection, so onCreateOptionsMenu and newParseMenu build the layout and item indexes for
		// the new orientation. forceUpdate is not passed, so the request uses the stored
		// menu_update time.
		Intent i = new Intent(this,PagerMenu.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("selected_menu", selected_menu);
		startActivity(i);
	}
		
	/**
	 * Asks the server for the menu changes since the time saved as menu_update, or for the whole
	 * year when a full refresh is needed; offline it falls back to the saved copy.
	 */
	private void newGetMenu(){
		AQuery aq = new AQuery(this);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		
		// Empty when no reply has been stored yet, which forces the full request below.
		String menu_updated = helper.getPreferences().getString("menu_update", "");
		boolean profile_updated = helper.getPreferences().getBoolean("profileUpdated", false);
		
   	 	String url = getString(R.string.base_url)+"t3=m,12&lang="+helper.getLang()+"&cmd-app="+
   	 			helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
	   	// A full refresh is chosen when nothing was stored, when the profileUpdated preference is
	   	// true, or when the caller passed forceUpdate; each sends midnight of January 1 of the
	   	// current year instead of the stored time.
	   	if(menu_updated.equals("") || profile_updated || getIntent().getBooleanExtra("forceUpdate", false)){
	   		DateTime startYear = new DateTime();
	   		// dayOfYear().withMinimumValue() moves to the first day of the year and
	   		// withTimeAtStartOfDay clears the time, so formatting gives the year followed by
	   		// -01-01 00:00:00.
	   		startYear = startYear.dayOfYear().withMinimumValue().withTimeAtStartOfDay();
	   		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	   		menu_updated = fmt.print(startYear);
	   		url+="&menu_updated_date="+menu_updated;
	   		
		 	 // Only the full refresh sets expire(-1) on the callback; the incremental request
		 	 // keeps AQuery's default expiry.
		 	 cb.expire(-1);
	   	}else{
	   		// The stored value already has the yyyy-MM-dd HH:mm:ss form written by newParseMenu.
	   		url+="&menu_updated_date="+menu_updated;
	   	}
	   	if(helper.checkConex()){
	   	 	 // AQuery calls the public method named newParseMenu by reflection with (String,
	   	 	 // JSONObject, AjaxStatus), so renaming it or changing its parameters breaks delivery.
	   	 	 // fileCache(true) lets AQuery keep the reply in its file cache.
	   	 	 cb.handler(this, "newParseMenu").url(url).fileCache(true).type(JSONObject.class);
	   	 	// The socket factory is set as a static value on AjaxCallback before the request, so
	   	 	// it applies to this call.
	   	 	AjaxCallback.setSSF(helper.getSSL());
	   	 	aq.auth(helper.getAuthHandle()).ajax(cb);
	   	}else{
	   		// Offline, the menu can only come from the copy newParseMenu wrote to menu_saved in
	   		// the cache directory.
	   		File json =  aq.getCachedFile(AQUtility.getCacheDir(this).getAbsolutePath().concat("/menu_saved"));
	   		// With no saved copy there is nothing to show, so the activity closes after the toast.
	   		if(json == null){
	   			 // If there are any places without internet connection
				 Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
	   			this.finish();
	   		}else{
	   			String aux = helper.readCachedFile(json);
		   		JSONObject object = null;
					try {
						object = new JSONObject(aux);
						
					} catch (JSONException e) {
						// A broken saved copy is no saved copy
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
						this.finish();
						return;
					}
		   		// The saved copy goes through the same parsing path as a live reply; newParseMenu
		   		// does not read the empty url or the null status.
		   		newParseMenu("", object, null);
	   		}
	   	}
	}
	
	/**
	 * After getting the menu structure, parse the json
	 * @param url
	 * @param json
	 * @param status
	 */
	@SuppressWarnings("deprecation")
	public void newParseMenu(String url, JSONObject json, AjaxStatus status){
		
		/*
		 * If all fails get the last saved menu
		 * This information can be outdated but is better than nothing
		 */
		AQuery aq = new AQuery(this);
		// The saved copy is looked up first, because the branches below use it either as a
		// fallback or to decide whether a full refresh is needed.
		File jsonFile = aq.getCachedFile(AQUtility.getCacheDir(this).getAbsolutePath().concat("/menu_saved")); 
		// A reply without data counts as no reply.
		if(json != null && json.optJSONObject("data") == null){
			json = null;
		}
		// True for any object with a data member, including the saved copy passed in by
		// newGetMenu's offline branch. It decides below whether the current time is stored.
		boolean replied = json != null;
		// With neither a reply nor a saved copy, the spinner is hidden and, when no days are known
		// yet, the empty state with its generate button is shown.
		if(json == null && jsonFile == null){
			final ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
			progress.setVisibility(View.INVISIBLE);
			
			LinearLayout no_menu = (LinearLayout) findViewById(R.id.no_menu);
			
			// dates can already hold days when this runs for a second reply, such as the one
			// requested after UPDATED, and then the earlier view is left as it is.
			if(dates.size() == 0){
				no_menu.setVisibility(View.VISIBLE);
				Button generate = (Button) no_menu.findViewById(R.id.generate_menu_button);
				generate.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Generating needs the server, so the button opens the dialog only when a
						// connection is available.
						if(helper.checkConex()){
							generateDialog();
						}else{
							 Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
						}
					}
				});
	    	}
		}
	
    	if(json != null || jsonFile != null){
			// An UPDATED code means nothing changed since the sent time, which is of no use
			// without a saved copy. The whole year is requested again with expire(-1), and that
			// reply returns to this method.
			if(json != null && json.optJSONObject("data").optString("code").equals("UPDATED") && jsonFile == null){
				if(helper.checkConex()){
					String menu_updated = helper.getPreferences().getString("menu_update", "");
					String urlMenu = getString(R.string.base_url)+"t3=m,12&lang="+helper.getLang()+"&cmd-app="+
			   	 			helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
					DateTime startYear = new DateTime();
			   		startYear = startYear.dayOfYear().withMinimumValue().withTimeAtStartOfDay();
			   		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
			   		menu_updated = fmt.print(startYear);
			   		urlMenu+="&menu_updated_date="+menu_updated;
			   		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			   		cb.handler(this, "newParseMenu").url(urlMenu).expire(-1).fileCache(true).type(JSONObject.class);
			   		AjaxCallback.setSSF(helper.getSSL());
			   	 	aq.auth(helper.getAuthHandle()).ajax(cb);
				}else{
					 // If there are any places without internet connection
					 Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
					 
					 // Offline, with no menu and no way to get one, the activity closes.
					 this.finish();
				}
			}else{
				// On UPDATED, when offline, or when the request failed, the saved copy stands in for
				// the response. Any other response is a full menu and overwrites the saved copy.
				if(json == null || json.optJSONObject("data").optString("code").equals("UPDATED") || !helper.checkConex()){
					Log.d("Menu Updated","Menu updated");
					// A parse failure in the next step leaves json as it was before this branch.
					String aux = helper.readCachedFile(jsonFile);
					try{
						json = new JSONObject(aux);
					}catch(JSONException e){
						
					}
				}else{
					// Later offline starts and UPDATED replies read this version of the saved
					// copy.
					File cache = new File(AQUtility.getCacheDir(this).getAbsolutePath().concat("/menu_saved"));
			        AQUtility.write(cache, json.toString().getBytes());
				}
				
			   // The stored time uses the same pattern as the full-refresh value, so the next
			   // request can send it unchanged as menu_updated_date. A failed request stores none.
			   SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
			   Date date = new Date();
			   String menu_updated = formatter.format(date);
				
			   if(replied)
				   helper.savePreferencesValue("menu_update", menu_updated);
				
				// Kept for generateDialog, which builds its buttons from the familiar_menu array
				// when this is not null.
				messages = json.optJSONObject("data").optJSONObject("messages");
				
				// ParserMenu receives the menu as it is, possibly still null; the getters of its
				// result supply every shared field below.
				ParserMenu parser = new ParserMenu(this);
				parsed = parser.parseMenu(json, menu);
				// A null parser result leaves the previous values of the shared fields in place.
				if(parsed != null){
					son_id = parsed.getSon_id();
					school_id = parsed.getSchool_id();
					sons = parsed.getSons();
					schools = parsed.getSchools();
					sons_ids = parsed.getSons_ids();
					menus = parsed.getMenus();
					dates = parsed.getDates();
				}
				
				// The item indexes follow the order values set in onCreateOptionsMenu. In portrait
				// TODAY is 0, SONS 1 and OPTIONS 2; in landscape SONS is 0 and OPTIONS 1. The menu
				// is still null when the response arrives before onCreateOptionsMenu has run, which then
				// adds the parsed sons through addSonsSubmenu.
				if(menu != null){
					if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
						// The sons item is enabled once data has arrived; addSonsSubmenu below may
						// disable it again when sons is empty.
						menu.getItem(1).setEnabled(true);
						SubMenu submenu = menu.getItem(2).getSubMenu();
						MenuItem subMenuItem = submenu.getItem();
						// The options icon and action flags are applied again to the submenu's own
						// item after parsing.
						subMenuItem.setIcon(R.drawable.menu);
						subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						
						// sons_ids was still empty when the menu was created, so addOptionsSubmenu left
						// out UPLOAD. It is added here once the parsed data shows there are sons.
						if(!sons_ids.isEmpty()){
							submenu.add(0, UPLOAD, 0,getResources().getString(R.string.upload_menu));
						}
					}else{
						menu.getItem(0).setEnabled(true);
						SubMenu submenu = menu.getItem(1).getSubMenu();
						MenuItem subMenuItem = submenu.getItem();
						subMenuItem.setIcon(R.drawable.menu);
						subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						
						if(!sons_ids.isEmpty()){
							submenu.add(0, UPLOAD, 0,getResources().getString(R.string.upload_menu));
						}
					}
					if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
						// Adds the familiar entry and any parsed sons missing from the submenu, at
						// the index the sons item has in this orientation.
						addSonsSubmenu(1);
					}else{
						addSonsSubmenu(0);
					}
				}
				// With sons_ids now known, setMenu picks the drawer layout with or without the
				// upload entry. It sets the content view anew, so every view used after this line
				// must be looked up again, which is why the pager is found only afterwards.
				setMenu();
				menuDrawer.getMenuView().invalidate();
				pager = (ViewPager) findViewById(R.id.pager);
				
				// The ad view may be absent from the layout in use, so an ad is requested only
				// when it is found.
				AdView adView = (AdView)this.findViewById(R.id.adView);
			    if(adView != null){
			    	AdRequest adRequest = new AdRequest.Builder().build();
				    adView.loadAd(adRequest);
			    }
			    
				// Landscape builds a row of day views in a scroll; portrait fills the pager.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					populateScroll();
				}else{
					populateFragments();
				}
			}
    	}
	}
	
	/**
	 * Builds one MenuEntry page per entry of dates, with its title. It then opens the pager on the
	 * page whose date equals day_dish_change, or today when that extra is missing or empty; with
	 * no match it stays on page 0.
	 */
	private void populateFragments(){
		titles = new String[dates.size()];
		fragments = new Vector<Fragment>();
		int index = 0;
		for(int i=0;i<dates.size();i++){
			
			// searchLunch and searchDinner return a placeholder when the selected and family menus
			// have nothing for the day, so every date gets a page.
			MenuEntry entry = MenuEntry.newInstance(searchLunch(dates.get(i)), searchDinner(dates.get(i)),dates.get(i));
			fragments.add(entry);
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			DateTime entry_date = fmt.parseDateTime(dates.get(i));
			fmt = DateTimeFormat.forPattern("dd-MM-yy");
			// getDayOfWeek gives 1 for Monday up to 7 for Sunday. A stored yyyy-MM-dd day that
			// falls on a Wednesday gets the third entry of daysofweek, a comma, then the same date
			// as dd-MM-yy.
			titles[i] = new StringBuilder(getDayOfWeekString(entry_date.getDayOfWeek())).append(",").append(fmt.print(entry_date)).toString();
			
			DateTime dt = new DateTime();
			fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			// The target date is the same on every pass; it is rebuilt each time but only compared
			// with the current entry.
			if(getIntent().getStringExtra("day_dish_change") != null && !getIntent().getStringExtra("day_dish_change").equals("")){
				dt = fmt.parseDateTime(getIntent().getStringExtra("day_dish_change"));
			}
			dt = dt.withTimeAtStartOfDay();
			// Both sides are midnight in the default zone, so only the calendar day decides the
			// match, and the last match wins. With three dates and today equal to the second,
			// index ends as 1.
			if(dt.equals(fmt.parseDateTime(dates.get(i)).withTimeAtStartOfDay())){
				index = i;
			}
		}
		
		// fragments and titles are in the same order as dates, so page i shows dates.get(i).
		adapter  = new MenuEntryPagerAdapter(getSupportFragmentManager(),fragments,titles);
	    pager.setAdapter(adapter);
	    indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		
		pager.setCurrentItem(index);
		
		// The pages are ready, so the layout's loading spinner is hidden.
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.INVISIBLE);

		LinearLayout no_menu = (LinearLayout) findViewById(R.id.no_menu);
		
		// An empty dates vector leaves no pages, so the empty state and its generate button are
		// shown instead.
		if(dates.size() == 0){
			no_menu.setVisibility(View.VISIBLE);
			Button generate = (Button) no_menu.findViewById(R.id.generate_menu_button);
			generate.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(helper.checkConex()){
						generateDialog();
					}else{
						 Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
					}
				}
			});
    	}
		
		// The title joins the menu label with the name stored in sons for the current selection
		// key.
		getSupportActionBar().setTitle(
				new StringBuilder(getResources().getString(R.string.menu_tag)).append(" ")
				.append(sons.get(selected_menu)).toString());
	}
	
	/**
	 * Landscape view: appends one inflated day view per date from yesterday onward to
	 * menu_content, filling lunch and dinner or their out state.
	 */
	private void populateScroll(){
		LinearLayout menu_content = (LinearLayout) findViewById(R.id.menu_content);
		
		// Midnight of the day before today, in the default zone.
		DateTime yesterday = new DateTime().minusDays(1).withTimeAtStartOfDay();
		
		for(int i=0; i<dates.size(); i++){
			DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
			DateTime entry_date  = fmt.parseDateTime(dates.get(i));
			// A day two days back fails both tests, yesterday passes by equality, and today and
			// later days pass by isAfter.
			if(entry_date.isAfter(yesterday) || entry_date.equals(yesterday)){
				Lunch lunch = searchLunch(dates.get(i));
				Dinner dinner = searchDinner(dates.get(i));
				
				RelativeLayout entry;
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Only a display of exactly 480 by 320 pixels uses the compact layout; any other
				// size, including 320 by 480, gets the regular one.
				if(metrics.heightPixels == 320 && metrics.widthPixels == 480){
					entry = (RelativeLayout) View.inflate(getApplicationContext(),R.layout.diary_menu_320,null);
				}else{
					entry = (RelativeLayout) View.inflate(getApplicationContext(),R.layout.diary_menu,null);
				}
			   		
		   		// A meal marked out shows the out image in place of its dishes.
		   		if(!dinner.isDinner_out()){
		   			setDinner(dinner, entry,dates.get(i));
		   		}else{
		   			dinnerOut(entry,dinner);
		   		}
		   		if(!lunch.isLunch_out()){
		   			setLunch(lunch, entry,dates.get(i)); 
		   		}else{
		   			lunchOut(entry,lunch);
		   		}
		   		TextView date = (TextView) entry.findViewById(R.id.date); 
				
				fmt = DateTimeFormat.forPattern("dd-MM-yy");
				String date_value =  new StringBuilder(getDayOfWeekString(entry_date.getDayOfWeek()))
				.append(",").append(fmt.print(entry_date)).toString();
				date.setText(date_value);

				Theme theme =this.getApplicationContext().getTheme();
		   		TypedValue styleID = new TypedValue(); 
		   		// Extra-high density screens and above get the medium text appearance and others
		   		// the small one, each only when the theme resolves it.
		   		if(metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH
		   				&& theme.resolveAttribute(android.R.attr.textAppearanceMedium, styleID, true)) { 
		   			date.setTextAppearance(this.getApplicationContext(),styleID.data);
		   		}else if(theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)) { 
		   			date.setTextAppearance(this.getApplicationContext(), styleID.data);
		   		}
		   		// setTextAppearance can also set the text color, so black is applied after it so
		   		// that it is kept.
		   		date.setTextColor(Color.BLACK);
			   
			   	menu_content.addView(entry);
			}
		}
		
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.INVISIBLE);
		
    	// In the landscape layout this id is a TextView, not the LinearLayout of the portrait
    	// layout, so the cast depends on orientation. It shows only when no day is listed.
    	TextView no_menu = (TextView) findViewById(R.id.no_menu);
    	if(menu_content.getChildCount() == 0)
    		no_menu.setVisibility(View.VISIBLE);
    	getSupportActionBar().setTitle(new StringBuilder(getResources().getString(R.string.menu_tag))
    			.append(" ").append(sons.get(selected_menu)).toString());
    	
    	HorizontalScrollView scroll = (HorizontalScrollView) findViewById(R.id.menu_scroll);
    	scroll.invalidate();
	}
	
	private Lunch searchLunch(String date){
		final String no_disp = getResources().getString(R.string.no_disp);
		// menus.get is dereferenced directly, so both selected_menu and "0" are expected as keys
		// in menus.
		Lunch lunch = menus.get(selected_menu).getLunch(date);
		if(lunch == null){
			lunch = menus.get("0").getLunch(date);
			if(lunch == null){
				lunch = new Lunch("-1", "", "", no_disp, no_disp, no_disp, 
						"", "", "", "", "", "", "", "", "", "", "", "", "", false, false, "", "", "","",false,"");
			}
		}
		// A lunch marked out is returned as found. Otherwise, a lunch with lunch1 id "0" and
		// lunch_pu "0", or an empty lunch1 id outside a school menu, is replaced by a lunch from
		// another child's menu.
		if(!lunch.isLunch_out()){
			if((lunch.getLunch1_id().equals("0") && lunch.getLunch_pu().equals("0")) 
				|| (lunch.getLunch1_id().equals("") && !lunch.isIs_school_menu())){
				// The menu of the lunch's own son_id is used only when it has a lunch for the day
				// whose lunch1 name is not empty.
				if(menus.get(lunch.getSon_id()) != null && menus.get(lunch.getSon_id()).getLunch(date) != null
						&& !menus.get(lunch.getSon_id()).getLunch(date).getLunch1_name().equals("")){
					lunch = menus.get(lunch.getSon_id()).getLunch(date);
				}else{
					// Next comes the main child's menu from the parser, and after that the
					// placeholder with id "-1".
					MenuItems aux = menus.get(son_id);
					if(aux != null && aux.getLunch(date) != null){
						lunch = aux.getLunch(date);
					}else{
						lunch = new Lunch("-1", "", "", no_disp, no_disp, no_disp, 
								"", "", "", "", "", "", "", "", "", "", "", "", "", false, false, "", "", "","",false,"");
					}					
				}
			}
		}
		return lunch;
	}
	
	/**
	 * Uses the same first two steps as searchLunch (the selected menu, then the family menu "0",
	 * then a placeholder with id "-1"), but has no further fallback by son id.
	 */
	private Dinner searchDinner(String date){
		final String no_disp = getResources().getString(R.string.no_disp);
		Dinner dinner = menus.get(selected_menu).getDinner(date);
		if(dinner == null){
			dinner = menus.get("0").getDinner(date);
			if(dinner == null){
				dinner = new Dinner("-1", "", "", no_disp, no_disp, no_disp, 
						"", "", "", "", "", "", "", "", "", "", "", "", "", false, false, "", "", "",false,"");
			}
		}
		return dinner;
	}
	
	/**
	 * Set a Dish elements
	 * @param cday String with day of the diary
	 * @param dish_id String with dish id
	 * @param dish_name String with dish name
	 * @param dish_cat String with category one digit
	 * @param dish_cat2 String with category two digits
	 * @param dish_cat3 String with category three digits
	 * @param dish_cat4 String with category four digits
	 * @param dish_layout Layout to use
	 * @param name_tv TextView for the name
	 * @param cat_iv ImageView for the category icon
	 */
	private void setDish(final String cday, final String dish_id,String dish_name,String dish_cat,String dish_cat2,
			String dish_cat3,String dish_cat4,final RelativeLayout dish_layout,TextView name_tv,ImageView cat_iv, 
			Theme theme,TypedValue styleID,DisplayMetrics metrics, Boolean lunch, Boolean school_menu){
		// Fills one dish slot with its name and category icon. Real lunch dishes also get the
		// highlight background, and real dishes get a click that opens the dish detail.
		name_tv.setText(dish_name);
		
		if(!dish_name.equals("")){
			/**
			 * Set category icon
			 */
			int icon = helper.getCategoryIcon(dish_cat2, dish_cat3); 
			if(icon == 0){
				icon = getCategorySelfIcon(dish_cat);
			}
			cat_iv.setImageResource(icon);
		
		}else{
			// An empty name marks an empty slot.
			cat_iv.setImageResource(R.drawable.category_12);
			// Hide the icon but keep the space
			cat_iv.setVisibility(View.INVISIBLE);
		}
		// Ids "" and "-1" mark the placeholder from searchLunch or searchDinner, so those slots
		// get neither the highlight nor a click.
		if(!dish_id.equals("") && !dish_id.equals("-1")){
			if(lunch && !dish_id.equals("") && !dish_id.equals("-1")){
				dish_layout.setBackgroundColor(Color.parseColor("#ffe9b2"));
			}
			dish_layout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The click also does nothing for id "0".
					if(!dish_id.equals("") && !dish_id.equals("0")){
						seeDetail(dish_id);
					}
				}
			});
		}
		
   		
   		// Text size follows screen density as in populateScroll, with black applied after the
   		// appearance.
   		if(metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH
   				&& theme.resolveAttribute(android.R.attr.textAppearanceMedium, styleID, true)) { 
   			name_tv.setTextAppearance(this.getApplicationContext(),styleID.data);
   		}else if(theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)) { 
   			name_tv.setTextAppearance(this.getApplicationContext(), styleID.data);
   		}
   		name_tv.setTextColor(Color.BLACK);
	}
	
	/**
	 * Set all the lunch TextViews and ImageViews
	 * @param lunch Lunch object to extract the information from
	 * @param rl The RelativeLayout to get the elements
	 */
	private void setLunch(Lunch lunch,RelativeLayout rl, String cday){
		
		// The theme, TypedValue and metrics are created once and shared by every setDish call for
		// this day.
		Theme theme =this.getApplicationContext().getTheme();
   		TypedValue styleID = new TypedValue();
   		DisplayMetrics metrics = getResources().getDisplayMetrics();
   		
		final TextView lunch1_name = (TextView) rl.findViewById(R.id.lunch1_dish);
       	final RelativeLayout lunch1 = (RelativeLayout) rl.findViewById(R.id.lunch1);
       	final ImageView lunch1_cat = (ImageView) rl.findViewById(R.id.lunch1_img);
		
       	final TextView lunch2_name = (TextView) rl.findViewById(R.id.lunch2_dish);
       	final RelativeLayout lunch2 = (RelativeLayout) rl.findViewById(R.id.lunch2);
       	final ImageView lunch2_cat = (ImageView) rl.findViewById(R.id.lunch2_img);
		
       	// lunch_pu "0", or a lunch1 id that is empty or "-1", shows both dishes in slots 1 and 2.
       	// Any other lunch_pu shows a single dish in slot 2: with lunch_pu "1" and lunch1 id "12",
       	// dish 1 goes to slot 2 and slot 1 becomes a label.
       	if((lunch.getLunch_pu().equals("0") || lunch.getLunch1_id().equals("")) || lunch.getLunch1_id().equals("-1")){
	       	setDish(cday,lunch.getLunch1_id(), lunch.getLunch1_name(),lunch.getLunch1_cat(),
	       			lunch.getLunch1_cat2(), lunch.getLunch1_cat3(), lunch.getLunch1_cat4(),
	       			lunch1, lunch1_name, lunch1_cat,theme,styleID,metrics,true,lunch.isIs_school_menu());
	       	
	       	setDish(cday,lunch.getLunch2_id(), lunch.getLunch2_name(),lunch.getLunch2_cat(),
	       			lunch.getLunch2_cat2(), lunch.getLunch2_cat3(), lunch.getLunch2_cat4(),
	       			lunch2, lunch2_name, lunch2_cat,theme,styleID,metrics,true,lunch.isIs_school_menu());
       	}else{
       		// lunch_pu "1" puts dish 1 in slot 2; any other value puts dish 2 there.
       		if(lunch.getLunch_pu().equals("1")){
       			setDish(cday,lunch.getLunch1_id(), lunch.getLunch1_name(),lunch.getLunch1_cat(), 
       					lunch.getLunch1_cat2(), lunch.getLunch1_cat3(), lunch.getLunch1_cat4(),
       					lunch2, lunch2_name, lunch2_cat,theme,styleID,metrics,true,lunch.isIs_school_menu());
       		}else{
       			setDish(cday,lunch.getLunch2_id(), lunch.getLunch2_name(),lunch.getLunch2_cat(),
       					lunch.getLunch2_cat2(), lunch.getLunch2_cat3(), lunch.getLunch2_cat4(), 
       					lunch2, lunch2_name, lunch2_cat,theme,styleID,metrics,true,lunch.isIs_school_menu());
       		}
       		
       		final RelativeLayout lunchContainer = (RelativeLayout) rl.findViewById(R.id.lunch);
       		if(lunch.getLunch1_id().equals("") || lunch.getLunch1_id().equals("-1")){
       			lunchContainer.findViewById(R.id.lunch1_divider).setBackgroundColor(Color.parseColor("#ffe9b2"));
       			lunch1.setBackgroundColor(Color.parseColor("#ffe9b2"));
       		}else{
       			// Slot 1 keeps the highlight and shows the unique dish label in italics, centered,
       			// with its icon hidden but still taking space.
       			lunch1.setBackgroundColor(Color.parseColor("#ffe9b2"));
	       		lunch1_name.setText(getString(R.string.unique_dish_tag));
	       		lunch1_name.setGravity(Gravity.CENTER_HORIZONTAL);
	       		
	       		ImageView unic_dish = (ImageView) rl.findViewById(R.id.lunch1_img);
	       		unic_dish.setVisibility(View.INVISIBLE);
	       		
	       		if(metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH
	       				&& theme.resolveAttribute(android.R.attr.textAppearanceMedium, styleID, true)) { 
	       			lunch1_name.setTextAppearance(this.getApplicationContext(),styleID.data);
	       		}else if(theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)) { 
	       			lunch1_name.setTextAppearance(this.getApplicationContext(), styleID.data);
	       		}
	       		lunch1_name.setTextColor(Color.BLACK);
	       		lunch1_name.setTypeface(null, Typeface.ITALIC);
       		}
       		
       	}
		final TextView lunch3_name = (TextView) rl.findViewById(R.id.lunch3_dish);
       	final RelativeLayout lunch3 = (RelativeLayout) rl.findViewById(R.id.lunch3);
       	final ImageView lunch3_cat = (ImageView) rl.findViewById(R.id.lunch3_img);
		
       	// The third dish always goes to slot 3, whatever lunch_pu says.
       	setDish(cday,lunch.getLunch3_id(), lunch.getLunch3_name(),lunch.getLunch3_cat(), 
       			lunch.getLunch3_cat2(), lunch.getLunch3_cat3(), lunch.getLunch3_cat4(),
       			lunch3, lunch3_name, lunch3_cat,theme,styleID,metrics,true,lunch.isIs_school_menu());
	}
	
	/**
	 * Set all the dinner TextViews and ImageViews
	 * @param dinner Dinner object to extract information from
	 * @param rl The RelativeLayout to get the elements
	 */
	private void setDinner(Dinner dinner,RelativeLayout rl, String cday){
		// The theme, TypedValue and metrics are created once and shared by every setDish call for
		// this day.
		Theme theme =this.getApplicationContext().getTheme();
   		TypedValue styleID = new TypedValue();
   		DisplayMetrics metrics = getResources().getDisplayMetrics();
   		
		final TextView dinner1_name = (TextView) rl.findViewById(R.id.dinner1_dish);
       	final RelativeLayout dinner1 = (RelativeLayout) rl.findViewById(R.id.dinner1);
       	final ImageView dinner1_cat = (ImageView) rl.findViewById(R.id.dinner1_img);
		
       	final TextView dinner2_name = (TextView) rl.findViewById(R.id.dinner2_dish);
       	final RelativeLayout dinner2 = (RelativeLayout) rl.findViewById(R.id.dinner2);
       	final ImageView dinner2_cat = (ImageView) rl.findViewById(R.id.dinner2_img);
		
       	// dinner_pu "0" shows both dishes. Any other value shows one dish in slot 2 (dish 1 for
       	// "1", dish 2 otherwise), and slot 1 shows the italic unique dish label with its icon
       	// hidden. Unlike setLunch, an empty or "-1" dinner1 id does not force the two-dish view.
       	if(dinner.getDinner_pu().equals("0")){
       		// Dinner slots pass false as the lunch flag, so they get no highlighted background.
       		setDish(cday,dinner.getDinner1_id(), dinner.getDinner1_name(),dinner.getDinner1_cat(), 
       				dinner.getDinner1_cat2(), dinner.getDinner1_cat3(), dinner.getDinner1_cat4(), 
       				dinner1, dinner1_name, dinner1_cat,theme,styleID,metrics,false,false);
	       	
	       	setDish(cday,dinner.getDinner2_id(), dinner.getDinner2_name(),dinner.getDinner2_cat(), 
	       			dinner.getDinner2_cat2(), dinner.getDinner2_cat3(), dinner.getDinner2_cat4(), 
	       			dinner2, dinner2_name, dinner2_cat,theme,styleID,metrics,false,false);
       	}else{
       		if(dinner.getDinner_pu().equals("1")){
       			setDish(cday,dinner.getDinner1_id(), dinner.getDinner1_name(),dinner.getDinner1_cat(), 
       					dinner.getDinner1_cat2(), dinner.getDinner1_cat3(), dinner.getDinner1_cat4(),
       					dinner2, dinner2_name, dinner2_cat,theme,styleID,metrics,false,false);
       		}else{
       			setDish(cday,dinner.getDinner2_id(), dinner.getDinner2_name(),dinner.getDinner2_cat(), 
       				dinner.getDinner2_cat2(), dinner.getDinner2_cat3(), dinner.getDinner2_cat4(),
       				dinner2, dinner2_name, dinner2_cat,theme,styleID,metrics,false,false);
       		}
       		
       		dinner1_name.setText(getString(R.string.unique_dish_tag));
       		dinner1_name.setTypeface(null, Typeface.ITALIC);
       		dinner1_name.setGravity(Gravity.CENTER_HORIZONTAL);
       		
       		final RelativeLayout dinnerContainer = (RelativeLayout) rl.findViewById(R.id.dinner);
       		
       		ImageView unic_dish = (ImageView) rl.findViewById(R.id.dinner1_img);
       		unic_dish.setVisibility(View.INVISIBLE);
       		
       		dinnerContainer.findViewById(R.id.dinner1_divider).setBackgroundColor(Color.parseColor("#ddedc1"));
       		
       		// The dinner container is passed to LayoutWrapContentUpdater.wrapContentAgain after
       		// its children changed.
       		LayoutWrapContentUpdater.wrapContentAgain(dinnerContainer, true);
       	}
       	
       	final TextView dinner3_name = (TextView) rl.findViewById(R.id.dinner3_dish);
       	final RelativeLayout dinner3 = (RelativeLayout) rl.findViewById(R.id.dinner3);
       	final ImageView dinner3_cat = (ImageView) rl.findViewById(R.id.dinner3_img);
       	// Slot 3 always shows dish 3.
       	setDish(cday,dinner.getDinner3_id(), dinner.getDinner3_name(),dinner.getDinner3_cat(), 
       			dinner.getDinner3_cat2(), dinner.getDinner3_cat3(), dinner.getDinner3_cat4(), 
       			dinner3, dinner3_name, dinner3_cat,theme,styleID,metrics,false,false);
	}
	
	
	/**
	 * Shows a meal as out. Dish 1's name and icon are set first; then the three slots, their icons
	 * and both dividers are made invisible, and a centered out image is added to the lunch or
	 * dinner container.
	 */
	private void dishOut(RelativeLayout rl, TextView name_tv, RelativeLayout dish,
			RelativeLayout dish1, RelativeLayout dish2, RelativeLayout dish3,
			View divider1, View divider2,ImageView dish1_iv, ImageView dish2_iv, ImageView dish3_iv,
			String dish_name, String dish_cat, String dish_cat2, String dish_cat3, String dish_cat4, boolean lunch){
		name_tv.setText(dish_name);
		
		
		if(!dish_name.equals("")){
			/**
			 * Set category icon
			 */
			int icon = helper.getCategoryIcon(dish_cat2, dish_cat3); 
			if(icon == 0){
				icon = getCategorySelfIcon(dish_cat);
			}
			dish1_iv.setImageResource(icon);
		}
		Theme theme =this.getApplicationContext().getTheme();
   		TypedValue styleID = new TypedValue(); 
   		DisplayMetrics metrics = getResources().getDisplayMetrics();
   		if(metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH
   				&& theme.resolveAttribute(android.R.attr.textAppearanceMedium, styleID, true)) { 
   			name_tv.setTextAppearance(this.getApplicationContext(),styleID.data);
   		}else if(theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)) { 
   			name_tv.setTextAppearance(this.getApplicationContext(), styleID.data);
   		}
		// Padding is given in dp and turned into pixels by the screen density. At density 2.0 it
		// is 10 pixels left and right and 4 top and bottom; the cast drops any fraction.
		int paddLR = (int) (5 * metrics.density);
   		int paddTB = (int) (2 * metrics.density);
   		
       	dish.setPadding(paddLR, paddTB, paddLR, paddTB);
       	
		// INVISIBLE keeps each slot's space, so the container keeps its size for the image added
		// below.
		dish1.setVisibility(View.INVISIBLE);
       	dish1_iv.setImageResource(R.drawable.category_12);
       	dish1_iv.setVisibility(View.INVISIBLE);
       	divider1.setVisibility(View.INVISIBLE);
       	
       	dish2.setVisibility(View.INVISIBLE);
       	dish2_iv.setImageResource(R.drawable.category_12);
       	dish2_iv.setVisibility(View.INVISIBLE);
       	divider2.setVisibility(View.INVISIBLE);
       	
       	dish3.setVisibility(View.INVISIBLE);
       	dish3_iv.setImageResource(R.drawable.category_12);
       	dish3_iv.setVisibility(View.INVISIBLE);
	   
       	dish3.setPadding(paddLR, paddTB, paddLR, paddTB);
       	
		// Each call adds a new image; populateScroll inflates a new day view for every date, so
		// each view gets one.
		ImageView img  = new ImageView(getApplicationContext());
		img.setImageResource(R.drawable.out_img);
		img.setScaleType(ScaleType.CENTER_INSIDE);
		RelativeLayout.LayoutParams params = 
	            new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.FILL_PARENT, 
	                RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		img.setLayoutParams(params);
       	if(lunch){
       		RelativeLayout lunchContainer = (RelativeLayout) rl.findViewById(R.id.lunch);
       		lunchContainer.addView(img);
       	}else{
       		RelativeLayout dinnerContainer = (RelativeLayout) rl.findViewById(R.id.dinner);
       		dinnerContainer.addView(img);
       	}
	}
	
	/**
	 * Hide the lunch dishes and show the out image
	 * @param lunch Lunch object to extract the information from
	 * @param rl The RelativeLayout to get the elements
	 */
	private void lunchOut(RelativeLayout rl,Lunch lunch){
		
		// Collects the lunch slot views of one day view and hands them to dishOut with lunch1's
		// name and categories.
		final RelativeLayout lunch_layout = (RelativeLayout) rl.findViewById(R.id.lunch);
		
       	final RelativeLayout lunch1 = (RelativeLayout) rl.findViewById(R.id.lunch1);
       	final ImageView lunch1_iv = (ImageView) rl.findViewById(R.id.lunch1_img);
       	final View divider1 = rl.findViewById(R.id.lunch1_divider);
       	
       	final RelativeLayout lunch2 = (RelativeLayout) rl.findViewById(R.id.lunch2);
       	final ImageView lunch2_iv = (ImageView) rl.findViewById(R.id.lunch2_img);
       	final View divider2 = rl.findViewById(R.id.lunch2_divider);

       	final RelativeLayout lunch3 = (RelativeLayout) rl.findViewById(R.id.lunch3);
       	final ImageView lunch3_iv = (ImageView) rl.findViewById(R.id.lunch3_img);
       	
       	TextView lunch1_name = (TextView) rl.findViewById(R.id.lunch1_dish);
       	
       	dishOut(rl, lunch1_name, lunch_layout, lunch1, lunch2, lunch3, divider1, divider2, lunch1_iv, 
       			lunch2_iv, lunch3_iv,
       			lunch.getLunch1_name(), lunch.getLunch1_cat(), lunch.getLunch1_cat2(), lunch.getLunch1_cat3(),
       			lunch.getLunch1_cat4(),true);
	}
	
	/**
	 * Hide the dinner dishes and show the out image
	 * @param dinner Dinner object to extract information from
	 * @param rl The RelativeLayout to get the elements
	 */
	private void dinnerOut(RelativeLayout rl,Dinner dinner){
		// Collects the dinner slot views of one day view and hands them to dishOut with dinner1's
		// name and categories.
		final RelativeLayout dinner_layout = (RelativeLayout) rl.findViewById(R.id.dinner);
		
       	final RelativeLayout dinner1 = (RelativeLayout) rl.findViewById(R.id.dinner1);
       	final ImageView dinner1_iv = (ImageView) rl.findViewById(R.id.dinner1_img);
       	final View divider1 = rl.findViewById(R.id.dinner1_divider);
       	
       	final RelativeLayout dinner2 = (RelativeLayout) rl.findViewById(R.id.dinner2);
       	final ImageView dinner2_iv = (ImageView) rl.findViewById(R.id.dinner2_img);
       	final View divider2 = rl.findViewById(R.id.dinner2_divider);

       	final RelativeLayout dinner3 = (RelativeLayout) rl.findViewById(R.id.dinner3);
       	final ImageView dinner3_iv = (ImageView) rl.findViewById(R.id.dinner3_img);
       	
       	TextView dinner1_name = (TextView) rl.findViewById(R.id.dinner1_dish);
       	
       	dishOut(rl, dinner1_name, dinner_layout, dinner1, dinner2, dinner3, divider1, divider2, dinner1_iv,
       			dinner2_iv, dinner3_iv,
       			dinner.getDinner1_name(), dinner.getDinner1_cat(), dinner.getDinner1_cat2(), dinner.getDinner1_cat3(),
       			dinner.getDinner1_cat4(),false);
	}
	
	
	private void seeDetail(String id){
		// The detail request URL is built here and passed to DishDetail together with the id and a
		// menu flag set to true.
		String url = getString(R.string.base_url)+"t3=d,9&id="+id+"&lang="+helper.getLang()+"&cmd-app="+
	   	 			helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		Intent i = new Intent(getApplicationContext(), DishDetail.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("url",url);
		i.putExtra("id", id);
		i.putExtra("menu", true);
		startActivity(i);
	}
	
	/**
	 * Gets the category id from the resource
	 * @param cat String with the category
	 * @return Integer with the resource
	 */
	private int getCategorySelfIcon(String cat){
		// getIdentifier returns 0 when no drawable with that name exists.
		return getResources().getIdentifier("category_"+cat,
			   "drawable", getApplicationContext().getPackageName());
	}
	
	private String getDayOfWeekString(int day){
		// Joda numbers days from 1 for Monday to 7 for Sunday, so day-1 indexes daysofweek from 0.
		// The array is read in Monday-first order and needs at least seven entries.
		return getResources().getStringArray(R.array.daysofweek)[day-1];
	}
	
	/**
	 * Set the side menu and all its items
	 */
	private void setMenu(){
		/**
		 * Create a new left menu
		 */
		menuDrawer = new MenuDrawerManager(this,MenuDrawer.MENU_DRAG_WINDOW);
		menuDrawer.setContentView(R.layout.pager_menu);
		// The layout without sons is used while sons_ids is null or empty, as on the first call
		// from onCreate.
		if(sons_ids == null || sons_ids.isEmpty()){
			menuDrawer.setMenuView(R.layout.sidemenu_menu_no_sons);
		}else{
			menuDrawer.setMenuView(R.layout.sidemenu_menu);
		}
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setIcon(R.drawable.side_menu);
		
		/**
		 * Set all the click actions for the items
		 */
		View v = findViewById(R.id.home);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.menu);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.dishes);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.list);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.help);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.profile);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.coupon);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.generate_menu);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.menu_options);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.nutricionist);
		v.setOnClickListener(this);
		
		// upload_menu is wired only when sons_ids has entries, the case that uses sidemenu_menu.
		if(sons_ids != null && !sons_ids.isEmpty()){
			v = findViewById(R.id.upload_menu);
			v.setOnClickListener(this);
		}
		// The first start peeks the drawer once. The preference is set to false right away, so
		// later starts and later setMenu calls skip the peek.
		boolean first = helper.getPreferences().getBoolean("first", true);
		if(first){
			menuDrawer.getMenuDrawer().peekDrawer();
			helper.savePreferencesValue("first", false);
		}
	}
	
	/**
	 * Add the sons options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Kept so newParseMenu and addSonsSubmenu can reach the items later.
		this.menu = menu;
		
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
			// In portrait TODAY has order 0 and SONS order 1. In landscape TODAY is not added and
			// SONS has order 0, so every item index shifts by one.
			this.menu.addSubMenu(0, SONS, 1,"").setIcon(R.drawable.kids);
			// TODAY shows the calendar drawable for today's day of the month and moves the pager
			// to today.
			this.menu.add(0,TODAY,0,"").setIcon(getIconDay()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			addSonsSubmenu(1);
			// Index 2 (portrait) also adds OUT and EVALUATION, which both read the pager's current
			// page.
			addOptionsSubmenu(2);
		}else{
			this.menu.addSubMenu(0, SONS, 0, "").setIcon(R.drawable.kids);
			addSonsSubmenu(0);
			addOptionsSubmenu(1);
		}
		
		// Returning true lets the menu be shown.
		return true;
	}

	/**
	 * Fills the sons submenu at item index i: the familiar entry with id 0, added only once, then
	 * each parsed son not already present, under its numeric id.
	 */
	private void addSonsSubmenu(int i){
		SubMenu submenu = menu.getItem(i).getSubMenu();
		if(!familiarAdded){
			// Id 0 goes through the default branch of onOptionsItemSelected, which selects "0".
			submenu.add(0,0,0,getResources().getString(R.string.familiar_tag));
			MenuItem subMenuItem = submenu.getItem();
			subMenuItem.setIcon(R.drawable.kids);
			subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			familiarAdded=true;
		}
		// The parsed sons not in the submenu yet: ParserMenu adds them only when the menu already exists.
		for(String id : sons.keySet()){
			// Each key becomes an int item id. The key "0" is skipped because the familiar entry
			// already stands for it, and findItem prevents duplicates when this runs more than
			// once. A key that is not a number makes Integer.parseInt throw NumberFormatException.
			if(!id.equals("0") && submenu.findItem(Integer.parseInt(id)) == null){
				submenu.add(0, Integer.parseInt(id), 0, sons.get(id));
			}
			sonsAdded = true;
		}
		if(sonsAdded && sons.isEmpty()){
			menu.getItem(i).setEnabled(false);
		}
	}
	
	/**
	 * Adds the options submenu with order i and then reads it back with getItem(i). This relies on
	 * the orders chosen in onCreateOptionsMenu matching the item positions.
	 */
	private void addOptionsSubmenu(int i){
		this.menu.addSubMenu(0, OPTIONS, i,"").setIcon(R.drawable.menu);
		SubMenu submenu = menu.getItem(i).getSubMenu();
		MenuItem subMenuItem = submenu.getItem();
		subMenuItem.setIcon(R.drawable.menu);
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		submenu.add(0, GENERATE, 0, getResources().getString(R.string.generate_menu_tag));
		if(!sons_ids.isEmpty()){
			submenu.add(0, UPLOAD, 0,getResources().getString(R.string.upload_menu));
		}
		submenu.add(0, LIST, 0, getResources().getString(R.string.generate_list));
		// OUT and EVALUATION are added only for index 2, that is in portrait, where the pager has
		// pages.
		if(i == 2){
			submenu.add(0, OUT, 0,getResources().getString(R.string.out_tag));
			submenu.add(0, EVALUATION, 0,getResources().getString(R.string.evaluation_tag));
		}
		
		submenu.add(0,MENU_OPTIONS,0,getResources().getString(R.string.menu_options_tag));
	}
	
	/**
	 * The actions after selection an option from the menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		    // Fixed ids are matched first. Any other id, meaning the familiar entry or a child,
		    // falls through to default.
		    switch (item.getItemId()) {
		    case SONS:
		    	break;
		    case TODAY:
		    	// The pager moves to the last date equal to today at midnight, or to page 0 when
		    	// no date matches.
		    	int index = 0;
		    	DateTime dt = new DateTime();
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
				dt = dt.withTimeAtStartOfDay();
				for(int i=0;i<dates.size();i++){
					if(dt.equals(fmt.parseDateTime(dates.get(i)).withTimeAtStartOfDay())){
						index = i;
					}
				}
				// The pager is there once the menu is parsed.
				if(pager != null)
					pager.setCurrentItem(index);
				break;
		    case OPTIONS:
	    		break;
	    	case GENERATE:
	    	   	 if(helper.checkConex()){
					generateDialog();
				}else{
					 Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
				}
		    	break;
	    	case UPLOAD:
	    		// Upload uses sons, sons_ids and schools from the last parse.
	    		helper.uploadMenu(sons, sons_ids, schools);
		    	break;
	    	case LIST:
	    		if(helper.checkConex()){
			    	// The shopping list date selection opens only with a connection.
			    	Intent i = new Intent(this,DateSelection.class);
			    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	startActivity(i);
	    		}else{
	    			Toast.makeText(getApplicationContext(),getString(R.string.no_available), Toast.LENGTH_SHORT).show();
	    		}
		    	break;
	    	case OUT:
	    		// With no days there is nothing to mark.
	    		if(!showing && !dates.isEmpty()){
	    			outDialog();
	    			showing = true;
	    		}
		    	break;
	    	case EVALUATION:
	    		if(!dates.isEmpty())
	    			startActivity(new Intent(this,MenuEvaluation.class).putExtra("cday", dates.get(pager.getCurrentItem())));
		    	break;
	    	case MENU_OPTIONS:
	    		Intent i = new Intent(this,PagerProfile.class);
	    		// Opens PagerProfile on page 0.
	    		i.putExtra("selected_page", 0);
	    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
	    		break;
		    case android.R.id.home:
		    	// The home button toggles the side drawer, whose icon setMenu sets.
		    	menuDrawer.toggleMenu();
		    	break;
		    default:
		    	// Choosing the entry already shown does nothing more. Any other id restarts the
		    	// activity with it as selected_menu; picking a son with id 12 from the family view
		    	// sends "12".
		    	if(!selected_menu.equals(Integer.toString(item.getItemId()))){
		    		Intent intent = new Intent(this,PagerMenu.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("selected_menu", Integer.toString(item.getItemId()));
					startActivity(intent);
		    	}
		    	// The default branch returns the result of super instead of true.
		    	return super.onOptionsItemSelected(item);
		    }
		    return true;
		}

	/**
	 * Set the actions when selecting an item from the side menu
	 */
	@Override
	public void onClick(View v) {
		// The drawer is closed first for every item, including items that do nothing else.
		menuDrawer.closeMenu();
		
		switch (v.getId()) {
		case R.id.home:
			Intent intent = new Intent(this,Home.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.dishes:
			Intent intent2 = new Intent(this,Dishes.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent2);
			break;
		case R.id.list:
			Intent intent3 = new Intent(this,ShoppingList.class);
			intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent3);
			break;
		case R.id.help:
			Intent intent4 = new Intent(this,Help.class);
			intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent4);
			break;
		case R.id.profile:
			Intent intent5 = new Intent(this,PagerProfile.class);
			intent5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent5);
			break;
		case R.id.coupon:
			if(helper.checkConex()){
				// The coupon page opens in CustomWebView with coupon_url and needs a connection.
				Intent intent6 = new Intent(getApplicationContext(),CustomWebView.class);
				intent6.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent6.putExtra("url", getString(R.string.coupon_url));
				startActivity(intent6);		
			}else{
				 Toast.makeText(getApplicationContext(),getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			}
			break;
		// The entry for this screen only closes the drawer.
		case R.id.menu:
			menuDrawer.closeMenu();
			break;
		case R.id.generate_menu:
			if(helper.checkConex()){
				generateDialog();
			}else{
				 Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.upload_menu:
	   	 // Upload is refused with the no_function toast when there are no sons or no connection.
	   	 if(!sons_ids.isEmpty() && helper.checkConex()){
       		helper.uploadMenu(sons, sons_ids, schools);
	   	 }else{
	   		 Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
	   	 }
		 break;
		case R.id.menu_options:
    		Intent i = new Intent(getApplicationContext(),PagerProfile.class);
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		i.putExtra("selected_page", 0);
    		startActivity(i);
			break;
			case R.id.nutricionist:
				if(helper.checkConex()){
					// The nutritionist page opens in CustomWebView with nutricionist_url and needs
					// a connection.
					Intent i2 = new Intent(getApplicationContext(),CustomWebView.class);
					i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i2.putExtra("url", getString(R.string.nutricionist_url));
					startActivity(i2);
				}else{
					Toast.makeText(getApplicationContext(),getString(R.string.no_available), Toast.LENGTH_SHORT).show();
				}

				break;
		default:
			break;
		}		
	}

	/**
	 * Returns the current selection key: "0" for the family menu or a son id.
	 */
	public String getSelectedMenu(){
		return selected_menu;
	}
	/**
	 * Show a dialog with the menu generation options
	 */
	private void generateDialog(){
		// The listener is set before the dialog exists. It runs only after a helper result, by
		// which time generateDialog has been assigned below.
		helper.setListener(new ResultsListener() {
			
			@Override
			public void onResultsSucceeded(Object result) {
				generateDialog.dismiss();
				
			}
		});
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.menu_validation, null);
		
		LinearLayout options = (LinearLayout) layout.findViewById(R.id.options);
		
		// messages comes from the last parsed reply; without it a single generate button is shown.
		if(messages != null){
			JSONArray validations = messages.optJSONArray("familiar_menu");
			final int values_count = validations.length();
			// familiar_menu is read in pairs. An entry at i whose text is not "null" is followed
			// by the object at i+1, whose name labels the button and whose action picks the call.
			// With four entries the loop handles index 0 with the object at 1, then index 2 with
			// the object at 3. An entry reading "null" advances i by one only.
			for(int i=0;i<values_count;i++){
				if(!validations.optString(i).equals("null")){
					final int index = i;
					View new_option =  inflater.inflate(R.layout.menu_option, null);
					Button do_option = (Button) new_option.findViewById(R.id.do_option);
					do_option.setText(messages.optJSONArray("familiar_menu").optJSONObject(i+1).optString("name"));
					do_option.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// An action containing c,14 uploads the menu; any other action
							// generates one for the main son and school.
							if(messages.optJSONArray("familiar_menu").optJSONObject(index+1)
									.optString("action").contains("c,14")){
								helper.uploadMenu(sons, sons_ids, schools);
							}else{
								helper.generateMenu(sons, son_id, school_id);
							}
						}
					});
					options.addView(new_option);
					// Together with the loop increment, this skips the object just used.
					i+=1;
				}
			}
		}else{
			
			View new_option =  inflater.inflate(R.layout.menu_option, null);
			Button do_option = (Button) new_option.findViewById(R.id.do_option);
			do_option.setText(getString(R.string.generate_menu_tag));
			do_option.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					helper.generateMenu(sons, son_id, school_id);
				}
			});
			options.addView(new_option);
			
		}
		
		builder.setView(layout);
		
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton){
				dialog.dismiss();
	        }
		});
		
		// Kept in the field so the helper listener can dismiss it.
		generateDialog = builder.create();
		generateDialog.show();
	}
	
	/**
	 * Shows a two-choice dialog that marks lunch and dinner of the current page's day as out,
	 * starting from the family menu's flags.
	 */
	private void outDialog(){
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));
			alt_bld.setTitle(getResources().getString(R.string.out_tag));
			checked = new boolean[2];
			// Reads the family menu "0" for the current page's date; a lunch and a dinner are
			// expected there for that day.
			Dinner dinner_aux = menus.get("0").getDinner(dates.get(pager.getCurrentItem()));
			Lunch lunch_aux = menus.get("0").getLunch(dates.get(pager.getCurrentItem()));
			checked[0] = lunch_aux.isLunch_out();
			checked[1] = dinner_aux.isDinner_out();
			alt_bld.setMultiChoiceItems(getResources().getStringArray(R.array.out_options), checked,
			    new DialogInterface.OnMultiChoiceClickListener() {
			       public void onClick(DialogInterface dialog, int which,
			                       boolean isChecked) {                                    
			           // The dialog toggles entries of checked in place: index 0 is lunch and 1 is
			           // dinner.
			           checked[which] = isChecked;            
			       }
			});
			
			alt_bld.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The choice is sent only when online.
					if(helper.checkConex()){
						doOutUpdate();
					}else{
						 Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
					}
				}
			});
			alt_bld.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			AlertDialog alert = alt_bld.create();
			
			alert.show();
			// showing is cleared on any dismissal, whether by either button or by going back.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					showing = false;
				}
			});
	}
	
	/**
	 * Sends the out flags for the current page's date. Both flags are always sent; with checked
	 * {true, false} the URL carries lunch_out=1 and dinner_out=0.
	 */
	private void doOutUpdate(){
		
		String url = getString(R.string.base_url)+"t3=m,8&cday="+dates.get(pager.getCurrentItem());

		if(checked[0]){
			url+="&lunch_out=1";
		}else{
			url+="&lunch_out=0";
		}
		
		if(checked[1]){
			url+="&dinner_out=1";
		}else{
			url+="&dinner_out=0";
		}
		
		url+="&lang="+helper.getLang()+"&cmd-app="+
   	 			helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		
		AQuery aq = new AQuery(this);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// The reply returns to the public method parseOutUpdate, which AQuery finds by name.
		cb.handler(this, "parseOutUpdate").url(url).type(JSONObject.class);
		AjaxCallback.setSSF(helper.getSSL());
	   	aq.auth(helper.getAuthHandle()).ajax(cb);
	}
	
	/**
	 * A null reply does nothing. Any other reply restarts the activity on the same day through
	 * day_dish_change, which populateFragments uses to pick the page; the change_done toast
	 * appears only when data.status.code is OK.
	 */
	public void parseOutUpdate(String url, JSONObject json, AjaxStatus status){
		if(json != null){
			if(json.optJSONObject("data") != null && json.optJSONObject("data").optJSONObject("status").optString("code").equals("OK")){
				Toast.makeText(getApplicationContext(),getResources().getString(R.string.change_done), Toast.LENGTH_SHORT).show();
			}
			Intent i = new Intent(this,PagerMenu.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("day_dish_change", dates.get(pager.getCurrentItem()));
			startActivity(i);
		}
	}
	
	private int getIconDay(){
		DateTime now = new DateTime();
		
		// The drawable name is calendar_ followed by the day of the month, 1 to 31; getIdentifier
		// gives 0 when no such drawable exists.
		return getResources().getIdentifier("calendar_"+now.getDayOfMonth(),
				   "drawable", getApplicationContext().getPackageName());
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Pairs with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		
		WoopraManager woopra = new WoopraManager(helper);
		// A screen event is sent on every start, including the restarts after rotation, a child
		// change or an out update.
		woopra.sendEvent("Menu Screen", "Menu Screen");
	}

	@Override
	public void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
