/*
 * Plain stand-in written for this project for the Google Maps class of this name (the maps library
 * is not served): a marker kept by the stand-in GoogleMap; it answers for what it was made with.
 * Markers start visible.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private boolean visible = true;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The stand-in draws no window; the marker only records that its window is shown. */
	public void showInfoWindow() {
		infoWindowShown = true;
	}
}
