// Stand-in for HoloEverywhere's DatePickerDialog (org.holoeverywhere.app.DatePickerDialog): an
// AlertDialog holding a HoloEverywhere DatePicker; OK reports the picked date to the listener.
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;

import org.holoeverywhere.widget.DatePicker;

/**
 * There is no getDatePicker or updateDate here, while the platform's DatePickerDialog offers both.
 */
public class DatePickerDialog extends AlertDialog {

	public interface OnDateSetListener {
		void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
	}

	public DatePickerDialog(Context context, final OnDateSetListener listener, int year, int monthOfYear,
			int dayOfMonth) {
		super(context);
		final DatePicker picker = new DatePicker(context);
		picker.updateDate(year, monthOfYear, dayOfMonth);
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					picker.clearFocus();
					listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
				}
			}
		});
		setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}
}
