// Stand-in for HoloEverywhere's Toast (org.holoeverywhere.widget.Toast): a real android.widget.Toast
// holding the text and duration, so the platform (and Robolectric's ShadowToast) shows and records it.
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {

	private Toast(Context context) {
		super(context);
	}

	public static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = new Toast(context);
		toast.setText(text);
		toast.setDuration(duration);
		return toast;
	}
}
