// Stand-in for MenuDrawer 1.x's MenuDrawer (net.simonvt.widget.MenuDrawer): a small drawer layout
// holding the menu view beside the content. Closed, the menu is hidden (GONE) and the content fills
// the width; open, the menu takes its width (240dp, at most 80% of the screen) on the left.
// peekDrawer shows the menu for a moment without opening the drawer: it is hidden again after
// PEEK_MILLIS on the main looper (under Robolectric's paused looper: once the clock is advanced,
// e.g. shadowOf(getMainLooper()).idleFor(...)), or at once by closeMenu/toggleMenu.
package net.simonvt.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class MenuDrawer extends LinearLayout {

	public static final int MENU_DRAG_WINDOW = 1;

	static final long PEEK_MILLIS = 1500;

	final FrameLayout menuContainer;
	final FrameLayout contentContainer;
	private boolean menuVisible;

	private final Runnable endPeek = new Runnable() {
		@Override
		public void run() {
			if (!menuVisible)
				menuContainer.setVisibility(View.GONE);
		}
	};

	MenuDrawer(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		float density = getResources().getDisplayMetrics().density;
		int width = (int) Math.min(240 * density, getResources().getDisplayMetrics().widthPixels * 0.8f);
		menuContainer = new FrameLayout(context);
		menuContainer.setVisibility(View.GONE);
		addView(menuContainer, new LayoutParams(width, LayoutParams.MATCH_PARENT));
		contentContainer = new FrameLayout(context);
		addView(contentContainer, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
	}

	void setMenuVisible(boolean visible) {
		removeCallbacks(endPeek);
		menuVisible = visible;
		menuContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	boolean isMenuVisible() {
		return menuVisible;
	}

	public void peekDrawer() {
		if (menuVisible)
			return;
		removeCallbacks(endPeek);
		menuContainer.setVisibility(View.VISIBLE);
		postDelayed(endPeek, PEEK_MILLIS);
	}
}
