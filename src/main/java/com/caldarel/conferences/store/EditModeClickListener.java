/*
 * Click handler that acts only while the activity's editing flag is set, and then just shows the
 * activity's coming-soon message; other clicks do nothing.
 */
package com.caldarel.conferences.store;

import android.view.View;

class EditModeClickListener implements View.OnClickListener {

    final StoreItemActivity activity;

    EditModeClickListener(StoreItemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.editing) {
            activity.showFeatureCommingSoonMessage();
        }
    }
}
