/*
 * Shows the first-run tour: two TourEntry image pages and a closing TourFinish page in a
 * ViewPager, with a circle indicator and one button that moves forward. onCreate decides whether
 * to show it: the force_tour extra or the stored show_tour preference (true by default) turns it
 * on, and otherwise the activity goes straight to Login. setFragments must run before updateUI,
 * because the page listener goes on the indicator only after the indicator is bound to the pager.
 * When the last page is selected the button switches to a finish image that opens Login, and
 * onStart and onStop report the screen to analytics.
 */
package com.belnero.prod.menuterraneus.tour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.belnero.prod.menuterraneus.R;
import com.belnero.prod.menuterraneus.help.Help;
import com.belnero.prod.menuterraneus.helper.Helper;
import com.belnero.prod.menuterraneus.helper.WoopraManager;
import com.belnero.prod.menuterraneus.login.Login;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;
import java.util.Vector;

/**
 * This is the tour screen.
 */
public class PagerTour extends SherlockFragmentActivity {

	private ViewPager pager;
	private List<Fragment> fragments;
	private CirclePageIndicator indicator;
	private Helper helper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		helper =new Helper(this);
		//Check the tour is enabled or not
		if(getIntent().getBooleanExtra("force_tour", false) || helper.getPreferences().getBoolean("show_tour", true))
		{
			setContentView(R.layout.tour);
			pager = (ViewPager)findViewById(R.id.pager);
			indicator = (CirclePageIndicator)findViewById(R.id.indicator);
			setFragments();
			updateUI();
		}
		else
			goToLogin(); 		
	}

	/*
	 * Sets up the fragments to create the pager
	 */
	private void setFragments() {
		fragments = new Vector<Fragment>();
		TourEntry step1 = TourEntry.newInstance("paso_1");
		fragments.add(step1);
		TourEntry step2 = TourEntry.newInstance("paso_2");
		fragments.add(step2);
		TourFinish step3 = TourFinish.newInstance("paso_3");
		fragments.add(step3);
		// Page order is fixed: indexes 0 and 1 are the entry images and 2 is the finish page,
		// which updateUI relies on.
		TourPagerAdapter adapter = new TourPagerAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(adapter);
		final ImageView image = (ImageView)findViewById(R.id.next);
		image.setBackgroundResource(R.drawable.siguiente_selector);
        image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 pager.setCurrentItem(pager.getCurrentItem() + 1);				
			}
		});
        indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
	}
	
	/*
	 * Listen the pager current item
	 */
	private void updateUI() {
		// The listener goes on the indicator and not the pager because setViewPager makes the
		// indicator the pager's own listener, and the indicator forwards page changes to this one.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Position 2 is the finish page; paging back from it to 0 or 1 restores the next
				// image and its forward listener.
				if(position<2)
				{
					final ImageView next = (ImageView)findViewById(R.id.next);
					next.setBackgroundResource(R.drawable.siguiente_selector);
					next.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							 pager.setCurrentItem(pager.getCurrentItem() + 1);				
						}
					});
				}
				else
				{
					final ImageView finish = (ImageView)findViewById(R.id.next);
					finish.setBackgroundResource(R.drawable.finalizar_selector);
					finish.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							 goToLogin();			
						}
					});
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	/*
	 * Calls to the login screen, and leaves the tour so Back on Login does not return to it
	 */
	private void goToLogin() {
		Intent intent = new Intent(getApplicationContext(), Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	/*
	 * Calls to the Help screen instead of login
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so Back never closes the tour. With force_tour it
		// opens Help, clearing any activities above an existing Help; without it, Back does
		// nothing.
		if(getIntent().getBooleanExtra("force_tour", false)) {
			Intent intent = new Intent(this, Help.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		// helper is set at the start of onCreate, which runs before onStart, so it is ready here.
		WoopraManager woopraManager = new WoopraManager(helper);		
		woopraManager.sendEvent("Initial Tour Screen", "Initial Tour Screen");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
}
