// Stand-in for MenuDrawer 1.x's MenuDrawerManager (net.simonvt.widget.MenuDrawerManager): makes a
// MenuDrawer the activity's content view and puts the content and menu layouts into it; toggleMenu
// and closeMenu show and hide the menu view (see MenuDrawer).
package net.simonvt.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

public class MenuDrawerManager {

	private final Activity activity;
	private final MenuDrawer menuDrawer;

	public MenuDrawerManager(Activity activity, int dragMode) {
		this.activity = activity;
		menuDrawer = new MenuDrawer(activity);
	}

	public void setContentView(int layoutResId) {
		menuDrawer.contentContainer.removeAllViews();
		LayoutInflater.from(activity).inflate(layoutResId, menuDrawer.contentContainer, true);
		if (menuDrawer.getParent() == null)
			activity.setContentView(menuDrawer);
	}

	public void setMenuView(int layoutResId) {
		menuDrawer.menuContainer.removeAllViews();
		LayoutInflater.from(activity).inflate(layoutResId, menuDrawer.menuContainer, true);
	}

	public View getMenuView() {
		return menuDrawer.menuContainer.getChildAt(0);
	}

	public MenuDrawer getMenuDrawer() {
		return menuDrawer;
	}

	public void toggleMenu() {
		menuDrawer.setMenuVisible(!menuDrawer.isMenuVisible());
	}

	public void closeMenu() {
		menuDrawer.setMenuVisible(false);
	}
}
