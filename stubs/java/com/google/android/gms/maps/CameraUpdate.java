/*
 * Plain stand-in written for this project for the Google Maps class of this name (the maps library
 * is not served): a camera move made by CameraUpdateFactory, applied by GoogleMap.animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	/** Where the camera looks after the move. */
	final LatLng target;

	/** The zoom after the move; NaN keeps the map's zoom. */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
