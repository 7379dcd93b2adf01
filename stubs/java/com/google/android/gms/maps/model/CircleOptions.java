/*
 * Plain stand-in written for this project for the Google Maps class of this name (the maps library
 * is not served): what GoogleMap.addCircle builds a Circle from.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

	LatLng center;
	double radius;

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	/** In metres. */
	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}
}
