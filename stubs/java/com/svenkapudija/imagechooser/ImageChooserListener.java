// Stand-in for ImageChooser's ImageChooserListener (com.svenkapudija.imagechooser): the chosen image
// (scaled, and the file it was saved to), an error, or the choice dialog being dismissed.
package com.svenkapudija.imagechooser;

import android.graphics.Bitmap;

import java.io.File;

public interface ImageChooserListener {

	void onResult(Bitmap image, File savedImage);

	void onError(String message);

	void onDismiss();
}
