/*
 * Shows the user's profile as five swipeable pages inside a side drawer, loading the data from the
 * server or from AQuery's file cache. On creation the drawer is built, the starting page is read
 * from the intent and, when a connection exists, the server's profile update stamp is fetched
 * first. checkLastUpdated compares that stamp with the locally stored one and calls getProfile
 * with or without a forced refresh. parseProfile fills the shared son, school and country fields,
 * then setFragments builds the pages from them and attaches the adapter, title indicator and ad.
 * Drawer clicks either start other screens or jump to a page by index.
 */
package com.belnero.prod.menuterraneus.profile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.dishes.Dishes;
import com.belnero.prod.menuterraneus.help.CustomWebView;
import com.belnero.prod.menuterraneus.help.Help;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;
import com.belnero.prod.menuterraneus.home.Home;
import com.belnero.prod.menuterraneus.menu.PagerMenu;
import com.belnero.prod.menuterraneus.shoppinglist.ShoppingList;
import com.belnero.prod.menuterraneus.sidemenu.MenuScrollView;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.simonvt.widget.MenuDrawer;
import net.simonvt.widget.MenuDrawerManager;

import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * @class: Pager de los perfiles
 * @description: Pager que muestra todos los perfiles disponibles (opciones de menú, propio, permitir acceso, hijos y cambiar password)
 */
public class PagerProfile extends SherlockFragmentActivity implements View.OnClickListener{

	/**
	 * Assigned only in setFragments, so it stays null until a profile response has been parsed.
	 */
	private ViewPager pager;

	private TitlePageIndicator indicator;

	private PagerAdapter adapter;

	/**
	 * The order pages are added sets the indices used by selected_page and onClick: 0 menu
	 * options, 1 own profile, 2 couple, 3 sons, 4 password.
	 */
	private List<Fragment> fragments;
	private Fragment ownProfile;
	private Fragment couple;
	private Fragment sonsProfile;
	private Fragment password;
	private Fragment menuOptions;

	/**
	 * Filled in parseProfile with each country value as the key and its JSON key as the value, the
	 * reverse of the server's layout.
	 */
	private HashMap<String, String> countries;
	/**
	 * Son id to name; sons_ids holds the reverse, so two sons sharing a name leave only the last
	 * id under that name.
	 */
	private HashMap<String, String> sons;
	private HashMap<String, String> sons_ids;
	private HashMap<String, String> schools;
	/**
	 * One Son per row of son_rows, in server order; handed to the menu options, own profile and
	 * sons pages.
	 */
	private ArrayList<Son> sons_vector;

	private String default_son_id;
	private String no_sons;

	private Helper helper;

	// Menu
	private MenuDrawerManager menuDrawer;

	/**
	 * Index of the page shown first; 1, the own profile page, when the intent carries no
	 * selected_page extra.
	 */
	private int selected_page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new Helper(this, this);

		// The drawer goes first because it installs the content layout that every later
		// findViewById relies on.
		setMenu();		
		
		if(getIntent() != null) {
			selected_page = getIntent().getIntExtra("selected_page", 1);
		}

