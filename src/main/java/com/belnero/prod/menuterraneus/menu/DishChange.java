/*
 * Shows the dishes that can replace one dish of the menu, with the dish being replaced drawn at
 * the top from the starting intent's extras. Loading runs as a chain of AQuery callbacks.
 * getLastUpdated asks the server when the dish data last changed, and checkLastUpdated compares
 * that with the time stored under dishes_updated. getDishes then fetches the list for the current
 * category, either fresh or from a cache up to a week old, and parseDishes builds the adapter. A
 * category change reloads from the server, while the favourite toggle and search text filter the
 * loaded list, and a tap opens the dish's detail screen.
 */
package com.belnero.prod.menuterraneus.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.analytics.tracking.android.EasyTracker;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.adapters.DishChangeAdapter;
import com.belnero.prod.menuterraneus.adapters.SpinnerCategoryAdapter;
import com.belnero.prod.menuterraneus.dishes.DishDetail;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Spinner;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dish Change Activity Class
 * Class to show and manage the possible dishes to change
 * with the selected ones in the menu
 */

public class DishChange extends SherlockActivity implements View.OnClickListener, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {
	/**
	 * Built in onCreate before anything else uses it; it supplies preferences, connectivity,
	 * request parameters and the list filters.
	 */
	private Helper helper;
	/**
	 * all_items holds every dish of the last response and items the subset shown after filters;
	 * parseDishes rebuilds both, and they share the same JSONObject instances. favorite is only
	 * ever cleared here.
	 */
	private List<JSONObject> items,all_items,favorite;
	private DishChangeAdapter adapter;
	private ImageView fav_img;
	private AQuery listAq;
	private Spinner category_spinner;
	private SearchView searchView;
	private ListView dishes;
	/**
	 * Swallows the spinner's first selection callback so that setting up the spinner does not
	 * start a reload.
	 */
	private boolean first=true;
	private String[] categories;
	private String[] category_icons;
	private boolean fav=false; 
	private boolean search=false;
	private boolean reference=true;
	private Menu menu;
	/**
	 * Position in items of the dish whose favourite flag the server last answered for; it keeps
	 * its value across calls.
	 */
	private int index_clicked;
	
	//Category filter
	private int category_selected=0;
	/**
	 * cat is the category id sent as the cat parameter of the list request; the other values come
	 * from the starting intent and go to each adapter.
	 */
	private String cat,cat2,cat3,typus,index,day;
	private View foot;
	/**
	 * List position restored after each load.
	 */
	private int actual=0;
	
	//Search MenuItem identifier
	private static final int SEARCH = 0 ;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		helper=new Helper(this);
		setContentView(R.layout.dish_change);
		setSupportProgressBarIndeterminateVisibility(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		categories = getResources().getStringArray(R.array.categories);
		category_icons = getResources().getStringArray(R.array.category_icons);
		category_spinner=(Spinner)findViewById(R.id.categories);		
		category_spinner.setAdapter(new SpinnerCategoryAdapter(this,R.layout.category_spinner,categories));
		//Filter category
		category_spinner.setOnItemSelectedListener(new org.holoeverywhere.widget.AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(
					org.holoeverywhere.widget.AdapterView<?> parent, View view,
					int position, long id) {
				if(!first){
					if(favorite!=null)
						favorite.clear();
					category_selected=position;
					// Positions 1, 9 and 18 map to category ids 1, 2 and 3, and any other position
					// uses its category_icons entry; for example position 9 requests cat=2.
					if (category_selected==1 || category_selected==9 || category_selected==18) {
						if (category_selected==1)
							cat=Integer.toString(category_selected);
						else if (category_selected==9)
							cat=Integer.toString(2);
						else if (category_selected==18)
							cat=Integer.toString(3);
					} else {
						cat=category_icons[category_selected];
					}
					// A category change goes through the update check, so a newer server list is
					// fetched fresh.
					getLastUpdated();
				}else{
					first=false;
				}						

			}

			@Override
			public void onNothingSelected(
					org.holoeverywhere.widget.AdapterView<?> parent) {
				
			}
			
		});
		
		
		fav_img=(ImageView)findViewById(R.id.favorite);
		fav_img.setOnClickListener(this);
		// The reference dish and its category context come only from the intent extras; cat2,
		// cat3, typus and urlimg must not be null, since setReferenceDish calls methods on them.
		if(reference){
			String dish_name=getIntent().getStringExtra("dish_name"); 
			String urlimg=getIntent().getStringExtra("urlimg");
			cat=getIntent().getStringExtra("cat");
			cat2=getIntent().getStringExtra("cat2");
			cat3=getIntent().getStringExtra("cat3");
			typus=getIntent().getStringExtra("typus");
			index=getIntent().getStringExtra("index");
			day=getIntent().getStringExtra("day");
			setReferenceDish(dish_name, urlimg, cat, cat2, cat3, typus);
			reference=false;
		}
		
