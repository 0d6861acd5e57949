/*
 * Shows the user's dishes as a paged list fetched from the server, with category, favorite and
 * text filters, a server-side search, per-dish quick actions and a side drawer for navigation.
 * Loading always goes through a timestamp check: getLastUpdated asks the server for its last
 * change, checkLastUpdated or checkLastUpdatedSearch compares that with a locally stored stamp,
 * and then getDishes or getSearch either forces a fresh request or accepts a cached reply.
 * parseDishes appends each page to all_items, and applyFilters derives the visible items from it.
 * Two footers share the list bottom: the added and server_added flags track which is attached, and
 * searched suppresses both after a server search. AQuery calls the parse methods back by name.
 */
package com.belnero.prod.menuterraneus.dishes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.actionbarsherlock.widget.SearchView;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.adapters.DishesAdapter;
import com.belnero.prod.menuterraneus.adapters.SpinnerCategoryAdapter;
import com.belnero.prod.menuterraneus.help.CustomWebView;
import com.belnero.prod.menuterraneus.help.Help;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;
import com.belnero.prod.menuterraneus.home.Home;
import com.belnero.prod.menuterraneus.menu.PagerMenu;
import com.belnero.prod.menuterraneus.profile.PagerProfile;
import com.belnero.prod.menuterraneus.quickactions.QuickAction;
import com.belnero.prod.menuterraneus.quickactions.QuickActionGrid;
import com.belnero.prod.menuterraneus.quickactions.QuickActionWidget;
import com.belnero.prod.menuterraneus.shoppinglist.ShoppingList;
import com.belnero.prod.menuterraneus.sidemenu.MenuScrollView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.simonvt.widget.MenuDrawer;
import net.simonvt.widget.MenuDrawerManager;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click listener for every drawer entry and the favorite toggle, the query
 * listener for the action bar search view, and the row click listener of the list.
 */
public class Dishes extends SherlockActivity implements View.OnClickListener, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener{
	
