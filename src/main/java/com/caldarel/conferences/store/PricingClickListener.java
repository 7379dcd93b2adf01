/*
 * Opens the pricing page by building an ACTION_VIEW intent for a fixed web address and starting it
 * through the activity's startActivity_ helper, so the system picks the viewer.
 */
package com.caldarel.conferences.store;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class PricingClickListener implements View.OnClickListener {

    final StoreItemActivity activity;

    PricingClickListener(StoreItemActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String url = "http://site.example#pricing-table";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        activity.this_.startActivity_(i);
    }
}
