/*
 * Supplies the profile pager with its pages by handing the fragment manager, the fragment list and
 * the page titles straight to FragmentListPagerAdapter, adding nothing of its own.
 */
package com.belnero.prod.menuterraneus.profile;

import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belnero.prod.menuterraneus.adapters.FragmentListPagerAdapter;

public class ProfilePagerAdapter extends FragmentListPagerAdapter {

	public ProfilePagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
		super(fm, fragments, titles);
	}

}
