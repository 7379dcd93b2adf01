/*
 * Small replacement written for this project for the kbeanie image chooser (not served by any
 * package registry). choose() starts the system's picture chooser (ACTION_GET_CONTENT) or the
 * camera (ACTION_IMAGE_CAPTURE) for a result, with the chooser type as request code; submit() takes
 * that result, copies the picture into the given folder of the app's external files, makes two
 * thumbnails beside it when asked, and hands a ChosenImage to the listener (onError on failure).
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

	private static final String TAG = "ImageChooserManager";

	/** Longest side, in pixels, of the thumbnail and of the small thumbnail. */
	private static final int THUMBNAIL_SIZE = 800;
	private static final int THUMBNAIL_SMALL_SIZE = 200;

	private final Activity activity;
	private final int type;
	private final String folderName;
	private final boolean shouldCreateThumbnails;

	private ImageChooserListener listener;

	/** The file the camera writes to, for a capture request. */
	private String filePath;

	/**
	 * @param type ChooserType.REQUEST_PICK_PICTURE or ChooserType.REQUEST_CAPTURE_PICTURE
	 * @param folderName folder, under the app's external files, that receives the pictures
	 */
	public ImageChooserManager(Activity activity, int type, String folderName, boolean shouldCreateThumbnails) {
		this.activity = activity;
		this.type = type;
		this.folderName = folderName;
		this.shouldCreateThumbnails = shouldCreateThumbnails;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts the chooser or the camera. Returns the file the camera will write (null for a pick),
	 * to be given back to reinitialize if this manager is lost before the result arrives.
	 * Throws IllegalArgumentException without a listener or for an unknown type.
	 */
	public String choose() {
		if (listener == null)
			throw new IllegalArgumentException("ImageChooserListener not set");
		if (type == ChooserType.REQUEST_PICK_PICTURE) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			activity.startActivityForResult(intent, type);
			return null;
		} else if (type == ChooserType.REQUEST_CAPTURE_PICTURE) {
			File file = new File(getFolder(), System.currentTimeMillis() + ".jpg");
			filePath = file.getAbsolutePath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			activity.startActivityForResult(intent, type);
			return filePath;
		}
		throw new IllegalArgumentException("unknown chooser type " + type);
	}

	/** Restores the file a capture request writes, as choose() returned it. */
	public void reinitialize(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Takes the result of the activity choose() started. The picture is copied and the thumbnails
	 * made on a worker thread, which then calls the listener.
	 */
	public void submit(int requestCode, Intent data) {
		if (requestCode != type)
			return;
		if (type == ChooserType.REQUEST_PICK_PICTURE) {
			final Uri uri = data != null ? data.getData() : null;
			if (uri == null) {
				listener.onError("No picture was picked");
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String ext = FileUtils.getFileExtension(uri.getLastPathSegment());
						File copy = new File(getFolder(), System.currentTimeMillis() + "." + (ext != null ? ext : "jpg"));
						InputStream in = activity.getContentResolver().openInputStream(uri);
						if (in == null)
							throw new IOException("cannot read " + uri);
						copy(in, copy);
						deliver(copy.getAbsolutePath());
					} catch (IOException e) {
						Log.e(TAG, "cannot copy the picked picture", e);
						listener.onError("Cannot copy the picture: " + e.getMessage());
					}
				}
			}).start();
		} else {
			if (filePath == null || !new File(filePath).isFile()) {
				listener.onError("The camera wrote no picture");
				return;
			}
			final String original = filePath;
			new Thread(new Runnable() {
				@Override
				public void run() {
					deliver(original);
				}
			}).start();
		}
	}

	private File getFolder() {
		File folder = new File(activity.getExternalFilesDir(null), folderName);
		folder.mkdirs();
		return folder;
	}

	private static void copy(InputStream in, File to) throws IOException {
		OutputStream out = new FileOutputStream(to);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	/** Makes the thumbnails when asked and tells the listener. */
	private void deliver(String original) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(original, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			listener.onError("Not a picture: " + original);
			return;
		}
		if (!shouldCreateThumbnails) {
			listener.onImageChosen(new ChosenImage(original, original, original));
			return;
		}
		try {
			String thumbnail = makeThumbnail(original, bounds, THUMBNAIL_SIZE, "thumbnail_");
			String thumbnailSmall = makeThumbnail(original, bounds, THUMBNAIL_SMALL_SIZE, "thumbnail_small_");
			listener.onImageChosen(new ChosenImage(original, thumbnail, thumbnailSmall));
		} catch (IOException e) {
			Log.e(TAG, "cannot make the thumbnails", e);
			listener.onError("Cannot make the thumbnails: " + e.getMessage());
		}
	}

	/** Writes, beside the original, a JPEG whose longest side is at most about maxSize pixels. */
	private static String makeThumbnail(String original, BitmapFactory.Options bounds, int maxSize, String prefix) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize)
			options.inSampleSize *= 2;
		Bitmap bitmap = BitmapFactory.decodeFile(original, options);
		if (bitmap == null)
			throw new IOException("cannot decode " + original);
		File source = new File(original);
		File thumbnail = new File(source.getParentFile(), prefix + source.getName().replaceFirst("\\.[^.]*$", "") + ".jpg");
		OutputStream out = new FileOutputStream(thumbnail);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		bitmap.recycle();
		return thumbnail.getAbsolutePath();
	}
}
