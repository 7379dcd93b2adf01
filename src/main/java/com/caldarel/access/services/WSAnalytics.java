package com.caldarel.access.services;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.content.Context;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.statics.login.LoginServiceImpl;

/**
 * Usage reports. The server only acknowledges them, so the raw reply goes to the listener, which
 * may be null.
 */
public class WSAnalytics {
	private static final String _URL = "https://ws.eventhub.example/analytics/";
	private static final String TAG = "WSAnalytics";

	/**
	 * The user opened the event (map). Without a logged user the userID sent is -1.
	 */
	public static void mapEnter(Context context, LoginServiceImpl user, int mapID, CommunicationListener listener) {
		report("mapEnter", user, mapID, listener);
	}

	/**
	 * The user viewed the event's page in the store. Without a logged user the userID sent is -1.
	 */
	public static void storeView(Context context, LoginServiceImpl user, int mapID, CommunicationListener listener) {
		report("storeView", user, mapID, listener);
	}

	/**
	 * The user clicked a sponsor of an event.
	 */
	public static void sponsorAddClick(Context context, String sponsorID, CommunicationListener listener) {
		final String url = _URL + "sponsorClick?sponsorID=:sponsorID:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("sponsorID", sponsorID);
		ws.callAsync(METHOD.GET, listener);
	}

	private static void report(String urlEnd, LoginServiceImpl user, int mapID, CommunicationListener listener) {
		final String url = _URL + urlEnd + "?mapID=:mapID:&userID=:userID:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", $(user) ? user.getUserId() : -1);
		ws.callAsync(METHOD.GET, listener);
	}
}
