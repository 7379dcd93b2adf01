/*
 * Wraps the proceedings webservice: upload sends a file as a multipart POST, get fetches a map's
 * proceedings, and removeProceeding deletes one. get parses the response into a _Data array and
 * stores the raw JSON in the PROCEEDINGS_ALL cache slot, keyed by user id then map id. get_async
 * reads that slot first and relays any cached array with fromCache set to true. It then always
 * calls get, so a listener may get onSuccess twice: cached data first, fresh data second.
 */
package com.caldarel.access.services;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.content.Context;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.access.cache.CacheUtils.Callback;
import com.caldarel.access.cache.CacheUtils.WS_ID;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

public class WSProceedings {
	private static final String _URL = "https://ws.eventhub.example/proceedings/";

	
	/*
	 * ##################################################
	 * Dto
	 * ##################################################
	 */
	
	public static class _Data {
		public int id;
		public String name;
		public String url;
	}
	
	
	
	/*
	 * ##################################################
	 * Webservice
	 * ##################################################
	 */
	
	/**
	 * <p>Uploads a proceeding file as multipart form data</p>
	 */
	public static void upload(File src, 
			LoginServiceImpl user, String proceedingName, int mapID, CommunicationListener listener) {
		// The upload path sits outside _URL's proceedings prefix, so it is written out in full.
		final String url = "https://ws.eventhub.example/upload/proceedings";

		RestJsonCall ws = new RestJsonCall(url);
		ws.setContentType("multipart/form-data");
		RequestParams params = new RequestParams();
		params.put("name", proceedingName);
		params.put("userID", ""+user.getUserId());
		params.put("token", ""+user.getToken());
		params.put("mapID", ""+mapID);
		// If the file can't be opened, the stack trace is printed and the request is still sent,
		// just without the proceeding part.
		try {
			params.put("proceeding", src, "application/octet-stream");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		ws.setRequestParams(params);
		ws.callAsync(METHOD.POST, listener);
	}
	
	/**
	 * <p>Relays the cached proceedings of the map first, then refreshes them from the webservice</p>
	 * <p>Entries of:</p>
	 * <p>ProceedingID, proceedingName, proceedingLink {@link _Data}</p> 
	 */
	public static void get_async(final Context context,
			final LoginServiceImpl user, final int mapID, final SimpleCommunicationListener listener) {
		// The key order here (user id, map id) must match the save in get, or cached entries are
		// never found.
		CacheUtils.load_async(context, CacheUtils.WS_ID.PROCEEDINGS_ALL, new String[]{""+user.getUserId(), ""+mapID}, new Callback(){
			public void onError() {
				// A failed cache read goes straight to the webservice.
				loadWS();
			}
			public void onActionStart() {
				if($(listener)) listener.onCommunicationStarted();
			}
			public void onActionFinished(Object json) {
				// With no listener the cached JSON isn't parsed, but loadWS still runs so the
				// cache gets refreshed.
				if($(listener)) {
					_Data[] res = new Gson().fromJson(json.toString(), _Data[].class);
					
					listener.setFromCache(true);
					listener.onSuccess(res);
				}
				loadWS();
			}
			private void loadWS() {
				WSProceedings.get(context, user, mapID, new SimpleCommunicationListener(listener) {
					
					// onActionStart has already announced the start, so a second notice from the
					// network call is dropped.
					public void onCommunicationStarted() {
						//don't relay these messages
					};
					
					public void onSuccess(Object response) {
						// The flag is reset before relaying, so the listener can tell fresh data
						// from the earlier cached copy.
						if($(listener)) listener.setFromCache(false);
						super.onSuccess(response);
					};
				});
			}
		});
	}
	
	/**
	 * <p>send the map id</p>
	 * <p>gets a json file with entries of:</p>
	 * <p>ProceedingID, proceedingName, proceedingLink</p>
	 */
	public static void get(final Context context,
			LoginServiceImpl user, int mapID, CommunicationListener listener) {
		final String url = _URL + "get?mapID=:mapID:&userID=:userID:&token=:token:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("mapID", mapID);
		ws.addParameter("token", user.getToken());
		ws.addParameter("userID", user.getUserId());
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener){
			public void onSuccess(final Object response) {
				
				_Data[] proceedings = new Gson().fromJson(response.toString(), _Data[].class);
				
				// The raw response text is cached, not a re-serialized array, and the save is
				// queued before the listener is notified.
				CacheUtils.save_async(context, WS_ID.PROCEEDINGS_ALL,
						new String[]{""+user.getUserId(), ""+mapID}, response.toString(), null);
				
				
			super.onSuccess(proceedings);//the response is an array (from json)
			}
		});
	}
	
	/**
	 * <p>Removes a proceeding from a map</p>
	 */
	public static void removeProceeding(Context context, LoginServiceImpl user, int mapID, int proceedingID, CommunicationListener listener) {
		final String url = _URL + "remove?mapID=:mapID:&userID=:userID:&token=:token:&proceedingID=:proceedingID:";

		RestJsonCall ws = new RestJsonCall(url);
		ws.addParameter("mapID", mapID);
		ws.addParameter("token", user.getToken());
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("proceedingID", proceedingID);
		// The listener gets the raw response unparsed, and the cached list isn't updated here.
		ws.callAsync(METHOD.GET, listener);
	}
}
