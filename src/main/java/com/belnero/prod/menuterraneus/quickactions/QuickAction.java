package com.belnero.prod.menuterraneus.quickactions;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One action of a quick action bar: an icon and a title. Both fields may be replaced at any time;
 * the bar shows the values they hold when it is shown.
 */
public class QuickAction {

	public Drawable mDrawable;
	public CharSequence mTitle;

	public QuickAction(Context context, int drawableId, CharSequence title) {
		mDrawable = context.getResources().getDrawable(drawableId);
		mTitle = title;
	}

}
