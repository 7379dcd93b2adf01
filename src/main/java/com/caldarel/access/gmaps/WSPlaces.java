package com.caldarel.access.gmaps;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * Google Places text search. The listener gets the reply parsed as {@link _Data}.
 */
public class WSPlaces {

	private static final String TAG = "WSPlaces";
	private static final String _URL = "https://maps.googleapis.com/maps/api/place/";
	private static final String KEY = "PLACES_API_KEY";

	/**
	 * Places matching a free text, a name or address or a "lat,lng" pair.
	 * <p>parsed as: {@link _Data}</p>
	 */
	public static void textsearch(String query, CommunicationListener listener) {
		String url = _URL + "textsearch/json?query=:query:&key=:key:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("query", query);
		ws.addParameter("key", KEY);
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				_Data res = new Gson().fromJson(response.toString(), _Data.class);
				super.onSuccess(res);
			}
		});
	}

	/* ******** */
	/* DTO      */
	/* ******** */

	public static class _Data implements Serializable {
		public List<_Data_result> results;
	}

	public static class _Data_result implements Serializable {
		public String name;
		public String formatted_address;
		public String icon;
		public _Data_geometry geometry;

		public _Data_result() {}
	}

	public static class _Data_geometry implements Serializable {
		public _Data_location location;
		public _Data_viewport viewport;

		public _Data_geometry() {}

		/**
		 * A geometry holding only a location, for a place picked by hand.
		 */
		public _Data_geometry(double lat, double lng) {
			location = new _Data_location();
			location.lat = lat;
			location.lng = lng;
		}
	}

	public static class _Data_location implements Serializable {
		public double lat;
		public double lng;
	}

	public static class _Data_viewport implements Serializable {
		public _Data_location northeast;
		public _Data_location southwest;
	}
}
