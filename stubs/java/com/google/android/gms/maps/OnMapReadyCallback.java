/*
 * Plain stand-in written for this project for the Google Maps class of this name (the maps library
 * is not served): told when SupportMapFragment's map is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
