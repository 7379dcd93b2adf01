/*
 * Shows a fragment whose whole view is one layout resource picked by the caller: create stores the
 * layout id in the arguments bundle under LAYOUT_RES_ID, and onCreateView reads it back from there
 * and inflates it.
 */
package com.caldarel.conferences;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PlaceholderFragment extends Fragment {
	private static final String LAYOUT_RES_ID = null;

	public PlaceholderFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle arguments = getArguments();

		int resId = arguments.getInt(LAYOUT_RES_ID);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(resId, container, false);
		return rootView;
	}

	public static PlaceholderFragment create(int resId) {
		PlaceholderFragment placeholderFragment = new PlaceholderFragment();
		Bundle args = new Bundle();
		args.putInt(LAYOUT_RES_ID, resId);
		placeholderFragment.setArguments(args);
		return placeholderFragment;
	}
}
