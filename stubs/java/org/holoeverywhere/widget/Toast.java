// Stand-in for HoloEverywhere's Toast (org.holoeverywhere.widget.Toast): a real android.widget.Toast
// holding the text and duration, so the platform (and Robolectric's ShadowToast) shows and records it.
// makeText_2 is the name the app's code uses beside makeText; both make the same toast.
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

	public static Toast makeText_2(Context context, CharSequence text, int duration) {
		return makeText(context, text, duration);
	}
}
