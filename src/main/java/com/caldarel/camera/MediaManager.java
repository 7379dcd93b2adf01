/*
 * Runs a two-step image pick. choosePictureOrGallery opens the chooser screen, and
 * onActivityResult turns its answer into a gallery pick or a camera capture through
 * ImageChooserManager. A later RESULT_OK for that request is passed back to the manager through
 * submit. The manager reports to the current listener, which by default opens
 * PictureDetailsActivity. chooserType and filePath are kept so a missing manager can be rebuilt.
 */
package com.caldarel.camera;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.caldarel.statics.access.CommonAuxiliary;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.kbeanie.imagechooser.api.ImageChooserManager;

public class MediaManager {

	private static final String TAG = "MediaManager";

	/**
	 * Destination folder Name
	 * */
	private static final String FOLDER_NAME = ".fmwmediafolder";
	/** Used when a popup is submitted to know that from where it came from **/
	public static final int REQUEST_CHOOSE_TYPE = 8008;

	/** Chooser request code for picking a picture from the gallery **/
	private static final int REQUEST_PICK_PICTURE = 291;

	/** Chooser request code for capturing a picture with the camera **/
	private static final int REQUEST_CAPTURE_PICTURE = 294;

	private ImageChooserManager imageChooserManager;

	/** Request type, either picking or capturing a picture **/
	private int chooserType;

	private String filePath;

	private Activity activity;

	/**
	 * DEFAULT_LISTENER copies this and mapPointID into the details intent when an image arrives,
	 * so the setters must run before the pick completes. If they are never set, both are 0.
	 */
	private int mapID;

	private int mapPointID;

	private final boolean generateThumbnail;

	private boolean disabled = false;

	public interface onImageRotatedListener {
		public void onImageRotated();

		public void onFinish();
	}

	public MediaManager(Activity context, boolean generateThumbnail) {
		this.generateThumbnail = generateThumbnail;
		this.activity = context;
	}

	public void setMapID(int mapID) {
		this.mapID = mapID;
	}

	public void setMapPointID(int mapPointID) {
		this.mapPointID = mapPointID;
	}

	/*
	 * Public methods
	 */
	public void chooseImage() {
		chooserType = REQUEST_PICK_PICTURE;
		imageChooserManager = new ImageChooserManager(activity,
				REQUEST_PICK_PICTURE, FOLDER_NAME, generateThumbnail);
		imageChooserManager.setImageChooserListener(listener);
		// Failures are printed and reported to the listener's onError, and filePath is left
		// cleared.
		filePath = null;
		try {
			filePath = imageChooserManager.choose();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			listener.onError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(e.getMessage());
		}

	}
	
	public void choosePictureOrGallery() {
		Intent intent = new Intent(activity,
				ImageTypeChooserActivity.class);
		activity.startActivityForResult(intent,
				MediaManager.REQUEST_CHOOSE_TYPE);
	}
	
	public void choosePictureOrGalleryWithBackground(String imageURL) {
		// If the URL fails either test, the chooser opens without the background extra.
		if(CommonAuxiliary.$(imageURL) && imageURL.length() >0) {
			Intent intent = new Intent(activity,
					ImageTypeChooserActivity.class);
			intent.putExtra(ImageTypeChooserActivity.BUNDLE_BG_URL, imageURL);
			activity.startActivityForResult(intent,
					MediaManager.REQUEST_CHOOSE_TYPE);
		} else {
			choosePictureOrGallery();
		}
	}

	/**
	 * Camera is opened and picture taking is possible
	 */
	public void takePicture() {
		// Mirrors chooseImage with the capture request code. chooserType is recorded first so that
		// a rebuilt manager uses the same mode.
		chooserType = REQUEST_CAPTURE_PICTURE;
		imageChooserManager = new ImageChooserManager(activity,
				REQUEST_CAPTURE_PICTURE, FOLDER_NAME, generateThumbnail);
		imageChooserManager.setImageChooserListener(listener);

		filePath = null;
		try {
			filePath = imageChooserManager.choose();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			listener.onError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(e.getMessage());
		}

	}

	/**
	 * Rebuilds the manager from the stored chooserType and filePath. On a new MediaManager
	 * instance, callers must first restore both through setChooserType and setFilePath. Otherwise
	 * the rebuilt manager gets type 0 and a null path.
	 */
	private void reinitializeImageChooser() {
		imageChooserManager = new ImageChooserManager(activity, chooserType,
				FOLDER_NAME, generateThumbnail);
		imageChooserManager.setImageChooserListener(listener);
		imageChooserManager.reinitialize(filePath);
	}

	/**
	 * Must be called in the onActivityResult method of your Activity *
	 * 
	 * @param requestCode
	 *            Request code for the picker
	 * @param data
	 *            Intent containing the picked image/s
	 */
	public void submit(int requestCode, Intent data) {
		// The manager is null when this instance never started a pick itself.
		if (imageChooserManager == null) {
			reinitializeImageChooser();
		}
		imageChooserManager.submit(requestCode, data);
	}

	public void setChooserType(int chooserType) {
		this.chooserType = chooserType;
	}

	public int getChooserType() {
		return this.chooserType;
	}

	public String getFilePath() {
		return this.filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Results arrive in two rounds. The chooser screen's code 10 starts chooseImage and 20 starts
	 * takePicture, while any other code, such as a back press, does nothing. The picker's own
	 * result is submitted only on RESULT_OK. After disable() every call is ignored, and nothing in
	 * this class clears that flag.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(disabled == false) {
			if (requestCode == REQUEST_CHOOSE_TYPE) {
				switch (resultCode) {
				case ImageTypeChooserActivity.RESULTCODE_FROM_GALLERY:
					chooseImage();
					break;
	
				case ImageTypeChooserActivity.RESULTCODE_FROM_CAMERA:
					takePicture();
					break;
				}
	
			}
	
			if (requestCode == REQUEST_PICK_PICTURE
					|| requestCode == REQUEST_CAPTURE_PICTURE) {
				if (resultCode == Activity.RESULT_OK) {
					submit(requestCode, data);
				}
			}
		}
	}

	/**
	 * mapID and mapPointID are read when the image arrives, not when the pick starts. Errors are
	 * only logged.
	 */
	public ImageChooserListener DEFAULT_LISTENER = new ImageChooserListener() {

		@Override
		public void onImageChosen(final ChosenImage image) {

			Log.v(TAG, "onImageChosen: " + image.getFilePathOriginal());

			Intent intent = new Intent(activity, PictureDetailsActivity.class);
			intent.putExtra(PictureDetailsActivity.BUNDLE_PICTURE_PATH, image.getFilePathOriginal());
			intent.putExtra(PictureDetailsActivity.BUNDLE_MAP_ID, mapID);
			intent.putExtra(PictureDetailsActivity.BUNDLE_MAP_POINT_ID, mapPointID);
			activity.startActivity(intent);
		}

		@Override
		public void onError(String reason) {

			Log.e(TAG, "onError: " + reason);
		}
	};

	/**
	 * This must stay below DEFAULT_LISTENER. Fields initialize in text order, and placed above it
	 * this would copy a null reference.
	 */
	private ImageChooserListener listener = DEFAULT_LISTENER;

	public void setDefaultListener() {
		listener = DEFAULT_LISTENER;
	}

	public void overrideListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	public void disable() {
		disabled = true;
	}
}
