// Stand-in for HoloEverywhere's EditText (org.holoeverywhere.widget.EditText): the platform EditText,
// with the constructor layouts use.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {

	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
