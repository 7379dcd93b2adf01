/*
 * Runs on the UI thread after a logo is picked. It records the chosen image as the activity's new
 * logo, loads its thumbnail file into the logo view through Picasso, and then returns the media
 * manager to its default listener.
 */
package com.caldarel.conferences.store;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.squareup.picasso.Picasso;

import java.io.File;

class LogoChosenRunnable implements Runnable {
    final LogoChooserListener chooser;
    final ChosenImage image;

    LogoChosenRunnable(LogoChooserListener chooser, ChosenImage image) {
        this.chooser = chooser;
        this.image = image;
    }

    @Override
    public void run() {
        chooser.owner.activity.newLogoPath = image;
        Picasso.with(chooser.owner.activity.this_).load(new File(image.getFileThumbnail())).into(chooser.owner.activity.logoImg);
        chooser.owner.activity.mediaManager.setDefaultListener();
    }
}
