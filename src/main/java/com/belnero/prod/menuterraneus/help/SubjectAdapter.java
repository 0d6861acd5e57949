package com.belnero.prod.menuterraneus.help;

import android.content.Context;

import com.belnero.prod.menuterraneus.adapters.SpinnerAdapter;

/**
 * Spinner of subjects or sections, shown in the given item layout.
 */
public class SubjectAdapter extends SpinnerAdapter {

	public SubjectAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
	}

}
