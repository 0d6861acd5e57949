package com.belnero.prod.menuterraneus.adapters;

import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages over a given list of fragments, with their titles for the page indicator (a missing title
 * gives ""). A state adapter, so that a new adapter set on a pager of the same id shows its own
 * fragments, not the ones an earlier adapter left in the FragmentManager. Only the page shown has
 * its options menu visible.
 */
public class FragmentListPagerAdapter extends FragmentStatePagerAdapter {

	private List<Fragment> fragments;
	private String[] titles;

	public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
		super(fm);
		this.fragments = fragments;
		this.titles = titles;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (titles == null || position >= titles.length)
			return "";
		return titles[position];
	}

}
