/*
 * Runs the help screen. It places the help layout inside a side-menu drawer and identifies the
 * user to UserVoice. It also wires buttons to the tour, to web pages and to the UserVoice contact
 * form, shows the app version, and loads an ad. Drawer entries open the other main screens with
 * CLEAR_TOP, and the action-bar home button toggles the drawer. onCreate must call setMenu first,
 * because it installs the content view that every later findViewById searches. onStart and onStop
 * report the screen to analytics.
 */
package com.belnero.prod.menuterraneus.help;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.dishes.Dishes;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;
import com.belnero.prod.menuterraneus.home.Home;
import com.belnero.prod.menuterraneus.menu.PagerMenu;
import com.belnero.prod.menuterraneus.profile.PagerProfile;
import com.belnero.prod.menuterraneus.shoppinglist.ShoppingList;
import com.belnero.prod.menuterraneus.sidemenu.MenuScrollView;
import com.belnero.prod.menuterraneus.tour.PagerTour;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import net.simonvt.widget.MenuDrawer;
import net.simonvt.widget.MenuDrawerManager;

import org.holoeverywhere.widget.Toast;

public class Help extends SherlockActivity implements View.OnClickListener  {
	/**
	 * Created in setMenu; onClick closes it and onOptionsItemSelected toggles it.
	 */
	private MenuDrawerManager menuDrawer;

	private Helper helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first because the UserVoice identity and setMenu's first-run check read its
		// preferences.
		helper = new Helper(this, this);

		Config config = new Config("menuterraneus.uservoice.com");
		// The name and email fall back to empty strings when they are not saved in preferences.
		config.identifyUser(helper.getUserid(), helper.getPreferences().getString("user_name", ""), helper.getPreferences().getString("email", ""));
		UserVoice.init(config, this);

		// Has to run before setButtons, setVersion and the ad lookup, which all find views inside
		// the layout installed here.
		setMenu();
		
		getSupportActionBar().setHomeButtonEnabled(true);
		
		setButtons();
		
		setVersion();
		
		AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}
	
	/**
	 * Combines the version_tag string and the package's versionName; for example "Version" and
	 * "1.2" give "Version 1.2".
	 */
	private void setVersion() {
		TextView version = (TextView)this.findViewById(R.id.version);
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version_value = pInfo.versionName;
		
		version.setText(getString(R.string.version_tag) + " " + version_value);
	}
	
	/**
	 * Each button opens one of three things: PagerTour, CustomWebView with a URL string resource,
	 * or the UserVoice contact form.
	 */
	private void setButtons() {
		Button user_guide = (Button) this.findViewById(R.id.user_guide);
		user_guide.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), PagerTour.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Sends force_tour=true along to PagerTour.
				intent.putExtra("force_tour", true);
				startActivity(intent);
			}
		});
		
		Button faqs = (Button) this.findViewById(R.id.faqs);
		faqs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = getResources().getString(R.string.faqs_url);
				goToWebView(url);
			}
		});
		
		Button contact = (Button) this.findViewById(R.id.contact);
		contact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Relies on UserVoice.init having already run in onCreate.
				UserVoice.launchContactUs(Help.this);		}
		});
		
		Button about = (Button) this.findViewById(R.id.about);
		about.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = getResources().getString(R.string.about_url);
				goToWebView(url);
			}
		});
		
		ImageButton facebook = (ImageButton) this.findViewById(R.id.facebook);
		facebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = getResources().getString(R.string.facebook_url);
				goToWebView(url);
			}
		});
		
		ImageButton twitter = (ImageButton) this.findViewById(R.id.twitter);
		twitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = getResources().getString(R.string.twitter_url);
				goToWebView(url);
			}
		});
		
		ImageButton blog = (ImageButton) this.findViewById(R.id.blog);
		blog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = getResources().getString(R.string.blog_url);
				goToWebView(url);
			}
		});
		
	}
	
	/**
	 * Shared by the link buttons; CustomWebView gets the page to load from the "url" extra.
	 */
	private void goToWebView(String url) {
		Intent intent = new Intent(getApplicationContext(), CustomWebView.class);
		// With CLEAR_TOP, if CustomWebView is already in the task, the activities above it are
		// finished and that instance is reused instead of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	
	private void setMenu() {
		// The drawer can be dragged open from anywhere in the window, not only from its edge.
		menuDrawer = new MenuDrawerManager(this, MenuDrawer.MENU_DRAG_WINDOW);
		menuDrawer.setContentView(R.layout.help);
		menuDrawer.setMenuView(R.layout.sidemenu_home);
		MenuScrollView msv = (MenuScrollView) menuDrawer.getMenuView();
		// Redraws the drawer each time the menu list scrolls.
		msv.setOnScrollChangedListener(new MenuScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				menuDrawer.getMenuDrawer().invalidate();
			}
		});

		// All eight menu entries share this activity's onClick, which switches on the view id.
		findViewById(R.id.home).setOnClickListener(this);
		findViewById(R.id.menu).setOnClickListener(this);
		findViewById(R.id.dishes).setOnClickListener(this);
		findViewById(R.id.list).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.profile).setOnClickListener(this);
		findViewById(R.id.coupon).setOnClickListener(this);
		findViewById(R.id.nutricionist).setOnClickListener(this);
		
		// The preference defaults to true when missing. It is saved as false right after the peek,
		// so the hint shows only while the key is unset or true.
		boolean first = helper.getPreferences().getBoolean("first", true);
		
		if(first) {
			menuDrawer.getMenuDrawer().peekDrawer();
			helper.savePreferencesValue("first", false);
		}

	}

	@Override
	public void onClick(View v) {
		// Closing the drawer first means it is already shut if the user comes back to this screen.
		menuDrawer.closeMenu();

		switch (v.getId()) {
		case R.id.home:
			Intent home = new Intent(this, Home.class);
			home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(home);
			break;
		case R.id.menu:
			Intent menu = new Intent(this, PagerMenu.class);
			menu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(menu);
			break;
		case R.id.dishes:
			Intent dishes = new Intent(this, Dishes.class);
			dishes.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(dishes);
			break;
		// Coupon and nutritionist pages need a connection; when offline, the no_available toast is
		// shown and nothing is opened.
		case R.id.coupon:
			if(helper.checkConex()) {
				Intent coupon_web = new Intent(getApplicationContext(), CustomWebView.class);
				coupon_web.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				coupon_web.putExtra("url", getString(R.string.coupon_url));
				startActivity(coupon_web);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.nutricionist:
			if(helper.checkConex()) {
				Intent nutricionist_web = new Intent(getApplicationContext(), CustomWebView.class);
				nutricionist_web.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				nutricionist_web.putExtra("url", getString(R.string.nutricionist_url));
				startActivity(nutricionist_web);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.no_available), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.profile:
			Intent profile = new Intent(this, PagerProfile.class);
			profile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(profile); 
			break;
		case R.id.list:
			Intent list = new Intent(this, ShoppingList.class);
			list.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(list);
			break;
		// Help is the current screen, so no new activity is started.
		case R.id.help:
			menuDrawer.closeMenu();
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The app icon sends this id because setHomeButtonEnabled(true) is set in onCreate.
		case android.R.id.home:
			menuDrawer.toggleMenu();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Paired with activityStop in onStop so the tracker measures the time the screen is
	    // visible.
	    EasyTracker.getInstance(this).activityStart(this);
	    // Sends a "Help Screen" event on every onStart, including each return from another screen.
	    WoopraManager wm = new WoopraManager(helper);
	    wm.sendEvent("Help Screen", "Help Screen");
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
}
