package com.caldarel.access.services;

import android.content.Context;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.access.cache.CacheUtils.WS_ID;
import com.caldarel.statics.login.LoginServiceImpl;

/**
 * The calls that differ between the generic app and an app dedicated to one client: the
 * client key, and the lists of events (maps) the catalogue shows. This is the generic app.
 * Each list is parsed as WSMap._Data[] and its reply is kept in the cache entry that the
 * *_w_cache / *_useCacheMaybe readers of WSMap and WSStore load.
 */
public class WSCustom {

	private static final String TAG = "WSCustom";
	private static final String _URL = "https://ws.mapservice.example/maps/";

	/**
	 * The key of the client an app is dedicated to; null for the generic app, which makes the
	 * login and account calls use their generic endpoints.
	 */
	public static String getDedicatedClientKey(Context context) {
		return null;
	}

	/**
	 * <p>Events of a category; urlEnd is "category" (all of them), "past" or "future"</p>
	 * <p>parsed as: WSMap._Data[]</p>
	 */
	public static void getMaps_general(final Context context, final String urlEnd, final String category, CommunicationListener listener) {
		final String path = _URL + urlEnd + "?category=:category:";

		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("category", category);

		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				WSMap._Data[] res = CacheUtils.GSON().fromJson(response.toString(), WSMap._Data[].class);

				// Anonymous lists are keyed with user ID -1, as getMaps_general_useCacheMaybe reads
				// them.
				CacheUtils.save_async(context, WS_ID.MAPS_GET_GENERAL, new String[]{ -1 + "", urlEnd, category }, response.toString(), null);

				super.onSuccess(res);
			}
		});
	}

	/**
	 * <p>Events of a category within radius of a point</p>
	 * <p>parsed as: WSMap._Data[]</p>
	 */
	public static void getMapsNEAR(WSMap.CATEGORY category, double latitude, double longitude, double radius, CommunicationListener listener) {
		final String path = _URL + "near?category=:category:&lat=:lat:&lng=:lng:&radius=:radius:";

		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("category", category.urlParameter);
		ws.addParameter("lat", latitude);
		ws.addParameter("lng", longitude);
		ws.addParameter("radius", radius);

		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				WSMap._Data[] res = CacheUtils.GSON().fromJson(response.toString(), WSMap._Data[].class);
				super.onSuccess(res);
			}
		});
	}

	/**
	 * <p>Events of a category that the user owns or administers</p>
	 * <p>parsed as: WSMap._Data[]</p>
	 */
	public static void getMapsForUser(final Context context, final LoginServiceImpl user, final WSMap.CATEGORY category, CommunicationListener listener) {
		final String path = _URL + "admin?category=:category:&userID=:userID:&token=:token:";

		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("category", category.urlParameter);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());

		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				WSMap._Data[] res = CacheUtils.GSON().fromJson(response.toString(), WSMap._Data[].class);

				CacheUtils.save_async(context, WS_ID.MAPS_FOR_USER, new String[]{ user.getUserId() + "", category.toString() }, response.toString(), null);

				super.onSuccess(res);
			}
		});
	}

	/**
	 * <p>Events of a category that the user has opened (bought or validated)</p>
	 * <p>parsed as: WSMap._Data[]</p>
	 */
	public static void getBoughtMapsOfCategory(final Context context, final LoginServiceImpl user, final WSMap.CATEGORY category, CommunicationListener listener) {
		final String path = _URL + "bought/list?category=:category:&userID=:userID:&token=:token:";

		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("category", category.urlParameter);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());

		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				WSMap._Data[] res = CacheUtils.GSON().fromJson(response.toString(), WSMap._Data[].class);

				CacheUtils.save_async(context, WS_ID.MAPS_BOUGHT, new String[]{ user.getUserId() + "", category.toString() }, response.toString(), null);

				super.onSuccess(res);
			}
		});
	}
}
