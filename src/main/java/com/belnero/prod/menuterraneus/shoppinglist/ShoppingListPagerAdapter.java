/*
 * Feeds the shopping list pager by passing the fragment manager, fragments and titles unchanged to
 * FragmentListPagerAdapter; it adds no behaviour.
 */
package com.belnero.prod.menuterraneus.shoppinglist;

import java.util.List;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.belnero.prod.menuterraneus.adapters.FragmentListPagerAdapter;

public class ShoppingListPagerAdapter extends FragmentListPagerAdapter {

	public ShoppingListPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
		super(fm, fragments, titles);
	}

}
