// Stand-in for ImageChooser's AlertDialogImageChooser (com.svenkapudija.imagechooser): show() offers
// "Galería" (gallery) or "Cámara" (camera) in an AlertDialog list; the choice starts the pick (see
// ImageChooser). Leaving the dialog without a choice (back, a touch outside) calls the dismiss
// listener's onDismiss().
package com.svenkapudija.imagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertDialogImageChooser extends ImageChooser {

	public AlertDialogImageChooser(Activity activity, int requestCode) {
		super(activity, requestCode);
	}

	@Override
	public void show() {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("Imagen")
				.setItems(new CharSequence[] { "Galería", "Cámara" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startPick(which);
					}
				})
				.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (dismissListener != null)
					dismissListener.onDismiss();
			}
		});
		dialog.show();
	}
}
