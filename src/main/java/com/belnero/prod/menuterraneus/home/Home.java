/*
 * Builds the app's home screen. On a first creation with checkConex passing, it fetches a version
 * list and compares the installed versionName against it; parseVersions or a dialog button then
 * builds the side drawer, requests the home JSON and registers the dish quick actions. parseHome
 * turns the JSON into a HomeObject and setUI fills the alerts, next meal, shopping list, dish row,
 * banner and ad from it. The fields home, selected_dish and selected_index are shared between the
 * dish row's action icon, the quick-action listener and the favorite/precooked response handlers.
 * setMenu must run before checkHome because every section looks up views inside the content layout
 * that the drawer installs.
 */
package com.belnero.prod.menuterraneus.home;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.dishes.DishDetail;
import com.belnero.prod.menuterraneus.dishes.Dishes;
import com.belnero.prod.menuterraneus.help.CustomWebView;
import com.belnero.prod.menuterraneus.help.Help;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;
import com.belnero.prod.menuterraneus.login.Login;
import com.belnero.prod.menuterraneus.menu.PagerMenu;
import com.belnero.prod.menuterraneus.objects.Banner;
import com.belnero.prod.menuterraneus.objects.Calendar;
import com.belnero.prod.menuterraneus.objects.Dish;
import com.belnero.prod.menuterraneus.objects.HomeObject;
import com.belnero.prod.menuterraneus.objects.NextMeal;
import com.belnero.prod.menuterraneus.objects.NextMenu;
import com.belnero.prod.menuterraneus.objects.NotificationObject;
import com.belnero.prod.menuterraneus.objects.ShoppingItem;
import com.belnero.prod.menuterraneus.objects.ShoppingListHome;
import com.belnero.prod.menuterraneus.profile.PagerProfile;
import com.belnero.prod.menuterraneus.push.PushManager;
import com.belnero.prod.menuterraneus.quickactions.QuickAction;
import com.belnero.prod.menuterraneus.quickactions.QuickActionGrid;
import com.belnero.prod.menuterraneus.quickactions.QuickActionWidget;
import com.belnero.prod.menuterraneus.shoppinglist.DateSelection;
import com.belnero.prod.menuterraneus.shoppinglist.ShoppingList;
import com.belnero.prod.menuterraneus.sidemenu.MenuScrollView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import net.simonvt.widget.MenuDrawer;
import net.simonvt.widget.MenuDrawerManager;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Toast;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that one onClick method can route all the side-menu items
 * registered in setMenu.
 */
public class Home extends SherlockActivity implements OnClickListener{
	private Helper helper;
	private AQuery aq;
	private MenuDrawerManager menuDrawer;
	/**
	 * Maps a stored notification id (as a string) to the current child position of its alert view
	 * in the alerts layout; each close handler shifts these positions down.
	 */
	private HashMap<String, Integer> indexAlerts;
	/**
	 * Last parsed home data; the favorite/precooked handlers change dishes in it and then redraw
	 * from it.
	 */
	private HomeObject home;
	/**
	 * Number of dish rows setDish draws, whatever the size of the dish list.
	 */
	private static final int DISH_ROWS = 1;

	/**
	 * Set when a dish row's action icon is tapped; read by the quick-action listener to build its
	 * request URL.
	 */
	private Dish selected_dish;
	/**
	 * Row index read back from the row's hidden dish_id text; the response handlers use it to find
	 * the dish to update in home.
	 */
	private int selected_index;
	/**
	 * Built in createActions, so createActions must run before any dish action icon is tapped.
	 */
	private QuickActionWidget mBar;
	/**
	 * Kept as fields so their icons can be swapped to match the tapped dish just before the grid
	 * is shown.
	 */
	private QuickAction qa_favorite;
	private QuickAction qa_precooked;
	/**
	 * Static, so it belongs to the class rather than to one activity instance. Once it is set to
	 * false, later Home creations skip the version request and build the screen straight away.
	 */
	private static boolean update = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new Helper(this, this);
		aq = new AQuery(this);
		
