/*
 * Plain stand-in written for this project for the Google Maps class of this name (the maps library
 * is not served): a marker icon, kept as the drawable resource it was made from.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
