/*
 * Small replacement written for this project for the kbeanie image chooser (not served by any
 * package registry): hears the result of an ImageChooserManager request. onImageChosen comes from a
 * worker thread; onError from a worker thread or from the thread that called submit.
 */
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {

	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
