// Stand-in for HoloEverywhere's AutoCompleteTextView (org.holoeverywhere.widget.AutoCompleteTextView):
// the platform AutoCompleteTextView, with the constructor layouts use.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {

	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
