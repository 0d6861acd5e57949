/*
 * Activity that shows the shopping list as two pages in a ViewPager, ShoppingItems first and
 * CommonItems second, inside a side-menu drawer. onCreate must run setMenu before setFragments:
 * setMenu installs the layout through the drawer manager, and setFragments then looks up the
 * pager, indicator and ad view in it. Side-menu buttons all go to onClick, which opens other
 * screens, checks connectivity before web pages and list editing, or asks the first page to show
 * its new-list dialog. Selecting a page makes that page's fragment re-check its list, and
 * onStart/onStop report the screen to analytics.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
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
import com.belnero.prod.menuterraneus.profile.PagerProfile;
import com.belnero.prod.menuterraneus.sidemenu.MenuScrollView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.List;
import java.util.Vector;

import net.simonvt.widget.MenuDrawer;
import net.simonvt.widget.MenuDrawerManager;

import org.holoeverywhere.widget.Toast;

public class ShoppingList extends SherlockFragmentActivity implements View.OnClickListener {

	private MenuDrawerManager menuDrawer;
	private List<Fragment> fragments;
	private PagerAdapter adapter;
	private ViewPager pager;
	private Helper helper;
	/**
	 * Stops new_list from opening a second dialog. It is protected, so other classes of the
	 * package can clear it.
	 */
	protected boolean showing = false;
	private ShoppingItems shop_list;
	private CommonItems common_list;
	private TitlePageIndicator indicator;
	protected String category_selected;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    helper = new Helper(this);
	    // Must come before setFragments, because the content view is set inside setMenu.
	    setMenu();
	    getSupportActionBar().setHomeButtonEnabled(true);
	    setFragments();
	}
	
	private void setFragments(){
        // The insertion order fixes the page indices: 0 is shop_list and 1 is common_list, as
        // onPageSelected and movePage expect.
        fragments = new Vector<Fragment>();
        shop_list = ShoppingItems.newInstance();
        fragments.add(shop_list);
        common_list = CommonItems.newInstance();
        fragments.add(common_list);
        
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new ShoppingListPagerAdapter(getSupportFragmentManager(), fragments, getResources().getStringArray(R.array.shopping_titles));
        pager.setAdapter(adapter);
        // With only two pages, a limit of 1 keeps both fragments alive, so either can be called
        // from the page listener.
        pager.setOffscreenPageLimit(1);
        
        indicator = (TitlePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        // Registered on the indicator, which passes page events on once setViewPager has bound it
        // to the pager.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
        	public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels){};
        	public void onPageSelected(int position){
        		// Page 0 refreshes the shopping items; any other position refreshes the common
        		// items.
        		if(position == 0){
        			shop_list.checkShoppingList();
        		}else{
        			common_list.checkShoppingList();
        		}
            }
        	public void onPageScrollStateChanged (int state){};	
        });
        
        AdView adView = (AdView) findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    adView.loadAd(adRequest);
	}
	
	/**
	 * Switches to the common-items page, index 1.
	 */
	protected void movePage(){
		pager.setCurrentItem(1);
	}
	
	private void setMenu(){
		menuDrawer = new MenuDrawerManager(this, MenuDrawer.MENU_DRAG_WINDOW);
		// The drawer manager supplies the content view, so every findViewById call below must run
		// after this line.
		menuDrawer.setContentView(R.layout.pager_shopping_list);
		menuDrawer.setMenuView(R.layout.sidemenu_shopping_list);
		MenuScrollView msv = (MenuScrollView) menuDrawer.getMenuView();
		// Redraws the drawer while its menu scrolls.
		msv.setOnScrollChangedListener(new MenuScrollView.OnScrollChangedListener() {
			  @Override
			  public void onScrollChanged() {
			    menuDrawer.getMenuDrawer().invalidate();
			  }
		});
		
		findViewById(R.id.home).setOnClickListener(this);
		findViewById(R.id.menu).setOnClickListener(this);
		findViewById(R.id.dishes).setOnClickListener(this);
		findViewById(R.id.list).setOnClickListener(this);
		findViewById(R.id.help).setOnClickListener(this);
		findViewById(R.id.profile).setOnClickListener(this);
		findViewById(R.id.coupon).setOnClickListener(this);
		findViewById(R.id.modify_list).setOnClickListener(this);
		findViewById(R.id.new_list).setOnClickListener(this);
		findViewById(R.id.nutricionist).setOnClickListener(this);
		
		// "first" defaults to true, so the drawer peeks once and the flag is then saved as false.
		boolean first = helper.getPreferences().getBoolean("first", true);
		if(first){
			menuDrawer.getMenuDrawer().peekDrawer();
			helper.savePreferencesValue("first", false);
		 }
	}

	@Override
	public void onClick(View v) {
		// Every button closes the drawer before it acts.
		menuDrawer.closeMenu();
		Intent intent;
		switch (v.getId()) {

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
				intent = new Intent(this, Dishes.class);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
				break;
			case R.id.list:
				// Already on this screen, so the only action is to close the menu.
				menuDrawer.closeMenu();
				break;
			case R.id.help:
				intent = new Intent(this, Help.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
				break;
			case R.id.profile:
				intent = new Intent(this, PagerProfile.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
	            break;
			case R.id.coupon:
				// The coupon page needs a connection; without one a short toast is shown and
				// nothing opens.
				if(helper.checkConex()){
					intent = new Intent(getApplicationContext(), CustomWebView.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.putExtra("url", getString(R.string.coupon_url));
		            startActivity(intent);
				}else{
					Toast.makeText(getApplicationContext(),
							getString(R.string.no_available), Toast.LENGTH_SHORT).show();
				}
	            break;
			case R.id.modify_list:
				if(helper.checkConex()){
					intent = new Intent(this, DateSelection.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);
				}else{
					Toast.makeText(getApplicationContext(),
							getString(R.string.no_available), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.new_list:
				// Only the first press opens the dialog, because showing is set true once
				// shop_list has been asked to show it.
				if(!showing){
					if (shop_list != null){
						shop_list.newListDialog();
						showing = true;
					}
				}
				break;
			case R.id.nutricionist:
				if(helper.checkConex()){
					intent = new Intent(getApplicationContext(), CustomWebView.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            intent.putExtra("url", getString(R.string.nutricionist_url));
		            startActivity(intent);
				}else{
					Toast.makeText(getApplicationContext(),
							getString(R.string.no_available), Toast.LENGTH_SHORT).show();
				}
				break;
				
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		    case android.R.id.home:
		        // The home button was enabled in onCreate and here toggles the side menu instead
		        // of navigating up.
		        menuDrawer.toggleMenu();
		        return true;
		}
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop. A Woopra event is also sent each time the screen
		// starts.
		EasyTracker.getInstance(this).activityStart(this);
		WoopraManager woopra = new WoopraManager(helper);
	    woopra.sendEvent("Shopping List Screen", "Shopping List Screen");
	}

	@Override
	public void onStop() {
		super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

}
