/*
 * Runs on the UI thread to load the chosen image's thumbnail file into the activity's cover view
 * through Picasso, and afterwards puts the activity's media manager back on its default listener.
 */
package com.caldarel.conferences.store;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.squareup.picasso.Picasso;

import java.io.File;

class CoverChosenRunnable implements Runnable {
    final CoverChooserListener chooser;
    final ChosenImage image;

    CoverChosenRunnable(CoverChooserListener chooser, ChosenImage image) {
        this.chooser = chooser;
        this.image = image;
    }

    @Override
    public void run() {
        Picasso.with(chooser.activity.this_).load(new File(image.getFileThumbnail())).into(chooser.activity.cover);
        chooser.activity.mediaManager.setDefaultListener();
    }
}
