package com.belnero.prod.menuterraneus.dishes;

import android.content.Context;

import com.belnero.prod.menuterraneus.adapters.SpinnerAdapter;

/**
 * Spinner of the dish assignment values (season, frequency, measure...), shown in the given item
 * layout.
 */
public class AsignationAdapter extends SpinnerAdapter {

	public AsignationAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
	}

}
