// Stand-in for ImageChooser (com.svenkapudija.imagechooser.ImageChooser): show() lets the user pick an
// image from the gallery (ACTION_GET_CONTENT, image/*) or take one with the camera
// (MediaStore.ACTION_IMAGE_CAPTURE), started for result with the request code given to the chooser.
// onActivityResult(context, data, listener) reads the picked image (the data Uri, content: or file:,
// or the camera's "data" Bitmap extra), scales it to fit the size given to saveImageTo, saves it as
// JPEG to <storage>/<folder>/<name>.jpg and calls listener.onResult(bitmap, file); with no image
// (cancelled: data is null) or a failure it calls listener.onError. The save target given to the
// chooser last shown is kept for the result, whichever chooser instance receives it.
package com.svenkapudija.imagechooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ImageChooser {

	private static final int OPTION_GALLERY = 0;

	/** Save target of the chooser shown last: the result may reach another chooser instance. */
	private static ImageChooser pending;

	protected final Activity activity;
	protected final int requestCode;
	protected ImageChooserListener dismissListener;
	private String folder = "";
	private String name = "image";
	private int maxHeight;
	private int maxWidth;

	protected ImageChooser(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	public abstract void show();

	public void setOnDismissListener(ImageChooserListener listener) {
		dismissListener = listener;
	}

	public void saveImageTo(StorageOption storageOption, String folder, String name, int maxHeight, int maxWidth) {
		this.folder = folder;
		this.name = name;
		this.maxHeight = maxHeight;
		this.maxWidth = maxWidth;
	}

	protected void startPick(int option) {
		pending = this;
		Intent intent;
		if (option == OPTION_GALLERY)
			intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		else
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		activity.startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(Context context, Intent data, ImageChooserListener listener) {
		ImageChooser target = pending != null ? pending : this;
		pending = null;
		try {
			Bitmap image = null;
			if (data != null && data.getData() != null) {
				Uri uri = data.getData();
				InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
						: context.getContentResolver().openInputStream(uri);
				try {
					image = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
				image = (Bitmap) data.getExtras().get("data");
			}
			if (image == null) {
				listener.onError(data == null ? "No image chosen" : "The chosen file is not an image");
				return;
			}
			image = target.scale(image);
			File file = target.save(image);
			listener.onResult(image, file);
		} catch (IOException e) {
			listener.onError(e.getMessage());
		}
	}

	private Bitmap scale(Bitmap image) {
		float factor = 1f;
		if (maxWidth > 0 && image.getWidth() > maxWidth)
			factor = (float) maxWidth / image.getWidth();
		if (maxHeight > 0 && image.getHeight() * factor > maxHeight)
			factor = (float) maxHeight / image.getHeight();
		if (factor >= 1f)
			return image;
		return Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * factor)),
				Math.max(1, Math.round(image.getHeight() * factor)), true);
	}

	private File save(Bitmap image) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("Cannot create " + dir);
		File file = new File(dir, name.replace('/', '_') + ".jpg");
		OutputStream out = new FileOutputStream(file);
		try {
			image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return file;
	}
}
