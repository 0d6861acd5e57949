// Stand-in for HoloEverywhere's Spinner (org.holoeverywhere.widget.Spinner): the platform Spinner that
// also takes HoloEverywhere's AdapterView.OnItemSelectedListener and reports itself as its parent.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SpinnerAdapter;

public class Spinner extends android.widget.Spinner implements org.holoeverywhere.widget.AdapterView<SpinnerAdapter> {

	public Spinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemSelectedListener(final org.holoeverywhere.widget.AdapterView.OnItemSelectedListener listener) {
		if (listener == null) {
			super.setOnItemSelectedListener(null);
			return;
		}
		super.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(Spinner.this, view, position, id);
			}

			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
				listener.onNothingSelected(Spinner.this);
			}
		});
	}
}
