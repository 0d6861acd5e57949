/*
 * Feeds the tour pager its fragments through FragmentListPagerAdapter, passing null where the
 * other pagers give titles.
 */
package com.belnero.prod.menuterraneus.tour;

import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belnero.prod.menuterraneus.adapters.FragmentListPagerAdapter;

public class TourPagerAdapter extends FragmentListPagerAdapter {

	public TourPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm, fragments, null);
	}

}