		// Without a connection the list request goes out at once with the week-long cache
		// allowance, skipping the update check.
		if(helper.checkConex())
			getLastUpdated();	
		else{
			this.getDishes(false);
		}
				
		dishes=(ListView)findViewById(R.id.disheslist);
	}
	

	
	private void setReferenceDish(String dish_name,String urlimg,String cat,String cat2,String cat3,String typus){
		AQuery aq=new AQuery(this);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int scrWidth=getWindowManager().getDefaultDisplay().getWidth();
		int max=0;
		// Screens of 160 dpi or less get a fifth of the width and the same value as max; others
		// get a quarter, and max stays 0. For example 480 px at 160 dpi gives w=96 and max 96,
		// while 720 px at 320 dpi gives w=180.
		if (metrics.densityDpi<=160){
			max=scrWidth/5;
			scrWidth=scrWidth/5;
		}else{
			scrWidth=scrWidth/4;
		}
		// The width parameter 425 in the URL is replaced with the computed width. Any other URL
		// gets "w=<width>" added as one more parameter.
		if(urlimg.contains("w=425")){
			urlimg=urlimg.replace("w=425", "w="+Integer.toString(scrWidth));
		}else{
			urlimg=urlimg+(urlimg.contains("?")?"&":"?")+"w="+Integer.toString(scrWidth);
		}
		// Falls back to the drawable category_<cat> when the helper has no icon for cat2 and cat3;
		// getIdentifier returns 0 if that drawable is missing too.
		int icon=helper.getCategoryIcon(cat2, cat3);
		if(icon==0){
			icon=getCategorySelfIcon(cat);
		}
		// A cached bitmap, if one exists, shows at once while the sized image loads with a
		// fade-in, with the category icon as fallback.
		Bitmap preset=aq.getCachedImage(urlimg,max);
		aq.id(R.id.dish_img).auth(helper.getAuthHandle()).progress(R.id.progress).image(urlimg, true,true,max,icon,preset,AQuery.FADE_IN);
		TextView reference_name=(TextView)findViewById(R.id.dish_name);
		reference_name.setText(dish_name);
		// Candidates are tried in the order cat, cat3, cat2, each only while the spinner is still
		// at position 0. indexCategory returns 0 for an unknown id, so the next candidate gets its
		// turn. Each non-empty value must parse as an integer.
		if(category_spinner.getSelectedItemPosition()==0 && !cat.equals("")){
			category_spinner.setSelection(indexCategory(Integer.parseInt(cat)));
			this.cat=cat;
		}
		if(category_spinner.getSelectedItemPosition()==0 && !cat3.equals("")){
			category_spinner.setSelection(indexCategory(Integer.parseInt(cat3)));
			this.cat=cat3;
		}
		if(category_spinner.getSelectedItemPosition()==0 && !cat2.equals("")){
			category_spinner.setSelection(indexCategory(Integer.parseInt(cat2)));
			this.cat=cat2;
		}
		RelativeLayout layout=(RelativeLayout)this.findViewById(R.id.reference_dish);
		// Lunch dishes get a yellow-orange header; other typus values keep the layout's own
		// background.
		if(typus.equals("lunch")){
			layout.setBackgroundColor(Color.parseColor("#f8b820"));
		}
	}
	
	
	/**
	 * Resolves the drawable named category_<cat>, or 0 when none exists.
	 */
	private int getCategorySelfIcon(String cat){
		return getResources().getIdentifier("category_"+cat, "drawable", getPackageName());
	}
	
	/**
	 * Linear search of category_icons for the id as a decimal string; position 0 doubles as the
	 * not-found result.
	 */
	private int indexCategory(int id){
		for (int i=0;i<category_icons.length;i++){
			if(category_icons[i].equals(Integer.toString(id)))
				return i;
		}
		return 0;
	}
	
	//Apply category and favorite filters to the dishes list
	private void applyFilters(){
		// The category filter runs first and the favourite filter second; both helper calls also
		// receive all_items.
		Vector<String> categories=helper.getCategories(category_selected);
		items=helper.checkCategories(categories,items,all_items);
		items=helper.filterFavorite(fav, false, items, all_items);
		// The footer shows only while no filter has removed anything.
		if(items.size()<all_items.size()){
			dishes.removeFooterView(foot);
		}else if(foot!=null){
			dishes.addFooterView(foot);
		}
			
		// A new adapter replaces the old one, so search text applied to the previous adapter no
		// longer holds.
		adapter = new DishChangeAdapter(this,helper,R.id.dish_name,items,listAq,typus,day,index);
		dishes.setAdapter(adapter);	
		
	}
	
	//Check last updates on the list of dishes
	private void getLastUpdated(){
		// Asks for the server's update time of the dish data. AQuery finds the handler
		// parseLastUpdate by name, so that method must stay public with its (String, JSONObject,
		// AjaxStatus) parameters.
		AQuery aq=new AQuery(this);
		String url=getString(R.string.base_url)+"t3=d,22&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		AjaxCallback<JSONObject> cb=new AjaxCallback<JSONObject>();
		cb.handler(this, "parseLastUpdate").url(url).type(JSONObject.class);
		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}
	
	public void parseLastUpdate(String url, JSONObject json, AjaxStatus status){
		// A missing response or data object ends the chain here, and the progress bar stays up.
		if(json!=null && json.optJSONObject("data")!=null){
			String last_updated=json.optJSONObject("data").optString("updated");
			checkLastUpdated(last_updated);
		}		
	}
	
	private void checkLastUpdated(String last_updated){
		String updated=helper.getPreferences().getString("dishes_updated", "");
		boolean error=false;
		
		// Both the stored and the server timestamps use the format yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date upd=new Date();
		Date last_upd=new Date();
		try{
			last_upd=formatter.parse(last_updated);
			upd=formatter.parse(updated);
		}catch(ParseException e){
			error=true;
			getDishes(true);
		}
		
		if(!error){
			if(helper.checkConex()){
				// Only a server time strictly after the stored one forces a refresh; equal times
				// use the cache.
				if(upd.before(last_upd)){
					getDishes(true);
				}else{
					getDishes(false);
				}
			}else{
				// Offline, the cached file for the exact list URL of the current cat is read. A
				// body that is not valid JSON leaves object null, and parseDishes then does
				// nothing. With no cache, the screen closes with a toast.
				AQuery aq=new AQuery(this);
				String url=getString(R.string.base_url)+"t3=d,21&cat="+cat+"&active=1&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
				File json=aq.getCachedFile(url);
				if(json!=null){
					String aux=helper.readCachedFile(json);
					JSONObject object=null;
					try {
						object=new JSONObject(aux);
					} catch (JSONException e) {
					}
					parseDishes("",object,null);
				}else{
					this.finish();
					Toast.makeText(this, getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	private void getDishes(boolean refresh){
		AQuery aq=new AQuery(this);
		//Store the refresh time to compare it with later updates
		if(refresh){
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date date = new Date();
			String dishes_updated=formatter.format(date);
			helper.savePreferencesValue("dishes_updated", dishes_updated);
		}
		
		String url=getString(R.string.base_url)+"t3=d,21&cat="+cat+"&active=1&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		// A refresh passes expire -1; otherwise a cached response up to 604800000 ms (7 days) old
		// is accepted. parseDishes handles both.
		if (refresh){
			AjaxCallback<JSONObject> cb=new AjaxCallback<JSONObject>();
			cb.handler(this, "parseDishes").url(url).expire(-1).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}else{
			AjaxCallback<JSONObject> cb=new AjaxCallback<JSONObject>();
			cb.handler(this, "parseDishes").url(url).expire(604800000).type(JSONObject.class);
			AjaxCallback.setSSF(helper.getSSL());
			aq.auth(helper.getAuthHandle()).ajax(cb);
		}
		
	}

	/**
	 * Rebuilds both lists from the data array and reapplies the favourite filter. The category
	 * filter is not reapplied, because the request already carried cat. Then a fresh adapter is
	 * installed.
	 */
	public void parseDishes(String url, JSONObject json, AjaxStatus status){
		if(json!=null){
			items=new ArrayList<JSONObject>();
			all_items=new ArrayList<JSONObject>();
			JSONArray array=json.optJSONArray("data");
			addItems(array);
			// An active favourite filter holds for the new list too.
			items=helper.filterFavorite(fav, false, items, all_items);
			// The new AQuery is kept in listAq so applyFilters can hand the same one to its
			// adapters.
			listAq=new AQuery(this);
			
			adapter = new DishChangeAdapter(this,helper,R.id.dish_name,items,listAq,typus,day,index);
			dishes.setAdapter(adapter);
			dishes.setTextFilterEnabled(true);
			dishes.setSelection(actual);
			dishes.setOnItemClickListener(this);
			// progress2 is hidden only here, so it stays visible whenever no list arrives.
			ProgressBar progress=(ProgressBar)findViewById(R.id.progress2);
			progress.setVisibility(View.INVISIBLE);
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes items, the list the adapter was given. The detail URL is built from
		// that dish's id with t3=d,9 and passed whole in the url extra.
		String url=getString(R.string.base_url)+"t3=d,9&id="+items.get(position).optString("id")+"&lang="+helper.getLang()+"&cmd-app="+helper.getCmdApp()+"&app-key-order=1&app-key-cmd="+helper.getAppKeyCmd();
		Intent intent=new Intent(getApplicationContext(),DishDetail.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("url", url);
		intent.putExtra("id", items.get(position).optString("id"));
		intent.putExtra("menu", true);
		startActivity(intent);
	}
	
	/**
	 * The favorite flag of the item the toggle named ("&id=<id>&", as the app's favourite toggles
	 * send it) is replaced with the value the server returns, and the list is redrawn. The label is
	 * shown as a toast, and a status that is not empty also opens a dialog.
	 */
	public void parseSetFavorite(String url, JSONObject json,
			AjaxStatus status) {
		if(json!=null && json.optJSONObject("data")!=null){
			// The last item whose id appears as &id=<id>& in the URL wins; with no match,
			// index_clicked keeps its previous value.
			for(int i=0;i<items.size();i++){
				if(url.contains("&id="+items.get(i).optString("id")+"&"))
					index_clicked=i;
			}
			JSONObject aux=items.get(index_clicked);
			// The item is changed in place, and all_items holds the same object, so later filters
			// see the new flag too.
			aux.remove("favorite");
			try {
				aux.put("favorite", json.optJSONObject("data").optString("value"));
			} catch (JSONException e) {
			}
			items.set(index_clicked, aux);
			adapter.notifyDataSetChanged();
			String label=json.optJSONObject("data").optString("lbl");
			Toast.makeText(getApplicationContext(), label, Toast.LENGTH_SHORT).show();
			String stat=json.optJSONObject("data").optString("status");
			if(!stat.equals("")){
				msgDialog(stat);
			}
		}		
	}
	//Info dialog
	private void msgDialog(String msg){
		// setCancelable(false) means back or an outside touch cannot close the dialog; only OK
		// dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.AboutDialog));
		builder.setTitle(getResources().getString(R.string.atention)).setMessage(msg).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int id) {
		        	 dialog.dismiss();
		         }
		     });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void addItems(JSONArray dishes){
		for(int i=0;i<dishes.length();i++){
			// The same object goes into both lists.
			items.add(dishes.optJSONObject(i));
			all_items.add(dishes.optJSONObject(i));
		}
	}

	public void onClick(View v) {
		switch(v.getId()){
			// The menu button returns to PagerMenu, clearing the activities above it.
			case R.id.menu:
				Intent intent=new Intent(this,PagerMenu.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.favorite:
				// Each tap flips the favourite filter and its icon, then filters the list again
				// from all_items once the list is there (parseDishes applies the filter itself).
				fav=!fav;
				if(fav){
					fav_img.setImageResource(R.drawable.favorite_active);
				}else{
					fav_img.setImageResource(R.drawable.favorite_inactive);
				}
				if(all_items!=null)
					applyFilters();
				break;
		}
	}
	
	//Set up the Action View(Search) into the Action Bar
	private void setupSearchView(SearchView mSearchView) {
	    // Shows the search field expanded and without a submit button; text changes go to
	    // onQueryTextChange.
	    mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
	    mSearchView.setOnQueryTextListener(this);
	    mSearchView.setQueryHint(Html.fromHtml("<font color='#FFFFFF'>Buscador de recetas</font>"));
	}
	
	public boolean onQueryTextChange(String newText) {
		// Empty text clears the ListView filter and resets the adapter filter with an empty
		// string, bringing back every item the adapter holds.
		if (TextUtils.isEmpty(newText)) {
			dishes.clearTextFilter();
			adapter.getFilter().filter("");
	    } else {
	    	adapter.getFilter().filter(newText);
	    }
        return true;
	}

	public boolean onQueryTextSubmit(String query) {
		// Returning false leaves submit to the SearchView's default handling.
		return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu=menu;
		// Starts with a plain search icon under id SEARCH; onOptionsItemSelected swaps it for the
		// search field.
		MenuItem item = this.menu.add(0,SEARCH,0,"");
		item.setIcon(R.drawable.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
		
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    // Each tap builds a new SearchView, and the search flag records whether the field is
	    // showing. When hidden, an item named Search carrying the field replaces the icon item.
	    // When shown, the icon item comes back and all filtering is cleared. Tapping the magnifier
	    // resets the same way. Closing clears the list filter and removes the SEARCH item.
	    case SEARCH: {
	    		searchView = new SearchView(getSupportActionBar().getThemedContext());
			    searchView.findViewById(R.id.abs__search_mag_icon).setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							search=false;
							menu.removeItem(SEARCH);
							MenuItem item = menu.add(0,SEARCH,0,"");
							item.setIcon(R.drawable.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
							dishes.clearTextFilter();
							adapter.getFilter().filter("");
						}

			    	});
			    setupSearchView(searchView);
			    if(!search){
				    MenuItem searchItem = menu.add("Search");
				    searchItem.setActionView(searchView);
				    searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    menu.removeItem(SEARCH);
			    }else{
			    	menu.removeItem(SEARCH);
			    	MenuItem item2 = menu.add(0,SEARCH,0,"");
					item2.setIcon(R.drawable.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					dishes.clearTextFilter();
					adapter.getFilter().filter("");
			    }
			    search=!search;
			    
			    searchView.setOnCloseListener(new SearchView.OnCloseListener(){
					public boolean onClose() {
						dishes.clearTextFilter();
						menu.removeItem(SEARCH);
						return false;
					}	        	
		        });

			    break;
	    	}
	    	case android.R.id.home:{
	    		Intent intent=new Intent(this,PagerMenu.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Passes the incoming selected_menu extra through unchanged.
				intent.putExtra("selected_menu", getIntent().getStringExtra("selected_menu"));
				startActivity(intent);
				break;
	    	}
	    	default:{
	    		return super.onOptionsItemSelected(item);
	    	}
    	}		
		
		// Handled items return true, so the default handling does not run.
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each start reports to Google Analytics and sends a screen event through WoopraManager.
		EasyTracker.getInstance(this).activityStart(this); 
		WoopraManager woopra= new WoopraManager(helper);
		woopra.sendEvent("Dish Change Screen", "Dish Change Screen");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pairs with activityStart in onStart.
		EasyTracker.getInstance(this).activityStop(this); 	
	}
	
	
	
	
}
