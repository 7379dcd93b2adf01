/*
 * Plain stand-in written for this project for the Google Maps class of this name (the maps library
 * is not served): a circle kept by the stand-in GoogleMap until removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

	private final LatLng center;
	private double radius;
	private final List<Circle> mapCircles;

	/** Made by GoogleMap.addCircle, which passes the list of circles it keeps. */
	public Circle(CircleOptions options, List<Circle> mapCircles) {
		center = options.center;
		radius = options.radius;
		this.mapCircles = mapCircles;
	}

	/** In metres. */
	public void setRadius(double radius) {
		this.radius = radius;
	}

	/** Takes the circle off its map. */
	public void remove() {
		mapCircles.remove(this);
	}
}
