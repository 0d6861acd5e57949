/*
 * Pages its given fragments exactly as FragmentListPagerAdapter does, since the constructor only
 * forwards the manager, list and titles and nothing is overridden.
 */
package com.belnero.prod.menuterraneus.menu;

import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belnero.prod.menuterraneus.adapters.FragmentListPagerAdapter;

public class MenuEntryPagerAdapter extends FragmentListPagerAdapter {

	public MenuEntryPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
		super(fm, fragments, titles);
	}

}
