// Stand-in for HoloEverywhere's AdapterView (org.holoeverywhere.widget.AdapterView): here only the type
// that its item-selected listener reports as parent; HoloEverywhere's Spinner implements it.
package org.holoeverywhere.widget;

import android.view.View;
import android.widget.Adapter;

public interface AdapterView<T extends Adapter> {

	public interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}
}
