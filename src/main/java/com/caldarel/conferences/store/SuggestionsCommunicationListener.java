/*
 * Stores returned suggestions on the activity for its SUGGESTION page, and reveals the given
 * container when at least one suggestion arrived.
 */
package com.caldarel.conferences.store;

import android.view.View;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;

class SuggestionsCommunicationListener extends RestJsonCall.SimpleCommunicationListener {
	final StoreMainActivity activity;
	final View container;
	SuggestionsCommunicationListener(StoreMainActivity activity, View container) {
		super(); 
		this.activity = activity;
		this.container = container;
	}
	@Override
	public void onSuccess(final Object response) {
		super.onSuccess(response);
		activity.suggestions = (WSMap._Data[]) response;

		// A null or empty response leaves the container's visibility unchanged.
		if (activity.suggestions != null && activity.suggestions.length > 0) {
			container.setVisibility(View.VISIBLE);
		}
	}
}
