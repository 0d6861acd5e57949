// Stand-in for HoloEverywhere's AlertDialog (org.holoeverywhere.app.AlertDialog) and its Builder: a
// platform AlertDialog; the Builder keeps what it is given and create() applies it to a new dialog of
// this type. A multi-choice list is shown as a checkable ListView, returned by getListView().
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {

	private ListView listView;

	protected AlertDialog(Context context) {
		super(context);
	}

	@Override
	public ListView getListView() {
		return listView != null ? listView : super.getListView();
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;
		private boolean cancelable = true;
		private DialogInterface.OnDismissListener dismissListener;
		private CharSequence[] items;
		private boolean[] checkedItems;
		private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int titleId) {
			return setTitle(context.getText(titleId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getText(messageId));
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setPositiveButton(context.getText(textId), listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
			dismissListener = listener;
			return this;
		}

		public Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
				DialogInterface.OnMultiChoiceClickListener listener) {
			this.items = items;
			this.checkedItems = checkedItems;
			multiChoiceListener = listener;
			return this;
		}

		public AlertDialog create() {
			final AlertDialog dialog = new AlertDialog(context);
			if (title != null)
				dialog.setTitle(title);
			if (message != null)
				dialog.setMessage(message);
			// When items are set, a view given to setView is dropped, while the platform's
			// AlertDialog.Builder shows such a view along with the list.
			if (items != null) {
				final ListView list = new ListView(context);
				list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				list.setAdapter(new ArrayAdapter<CharSequence>(context,
						android.R.layout.simple_list_item_multiple_choice, items));
				for (int i = 0; checkedItems != null && i < checkedItems.length && i < items.length; i++)
					list.setItemChecked(i, checkedItems[i]);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						boolean checked = list.isItemChecked(position);
						if (checkedItems != null && position < checkedItems.length)
							checkedItems[position] = checked;
						if (multiChoiceListener != null)
							multiChoiceListener.onClick(dialog, position, checked);
					}
				});
				dialog.listView = list;
				dialog.setView(list);
			} else if (view != null) {
				dialog.setView(view);
			}
			if (positiveText != null)
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			if (negativeText != null)
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			// Only setCancelable is applied here, while the platform's AlertDialog.Builder also
			// makes a cancelable dialog cancel on a touch outside it.
			dialog.setCancelable(cancelable);
			if (dismissListener != null)
				dialog.setOnDismissListener(dismissListener);
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
