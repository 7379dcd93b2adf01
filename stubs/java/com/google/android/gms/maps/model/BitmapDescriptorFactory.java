/*
 * Plain stand-in written for this project for the Google Maps class of this name (the maps library
 * is not served): makes marker icons.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
