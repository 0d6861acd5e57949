/*
 * Builds the popup body as a vertical stack of horizontal rows, filling each row left to right
 * with one cell per action. A tap on a cell passes that action's index in the list to the base
 * widget, which closes the popup and then notifies its listener.
 */
package com.belnero.prod.menuterraneus.quickactions;

import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Quick actions laid out in rows of the given number of columns, each action its icon above its
 * title.
 */
public class QuickActionGrid extends QuickActionWidget {

	/**
	 * Must be at least 1: the cell width divides by it and row breaks take the index modulo it,
	 * both of which throw on zero.
	 */
	private int columns;

	public QuickActionGrid(Context context, int columns) {
		super(context);
		this.columns = columns;
	}

	/**
	 * The flag is taken as the callers pass it; the grid looks the same either way.
	 */
	public QuickActionGrid(Context context, int columns, boolean flag) {
		this(context, columns);
	}

	@Override
	protected View createContentView(List<QuickAction> actions) {
		float density = context.getResources().getDisplayMetrics().density;
		int iconSize = (int) (48 * density);
		int padding = (int) (8 * density);
		// Cells are 96dp wide unless the screen is too narrow for that many columns; e.g. density
		// 2 and 720 px wide: 3 columns give min(192, 240) = 192, 4 columns give 180.
		int cellWidth = Math.min((int) (96 * density), context.getResources().getDisplayMetrics().widthPixels / columns);
		LinearLayout grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = null;
		for (int i = 0; i < actions.size(); i++) {
			// Index 0 always opens a row, so row is set before the first addView; with 3 columns
			// new rows open at 0, 3, 6.
			if (i % columns == 0) {
				row = new LinearLayout(context);
				grid.addView(row);
			}
			TextView item = new TextView(context);
			item.setText(actions.get(i).mTitle);
			item.setTextColor(Color.WHITE);
			item.setGravity(Gravity.CENTER);
			item.setPadding(padding, padding, padding, padding);
			Drawable icon = actions.get(i).mDrawable;
			if (icon != null)
				icon.setBounds(0, 0, iconSize, iconSize);
			item.setCompoundDrawables(null, icon, null, null);
			final int position = i;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onQuickActionClicked(position);
				}
			});
			row.addView(item, new LinearLayout.LayoutParams(cellWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return grid;
	}

}