	private SearchView searchView;
	/**
	 * The spinner reports its initial selection once during setup. This flag swallows that call so
	 * it neither clears the lists nor overwrites the saved category.
	 */
	private boolean first = true;
	private Helper helper;
	/**
	 * Favorite-only filter toggle. It is persisted as "favorite_dishes" so it can be restored when
	 * returning from the detail screen.
	 */
	private boolean fav = false;
	private ImageView fav_img;
	/**
	 * Rows currently shown and handed to the adapter, derived from all_items by the filters or
	 * replaced by server search results. The parseSet handlers index into it with index_clicked.
	 */
	public List<JSONObject> items;
	private ListView dishes;
	/**
	 * Ids parallel to items, used by addItems and addItemsSearch to skip a dish already present.
	 */
	private List<String> items_id;
	/**
	 * Every dish loaded so far across pages. It stays null until the first parseDishes, so several
	 * paths test it to know whether data has arrived.
	 */
	private List<JSONObject> all_items;
	private List<String> all_items_id;
	/**
	 * Recreated on each parse and passed to every adapter built afterwards.
	 */
	private AQuery listAq;
	private DishesAdapter adapter;
	private ProgressBar progress;
	private MenuDrawerManager menuDrawer;
	private Spinner category_spinner;
	private String[] categories;
	private String[] category_icons;
	private Menu menu;
	/**
	 * True while the expanded search view is in the action bar. The SEARCH item toggles it, and
	 * the magnifier icon handler resets it.
	 */
	private boolean search = false;
	/**
	 * Used both as the menu item id and in the switch of onOptionsItemSelected.
	 */
	private static final int SEARCH = 0;
	/**
	 * The "more dishes" paging footer. The added flag records whether it is attached to the list.
	 */
	private View foot;
	private boolean added = false;
	/**
	 * Set when the footer requests another page and cleared when parseDishes handles the reply.
	 * While it is set, further footer taps send nothing.
	 */
	private boolean updating = false;
	/**
	 * Page number sent with the list request. At 0, parseDishes starts fresh lists; above 0, it
	 * appends.
	 */
	private int page = 0;
	private TextView no_dishes;
	/**
	 * Spinner position, which is also the index into categories and category_icons. doSearch
	 * treats 0 and -1 as no category.
	 */
	private int category_selected = 0;
	/**
	 * Whether the server search footer is visible. That footer is attached once and afterwards
	 * only shown or hidden, while the paging footer is really added and removed.
	 */
	private boolean server_added = false;
	private QuickActionWidget mBar;
	private QuickAction qa_favorite;
	private QuickAction qa_plato_unico;
	private String search_query;
	/**
	 * Set by doSearch and cleared by parseSearch. parseLastUpdate reads it to decide whether a
	 * timestamp reply belongs to a search or to the paged list.
	 */
	private boolean serverSearch = false;
	private View server_search;
	private List<JSONObject> favorite;
	private List<JSONObject> active;
	/**
	 * Current query text, "" when none. It is persisted as "search_input" on every change.
	 */
	private String search_input = "";
	/**
	 * True once server search results have replaced items. While it is true, applyFilters attaches
	 * neither footer.
	 */
	private boolean searched = false;
	/**
	 * List position restored after a load. getDishes sets it to the last loaded index before
	 * fetching a further page. For example, with 20 dishes loaded it becomes 19, so the list stays
	 * where the user tapped the footer.
	 */
	private int actual = 0;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before the content view exists, and setMenu sets it on
		// the next line.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		helper = new Helper(this);
		// Sets the content view through the drawer manager, so every findViewById below depends on
		// it running first.
		setMenu();
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		// categories and category_icons are parallel arrays indexed by spinner position. doSearch
		// sends category_icons[position] as the category parameter.
		categories = getResources().getStringArray(R.array.categories);
		category_icons = getResources().getStringArray(R.array.category_icons);
		category_spinner = (Spinner) findViewById(R.id.categories);
		category_spinner.setAdapter(new SpinnerCategoryAdapter(this, R.layout.category_spinner,categories));
		category_spinner.setOnItemSelectedListener(new org.holoeverywhere.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(org.holoeverywhere.widget.AdapterView<?> parent, View view,
					int position, long id) {
				// Every real selection drops the old filter lists, clears the server-search state
				// and refilters from all_items.
				if(!first){
					if(active != null){
						active.clear();
					}
					if(favorite != null){
						favorite.clear();
					}
					category_selected = position;
					searched = false;
					// Before the first page arrives there are no lists to filter. parseDishes
					// applies the category chosen meanwhile.
					if(all_items != null){
						applyFilters(false);
					}
					helper.savePreferencesValue("category_selected", category_selected);
				}else{
					first = false;
				}
			}

			@Override
			public void onNothingSelected(org.holoeverywhere.widget.AdapterView<?> parent) {
			}
		});
		// Must run before any adapter is built, since each DishesAdapter receives mBar,
		// qa_favorite and qa_plato_unico.
		createActions();
		// A fresh entry resets the saved category, favorite toggle and query. Coming back from the
		// detail screen keeps them: the favorite toggle is read back here, before the first
		// applyFilters, and parseDishes restores the rest.
		if(!getIntent().getBooleanExtra("back_from_detail", false)){
			helper.savePreferencesValue("category_selected", 0);
			helper.savePreferencesValue("favorite_dishes", fav);
			helper.savePreferencesValue("search_input", "");
		}else{
			fav = helper.getPreferences().getBoolean("favorite_dishes", false);
		}
		fav_img = (ImageView)findViewById(R.id.favorite);
		fav_img.setOnClickListener(this);
		// Stays disabled until a page has arrived, because the favorite toggle calls applyFilters,
		// which needs the lists.
		fav_img.setEnabled(false);
		// Online, the server timestamp is checked first. Offline, getDishes(false) goes straight
		// to the request that accepts a cached reply up to a week old.
		if(helper.checkConex()){
			getLastUpdated();
		}else{
			getDishes(false);
		}
		dishes = (ListView) findViewById(R.id.disheslist);
		dishes.setFooterDividersEnabled(false);
		progress = (ProgressBar)findViewById(R.id.progressbar);
		no_dishes = (TextView)findViewById(R.id.no_dishes);
		
		// Look up the AdView as a resource and load a request.
	    AdView adView = (AdView) this.findViewById(R.id.adView);
	    // Requests a banner ad for the ad view in the layout.
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}
	
	private void setMenu(){
		// Drag mode of the side menu
		menuDrawer = new MenuDrawerManager(this, MenuDrawer.MENU_DRAG_WINDOW);
		// The dishes layout becomes the drawer's content, and the side menu layout becomes its
		// sliding panel.
		menuDrawer.setContentView(R.layout.dishes);
		menuDrawer.setMenuView(R.layout.sidemenu_dishes);
		MenuScrollView msv = (MenuScrollView) menuDrawer.getMenuView();
		msv.setOnScrollChangedListener(new MenuScrollView.OnScrollChangedListener() {
	            @Override
	            public void onScrollChanged() {
	                // Redraws the drawer while the menu content scrolls.
	                menuDrawer.getMenuDrawer().invalidate();
	            }
	        });
		
		// Every drawer entry is handled in onClick, which first closes the drawer.
		findViewById(R.id.home).setOnClickListener(this);
		findViewById(R.id.menu).setOnClickListener(this);
		findViewById(R.id.dishes).setOnClickListener(this);
		findViewById(R.id.list).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.profile).setOnClickListener(this);
		findViewById(R.id.coupon).setOnClickListener(this);
		findViewById(R.id.new_dish).setOnClickListener(this);
		findViewById(R.id.deleted_dishes).setOnClickListener(this);
		findViewById(R.id.nutricionist).setOnClickListener(this);
		
		// Read from a preference, not the spinner's first flag, so the drawer peeks only on the
		// very first launch.
		boolean firstLaunch = helper.getPreferences().getBoolean("first", true);
    	if(firstLaunch){
    		menuDrawer.getMenuDrawer().peekDrawer();
    		helper.savePreferencesValue("first", false);
    	}
		
	}
	
	/**
	 * Rebuilds the adapter and picks which footer to show. With search false, items is recomputed
	 * from all_items by category and then by favorite. With search true, the server search results
	 * already in items are kept. For example, with 40 dishes loaded and a category that matches
	 * 12, 12 < 40 holds, so the paging footer is dropped and the server search footer is offered.
	 * With no filter narrowing, the paging footer comes back.
	 */
	private void applyFilters(boolean search){
		Vector<String> categories = helper.getCategories(category_selected);
		if(!search){
			// The helper may return a different list object. That is why a new adapter is built
			// below instead of notifying the old one.
			items = helper.checkCategories(categories, items, all_items);
			items = helper.filterFavorite(fav, false, items, all_items);
		}
		if((items.size() < all_items.size()) && !searched){
				if(added){
					dishes.removeFooterView(foot);
					added = false;
				}
				if(!server_added){
					if(server_search == null){
						createFooterSearch();
						dishes.addFooterView(server_search);
					}
					server_search.setVisibility(View.VISIBLE);
					server_added = true;
				}
				no_dishes.setVisibility(View.INVISIBLE);
		}else{
			// The server search footer stays visible while a query is typed, even when the filters
			// no longer narrow the list.
			if(server_added && !searched && search_input.equals("")){
				server_search.setVisibility(View.INVISIBLE);
				server_added = false;
			}
			if(items.size() > 0){
				// The paging footer is reattached only if neither footer is present. A list with
				// no rows shows the empty message instead.
				if(!searched && !added && !server_added){
					if(foot == null){
						createFooterView();
					}
					dishes.addFooterView(foot);
					added = true;
				}
				no_dishes.setVisibility(View.INVISIBLE);
			}else{
				no_dishes.setVisibility(View.VISIBLE);
			}
		}
		adapter = new DishesAdapter(this, helper, R.id.dish_name, items, listAq, qa_favorite, qa_plato_unico, mBar);
		dishes.setAdapter(adapter);
		// On return from the detail screen, the saved query is typed back into a new search view
		// and applied to the new adapter.
		if(getIntent().getBooleanExtra("back_from_detail", false)){
			if(!helper.getPreferences().getString("search_input", "").equals("")){
				String search_input = helper.getPreferences().getString("search_input", "");
				this.search_input = search_input;
				createSearchView();
				openSearchView();
				searchView.setQuery(search_input, true);
				adapter.getFilter().filter(search_input);
			}
		}
		fav_img.setEnabled(true);
	}
	
	/**
	 * Asks the server for its last-update stamp. AQuery invokes parseLastUpdate on this object by
	 * name with the url, JSON and status arguments, so that method must stay public and keep its
	 * name and signature.
	 */
	private void getLastUpdated(){
		AQuery aq = new AQuery(this);
		String url = getString(R.string.base_url)+"t3=d,22&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseLastUpdate").url(url).type(JSONObject.class);
		// The SSL socket factory is set globally before each request in this class.
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}
	
	/**
	 * serverSearch picks the path: the plain paged list or a pending server search whose URL is
	 * already in search_query. Without a stamp (a failed request or a reply without data) the
	 * week-long cache, or else the server, answers.
	 */
	public void parseLastUpdate(String url, JSONObject json,  AjaxStatus status) {
		// When "updated" is absent, optString yields "". That value fails to parse in the check
		// methods and so forces a fresh request.
		if(json != null && json.optJSONObject("data") != null){
			String last_updated = json.optJSONObject("data").optString("updated");
			if(!serverSearch){
				checkLastUpdated(last_updated);
			}else{
				checkLastUpdatedSearch(last_updated);
			}
		}else if(!serverSearch){
			getDishes(false);
		}else{
			getSearch(false);
		}
	}
	
	/**
	 * Chooses between a fresh and a cached list request by comparing the stored local stamp with
	 * the server stamp. The deleted-dishes view keeps its own stamp, so refreshing one list does
	 * not mark the other as current.
	 */
	private void checkLastUpdated(String last_updated){
		// Checking when data was stored and when was updated last time
		String updated;
		if(getIntent().getBooleanExtra("deleted", false)){
			updated = helper.getPreferences().getString("dishes_deleted_updated", "");
		}else{
			updated = helper.getPreferences().getString("dishes_updated", "");
		}
		boolean error = false;
		// This pattern must match the one getDishes uses when it stores the stamp, or every
		// comparison falls into the parse-failure path.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date upd = new Date();
		Date last_upd = new Date();
		try {
			last_upd = formatter.parse(last_updated);
			upd = formatter.parse(updated);
		} catch (ParseException e) {
			// No date stored
			error = true;
			// With no stamp stored yet, the parse fails and a fresh request is forced. The error
			// flag keeps the code below from sending a second request.
			getDishes(true); // First load, need connection
		}
		if(!error){
			if(helper.checkConex()){
				// A server stamp later than the local one means data changed since the last fetch,
				// so the cache is bypassed.
				if(upd.before(last_upd)){
					getDishes(true);
				}else{
					getDishes(false);
				}
			}else{ // No connection
				AQuery aq = new AQuery(this);
				// Getting the cached file
				String url = getString(R.string.base_url)+"t3=d,3&page="+Integer.toString(page)+(getIntent().getBooleanExtra("deleted", false)?"&active=2":"")+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
				File json = aq.getCachedFile(url);
				if(json != null){ // Cached file found
					String aux = helper.readCachedFile(json);
					JSONObject object = null;
					try {
						object = new JSONObject(aux);
					} catch (JSONException e) {
					}
					// If the cached text is not valid JSON, the object stays null and parseDishes
					// closes the screen with a message.
					parseDishes("", object, null);
				}else{ // No file in cache
					// Offline with nothing cached, the screen closes and tells the user nothing is
					// available.
					finish();
					Toast.makeText(this, getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Same decision as checkLastUpdated, but for search_query. It reads the list stamp
	 * "dishes_updated", which getSearch also writes, so a refreshed search marks the normal list
	 * as current too.
	 */
	private void checkLastUpdatedSearch(String last_updated){
		// Checking when data was stored and when was updated last time
		String updated = helper.getPreferences().getString("dishes_updated", "");
		boolean error = false;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date upd = new Date();
		Date last_upd = new Date();
		try {
			last_upd = formatter.parse(last_updated);
			upd = formatter.parse(updated);
		} catch (ParseException e) {
			// No date stored
			getSearch(true);
			error = true; // First load, need connection
		}
		if(!error){
			if(helper.checkConex()){
				if(upd.before(last_upd)){
					getSearch(true);
				}else{
					getSearch(false);
				}
			}else{ // No connection
				AQuery aq = new AQuery(this);
				// The offline lookup uses the URL doSearch stored, so it finds only a reply saved
				// under that exact query and filter.
				String url = search_query;
				File json = aq.getCachedFile(url);
				if(json != null){ // Cached file found
					String aux = helper.readCachedFile(json);
					JSONObject object = null;
					try {
						object = new JSONObject(aux);
					} catch (JSONException e) {
					}
					parseSearch("", object, null);
				}else{ // No file in cache
					finish();
					Toast.makeText(this, getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	private void getDishes(boolean refresh){
		if(page>0){
			// Remembers where the next page will start, for the setSelection in parseDishes.
			actual = all_items.size()-1;
		}
		AQuery aq = new AQuery(this);
		String url;
		// The current time is stored as the local stamp before the request goes out, under the
		// key checkLastUpdated reads for the same list.
		if(refresh){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date date = new Date();
			String dishes_updated = formatter.format(date);
			if(getIntent().getBooleanExtra("deleted", false)){
				helper.savePreferencesValue("dishes_deleted_updated", dishes_updated);
			}else{
				helper.savePreferencesValue("dishes_updated", dishes_updated);
			}
		}
		
		// The page number selects which slice the server returns. parseDishes appends the slice
		// when page is above 0.
		url = getString(R.string.base_url)+"t3=d,3&page="+Integer.toString(page);
		if(getIntent().getBooleanExtra("deleted", false)){
			getSupportActionBar().setTitle(getString(R.string.deleted_dishes));
			// The deleted-dishes view requests a different set of dishes and retitles the action
			// bar.
			url+="&active=2"; 
		}
		
		url+="&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		if(refresh){
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			// The refresh path sends a request with expire(-1) and no fileCache flag.
			cb.handler(this, "parseDishes").url(url).expire(-1).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}else{
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			// The cached path accepts a file-cached reply up to 1000*60*60*24*7 = 604,800,000 ms,
			// one week, which still fits in an int.
			cb.handler(this, "parseDishes").url(url).expire(1000*60*60*24*7).fileCache(true).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}
	}
	
	/**
	 * Builds the server search URL from the query, the list kind and either the category or the
	 * favorite flag. It stores the URL in search_query so the timestamp check, the fresh or cached
	 * request and the offline cache lookup all use the same key.
	 */
	private void doSearch(String query){
		serverSearch = true;
		setSupportProgressBarIndeterminateVisibility(true);
		String url = getString(R.string.base_url);
		// An empty query omits the search parameter and sends only the other filters.
		if(query.equals("")){
			url+="t3=d,21";
		}else{
			url+="t3=d,21&search="+Uri.encode(query);
		}
		if(!getIntent().getBooleanExtra("deleted", false)){
			url +="&active=1";
		}else{
			url +="&active=2";
		}
		// A chosen category sends its category_icons entry and no favorite parameter. Only with no
		// category is the favorite flag sent. For example, position 3 adds cat=category_icons[3].
		if(category_selected != -1 && category_selected != 0){
			url += "&cat="+category_icons[category_selected]+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		}else{
			url += "&favorite="+(fav?"1":"0")+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		}
		search_query = url;
		if(helper.checkConex()){
			// Routed back through parseLastUpdate, which sees serverSearch set and calls
			// checkLastUpdatedSearch.
			getLastUpdated();
		}else{
			getSearch(false);
		}
	}
	
	/**
	 * Mirrors getDishes for search_query. A refresh writes the current time as "dishes_updated",
	 * whichever list is open.
	 */
	private void getSearch(boolean refresh){
		if(refresh){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date date = new Date();
			String dishes_updated = formatter.format(date);
				helper.savePreferencesValue("dishes_updated", dishes_updated);
		}
		AQuery aq = new AQuery(this);
		if(refresh){
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.handler(this, "parseSearch").url(search_query).expire(-1).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}else{
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.handler(this, "parseSearch").url(search_query).expire(1000*60*60*24*7).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}
	}
	
	/**
	 * Clears serverSearch first, so later timestamp replies go back to the list path, and removes
	 * both footers. The results replace items only, leaving all_items with the paged list.
	 * searched is set before applyFilters(true), which keeps these rows and adds no footer. For
	 * example, 40 loaded dishes and 5 matches leave items at 5 and all_items at 40.
	 */
	public void parseSearch(String url, JSONObject json,  AjaxStatus status){
		serverSearch = false;
		setSupportProgressBarIndeterminateVisibility(false);
		if(server_added){
			server_search.setVisibility(View.INVISIBLE);
			server_added = false;
		}
		if(added){
			dishes.removeFooterView(foot);
			added = false;
		}
		// optString yields "" when "data" is missing. A search reply carries an array under
		// "data", unlike the list reply, which has an object with "rows".
		if((json != null) && (!json.optString("data").equals(""))){
			JSONArray data_array = json.optJSONArray("data");
			addItemsSearch(data_array);
			listAq = new AQuery(this);
			adapter = new DishesAdapter(this, helper, R.id.dish_name, items, listAq, qa_favorite, qa_plato_unico, mBar);
			dishes.setSelection(actual);
			searched = true;
			applyFilters(true);
		}else{
			// No results, or a failed reply, leaves the current rows and shows the empty message.
			no_dishes.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Handles one list page, whether fresh or from cache. A null reply closes the screen. Rows are
	 * appended and filtered. An empty page means there are no more, so the paging footer goes
	 * away. On return from the detail screen, the saved favorite, category and query are reapplied
	 * after the first filter pass.
	 */
	public void parseDishes(String url, JSONObject json,  AjaxStatus status){
		if(json == null){ // No file in cache
			Toast.makeText(this, getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			finish();
		}else{
			if(page == 0){
				// Page 0 starts every list anew, so a reload does not stack on old rows.
				items = new ArrayList<JSONObject>();
				items_id = new ArrayList<String>();
				all_items = new ArrayList<JSONObject>();
				all_items_id = new ArrayList<String>();
			}
			if(json.optJSONObject("data").optJSONArray("rows").length()>0){
				addItems(json.optJSONObject("data").optJSONArray("rows"));
				listAq = new AQuery(this);
				adapter = new DishesAdapter(this, helper, R.id.dish_name, items, listAq, qa_favorite, qa_plato_unico, mBar);
				updating = false;
				// The paging footer is attached only if neither footer is present, keeping at most
				// one at the list bottom.
				if(!added && !server_added){
					createFooterView();
					dishes.addFooterView(foot);
					added = true;
				}
				dishes.setAdapter(adapter);
				dishes.setTextFilterEnabled(true);
				dishes.setOnItemClickListener(this);
				fav_img.setEnabled(true);
				// Recomputes items from all_items with the current category and favorite, then
				// rebuilds the adapter.
				applyFilters(false);
				if(getIntent().getBooleanExtra("back_from_detail", false)){
					fav = helper.getPreferences().getBoolean("favorite_dishes", false);
					if(fav){
						fav_img.setImageResource(R.drawable.favorite_active);
					}else{
						fav_img.setImageResource(R.drawable.favorite_inactive);
					}
					// Setting the spinner position can report a selection, and that runs the
					// spinner listener's refilter.
					category_selected = helper.getPreferences().getInt("category_selected", 0);
					category_spinner.setSelection(category_selected);
					if(!helper.getPreferences().getString("search_input", "").equals("")){
						String search_input = helper.getPreferences().getString("search_input", "");
						this.search_input = search_input;
						createSearchView();
						openSearchView();
						search  = true;
						searchView.setQuery(search_input, true);
					}
				}
				// Puts the list back where paging started, or at 0 on the first page.
				dishes.setSelection(actual);
				progress.setVisibility(View.INVISIBLE);
				no_dishes.setVisibility(View.INVISIBLE);
			}else{
				if(added){
					dishes.removeFooterView(foot);
					added = false;
				}
				// An empty page is the end of the list. The paging footer is removed so it cannot
				// request further pages.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_more_dishes), Toast.LENGTH_SHORT).show();
				updating = false;
				progress.setVisibility(View.INVISIBLE);
				if(items.size() == 0){
					no_dishes.setVisibility(View.VISIBLE);
				}
			}
		}

	}
	
	/**
	 * Builds the paging footer. Its tap requests the next page through the timestamp check.
	 */
	private void createFooterView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		foot = inflater.inflate(R.layout.more_dishes, null);
		TextView text =  (TextView) foot.findViewById(R.id.textView1);
		text.setText(getResources().getString(R.string.more_dishes));
		foot.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Paging only runs when no filter narrows the list. A filtered list offers the
				// server search footer instead.
				if(items.size() == all_items.size()){
					if(helper.checkConex()){
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(100);
						if(!updating){
							updating = true;
							// The page is advanced before the request, so getDishes asks for the
							// next page and parseDishes appends it.
							page++;
							getLastUpdated();
						}
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		});
	}
	
	/**
	 * Builds the server search footer. A tap sends the current query, which may be empty, to
	 * doSearch.
	 */
	private void createFooterSearch() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		server_search = inflater.inflate(R.layout.search_server, null);
		server_search.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
					if(helper.checkConex()){
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(100);
						doSearch(search_input);
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
					}
			}
			
		});
	}
	
	/**
	 * Builds the quick action grid shared with every adapter. The order of addQuickAction sets the
	 * positions the listener switches on: 0 is delete or restore, 1 is share, 2 is favorite, 3 is
	 * the single-dish flag.
	 */
	private void createActions(){
		mBar = new QuickActionGrid(this,4);
		// qa_favorite and qa_plato_unico are kept in fields because each DishesAdapter receives
		// them.
		qa_favorite = new QuickAction(this, R.drawable.favorite_active, getResources().getString(R.string.qa_favorite));
		qa_plato_unico = new QuickAction(this, R.drawable.unico_active, getResources().getString(R.string.unique_dish_tag));
		if(!getIntent().getBooleanExtra("deleted", false)){
			// The first action deletes in the normal view and restores in the deleted view. Both
			// send the same request built below.
			mBar.addQuickAction(new QuickAction(this, R.drawable.eliminar_quick, getResources().getString(R.string.qa_delete)));
		}else{
			mBar.addQuickAction(new QuickAction(this, R.drawable.recuperar_quick, getResources().getString(R.string.qa_restore)));
		}
		mBar.addQuickAction(new QuickAction(this, R.drawable.share_quick, getResources().getString(R.string.qa_share)));
		mBar.addQuickAction(qa_favorite);
		mBar.addQuickAction(qa_plato_unico);
		mBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener(){

			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				if(position == 0){
					if(helper.checkConex()){
						// Each action reads the dish stored through setSelected_object and sends
						// its current value. The server reply supplies the new value.
						String active = getSelected_object().optString("active");
						String url = getString(R.string.base_url);
						// A user_id of "0" selects one endpoint and any other value selects
						// another, for each of the three toggles.
						if(getSelected_object().optString("user_id").equals("0")){
							url += "t3=d,19&id=";
						}else{
							url += "t3=d,17&id=";
						}
						url += getSelected_object().optString("id")+"&active="+active+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
						deleteDialog(url);
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
					}
				}else if(position == 2){
					if(helper.checkConex()){
						String favorite = getSelected_object().optString("favorite");
						String url = getString(R.string.base_url);
						if(getSelected_object().optString("user_id").equals("0")){
							url += "t3=d,20&id=";
						}else{
							url += "t3=d,18&id=";
						}
						url += getSelected_object().optString("id")+"&favorite="+favorite+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
						doFavorite(url);
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
					}
				}else if(position == 1){
					if(helper.checkConex()){
						// Sharing uses only the dish name and id, but still requires a connection,
						// with its own offline message.
						helper.shareDish(getSelected_object().optString("name"), getSelected_object().optString("id"));
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
					}
				}else if(position == 3){
					if(helper.checkConex()){
						String plato_unico = getSelected_object().optString("plato_unico");
						String url = getString(R.string.base_url);
						if(getSelected_object().optString("user_id").equals("0")){
							url += "t3=d,30&id="+getSelected_object().optString("id")+"&plato_unico="+plato_unico+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
						}else{
							url += "t3=d,31&id="+getSelected_object().optString("id")+"&plato_unico="+plato_unico+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
						}
						doPlatoUnico(url);
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
					}
				}
			}

		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes items, the filtered list, so the detail screen opens the dish actually
		// shown in that row.
		String url = getString(R.string.base_url)+"t3=d,9&id="+items.get(position).optString("id")+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();			
		Intent intent = new Intent(this, DishDetail.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("url", url);
		intent.putExtra("id", items.get(position).optString("id"));
		intent.putExtra("deleted", getIntent().getBooleanExtra("deleted", false));
		// Tells the detail screen a filter was narrowing the list.
		if(items.size() < all_items.size()){
			intent.putExtra("filtering", true);
		}
		startActivity(intent);
	}
	
	/**
	 * Asks for confirmation, worded for delete or restore by list kind. Only the positive button
	 * sends the request.
	 */
	private void deleteDialog(final String url){
		String msg;
		if(getIntent().getBooleanExtra("deleted", false)){
			msg = getResources().getString(R.string.restore_dish);
		}else{
			msg = getResources().getString(R.string.delete_dish);
		}
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));
        builder.setTitle(getResources().getString(R.string.atention))
        .setMessage(msg)
        .setCancelable(false)
        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	doActive(url);
            }
        })
        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Sends the active toggle. AQuery calls parseSetActive by name with the reply.
	 */
	private void doActive(String url){
		AQuery aq = new AQuery(this);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseSetActive").url(url).type(JSONObject.class);
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}
	
	/**
	 * Sends the favorite toggle. AQuery calls parseSetFavorite by name with the reply.
	 */
	private void doFavorite(String url){
		AQuery aq = new AQuery(this);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseSetFavorite").url(url).type(JSONObject.class);
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}
	
	/**
	 * Sends the single-dish toggle. AQuery calls parseSetPlatoUnico by name with the reply.
	 */
	private void doPlatoUnico(String url){
		AQuery aq = new AQuery(this);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseSetPlatoUnico").url(url).type(JSONObject.class);
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}
	
	/**
	 * Writes the server's new active value into the dish at index_clicked, shows the reply label
	 * and any status message, then takes the dish off the lists, because a deleted or restored
	 * dish no longer belongs in the current view.
	 */
	public void parseSetActive(String url, JSONObject json,  AjaxStatus status){
		if((json != null) && (json.optJSONObject("data") != null)){
			JSONObject aux = items.get(getIndex_clicked());
			aux.remove("active");
			try {
				aux.put("active", json.optJSONObject("data").optString("value"));
			} catch (JSONException e) {
			}
			items.set(getIndex_clicked(), aux);
			if(!search_input.equals("")){ // Keep search if It is active
				// The text filter is reapplied so the rows still match the typed query.
				adapter.getFilter().filter(search_input); 
			}
			String label = json.optJSONObject("data").optString("lbl");
			Toast.makeText(getApplicationContext(), label, Toast.LENGTH_SHORT).show();
			String stat = json.optJSONObject("data").optString("status");
			if(!stat.equals("")){
				helper.msgDialog(stat);
			}
			boolean deleted = false;
			// Removes only the first dish in all_items whose id matches. An items entry is removed
			// only when its match sits at the same index i. The applyFilters below then rebuilds
			// items from all_items. For example, removing a match at index 4 of 40 leaves 39.
			for(int i = 0; i < all_items.size();i++){
				if(deleted == false){ // Only delete one(first) coincidence
					if(all_items.get(i).optString("id").equals(getSelected_object().optString("id"))){
						deleted=true;
						all_items.remove(i); // Removing from global list
					}
					if(i < items.size() && items.get(i).optString("id").equals(getSelected_object().optString("id"))){
						items.remove(i); // Removing from local list
					}
				}
			}
			applyFilters(false);
			dishes.setSelection(getIndex_clicked());
		}

	}
	
	/**
	 * Writes the server's new favorite value into the dish at index_clicked. addItems puts the
	 * same JSONObject into items and all_items, so the change is visible to the favorite filter
	 * that applyFilters runs next.
	 */
	public void parseSetFavorite(String url, JSONObject json,  AjaxStatus status){
		if((json != null) && (json.optJSONObject("data") != null)){
			JSONObject aux = items.get(getIndex_clicked());
			aux.remove("favorite");
			try {
				aux.put("favorite", json.optJSONObject("data").optString("value"));
			} catch (JSONException e) {
			}
			items.set(getIndex_clicked(), aux);
			adapter.notifyDataSetChanged();
			applyFilters(false);
			// applyFilters builds a fresh adapter with no text filter, so the query is reapplied
			// afterwards.
			if(!search_input.equals("")){ // Keep search if It is active
				adapter.getFilter().filter(search_input); 
			}
			String label = json.optJSONObject("data").optString("lbl");
			Toast.makeText(getApplicationContext(), label, Toast.LENGTH_SHORT).show();
			dishes.setSelection(getIndex_clicked());
		}
	}
	
	/**
	 * Same update as parseSetFavorite, for the single-dish field.
	 */
	public void parseSetPlatoUnico(String url, JSONObject json,  AjaxStatus status){
		if((json != null) && (json.optJSONObject("data") != null)){
			JSONObject aux = items.get(getIndex_clicked());
			aux.remove("plato_unico");
			try {
				aux.put("plato_unico", json.optJSONObject("data").optString("value"));
			} catch (JSONException e) {
			}
			items.set(getIndex_clicked(), aux);
			adapter.notifyDataSetChanged();
			applyFilters(false);
			if(!search_input.equals("")){ // Keep search if It is active
				adapter.getFilter().filter(search_input); 
			}
			String label = json.optJSONObject("data").optString("lbl");
			Toast.makeText(getApplicationContext(), label, Toast.LENGTH_SHORT).show();
			dishes.setSelection(getIndex_clicked());
		}
	}
	/**
	 * Same update pattern, for the precooked field.
	 */
	public void parseSetPrecooked(String url, JSONObject json,  AjaxStatus status){
		if((json != null) && (json.optJSONObject("data") != null)){
			JSONObject aux = items.get(getIndex_clicked());
			aux.remove("precooked");
			try {
				aux.put("precooked", json.optJSONObject("data").optString("value"));
			} catch (JSONException e) {
			}
			items.set(getIndex_clicked(), aux);
			adapter.notifyDataSetChanged();
			applyFilters(false);
			if(!search_input.equals("")){ // Keep search if It is active
				adapter.getFilter().filter(search_input); 
			}
			String label = json.optJSONObject("data").optString("lbl");
			Toast.makeText(getApplicationContext(), label, Toast.LENGTH_SHORT).show();
			dishes.setSelection(getIndex_clicked());
		}
	}
	
	/**
	 * Appends a page to both lists and skips ids already present in each, checking each list
	 * separately. For example, rows a, b, a add a and b once. contains scans the whole id list, so
	 * each row costs time in proportion to the number already loaded.
	 */
	private void addItems(JSONArray dishes){
		if(dishes != null){
			for(int i = 0; i < dishes.length(); i++){
				if(!items_id.contains(dishes.optJSONObject(i).optString("id"))){
					items.add(dishes.optJSONObject(i));
					items_id.add(dishes.optJSONObject(i).optString("id"));
				}
				if(!all_items_id.contains(dishes.optJSONObject(i).optString("id"))){
					all_items.add(dishes.optJSONObject(i));
					all_items_id.add(dishes.optJSONObject(i).optString("id"));
				}
			}
		}
	}
	
	private void addItemsSearch(JSONArray dishes){
		// Search results replace the visible list entirely. all_items is left alone, so clearing
		// the search can rebuild from it.
		items.clear();
		items_id.clear();
		if(dishes != null){
			for(int i = 0; i < dishes.length(); i++){
				if(!items_id.contains(dishes.optJSONObject(i).optString("id"))){
					items.add(dishes.optJSONObject(i));
					items_id.add(dishes.optJSONObject(i).optString("id"));
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Any tap routed here closes the drawer first.
		menuDrawer.closeMenu();
		Intent intent;
		switch (v.getId()) {
		case R.id.favorite:
			// The toggle is persisted before refiltering, so a trip to the detail screen keeps it.
			fav = !fav;
			if(fav){
				fav_img.setImageResource(R.drawable.favorite_active);
			}else{
				fav_img.setImageResource(R.drawable.favorite_inactive);
			}
			helper.savePreferencesValue("favorite_dishes", fav);
			applyFilters(false);
			break;
		case R.id.list:
			intent = new Intent(this, ShoppingList.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.help:
			intent = new Intent(this, Help.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.home:
			intent = new Intent(this, Home.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.menu:
			intent = new Intent(this, PagerMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.dishes:
			// From the normal list, this entry does nothing. From the deleted view, it opens the
			// normal list.
			if(getIntent().getBooleanExtra("deleted", false)){
				intent = new Intent(this, Dishes.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;
		case R.id.new_dish:
			if(helper.checkConex()){
				intent = new Intent(this, DishDetailEdit.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_new_dish), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.deleted_dishes:
			// Opens the deleted-dishes view only from the normal list, using the "deleted" extra
			// that selects endpoints and stamps throughout.
			if(!getIntent().getBooleanExtra("deleted", false)){
				intent = new Intent(this, Dishes.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("deleted", true);
				startActivity(intent);
			}
			break;
			
		case R.id.nutricionist: // Nutritionist's landing page
			if(helper.checkConex()){
				intent = new Intent(getApplicationContext(), CustomWebView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("url", getString(R.string.nutricionist_url));
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.coupon:
			if(helper.checkConex()){
				intent = new Intent(getApplicationContext(), CustomWebView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("url", getString(R.string.coupon_url));
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.profile:
			intent = new Intent(this, PagerProfile.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		
	}
	
	/**
	 * The view is always expanded and has no submit button, so every keystroke arrives in
	 * onQueryTextChange.
	 */
	private void setupSearchView(SearchView mSearchView) {
	    mSearchView.setIconifiedByDefault(false);
	    mSearchView.setSubmitButtonEnabled(false);
	    mSearchView.setOnQueryTextListener(this);
	    mSearchView.setFocusable(true);
	    mSearchView.setQueryHint(Html.fromHtml("<font color='#FFFFFF'>Buscador de recetas</font>"));
	}

	/**
	 * The query is saved on every change so it survives a trip to the detail screen. An empty
	 * query shows the whole list again and brings back the paging footer. Any text filters locally
	 * and offers the server search.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		search_input = newText;
		helper.savePreferencesValue("search_input", search_input);
		if (TextUtils.isEmpty(newText)) {
			dishes.clearTextFilter();
			adapter.getFilter().filter("");
			// The paging footer returns only if neither footer is attached and there are rows to
			// page after.
			if(!added && !server_added && items.size() > 0){
				dishes.addFooterView(foot);
				added = true;
			}
			no_dishes.setVisibility(View.INVISIBLE);
		} else {
			adapter.getFilter().filter(newText);
			no_dishes.setVisibility(View.INVISIBLE);
			if(added){
				dishes.removeFooterView(foot);
				added = false;
			}
			// The server search footer is attached once and later only shown, so a typed query can
			// always be sent to the server.
			if(!server_added){
					if(server_search == null){
						createFooterSearch();
						dishes.addFooterView(server_search);
					}
					server_search.setVisibility(View.VISIBLE);
					server_added = true;
			}
			added = false;
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the default handling, since filtering already happens
		// as the user types.
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.new_dish, menu);
		// The menu is kept in a field because the search methods add and remove items on it later.
		this.menu = menu;
		// The search item is added in code with id SEARCH, not taken from the inflated menu
		// resource.
		this.menu.add(0, SEARCH, 0, "")
	    	.setIcon(R.drawable.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(this.menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		Intent intent;
		boolean ret = false;
		switch (item.getItemId()) {
	    case android.R.id.home:
	    	ret = true;
	    	// The action bar home button opens and closes the side drawer.
	    	menuDrawer.toggleMenu();
	        break;
	    case R.id.new_dish:
	    	ret = true;
	    	if(helper.checkConex()){
				intent = new Intent(this, DishDetailEdit.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_new_dish), Toast.LENGTH_SHORT).show();
			}
			break;
	    case SEARCH:
	    	ret = true;
	    	// The search filters the lists, which exist once the first page arrives.
	    	if(all_items == null){
	    		break;
	    	}
	    	// A new search view is built on each press, which replaces the listeners of the
	    	// previous one.
	    	createSearchView();
	    	if(!search){
	    		openSearchView();
	    	}else{
	    		// When search is already open, this press closes it: the filter is cleared, the
	    		// keyboard hidden, the paging footer restored and the server search footer hidden.
	    		menu.removeItem(SEARCH);
	    		dishes.clearTextFilter();
		    	adapter.getFilter().filter("");
		    	InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				inputMethodManager
						.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				if(!added && !server_added){
					dishes.addFooterView(foot);
					added = true;
				}
				if(server_added){
					server_search.setVisibility(View.INVISIBLE);
					server_added = false;
				}
		        no_dishes.setVisibility(View.INVISIBLE);
	    	}
	    	search = !search; // Search button was pressed
	    	// Closing the view clears the list filter and the query and removes the search item.
	    	searchView.setOnCloseListener(new SearchView.OnCloseListener(){

				@Override
				public boolean onClose() {
					dishes.clearTextFilter();
					menu.removeItem(SEARCH);
					search_input = "";
					return false;
				}
	    		
	    	});
	        break;
	    default:
	    	ret = super.onOptionsItemSelected(item);
	    }
	   
	    return ret;
	}
	
	/**
	 * Creates the search view. A tap on its magnifier icon resets all search state: it clears the
	 * saved query, puts the plain search icon back and rebuilds the list from all_items through
	 * applyFilters(false). With searched cleared there, the footers are offered again.
	 */
	private void createSearchView(){
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.findViewById(R.id.abs__search_mag_icon).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				search  = false;
				searched = false;
				search_input = "";
				helper.savePreferencesValue("search_input", search_input);
	    		menu.removeItem(SEARCH);
	    		menu.add(0, SEARCH, 0, "").setIcon(R.drawable.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	dishes.clearTextFilter();
		    	adapter.getFilter().filter("");
		    	no_dishes.setVisibility(View.INVISIBLE);
				// This adapter is replaced at once by the one applyFilters builds from items.
				adapter = new DishesAdapter(Dishes.this, helper, R.id.dish_name, all_items, listAq, qa_favorite, qa_plato_unico, mBar);
				applyFilters(false);
			}
			
		});
		setupSearchView(searchView);
	}
	
	/**
	 * Shows the search view as an action bar item, forces the keyboard up and focuses the field.
	 * It then removes the plain search icon so only one search entry appears. It needs menu, so
	 * onCreateOptionsMenu must have run.
	 */
	private void openSearchView(){
		menu.add("Search")
	        .setIcon(R.drawable.abs__ic_search)
	        .setActionView(searchView)
	        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    	searchView.requestFocusFromTouch();
    	menu.removeItem(SEARCH);
	}

	public int getIndex_clicked() {
		return index_clicked;
	}

	public void setIndex_clicked(int index_clicked) {
		this.index_clicked = index_clicked;
	}

	/**
	 * Position in items that the parseSet handlers overwrite and scroll back to.
	 */
	private int index_clicked;
	
	public JSONObject getSelected_object() {
		return selected_object;
	}

	public void setSelected_object(JSONObject selected_object) {
		this.selected_object = selected_object;
	}

	/**
	 * Dish whose id and current values the quick actions send.
	 */
	private JSONObject selected_object;
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Analytics tracking starts each time the screen becomes visible, and a screen event is
		// sent with it.
		EasyTracker.getInstance(this).activityStart(this);
		
		WoopraManager woopra = new WoopraManager(this.helper);
		woopra.sendEvent("Dishes Screen", "Dishes Screen");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Pairs with the activityStart call in onStart.
		EasyTracker.getInstance(this).activityStop(this);
	}
}
