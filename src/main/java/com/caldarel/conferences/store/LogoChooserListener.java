package com.caldarel.conferences.store;

import com.caldarel.statics.access.CommonAuxiliary;
import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserListener;
import com.squareup.picasso.Picasso;

/**
 * Receives a logo pick. Success is posted to the UI thread, and an error drops any pending logo.
 */
class LogoChooserListener implements ImageChooserListener {

    final EditModeClickListener owner;

    LogoChooserListener(EditModeClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onImageChosen(final ChosenImage image) {
        owner.activity.runOnUiThread(new LogoChosenRunnable(this, image));
    }

    @Override
    public void onError(String reason) {
        owner.activity.newLogoPath = null;
        // On error the view falls back to the stored logo URL when that passes the check, loaded
        // on the UI thread as a success is. The listener is reset on both paths.
        if (CommonAuxiliary.$(owner.activity.logoUrl)) {
            owner.activity.runOnUiThread(new Runnable() {
                public void run() {
                    Picasso.with(owner.activity.this_).load(owner.activity.logoUrl).into(owner.activity.logoImg);
                }
            });
        }
        owner.activity.mediaManager.setDefaultListener();
    }
}
