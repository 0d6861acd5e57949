package com.belnero.prod.menuterraneus.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner of plain labels: each item is shown in the given layout, whose root is a TextView, both
 * closed and in the drop-down. getSelectedItem() gives the label.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

	public SpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
	}

}
