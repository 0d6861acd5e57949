package com.belnero.prod.menuterraneus.quickactions;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

/**
 * A popup offering the quick actions added to it. A click on an action closes the popup and tells
 * the listener the action's position, which is the order it was added in.
 */
public abstract class QuickActionWidget extends PopupWindow {

	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}

	protected Context context;
	private List<QuickAction> mQuickActions = new ArrayList<QuickAction>();
	private OnQuickActionClickListener listener;

	public QuickActionWidget(Context context) {
		super(context);
		this.context = context;
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
	}

	public void addQuickAction(QuickAction action) {
		mQuickActions.add(action);
	}

	public List<QuickAction> getmQuickActions() {
		return mQuickActions;
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds the popup from the actions' current icons and titles and drops it down from the
	 * anchor. The flag is taken as the callers pass it; it does not change how this popup shows.
	 */
	public void show(View anchor, boolean flag) {
		setContentView(createContentView(mQuickActions));
		showAsDropDown(anchor);
	}

	protected abstract View createContentView(List<QuickAction> actions);

	protected void onQuickActionClicked(int position) {
		dismiss();
		if (listener != null)
			listener.onQuickActionClicked(this, position);
	}

}
