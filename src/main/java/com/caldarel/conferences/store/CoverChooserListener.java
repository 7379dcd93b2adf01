/*
 * Takes a cover image picked through the image chooser and hands it, with this listener, to a
 * CoverChosenRunnable posted on the activity's UI thread, where the view is updated.
 */
package com.caldarel.conferences.store;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;

class CoverChooserListener implements ImageChooserListener {
    final StoreItemActivity activity;

    CoverChooserListener(StoreItemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        activity.runOnUiThread(new CoverChosenRunnable(this, image));
    }

    @Override
    public void onError(String reason) {
    }
}