        //check updates
        if(helper.checkConex() && update){
        	checkUpdates();
        	// Registers the device for push messages unless the push manager reports it is already
        	// registered.
        	PushManager push = new PushManager(this, this);
    		if(!push.isRegisterGCM())
    			push.registerDevice();
        }else{  
        	setMenu();
    		getSupportActionBar().setHomeButtonEnabled(true);
    		checkHome();
    		createActions();
        }
	}
	
	private void checkUpdates(){	
		// AQuery finds the public method named "parseVersions" on this activity and calls it with
		// (url, json, status), so that method's name and signature must stay as they are.
		aq.ajax(getString(R.string.versions_url), JSONObject.class, this, "parseVersions");
	}

	
	public void parseVersions(String url, JSONObject json, AjaxStatus status){
		// A null json means the request produced no JSON object. The screen is then built as in
		// the no-update case and later creations stop checking.
		if (json == null) {  
        	setMenu();
    		getSupportActionBar().setHomeButtonEnabled(true);
    		checkHome();
    		createActions();
    		update = false;
    		return;
    	}

		// Versions
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The installed versionName is compared as an exact string against the server list.
		String version = pInfo.versionName;
		// The last entry of the "versiones" array is taken as the newest version, and any listed
		// version counts as supported.
		JSONArray versions_array = json.optJSONArray("versiones");
		Vector<String> versions = new Vector<String>();
		for(int i = 0; i < versions_array.length(); i++)
			versions.add(versions_array.optString(i));

		//Force update
		if(!versions.contains(version))
			dialogForceUpdate();
		else //Available update
			if(!versions.get(versions.size()-1).equals(version)){
				// In this branch update is cleared now, but the screen itself is built only if the
				// user picks Cancel in the dialog.
				dialogAvailableUpdate();
				update = false;
			}else{ //No update
				setMenu();
	    		getSupportActionBar().setHomeButtonEnabled(true);
	    		checkHome();
	    		createActions();
	    		update = false;
			}
	}

	/**
	 * Non-cancelable dialog, so back cannot dismiss it. OK opens the store listing and finishes
	 * this activity; Cancel builds the screen the same way as the no-update path.
	 */
	private void dialogAvailableUpdate(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));

        builder.setTitle(getResources().getString(R.string.sorry)).setMessage(getResources().getString(R.string.new_version))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Opens the store listing with ACTION_VIEW, and finish() removes Home so it does
				// not stay behind the listing.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belnero.prod.menuterraneus"));
				 startActivity(browserIntent);
				 finish();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
				setMenu();
	    		getSupportActionBar().setHomeButtonEnabled(true);
	    		checkHome();
	    		createActions();
			}
		});
      

        Dialog dialog = builder.create();
        dialog.show();
      
    }
	
	/**
	 * Same dialog with only an OK button and no Cancel, so the screen is never built. The only way
	 * out is the store listing and finish(). The update flag is left true on this path.
	 */
	private void dialogForceUpdate(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));

        builder.setTitle(getResources().getString(R.string.sorry)).setMessage(getResources().getString(R.string.no_support))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belnero.prod.menuterraneus"));
				 startActivity(browserIntent);
				 finish();
			}
		});
        
        Dialog dialog = builder.create();
        dialog.show();
    }
  
	/**
	 * MenuDrawerManager installs R.layout.home as the content view, so this must run before any
	 * findViewById on home sections (checkHome/setUI) or those lookups find nothing.
	 */
	private void setMenu(){
		//Menu drawer
		menuDrawer = new MenuDrawerManager(this, MenuDrawer.MENU_DRAG_WINDOW);
		menuDrawer.setContentView(R.layout.home);
		menuDrawer.setMenuView(R.layout.sidemenu_home);

		MenuScrollView msv = (MenuScrollView)menuDrawer.getMenuView();
		// Invalidates the drawer each time the menu view scrolls, so the drawer is redrawn to
		// match the new scroll position.
		msv.setOnScrollChangedListener(new MenuScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				menuDrawer.getMenuDrawer().invalidate();

			}
		});

		// All eight side-menu items share the activity's onClick, which switches on the view id.
		findViewById(R.id.home).setOnClickListener(this);
		findViewById(R.id.menu).setOnClickListener(this);
		findViewById(R.id.dishes).setOnClickListener(this);
		findViewById(R.id.list).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.profile).setOnClickListener(this);
		findViewById(R.id.coupon).setOnClickListener(this);
		findViewById(R.id.nutricionist).setOnClickListener(this);

		// "first" defaults to true. On the first run the drawer peeks open once and the flag is
		// saved as false, so later launches skip the peek.
		boolean first = helper.getPreferences().getBoolean("first", true);
		if(first){
			menuDrawer.getMenuDrawer().peekDrawer();
			helper.savePreferencesValue("first", false);
		}
	}
	
	/**
	 * Fills every section from the parsed HomeObject; called only from parseHome with non-null
	 * data.
	 */
	private void setUI(HomeObject home){
		// Alerts
		if(getIntent().getBooleanExtra("push", false))
			setAlert();
		// Server-side notifications are added after the push alerts. Each one goes in at the top
		// of root, so the last one in the list ends up first on screen.
		if(home.getNotifications().size()>0)
			for(int i = 0; i < home.getNotifications().size(); i++)
				setAlert(home.getNotifications().get(i));
		
		// Next meal
		setNextMeal(home.getNext_meal(), home.getSchool_calendars(), home.getSon_id(), home.getSchool_id());

		// Shopping list
		setShoppingList(home.getShopping_list(), home.getShopping_list_more_lbl());
		
		// Dish
		setDish(home.getDish_rows());

		// Banner
		setBanners(home.getBanner());
		
		// Show section tags and hide progress bar
		TextView next_meal_tag = (TextView) findViewById(R.id.next_meal_tag);
		// Section tags stay hidden until every section has been filled, and the progress bar is
		// hidden at the same point.
		next_meal_tag.setVisibility(View.VISIBLE);
		TextView shopping_list_tag = (TextView) findViewById(R.id.shopping_list_tag);
		shopping_list_tag.setVisibility(View.VISIBLE);
		TextView dish_rows_tag = (TextView) findViewById(R.id.dish_tag);
		dish_rows_tag.setVisibility(View.VISIBLE);
		TextView banner_tag = (TextView) findViewById(R.id.banner_tag);
		banner_tag.setVisibility(View.VISIBLE);
		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.setVisibility(View.INVISIBLE);

		// Load ad
		AdView adView = (AdView)this.findViewById(R.id.adView);
		// The ad is requested only after the content is in place.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * Builds one dismissible alert from a server notification.
	 */
	private void setAlert(final NotificationObject notification){
		final LinearLayout root = (LinearLayout)findViewById(R.id.root);
		final LinearLayout alert_view = (LinearLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_home, null);
		TextView alert_title = (TextView) alert_view.findViewById(R.id.alert_title);
		alert_title.setText(notification.getTitle());
		TextView alert_message = (TextView) alert_view.findViewById(R.id.alert_message);
		alert_message.setText(notification.getDescription());

		ImageView close = (ImageView) alert_view.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes this exact view object, so unlike setAlert() no position bookkeeping is
				// needed.
				root.removeView(alert_view);
			}
		});
		// Each alert is inserted at index 0, so later notifications appear above earlier ones.
		root.addView(alert_view, 0);
	}

	/**
	 * Shows one alert for each stored notification, then empties the store. For every preferences
	 * entry whose key contains "id", its Integer value is the system notification id and also the
	 * suffix of its title and message keys. For example, a value of 7 cancels notification 7 and
	 * reads "title7" and "message7". Alerts are placed at positions 0, 1, 2… in the order the map
	 * iterates them.
	 */
	private void setAlert(){
		indexAlerts = new HashMap<String, Integer>();
		NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		SharedPreferences prefs = getSharedPreferences("notifications", MODE_PRIVATE);
		Map<String, ?> keys = prefs.getAll();
		int index = 0;

		for(Map.Entry<String, ?> entry : keys.entrySet()){
			if(entry.getKey().contains("id")){
				// This cast requires every entry whose key contains "id" to hold an Integer; any
				// other type throws ClassCastException.
				final String id = Integer.toString((Integer)entry.getValue());
				// Cancels the status-bar notification, since it is now shown inside the screen.
				nMgr.cancel((Integer)entry.getValue());
				String title = prefs.getString("title".concat(id), "");
				String msg = prefs.getString("message".concat(id), "");
				final LinearLayout root = (LinearLayout)findViewById(R.id.alerts);

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				LinearLayout alert_view = (LinearLayout)inflater.inflate(R.layout.alert_home, null);
				TextView alert_title = (TextView) alert_view.findViewById(R.id.alert_title);
				alert_title.setText(title);
				TextView alert_message = (TextView) alert_view.findViewById(R.id.alert_message);
				alert_message.setText(msg);

				ImageView close = (ImageView) alert_view.findViewById(R.id.close);
				close.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing shifts every alert positioned after this one down by one, then
						// removes at this alert's own position, which is unchanged. Example: with
						// alerts at 0, 1 and 2, closing the one at 1 moves the third to 1 and
						// removes position 1. A later close of the third then removes position 1
						// correctly.
						int index = indexAlerts.get(id);
						for(Map.Entry<String, Integer> entry : indexAlerts.entrySet())
							if(entry.getValue()>index)
								indexAlerts.put(entry.getKey(), entry.getValue()-1);
						root.removeViewAt(indexAlerts.get(id));
					}
				});
				indexAlerts.put(id, index);
				root.addView(alert_view, index);
				index++;
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing the whole file after display means each stored notification is shown once.
		// commit() writes synchronously.
		editor.clear();
		editor.commit();
	}

	/**
	 * Shows the next-meal dishes. Tapping the section opens the menu pager. If no dish view was
	 * added, an empty-menu label and the server-supplied action buttons appear instead.
	 */
	private void setNextMeal(final NextMeal next_meal, final Calendar school_calendar, final String son_id, final String school_id){
		int added_views;

		LinearLayout next_meal_layout = (LinearLayout)findViewById(R.id.next_meal_layout);
		TextView next_meal_tag = (TextView)findViewById(R.id.next_meal_tag);
		next_meal_tag.setText(next_meal.getTitle());
		next_meal_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMenu();
			}
		});

		added_views = addNextMealViews(next_meal_layout, next_meal);

		// actions
		if(added_views==0)
			setNextMealActions(next_meal_layout, next_meal, school_calendar, son_id, school_id);
	}

	/**
	 * Looks up menu keys "1" and "2" and returns how many dish views it added. Dinner uses
	 * getDinner_pu and any other type uses getLunch_pu. A present slot is shown when that value is
	 * "", "0" or equal to the slot's number. Example: a value of "2" shows only slot 2; a value of
	 * "0" shows both slots if both exist.
	 */
	private int addNextMealViews(LinearLayout next_meal_layout, NextMeal next_meal){
		int added_views = 0;

		for(int i = 0; i < 2; i++){
			NextMenu next_menu = next_meal.getMenu().get(Integer.toString(i+1));

			if(next_menu!=null)
				if(next_meal.getType().equals("dinner")){
					if((!next_meal.getDinner_pu().equals("") && next_meal.getDinner_pu().equals(Integer.toString(i+1))) ||
							next_meal.getDinner_pu().equals("") || next_meal.getDinner_pu().equals("0")){
						RelativeLayout next_meal_view = (RelativeLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.next_meal, null);

						String img_url = next_menu.getImg();
						ImageView dish_img = (ImageView)next_meal_view.findViewById(R.id.dish_img);
						ProgressBar progress = (ProgressBar)next_meal_view.findViewById(R.id.progress);

						setImage(dish_img, progress, img_url);

						TextView dish_name = (TextView) next_meal_view.findViewById(R.id.dish_name);
						dish_name.setText(next_menu.getName());

						TextView dish_category = (TextView) next_meal_view.findViewById(R.id.dish_category);
						dish_category.setText(next_menu.getCat());

						// The separator is hidden on the second slot even if the first slot was
						// skipped.
						if(i==1)
							next_meal_view.findViewById(R.id.separator).setVisibility(View.INVISIBLE);

						next_meal_layout.addView(next_meal_view);
						added_views++;
					}
				}else{
					 if((!next_meal.getLunch_pu().equals("") && next_meal.getLunch_pu().equals(Integer.toString(i+1))) ||
							 next_meal.getLunch_pu().equals("") || next_meal.getLunch_pu().equals("0")){
							RelativeLayout next_meal_view = (RelativeLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.next_meal, null);

							String img_url = next_menu.getImg();
							ImageView dish_img = (ImageView)next_meal_view.findViewById(R.id.dish_img);
							ProgressBar progress = (ProgressBar)next_meal_view.findViewById(R.id.progress);

							setImage(dish_img, progress, img_url);

							TextView dish_name = (TextView) next_meal_view.findViewById(R.id.dish_name);
							dish_name.setText(next_menu.getName());

							TextView dish_category = (TextView) next_meal_view.findViewById(R.id.dish_category);
							dish_category.setText(next_menu.getCat());

							if(i==1)
								next_meal_view.findViewById(R.id.separator).setVisibility(View.INVISIBLE);

							next_meal_layout.addView(next_meal_view);
							added_views++;	
					 	}
				}
		}
		return added_views;
	}

	/**
	 * Adds an empty-menu label and one button per server action. The button's name decides what
	 * happens: a name containing "genera" turns on the action-bar spinner and opens
	 * generateDialog, and one containing "cargar" asks the helper to upload the menu. A button
	 * matching neither does nothing. Without checkConex passing, every button only shows a toast.
	 */
	private void setNextMealActions(LinearLayout next_meal_layout, NextMeal next_meal, final Calendar school_calendar, final String son_id, final String school_id){
		TextView more_lbl = new TextView(this);
		Resources.Theme theme = getApplicationContext().getTheme();
		TypedValue styleID = new TypedValue();
		// The small text appearance is applied only if the theme resolves the attribute; otherwise
		// the label keeps the TextView defaults and only the explicit color, typeface and padding
		// below apply.
		if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)) {
			more_lbl.setTextAppearance(getApplicationContext(), styleID.data);
		}
		more_lbl.setTextColor(Color.BLACK);
		more_lbl.setTypeface(Typeface.DEFAULT_BOLD);
		more_lbl.setBackgroundColor(Color.WHITE);
		more_lbl.setPadding(18, 5, 10, 5);
		more_lbl.setText(getString(R.string.empty_menu));
		next_meal_layout.addView(more_lbl);

		for(int i = 0; i < next_meal.getActions().size(); i++){
			final String name = next_meal.getActions().get(i).getName();
			RelativeLayout action_layout = (RelativeLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_buttons, null);

			Button action = (Button)action_layout.findViewById(R.id.action_button);
			action.setText(name);
			action.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(helper.checkConex()){
						if(name.toLowerCase().contains("genera")){
							setSupportProgressBarIndeterminateVisibility(true);
							generateDialog(school_calendar, son_id, school_id);
						}else if(name.toLowerCase().contains("cargar"))
							helper.uploadMenu(school_calendar.getSons(), school_calendar.getSons_ids(), school_calendar.getSchools_ids());
					}else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
					}
				}
			});
			next_meal_layout.addView(action_layout);		
		}
	}

	/**
	 * Confirmation dialog with a single "generate menu" option and a Cancel button. Choosing the
	 * option asks the helper to generate a menu for the calendar's sons and the given son and
	 * school ids.
	 */
	private void generateDialog(final Calendar school_calendar, final String son_id, final String school_id){
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AboutDialog));
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.menu_validation, null);
		LinearLayout options = (LinearLayout) layout.findViewById(R.id.options);
		View new_option = inflater.inflate(R.layout.menu_option, null);
		
		Button do_option = (Button) new_option.findViewById(R.id.do_option);
		do_option.setText(getString(R.string.generate_menu_tag));
		options.addView(new_option);

		builder.setView(layout);			
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		// The dialog is created before the option's listener is attached, so the listener can
		// capture it as a final local and dismiss it.
		final AlertDialog dialog = builder.create();
		// Tapping the option closes the dialog and starts generation.
		do_option.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				helper.generateMenu(school_calendar.getSons(), son_id, school_id);
			}
		});
		dialog.show();
	}

	private void goToMenu(){
		Intent intent = new Intent(getApplicationContext(), PagerMenu.class);
		// CLEAR_TOP: if a PagerMenu is already in the task, the activities above it are closed and
		// that instance is brought forward rather than stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Loads a dish image at a quarter of the screen width. Example: on a 1080-pixel-wide screen
	 * the width is 270, so a URL containing "w=425" has it replaced by "w=270"; otherwise "w=270"
	 * is appended directly to the end of the URL. An image already cached under the final URL is
	 * used as the preset so it shows at once, and R.drawable.dish is the fallback.
	 */
	private void setImage(ImageView img, ProgressBar progress, String img_url){
		int scrWidth = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		String url;
		
		if(img_url.contains("w=425"))
			url = img_url.replace("w=425", "w=".concat(Integer.toString(scrWidth/4)));
		else	
			url = img_url.concat("w=".concat(Integer.toString(scrWidth/4)));
		Bitmap preset = aq.getCachedImage(url);
		
		ImageOptions options = new ImageOptions();
		options.anchor = AQuery.ANCHOR_DYNAMIC;
		options.memCache = true;
		options.fileCache = true;
		options.targetWidth = scrWidth/4;
		options.animation = AQuery.FADE_IN;
		options.ratio = AQuery.RATIO_PRESERVE;
		options.fallback = R.drawable.dish;
		options.preset = preset;
		
		// The helper's auth handle is attached, so image requests go out with the same
		// authentication as the JSON calls.
		aq.id(img).auth(helper.getAuthHandle()).progress(progress)
				.image(url, options).width(scrWidth/4, false);
	}
	
	/**
	 * Lists the shopping items, and tapping the section opens the shopping list. With items, the
	 * server's "more" label is added only when there are at least five (for example, 4 items show
	 * no label). With none, an empty-list label and a create-list button are shown instead.
	 */
	private void setShoppingList(ShoppingListHome shopping_list, String shopping_list_more_lbl){
		LinearLayout shopping_list_layout = (LinearLayout)findViewById(R.id.shopping_list_layout);
		shopping_list_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToShoppingList();
			}
		});

		for(int i = 0; i < shopping_list.getItems().size(); i++){
			LinearLayout item = createShoppingItemView(shopping_list.getItems().get(i));
			shopping_list_layout.addView(item);
		}

		TextView more_lbl = new TextView(this);
		Resources.Theme theme = getApplicationContext().getTheme();
		TypedValue styleID = new TypedValue();
		if (theme.resolveAttribute(android.R.attr.textAppearanceSmall, styleID, true)) {
			more_lbl.setTextAppearance(getApplicationContext(), styleID.data);
		}
		more_lbl.setTextColor(Color.BLACK);
		more_lbl.setTypeface(Typeface.DEFAULT_BOLD);
		more_lbl.setBackgroundColor(Color.WHITE);
		more_lbl.setPadding(18, 5, 10, 5);

		// more_lbl is styled the same way in both branches; only its text and whether it is added
		// differ.
		if(shopping_list.getItems().size()>0){
			more_lbl.setText(shopping_list_more_lbl);
			if(shopping_list.getItems().size()>=5)
				shopping_list_layout.addView(more_lbl);
		}else{
			more_lbl.setText(getString(R.string.empty_list));
			RelativeLayout action_layout = (RelativeLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_buttons, null);

			Button action = (Button)action_layout.findViewById(R.id.action_button);
			action.setText(getString(R.string.create_list));
			action.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goToCreateList();
				}
			});
			shopping_list_layout.addView(more_lbl);
			shopping_list_layout.addView(action_layout);		
		}
	}

	private LinearLayout createShoppingItemView(ShoppingItem item){
		// Each row shows only the ingredient's name.
		LinearLayout item_layout = (LinearLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.shopping_item, null);
		TextView item_name = (TextView) item_layout.findViewById(R.id.item_name);
		item_name.setText(item.getIngredient().getName());
		return item_layout;
	}

	private void goToShoppingList(){
		Intent intent = new Intent(getApplicationContext(), ShoppingList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void goToCreateList(){
		// Creating a list starts at date selection and needs checkConex to pass; otherwise a toast
		// is shown.
		if(helper.checkConex()){
			Intent intent = new Intent(this, DateSelection.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else
			Toast.makeText(getApplicationContext(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();		
	}
	
	/*
	 * Only the first DISH_ROWS dishes are shown
	 */
	private void setDish(Vector<Dish> dish_rows){
		// Clearing first lets the favorite/precooked handlers call this again to redraw the row in
		// place rather than append to it. dish_rows must hold at least DISH_ROWS entries for
		// get(i).
		LinearLayout dish_rows_layout = (LinearLayout)findViewById(R.id.dish_layout).findViewById(R.id.dish_rows_layout);
		dish_rows_layout.removeAllViews();
		
		for(int i = 0; i < DISH_ROWS; i++){
			// The full list size is passed, so the separator is hidden only if the drawn row is
			// the list's last one.
			RelativeLayout dish = createDishView(dish_rows.get(i), i, dish_rows.size());
			dish_rows_layout.addView(dish);

			TextView dish_tag = (TextView) findViewById(R.id.dish_tag);
			// The section tag opens the full dishes list; the listener is set again on each pass
			// of the loop.
			dish_tag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(), Dishes.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Builds one dish row. Tapping the row opens the dish detail. The action icon opens the
	 * quick-action grid for this dish, and a badge shows its favorite/precooked state.
	 */
	private RelativeLayout createDishView(final Dish dish, int index, int size){
		RelativeLayout dish_layout = (RelativeLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_dish_row, null);
		dish_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToDishDetail(dish);
			}
		});
		ImageView actions = (ImageView)dish_layout.findViewById(R.id.active);
		actions.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selected_dish = dish;		
				// getRootView().findViewById returns the first dish_id in the whole window, which
				// is this row's as long as only one row is drawn. The value is the row index
				// written by createDishView.
				selected_index = Integer.parseInt(((TextView)v.getRootView().findViewById(R.id.dish_id)).getText().toString());

				// The grid icons are switched to match this dish's current "1"/other values before
				// the grid is shown.
				if(dish.getFavorite().equals("1"))
					qa_favorite.mDrawable = getResources().getDrawable(R.drawable.favorite_active);
				else
					qa_favorite.mDrawable = getResources().getDrawable(R.drawable.favorite_inactive);

				if(dish.getPrecooked().equals("1"))
					qa_precooked.mDrawable = getResources().getDrawable(R.drawable.precoocked_active);
				else
					qa_precooked.mDrawable = getResources().getDrawable(R.drawable.precoocked_inactive);
				
				mBar.show(v, false);
			}
		});

		ImageView favorite = (ImageView)dish_layout.findViewById(R.id.favorite);
		// Badge rules: both flags "1" show fav_pre; favorite alone keeps the layout's own image;
		// precooked alone shows the precooked image; neither hides the badge.
		if(dish.getFavorite().equals("1") && dish.getPrecooked().equals("1")){
			favorite.setVisibility(View.VISIBLE);
			favorite.setImageResource(R.drawable.fav_pre);
		}else if(dish.getFavorite().equals("1"))
			favorite.setVisibility(View.VISIBLE);
		else if(dish.getPrecooked().equals("1")){
			favorite.setImageResource(R.drawable.precooked);
			favorite.setVisibility(View.VISIBLE);
		}else
			favorite.setVisibility(View.INVISIBLE);

		ImageView dish_img = (ImageView)dish_layout.findViewById(R.id.dish_img);
		ProgressBar progress = (ProgressBar)dish_layout.findViewById(R.id.progress);

		String img_url = dish.getUrlimg();
		setImage(dish_img, progress, img_url);
		
		TextView dish_name = (TextView) dish_layout.findViewById(R.id.dish_name);
		dish_name.setText(dish.getName());
		TextView dish_id = (TextView) dish_layout.findViewById(R.id.dish_id);
		// Stores the row index as text so the action icon's handler can recover it as
		// selected_index.
		dish_id.setText(Integer.toString(index));

		if(index==size-1)
			dish_layout.findViewById(R.id.separator).setVisibility(View.INVISIBLE);

		dish_layout.setBackgroundColor(Color.WHITE);
		return dish_layout;
	}
		
	private void goToDishDetail(Dish dish){
		// The dish id, language and app keys from the helper are carried in the query; the detail
		// screen gets this URL, the id and menu=true as extras.
		String url = getString(R.string.base_url) + "t3=d,9&id=" + dish.getId() + "&lang=" + helper.getLang() + "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
		Intent intent = new Intent(getApplicationContext(), DishDetail.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("url", url);
		intent.putExtra("id", dish.getId());
		intent.putExtra("menu", true);
		startActivity(intent);
	}
	
	private void createActions(){
		// Actions are added in the order share, favorite, precooked, which gives them positions 0,
		// 1 and 2 in the click listener below; changing the order changes what each position does.
		mBar =  new QuickActionGrid( this, 3);
		qa_favorite = new QuickAction(this, R.drawable.favorite_active, getResources().getString(R.string.qa_favorite));
		qa_precooked = new QuickAction(this, R.drawable.precoocked_active, getResources().getString(R.string.qa_precooked));
		mBar.addQuickAction( new QuickAction(this, R.drawable.share_quick, getResources().getString(R.string.qa_share)));
		mBar.addQuickAction( qa_favorite);
		mBar.addQuickAction( qa_precooked);
		
		mBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				if(position==1){
					if(helper.checkConex()){
						String favorite = selected_dish.getFavorite();
						String url = getString(R.string.base_url);

						// The favorite request command depends on whether the dish's user_id is
						// "0". The dish's current favorite value is sent as-is, and the server's
						// reply sets the new value.
						if(selected_dish.getUser_id().equals("0"))
							url = url.concat("t3=d,20&id=");
						else
							url = url.concat("t3=d,18&id=");
						
						url = url + selected_dish.getId() + "&favorite=" + favorite + "&lang=" + helper.getLang() + "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
						doFavorite(url);
					}else
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
				}else if(position==0){
					if(helper.checkConex())
						helper.shareDish(selected_dish.getName(), selected_dish.getId());
					else
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_function), Toast.LENGTH_SHORT).show();
				}else if(position==2){
					if(helper.checkConex()){
						String precooked = selected_dish.getPrecooked();
						String url = getString(R.string.base_url);

						// The precooked request command depends on whether the current precooked
						// value is "0". That current value is sent in the query.
						if(selected_dish.getPrecooked().equals("0"))
							url = url.concat("t3=d,28&id=");
						else
							url = url.concat("t3=d,29&id=");
						
						url = url + selected_dish.getId() + "&precooked=" + precooked + "&lang=" + helper.getLang() + "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
						doPrecooked(url);
					}else
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_connex), Toast.LENGTH_SHORT).show();
				}
			}
		});		
	}

	private void doFavorite(String url){
		// Uses a fresh AQuery with an explicit callback naming parseSetFavorite. The SSL setting
		// from the helper is applied globally just before the request is sent.
		AQuery aq = new AQuery(this);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseSetFavorite").url(url).type(JSONObject.class);

		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}

	private void doPrecooked(String url){
		AQuery aq = new AQuery(this);
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		cb.handler(this, "parseSetPrecooked").url(url).type(JSONObject.class);

		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}
	
	/**
	 * On a reply, stores data.value as the favorite flag of the dish at selected_index in home,
	 * toasts data.lbl and redraws the dish row. A null json leaves everything unchanged and shows
	 * nothing.
	 */
	public void parseSetFavorite(String url, JSONObject json, AjaxStatus status){
		if(json != null){
			home.getDish_rows().get(selected_index).setFavorite(json.optJSONObject("data").optString("value"));

			String label = json.optJSONObject("data").optString("lbl");

			Toast.makeText(getApplicationContext(), label, Toast.LENGTH_SHORT).show();
			setDish(home.getDish_rows());		
		}
	}

	/**
	 * Same flow as parseSetFavorite, applied to the precooked flag.
	 */
	public void parseSetPrecooked(String url, JSONObject json, AjaxStatus status){
		if(json != null){
			home.getDish_rows().get(selected_index).setPrecooked(json.optJSONObject("data").optString("value"));
			String label = json.optJSONObject("data").optString("lbl");

			Toast.makeText(getApplicationContext(), label, Toast.LENGTH_SHORT).show();
			setDish(home.getDish_rows());		
		}
	}
	
	/**
	 * Shows the banner with an HTML-formatted title and description. Its image uses the same cache
	 * and size options as setImage, but the URL is loaded unchanged and without the auth handle.
	 * Tapping anywhere in the banner section opens its URL in CustomWebView.
	 */
	private void setBanners(final Banner banner){
		RelativeLayout banner_view = (RelativeLayout)((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.banner_home, null);

		TextView banner_title = (TextView) banner_view.findViewById(R.id.banner_title);
		banner_title.setText(Html.fromHtml(banner.getTitle()));
		
		TextView banner_message = (TextView) banner_view.findViewById(R.id.banner_message);
		banner_message.setText(Html.fromHtml(banner.getDescription()));

		ImageView banner_image = (ImageView)banner_view.findViewById(R.id.banner_img);
		ProgressBar progress = (ProgressBar)banner_view.findViewById(R.id.progress);

		String img_url = banner.getImage_url();
		
		int scrWidth = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();

		Bitmap preset = aq.getCachedImage(img_url);
		
		ImageOptions options = new ImageOptions();
		options.anchor = AQuery.ANCHOR_DYNAMIC;
		options.memCache = true;
		options.fileCache = true;
		options.targetWidth = scrWidth/4;
		options.animation = AQuery.FADE_IN;
		options.ratio = AQuery.RATIO_PRESERVE;
		options.fallback = R.drawable.dish;
		options.preset = preset;
		
		aq.id(banner_image).progress(progress).image(img_url, options).width(scrWidth/4, false);

		LinearLayout banner_layout = (LinearLayout)findViewById(R.id.banner_layout);
		banner_layout.addView(banner_view);
		
		banner_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goToWebView(banner.getUrl());
			}
		});
	}
	
	private void goToWebView(String url){
		Intent intent = new Intent(getApplicationContext(), CustomWebView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("url", url);
		startActivity(intent);		
	}
	
	@Override
	public void onClick(View v) {
		// The drawer is closed before any navigation, so the home entry only needs to close it.
		menuDrawer.closeMenu();

		switch (v.getId()) {
		case R.id.home:
			menuDrawer.closeMenu();
			break;
		case R.id.menu:
			Intent intent3 = new Intent(this, PagerMenu.class);
			intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent3);
			break;
		case R.id.dishes:
			Intent intent = new Intent(this, Dishes.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.list:
			Intent intent4 = new Intent(this, ShoppingList.class);
			intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent4);
			break;
		case R.id.help:
			Intent intent5 = new Intent(this, Help.class);
			intent5.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent5);
			break;
		case R.id.nutricionist:
			// The nutritionist and coupon pages open in CustomWebView only when checkConex passes;
			// otherwise a toast is shown.
			if(helper.checkConex()){
				Intent intent6 = new Intent(getApplicationContext(), CustomWebView.class);
				intent6.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent6.putExtra("url", getString(R.string.nutricionist_url));
				startActivity(intent6);
			}else
				Toast.makeText(getApplicationContext(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();	
			break;
		case R.id.coupon:
			if(helper.checkConex()){
				Intent intent7 = new Intent(getApplicationContext(), CustomWebView.class);
				intent7.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent7.putExtra("url", getString(R.string.coupon_url));
				startActivity(intent7);
			}else
				Toast.makeText(getApplicationContext(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();	
			break;
		case R.id.profile:
			Intent intentt = new Intent(this, PagerProfile.class);
			intentt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentt);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		boolean ret;

		switch (itemId) {
		case android.R.id.home:
			// The action-bar home button, enabled after setMenu, opens and closes the drawer.
			menuDrawer.toggleMenu();
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Loads the home data. When checkConex passes it requests the data from the network. Otherwise
	 * it reads AQuery's cached file for the exact same URL. A cached file that does not parse
	 * leaves object null, so parseHome does nothing. With no cached file the app goes to the
	 * background with a toast.
	 */
	private void checkHome(){
		String url = getString(R.string.base_url) + "t3=h,7&lang=" + helper.getLang() + "&cmd-app=" + helper.getCmdApp() + "&app-key-order=1&app-key-cmd=" + helper.getAppKeyCmd();
		
		if(helper.checkConex())
			getHome(url, true);
		else{
			File cachedFile = aq.getCachedFile(url);	
			if(cachedFile!=null){
				String content = helper.readCachedFile(cachedFile);
				JSONObject object = null;
				try {
					object = new JSONObject(content);
				} catch (JSONException e) {}
				// Calls the same handler AQuery would call, with an empty url and a null status;
				// parseHome does not read either.
				parseHome("", object, null);		
			}else{
				moveTaskToBack(true);	
				Toast.makeText(this, getResources().getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void getHome(String url, boolean refresh){
		// checkHome always passes refresh as true, so the expire value used in practice is -1.
		long expire = 1471228928;

		if(refresh)
			expire = -1;
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
		// fileCache(true) keeps the response in AQuery's file cache under this URL, which is where
		// the offline branch of checkHome looks for it.
		cb.handler(this, "parseHome").url(url).expire(expire).fileCache(true).type(JSONObject.class);

		AjaxCallback.setSSF(helper.getSSL());
		aq.auth(helper.getAuthHandle()).ajax(cb);
	}
		
	/**
	 * A "false" value in data.success clears the stored preferences and sends the user to Login.
	 * Any other reply is parsed into home and drawn. A null json does nothing, so the progress bar
	 * stays visible.
	 */
	public void parseHome(String url, JSONObject json, AjaxStatus status){
		if(json != null){
			if(json.optJSONObject("data").optString("success").equals("false")){
				helper.clearPreferences();
				Intent intent = new Intent(getApplicationContext(), Login.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				HomeParser parser = new HomeParser();
				home = parser.parseHome(json);
				setUI(home);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking starts with each start, and a "Home View" event is sent every time as
		// well, not only on creation.
		EasyTracker.getInstance(this).activityStart(this);
		WoopraManager woopra = new WoopraManager(helper);
		woopra.sendEvent("Home View", "Home View");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}  
	
    @Override
    public void onBackPressed() {
    	 // Back sends the whole task to the background instead of finishing Home, so returning to
    	 // the app shows the same screen.
    	 moveTaskToBack(true);
    }
}