		// Online, the server stamp decides whether to refresh; offline, getProfile(false) takes
		// its cached-request branch.
		if(helper.checkConex()){
			getLastUpdated();
		}else {
			getProfile(false);
		}
	}

	/*
	 * @description: Obtiene el timestamp de la última actualización del perfil
	 */
	private void getLastUpdated() {
		AQuery aq = new AQuery(this);

		// Same base URL and app keys as the profile request but a different t3 value; the answer's
		// data.updated field carries the stamp.
		String profile_url = getString(R.string.base_url) + "t3=u,20&lang=" + helper.getLang() + "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();

		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseLastUpdate").url(profile_url).type(JSONObject.class);
		cb.setSSF(helper.getSSL());

		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	/*
	 * @description: Callback de getLastUpdated
	 */
	public void parseLastUpdate(String url, JSONObject json, AjaxStatus status) {
		if(json != null){
			// The stamp must be in yyyy-MM-dd HH:mm:ss form to be compared in checkLastUpdated.
			String last_updated = json.optJSONObject("data").optString("updated");

			checkLastUpdated(last_updated);
		}else {
			// The stamp request failed: the profile is loaded as when offline.
			getProfile(false);
		}
	}

	/*
	 * @description: Comprueba si el perfil ha sido actualizado en el servidor más recientemente que en local
	 */
	@SuppressLint("SimpleDateFormat")
	private void checkLastUpdated(String last_updated) {
		// An empty stored stamp, as before any refresh has run, fails to parse below and so forces
		// a refresh.
		String updated = helper.getPreferences().getString("profile_update", "");
		// Recogemos la última fecha de actualización local del perfil
		boolean error = false;

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date upd = new Date();
		Date last_upd = new Date();

		// If either stamp fails to parse, a refreshed fetch is made at once and the comparison
		// below is skipped.
		try {
			last_upd = formatter.parse(last_updated);
			upd = formatter.parse(updated);
		} catch (ParseException ex) {
			error = true;
			getProfile(true);
		}
		if(!error) {
			if(helper.checkConex()) {
				// With a local stamp two hours older than the server's, upd is before last_upd and
				// the profile is fetched again; equal stamps take the non-refresh branch.
				if(upd.before(last_upd)) {
					getProfile(true);
				}else {
					getProfile(false);
				}
			}else {
				// Reached when the connection drops between the stamp request and here, so the
				// cached profile file is read directly instead of requested.
				AQuery aq = new AQuery(this);

				// This is the exact URL getProfile requests with fileCache(true), so getCachedFile
				// finds the file that request stored.
				String menu_url = getString(R.string.base_url) + "t3=u,4&lang=" + helper.getLang() + "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
				File json = aq.getCachedFile(menu_url);

				if(json != null) {
					String aux = helper.readCachedFile(json);
					JSONObject object = null;
					try {
						object = new JSONObject(aux);
					} catch (JSONException e) {}			
					// A file that is not valid JSON leaves object null, and parseProfile then
					// shows the unavailable toast and closes the screen.
					parseProfile("", object, null);
				}
			}
		}
	}

	/*
	 * @description: Asigna los fragments al pager
	 * @param: profile: JSONObject con los datos del perfil
	 */
	@SuppressLint("DefaultLocale")
	private void setFragments(JSONObject profile){
		// Rebuilt on every parse, so each new response replaces all five pages.
		fragments = new Vector<Fragment>();
		HashMap<Integer, String> pu_lunch = new HashMap<Integer, String>();
		HashMap<Integer, String> pu_dinner = new HashMap<Integer, String>();

		JSONObject weekdaysMenu = profile.optJSONObject("pu_weekdays_menu");

		String pu = "";

		// Lunch and dinner lists are matched by position; the loop follows the lunch length, and a
		// shorter dinner array gives empty strings from optString.
		if(weekdaysMenu != null) {
			for(int i = 0; i < weekdaysMenu.optJSONArray("lunch").length(); i++) {
				pu_lunch.put(i, weekdaysMenu.optJSONArray("lunch").optString(i));
				pu_dinner.put(i, weekdaysMenu.optJSONArray("dinner").optString(i));
			}

			pu = weekdaysMenu.optString("PU");
		}
		
		// The showDialog intent extra, false when absent, is passed on only to the menu options
		// page.
		menuOptions = MenuOptions.newInstance(profile.optString("cooking_skills"), profile.optString("activity"), profile.optString("weekdays_menu"), pu, pu_lunch, pu_dinner, sons_vector, getIntent().getBooleanExtra("showDialog", false));
		fragments.add(menuOptions);

		ownProfile = OwnProfile.newInstance(profile.optString("name"), profile.optString("birth"), profile.optString("email"), profile.optString("cp"), profile.optString("country"), profile.optString("cooking_skills"), profile.optString("activity"), profile.optString("weekdays_menu"), countries, sons_vector);
		fragments.add(ownProfile);

		// With no couple object the page is still created with an empty name and email, so there
		// are always five pages and the drawer indices stay valid.
		if(profile.optJSONObject("couple") != null){
			couple = Couple.newInstance(profile.optJSONObject("couple").optString("name"), profile.optJSONObject("couple").optString("email"));
		}else {				
			couple = Couple.newInstance("", "");
		}
		fragments.add(couple);

		sonsProfile = Sons.newInstance(sons_vector, default_son_id, profile.optString("cp"), no_sons);
		fragments.add(sonsProfile);

		password = ChangePassword.newInstance();
		fragments.add(password);

		pager = (ViewPager)findViewById(R.id.pager);
		// Page titles come from the profile_titles array, taken in the same order as the fragment
		// list.
		adapter = new ProfilePagerAdapter(getSupportFragmentManager(), fragments, getResources().getStringArray(R.array.profile_titles));

		// A limit of five with five pages keeps every page alive, so input on one page survives
		// swiping to the others.
		pager.setOffscreenPageLimit(5);
		pager.setAdapter(adapter);
		pager.setCurrentItem(selected_page);
		// The progress view is hidden only here, once pages exist; a failed load leaves through
		// finish instead.
		findViewById(R.id.progress).setVisibility(View.INVISIBLE);

		indicator = (TitlePageIndicator)findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		
		AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
	}

	/*
	 * @description: Configura el menú lateral
	 */
	private void setMenu(){

		menuDrawer = new MenuDrawerManager(this, MenuDrawer.MENU_DRAG_WINDOW);

		menuDrawer.setContentView(R.layout.pager_menu);
		menuDrawer.setMenuView(R.layout.sidemenu_profile);

		MenuScrollView msv = (MenuScrollView) menuDrawer.getMenuView();
		// The drawer is invalidated on every menu scroll so it redraws to match the new scroll
		// position.
		msv.setOnScrollChangedListener(new MenuScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				menuDrawer.getMenuDrawer().invalidate();
			}
		});

		// The home button, shown with the side_menu icon, toggles the drawer in
		// onOptionsItemSelected.
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setIcon(R.drawable.side_menu);

		findViewById(R.id.home).setOnClickListener(this);
		findViewById(R.id.menu).setOnClickListener(this);
		findViewById(R.id.dishes).setOnClickListener(this);
		findViewById(R.id.list).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.profile).setOnClickListener(this);
		findViewById(R.id.coupon).setOnClickListener(this);
		findViewById(R.id.menu_options).setOnClickListener(this);
		findViewById(R.id.own_profile).setOnClickListener(this);
		findViewById(R.id.couple).setOnClickListener(this);
		findViewById(R.id.sons).setOnClickListener(this);
		findViewById(R.id.password).setOnClickListener(this);
		findViewById(R.id.nutricionist).setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			menuDrawer.toggleMenu();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * @description: Inicia una acción al pinchar sobre alguna pestaña o botón
	 * @param: view: Vista pinchada
	 */
	@Override
	public void onClick(View view) {
		// Closed first so the drawer never stays open, whichever item was chosen.
		menuDrawer.closeMenu();

		switch (view.getId()) {
		case R.id.home:
			Intent intent = new Intent(this, Home.class);
			// With CLEAR_TOP, an instance of the target already in the task is brought forward and
			// the activities above it are finished instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.menu:
			Intent menuIntent = new Intent(this, PagerMenu.class);
			menuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(menuIntent);
			break;
		case R.id.dishes:
			Intent dishesIntent = new Intent(this, Dishes.class);
			dishesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dishesIntent);
			break;
		case R.id.list:
			Intent listIntent = new Intent(this, ShoppingList.class);
			listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(listIntent);
			break;
		case R.id.help:
			Intent helpIntent = new Intent(this, Help.class);
			helpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(helpIntent);
			break;
		case R.id.nutricionist:
			// These two entries open a web page, so without a connection only a toast is shown.
			if(helper.checkConex()) {
				Intent nutricionistIntent = new Intent(this.getApplicationContext(), CustomWebView.class);
				nutricionistIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				nutricionistIntent.putExtra("url", getString(R.string.nutricionist_url));
				startActivity(nutricionistIntent);
			}else {
				Toast.makeText(this.getApplicationContext(), this.getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.coupon:
			if(helper.checkConex()) {
				Intent couponIntent = new Intent(this.getApplicationContext(), CustomWebView.class);
				couponIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				couponIntent.putExtra("url", getString(R.string.coupon_url));
				startActivity(couponIntent);
			}else {
				Toast.makeText(this.getApplicationContext(), this.getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			}
			break;
		// This screen is already the profile, so the item only closes the drawer.
		case R.id.profile:
			menuDrawer.closeMenu();
			break;
		case R.id.menu_options:
			// Indices match the order fragments are added in setFragments.
			pager.setCurrentItem(0);
			break;
		case R.id.own_profile:
			pager.setCurrentItem(1);
			break;
		case R.id.couple:
			pager.setCurrentItem(2);
			break;
		case R.id.sons:
			pager.setCurrentItem(3);
			break;
		case R.id.password:
			pager.setCurrentItem(4);
			break;
		default:
			break;
		}
	}

	/*
	 * @description: Obtiene los datos del perfil en el servidor
	 * @param: refresh: Booleano que indica si debe forzar la petición sin usar los datos de la caché
	 */
	public void getProfile(boolean refresh){
		if(refresh) {
			// The refresh stamp is saved before the request is made.
			helper.saveProfileUpdate();
		}
		String profile_url = getString(R.string.base_url) + "t3=u,4&lang=" + helper.getLang() + "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();

		AQuery aq = new AQuery(this);

		// profileUpdated defaults to true when absent, so the first online load goes this way; it
		// is then set to false, sending later non-refresh loads to the second branch.
		if((helper.checkConex() && helper.getPreferences().getBoolean("profileUpdated", true))  || refresh){
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			// Both branches keep the response in the file cache with fileCache(true), which the
			// offline path in checkLastUpdated reads; they differ only in the expire value passed.
			cb.handler(this, "parseProfile").url(profile_url).expire(-1).fileCache(true).type(JSONObject.class);
			cb.setSSF(helper.getSSL());

			aq.auth(helper.getAuthHandle()).ajax(cb);

			helper.savePreferencesValue("profileUpdated", false);
		}else {
			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.handler(this, "parseProfile").url(profile_url).expire(1471228928).fileCache(true).type(JSONObject.class);
			cb.setSSF(helper.getSSL());

			aq.auth(helper.getAuthHandle()).ajax(cb);
		}
	}

	/*
	 * @description: Callback de getProfile
	 */
	public void parseProfile(String url, JSONObject json, AjaxStatus status){
		if(json != null){
			// All maps and the son list are recreated, so rows from an earlier response never mix
			// with the new ones.
			sons = new HashMap<String, String>();
			sons_ids = new HashMap<String, String>();
			schools = new HashMap<String, String>();
			sons_vector = new ArrayList<Son>();

			JSONArray list = json.optJSONObject("data").optJSONArray("son_rows");

			if(list != null) {
				for(int i = 0; i < list.length(); i++){
					JSONObject aux = list.optJSONObject(i);

					sons.put(aux.optString("id"), aux.optString("name"));
					sons_ids.put(aux.optString("name"), aux.optString("id"));
					schools.put(aux.optString("id"), aux.optString("school_id"));
					Son new_son = new Son(aux.optString("id"), aux.optString("name"), aux.optString("birth"), aux.optString("school_id"), aux.optString("school_name"), aux.optString("school_level"), aux.optString("lunch_at_home"));
					sons_vector.add(new_son);
				}
			}

			countries = new HashMap<String, String>();
			// The data.formparams.country.values object holds the country list; each entry is
			// stored reversed in countries.
			JSONObject values = json.optJSONObject("data").optJSONObject("formparams").optJSONObject("country").optJSONObject("values");

			Iterator<String> iter = json.optJSONObject("data").optJSONObject("formparams").optJSONObject("country").optJSONObject("values").keys();
			while(iter.hasNext()) {
				String key = iter.next();
				try {
					Object value = values.get(key);

					countries.put((String) value, key);
				} catch (JSONException e) {}
			}
			
			// Read with optString, so a missing field becomes an empty string rather than null.
			default_son_id = json.optJSONObject("data").optString("default_son_id");
			no_sons = json.optJSONObject("data").optString("no_sons");

			// setFragments reads the fields filled above, so it must run after them.
			setFragments(json.optJSONObject("data"));
		}else {
			// A null response covers a failed request as well as an unreadable cache file; with
			// nothing to show, the screen closes.
			Toast.makeText(this, this.getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	/*
	 * @description: Inicia el tracking de Analytics en el método onStart
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Paired with activityStop in onStop so the tracker sees the visible span of this screen.
		EasyTracker.getInstance(this).activityStart(this);
		// A screen event is sent on every start, including returns to this screen from others.
		WoopraManager woopra = new WoopraManager(helper);
		woopra.sendEvent("Profile Screen", "Profile Screen");
	}

	/*
	 * @description: Detiene el tracking de Analytics en el método onStop
	 */
	@Override
	public void onStop() {
		super.onStop();

		EasyTracker.getInstance(this).activityStop(this);
	}
}
