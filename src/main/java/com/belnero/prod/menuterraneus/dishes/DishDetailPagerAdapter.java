/*
 * Adds nothing to FragmentListPagerAdapter: fragments and titles pass straight through, so paging,
 * page count and blank titles for missing entries follow that class.
 */
package com.belnero.prod.menuterraneus.dishes;

import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belnero.prod.menuterraneus.adapters.FragmentListPagerAdapter;

public class DishDetailPagerAdapter extends FragmentListPagerAdapter {

	public DishDetailPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
		super(fm, fragments, titles);
	}

}
