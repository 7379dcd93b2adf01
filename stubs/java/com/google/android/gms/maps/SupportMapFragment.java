/*
 * Plain stand-in written for this project for the Google Maps class of this name (the maps library
 * is not served): a support Fragment whose view stands for the map and whose GoogleMap (a
 * stand-in too) is handed to each getMapAsync callback on the main looper. Nothing is drawn; a
 * click on the view stands for a tap on the map's centre.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map.tapAtCameraTarget();
			}
		});
		return view;
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
