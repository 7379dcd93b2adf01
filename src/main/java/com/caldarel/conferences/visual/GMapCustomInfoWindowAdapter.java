/*
 * Builds the contents of a map marker's info window from map entries looked up by the id carried
 * in the marker's snippet.
 */
package com.caldarel.conferences.visual;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldarel.access.services.WSMap;
import com.caldarel.conferences.R;
import com.caldarel.statics.access.CommonAuxiliary;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class GMapCustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	private Context context;
	private SparseArray<WSMap._Data> maps;

	public GMapCustomInfoWindowAdapter(Context context, SparseArray<WSMap._Data> maps) {
		this.context = context;
		this.maps = maps;
	}

	@Override
	public View getInfoContents(Marker marker) {
		WSMap._Data map;
		View v;
		try {
			// The snippet must hold the key as decimal digits, so "12" selects maps.get(12). A
			// non-numeric or missing snippet, or an absent key, makes the window show an empty
			// View.
			int mapId = Integer.parseInt(marker.getSnippet());
			map = maps.get(mapId);
			if(map == null) throw new Exception("Internal Error: map not found");
		} catch (Exception e) {
			e.printStackTrace();
			return new View(context);
		}
		v = View.inflate(context, R.layout.list_item_map, null);
		ImageView cover = (ImageView) v.findViewById(R.id.cover);
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView date = (TextView) v.findViewById(R.id.date);
		View boughtMap = v.findViewById(R.id.boughtMap);

		/* setting the data */
		cover.setVisibility(View.GONE);
		if (map.bought)
			boughtMap.setVisibility(View.VISIBLE);
		else
			boughtMap.setVisibility(View.GONE);
		if (CommonAuxiliary.$(map.title))
			title.setText(map.title);
		else
			title.setVisibility(View.GONE);
		if (CommonAuxiliary.$(map.startDate))
			date.setText(DateFormat.format("EE, d MMMM yyyy", map.startDate));
		else
			date.setVisibility(View.GONE);
		return v;
	}

	/**
	 * Returning null lets the map draw its default frame around the view from getInfoContents.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

}
