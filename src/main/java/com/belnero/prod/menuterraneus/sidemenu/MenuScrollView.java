package com.belnero.prod.menuterraneus.sidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling root of the side menus. It tells its listener of every scroll, so the drawer
 * holding it can redraw.
 */
public class MenuScrollView extends ScrollView {

	public interface OnScrollChangedListener {
		void onScrollChanged();
	}

	private OnScrollChangedListener listener;

	public MenuScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null)
			listener.onScrollChanged();
	}

}
