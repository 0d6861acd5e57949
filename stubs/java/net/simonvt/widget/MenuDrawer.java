// Stand-in for MenuDrawer 1.x's MenuDrawer (net.simonvt.widget.MenuDrawer): a small drawer layout
// holding the menu view laid over the content's left side. The content always keeps the full width,
// so opening or closing the drawer re-lays out no screen. Closed, the menu is hidden (GONE); open,
// it is shown over the content, 240dp wide (at most 80% of the screen).
// peekDrawer shows the menu for a moment without opening the drawer: it is hidden again after
// PEEK_MILLIS on the main looper (under Robolectric's paused looper: once the clock is advanced,
// e.g. shadowOf(getMainLooper()).idleFor(...)), or at once by closeMenu/toggleMenu.
package net.simonvt.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class MenuDrawer extends FrameLayout {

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
		float density = getResources().getDisplayMetrics().density;
		int width = (int) Math.min(240 * density, getResources().getDisplayMetrics().widthPixels * 0.8f);
		contentContainer = new FrameLayout(context);
		addView(contentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		menuContainer = new FrameLayout(context);
		menuContainer.setVisibility(View.GONE);
		addView(menuContainer, new LayoutParams(width, LayoutParams.MATCH_PARENT));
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
