package com.belnero.prod.menuterraneus.menu;

import android.view.View;
import android.view.ViewGroup;

/**
 * Heights edited in place on existing LayoutParams do not start a new layout pass by themselves.
 * wrapContentAgain asks for one, so the tree is measured and laid out again with the new heights
 * and wrap_content parents shrink or grow to their content.
 */
public class LayoutWrapContentUpdater {

	/**
	 * relayoutAllNodes also marks every view under subTreeRoot, so none of them keeps its cached
	 * measure.
	 */
	public static void wrapContentAgain(ViewGroup subTreeRoot, boolean relayoutAllNodes) {
		if (relayoutAllNodes) {
			for (int i = 0; i < subTreeRoot.getChildCount(); i++) {
				View child = subTreeRoot.getChildAt(i);
				if (child instanceof ViewGroup)
					wrapContentAgain((ViewGroup) child, true);
				else
					child.requestLayout();
			}
		}
		subTreeRoot.requestLayout();
		subTreeRoot.invalidate();
	}

}
