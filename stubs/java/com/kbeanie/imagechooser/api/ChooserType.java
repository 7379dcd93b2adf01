/*
 * Small replacement written for this project for the kbeanie image chooser (not served by any
 * package registry): the two kinds of ImageChooserManager request; each value is also the request
 * code of the activity the manager starts. The app passes these numbers through its own constants.
 */
package com.kbeanie.imagechooser.api;

public final class ChooserType {

	/** Pick an existing picture through the system's chooser. */
	public static final int REQUEST_PICK_PICTURE = 291;

	/** Take a new picture with the camera. */
	public static final int REQUEST_CAPTURE_PICTURE = 294;

	private ChooserType() {
	}
}
