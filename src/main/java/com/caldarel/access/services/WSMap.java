/*
 * Wraps the map web service: each call fills a RestJsonCall path whose :name: markers match the
 * addParameter names, runs it with GET and hands the listener Gson-parsed records, mostly _Data
 * arrays, in place of the raw reply. The cached variants first ask CacheUtils.load_async for the
 * entry stored under a WS_ID and a key array, deliver a hit with setFromCache(true), then run the
 * plain call through a wrapper that drops the second onCommunicationStarted and reports
 * setFromCache(false). getMapDetails, getMapDetailsFromName, getOneMapPointID, isMapBought,
 * getSuggestions and the logged map lists save their replies under the key their cached variant
 * reads. The WithBought variants request the shortened path and then set each map's bought flag by
 * matching ids against WSStore's bought list. The nested types are the reply shapes, plus helpers
 * for date ranges, text filters, attributes and program schedules.
 */
package com.caldarel.access.services;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.content.Context;
import android.util.Log;

import com.caldarel.access.LocalPersistence;
import com.caldarel.access.R;
import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.access.cache.CacheUtils.WS_ID;
import com.caldarel.statics.access.Common;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WSMap {

	private static final String TAG = "WSMap";
	/**
	 * Base joined with a path end, so "past" requests _URL + "past"; several calls below build
	 * their own full URLs instead.
	 */
	static final String _URL = "https://ws.mapservice.example/maps/";
    /**
     * Prefix that makes _Data.verifiesFilter test only the category: "category:Conference"
     * compares categoryFilter with "Conference".
     */
    public static final String FILTER_CATEGORY_PREFIX = "category:";
	
	/* ****** */
	/* WS CALLS */
	/* ****** */

	
	public static void getMapsByCategory_useCacheMaybe(Context context, final CATEGORY category, SimpleCommunicationListener listener) {
		// The six category methods differ only in the path end they pass: "category", "past" or
		// "future". The _useCacheMaybe forms go through the cache-then-network loader, the others
		// straight to WSCustom.
		getMaps_general_useCacheMaybe(context, "category", category.urlParameter, listener);
	}
	
	public static void getMapsPAST_useCacheMaybe(Context context, final CATEGORY category, SimpleCommunicationListener listener) {
		getMaps_general_useCacheMaybe(context, "past", category.urlParameter, listener);
	}
	
	public static void getMapsFUTURE_useCacheMaybe(Context context, final CATEGORY category, SimpleCommunicationListener listener) {
		getMaps_general_useCacheMaybe(context, "future", category.urlParameter, listener);
	}
	
	public static void getMapsByCategory(Context context, final CATEGORY category, CommunicationListener listener) {
		getMaps_general(context, "category", category.urlParameter, listener);
	}
	
	public static void getMapsPAST(Context context, final CATEGORY category, CommunicationListener listener) {
		getMaps_general(context, "past", category.urlParameter, listener);
	}

	public static void getMapsFUTURE(Context context, final CATEGORY category, CommunicationListener listener) {
		getMaps_general(context, "future", category.urlParameter, listener);
	}

	/**
	 * With a user passing $, asks the logged endpoint with "pastWithBought", which is requested as
	 * "past" and then marked with bought flags; otherwise falls back to the anonymous past list,
	 * which gets no bought marking here.
	 */
	public static void getMapsPASTwithBought(Context context, final CATEGORY category, final LoginServiceImpl user, CommunicationListener listener) {
		if ($(user))
			getMaps_general_logged(context, "pastWithBought", category, user, listener);
		else
			WSMap.getMapsPAST(context, category, listener);
	}
	
	public static void getMapsFUTUREwithBought(Context context, final CATEGORY category, final LoginServiceImpl user, CommunicationListener listener) {
		if ($(user))
			getMaps_general_logged(context, "futureWithBought", category, user, listener);
		else
			WSMap.getMapsFUTURE(context, category, listener);
	}
	
	/**
	 * Cached form of the logged future list; without a user it falls back to the anonymous
	 * cache-then-network loader, so in both branches the listener may hear once from the cache and
	 * once from the network.
	 */
	public static void getMapsFUTUREwithBought_w_cache(Context context, final CATEGORY category, final LoginServiceImpl user, SimpleCommunicationListener listener) {
		if ($(user))
			getMaps_general_logged_w_cache(context, "futureWithBought", category, user, listener);
		else
			WSMap.getMapsFUTURE_useCacheMaybe(context, category, listener);
	}
	
	public static void getMapsPASTwithBought_w_cache(Context context, final CATEGORY category, final LoginServiceImpl user, SimpleCommunicationListener listener) {
		if ($(user))
			getMaps_general_logged_w_cache(context, "pastWithBought", category, user, listener);
		else
			WSMap.getMapsPAST_useCacheMaybe(context, category, listener);
	}
	
	public static void getMapsNEAR(CATEGORY category, final double latitude, final double longitude, double radius, CommunicationListener listener) {
		WSCustom.getMapsNEAR(category, latitude, longitude, radius, listener);
	}

	public static void getMapsForUser(final Context context, final LoginServiceImpl user, final CATEGORY category, CommunicationListener listener) {
		WSCustom.getMapsForUser(context, user, category, listener);
	} 
	
	/**
	 * The key is the user id plus category.toString(), which returns urlParameter. When user fails
	 * $, nothing is loaded and the listener gets no callback at all.
	 */
	public static void getMapsForUser_w_cache(final Context context, final LoginServiceImpl user, final CATEGORY category, final boolean useCacheOnly, final SimpleCommunicationListener listener) {
		if ($(user)) {
			CacheUtils.load_async(context, WS_ID.MAPS_FOR_USER, new String[]{ user.getUserId() + "", category.toString() }, new CacheUtils.Callback() {
			
				@Override
				public void onError() {
					// A cache miss or error forces the network call even when useCacheOnly is set,
					// so the caller still gets an answer.
					loadWS(true);
				}
				
				@Override
				public void onActionStart() {
					listener.onCommunicationStarted();
				}
				
				@Override
				public void onActionFinished(Object result) {
					
					// A hit is delivered and then loadWS(false) refreshes from the network only
					// when useCacheOnly is false. When listener fails $, neither the delivery nor
					// the refresh happens.
					if ($(listener)) {
						listener.setFromCache(true);
						_Data[] res = CacheUtils.GSON().fromJson(result.toString(), _Data[].class);
						
						listener.onSuccess(res);
						
						loadWS(false);
					}
				}
				
				private void loadWS(boolean forceIfCancelled) {
					// forceIfCancelled lets the error path override useCacheOnly; the wrapper
					// swallows the second started event and flags the fresh result with
					// setFromCache(false) before forwarding it.
					if (!useCacheOnly || forceIfCancelled)
						WSMap.getMapsForUser(context, user, category, new SimpleCommunicationListener(listener) {
							
							@Override
							public void onCommunicationStarted() {
								/** IGNORE **/
							}
							
							@Override
							public void onSuccess(Object response) {
								if ($(listener)) {
									listener.setFromCache(false);
									listener.onSuccess(response);
								}
							}
							
						});
				}
			});
		}
	}
	
	/**
	 * Marks the "bought" state of each nearby map for the logged user
	 **/
	public static void getMapsNEARwithBought(final Context context, final CATEGORY category, final double latitude, final double longitude, double radius, final LoginServiceImpl user, CommunicationListener listener) {
		
		// Fetches the nearby maps first; for a logged user it then fetches the bought list for the
		// same category, and only after that passes the marked array on.
		getMapsNEAR(category, latitude, longitude, radius, new SimpleCommunicationListener(listener) {
			@Override
			public void onCommunicationStarted() {
				super.onCommunicationStarted();
			};
			
			@Override
			public void onSuccess(Object response) {
				final _Data[] res = (_Data[])response;
				
				// Without a logged user the array passes through untouched, so bought keeps
				// whatever the response set, possibly null since the field is a Boolean.
				if ($(user) && user.isSomeoneLogged()) { 
					WSStore.getBoughtMapsOfCategory_w_cache(context, user, category, true, new SimpleCommunicationListener(listener) {
						
						@Override
						public void onSuccess(Object response) {
							_Data[] boughtMaps = (_Data[])response;
							
							// Sets the flag on this wrapper before delivery, whatever the source
							// of the bought list.
							setFromCache(false);
							
							// Each nearby map is reset to false, then set true on the first bought
							// entry with the same id; the scan costs nearby count times bought
							// count, e.g. 20 maps and 5 bought give up to 100 comparisons.
							for (_Data mapNear : res) {
								
								mapNear.bought = false;
								
								for (_Data boughtMap : boughtMaps) {
									if (boughtMap.id == mapNear.id) {
										mapNear.bought = true;
										break;
									}
								}
							}
							super.onSuccess(res);
						}
					});
				}
				else 
					super.onSuccess(res); 
				}
			});
	}
	
	/**
	 * Requests urlEnd without a trailing WithBought and parses the array. It stores that array in
	 * LocalPersistence and in the cache, optionally marks bought flags, then calls the listener.
	 */
	private static void getMaps_general_logged(final Context context, final String urlEnd, final CATEGORY category, final LoginServiceImpl user, CommunicationListener listener) {
		
		// Example: "pastWithBought" gives index 4 and the request path "past"; "future" gives -1,
		// which the check turns into the full length so nothing is cut. An index of 0 also keeps
		// the whole string.
		int lastIndexOf = urlEnd.lastIndexOf("WithBought");
		if (lastIndexOf <= 0)
			lastIndexOf = urlEnd.length();
		
		// The cut uses the last occurrence of WithBought wherever it sits; the endsWith check
		// below is what decides whether bought marking runs.
		final String urlEndNew = urlEnd.substring(0, lastIndexOf);
		
		final String path = _URL + urlEndNew+"?category=:category:&userID=:userID:&token=:token:";
		
		RestJsonCall ws = new RestJsonCall(path);
		
		// These three values fill the :category:, :userID: and :token: markers of the path.
		ws.addParameter("category", category.urlParameter);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
			
				// Parsed with CacheUtils.GSON(), while getMapDetails and the other detail calls
				// build their own Gson with a date format.
				_Data[] res = CacheUtils.GSON().fromJson(response.toString(), _Data[].class);
				
				// LocalPersistence gets the full urlEnd, WithBought included, not the shortened
				// request path.
				LocalPersistence.saveMaps_general_logged_async(context, urlEnd, category, user.getUserId(), CacheUtils.GSON().toJson(res));
				
				/** for "get bought" checked requests **/
				if (urlEnd.endsWith("WithBought") && $(user) && user.isSomeoneLogged()) {
					
					// The bought list is fetched before saving, so the cache entry for a
					// WithBought key already holds the marked flags.
					WSStore.getBoughtMapsOfCategory_w_cache(context, user, category, true, new SimpleCommunicationListener(listener) {
					
						@Override
						public void onCommunicationStarted() {
							/** IGNORE **/
						}
						
						@Override
						public void onSuccess(Object response) {
							
							_Data[] bought = (_Data[])response;
								
							// Same reset-then-match marking as getMapsNEARwithBought, matched on
							// map id.
							for (_Data mapResult : res) {
								
								mapResult.bought = false;
								
								for (_Data boughtMap : bought) {
									if (boughtMap.id == mapResult.id) {
										mapResult.bought = true;
										break;
									}
								}
							}
							
							// The key is the user id, the unshortened urlEnd and the category
							// parameter, the same layout getMaps_general_logged_w_cache loads.
							CacheUtils.save_async(context, WS_ID.MAPS_GET_GENERAL, new String[]{""+user.getUserId(), urlEnd, category.urlParameter}, CacheUtils.GSON().toJson(res), null);
							
							super.onSuccess(res);
						}
					});
				}
				else {
					// Requests without WithBought are cached unmarked, under the same key layout.
					CacheUtils.save_async(context, WS_ID.MAPS_GET_GENERAL, new String[]{""+user.getUserId(), urlEnd, category.urlParameter}, CacheUtils.GSON().toJson(res), null);
					
					super.onSuccess(res);
				}
			}
		});
	}
	
	/**
	 * Cache-then-network for the logged lists: onCommunicationStarted comes once from the cache
	 * load, and onSuccess may run twice, once for the cache and once for the network.
	 */
	private static void getMaps_general_logged_w_cache(final Context context, final String urlEnd, final CATEGORY category, final LoginServiceImpl user, final SimpleCommunicationListener listener) {
		CacheUtils.load_async(context, WS_ID.MAPS_GET_GENERAL, new String[]{ user.getUserId() + "", urlEnd, category.urlParameter }, new CacheUtils.Callback() {
			
			@Override
			public void onError() {
				loadWS();
			}
			
			@Override
			public void onActionStart() {
				if ($(listener))
					listener.onCommunicationStarted();
			}
			
			@Override
			public void onActionFinished(Object json) {
				if ($(listener)) {
					try {
						// An empty cached array is not delivered, so the caller sees only the
						// network result; a parse failure is printed and likewise skipped.
						_Data[] data = CacheUtils.GSON().fromJson(json.toString(), _Data[].class);
						
						if (data.length > 0) {
							listener.setFromCache(true);
							listener.onSuccess(data);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The refresh runs after any cache hit, and even when listener fails $, so the
				// cache entry still gets rewritten.
				loadWS();
			}

			public void loadWS() {
				getMaps_general_logged(context, urlEnd, category, user, new SimpleCommunicationListener(listener) {
					
					@Override
					public void onCommunicationStarted() {
						/** IGNORE **/
					}
					
					@Override
					public void onSuccess(Object response) {
						// The flag is cleared on the caller's listener before the wrapper forwards
						// the fresh array.
						if ($(listener))
							listener.setFromCache(false);
						
						super.onSuccess(response);
					}
				});
			}
		});
	}
	
	
	
	
	/**
	 * Anonymous counterpart of the logged loader; the user slot of the key holds "-1" in place of
	 * a user id.
	 */
	private static void getMaps_general_useCacheMaybe(final Context context, final String urlEnd, final String category, final SimpleCommunicationListener listener) {
		CacheUtils.load_async(context, WS_ID.MAPS_GET_GENERAL, new String[]{ -1+"", urlEnd, category }, new CacheUtils.Callback() {
			
			@Override
			public void onError() {
				loadWS();
			}
			
			@Override
			public void onActionStart() {
				if ($(listener))
					listener.onCommunicationStarted();
			}
			
			@Override
			public void onActionFinished(Object json) {
				if ($(listener)) {
					listener.setFromCache(true);
					// Unlike the logged loader, an empty cached array is still delivered and parse
					// errors are not caught here.
					listener.onSuccess(CacheUtils.GSON().fromJson(json.toString(), _Data[].class));
				}
				
				loadWS();
			}
			
			public void loadWS() {
				getMaps_general(context, urlEnd, category, new SimpleCommunicationListener(listener)  {
					
					@Override
					public void onCommunicationStarted() {
						/** IGNORE **/
					}
					
					@Override
					public void onSuccess(Object response) {
						if ($(listener))
							listener.setFromCache(false);
						
						super.onSuccess(response);
					}
				});
			}
		});
	}
	
	private static void getMaps_general(final Context context, String urlEnd, String category, CommunicationListener listener) {
		WSCustom.getMaps_general(context, urlEnd, category, listener);
	}
	
	/**
	 * Parses one map with dates read as yyyy-MM-dd HH:mm:ss, and stores the raw response text, not
	 * the parsed object, under MAP_DETAILS and the map id.
	 */
	public static void getMapDetails(final Context context, final int mapID, CommunicationListener listener) {
		
		String path = "https://ws.mapservice.example/maps?id=:id:";
		
		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("id", mapID);
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				
				Gson gson = new GsonBuilder()
								.setDateFormat("yyyy-MM-dd HH:mm:ss")
								.create();
				
				_Data res = gson.fromJson(response.toString(), _Data.class);
				
				// The save comes before the listener call, so a successful call made with a null
				// listener, as the cached loader makes, still rewrites the entry.
				CacheUtils.save_async(context, WS_ID.MAP_DETAILS, new String[]{ mapID+"" }, response.toString(), null);

				super.onSuccess(res);
			}
		});
	}
	
	/**
	 * On a hit the caller gets the cached details without a fromCache flag, and the network
	 * refresh runs with no listener, so its result only rewrites the cache. On a miss the caller
	 * gets the network value instead.
	 */
	public static void getMapDetails_w_cache(final Context context, final int mapID, final CommunicationListener listener) {
		
		CacheUtils.load_async(context, WS_ID.MAP_DETAILS, new String[]{ mapID+"" }, new CacheUtils.Callback() {
			
			@Override
			public void onError() {
				getMapDetails(context, mapID, listener);
			}
			
			@Override
			public void onActionStart() {
				/** IGNORE **/
			}
			
			@Override
			public void onActionFinished(Object result) {
				if ($(listener))
					listener.onSuccess(CacheUtils.GSON().fromJson(result.toString(), _Data.class));
					
				getMapDetails(context, mapID, null);
			}
		});
	}
	
	/**
	 * On a hit, onSuccess runs twice: first with the cached details and setFromCache(true), then
	 * with the network details and setFromCache(false). onCommunicationStarted is raised once,
	 * from the cache load.
	 */
	public static void getMapDetails_ww_cache(final Context context, final int mapID, final SimpleCommunicationListener listener) {
		
		CacheUtils.load_async(context, WS_ID.MAP_DETAILS, new String[]{ mapID+"" }, new CacheUtils.Callback() {
			
			@Override
			public void onError() {
				loadWS();
			}
			
			@Override
			public void onActionStart() {
				if ($(listener))
					listener.onCommunicationStarted();
			}
			
			@Override
			public void onActionFinished(Object result) {
				if ($(listener)) {
					listener.setFromCache(true);
					listener.onSuccess(CacheUtils.GSON().fromJson(result.toString(), _Data.class));
				}
				
				loadWS();
			}
			
			public void loadWS() {
				getMapDetails(context, mapID, new SimpleCommunicationListener(listener) {
					/* DO NOT CALL ON ON_COMMUNICATION_STARTED */
					@Override
					public void onCommunicationStarted() {}

					@Override
					public void onSuccess(Object response) {
						if ($(listener))
							listener.setFromCache(false);

						super.onSuccess(response);
					}
					
				});
			}
		});
	}
	
	/**
	 * Same as getMapDetails but looked up by short name; the cache key is the name string itself.
	 */
	public static void getMapDetailsFromName(final Context context, String mapName, CommunicationListener listener) {
		String path = "https://ws.mapservice.example/mapshortname/getMap?shortName=:name:";
		
		RestJsonCall ws = new RestJsonCall(path);
		
		ws.addParameter("name", mapName);
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			
			@Override
			public void onSuccess(Object response) {
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
				
				_Data res = gson.fromJson(response.toString(), _Data.class);		
				
				CacheUtils.save_async(context, WS_ID.MAP_DETAILS_FROM_NAME, new String[]{ mapName }, response.toString(), null);
				
				super.onSuccess(res);
			}
		});
	}
	
	/**
	 * Mirrors getMapDetails_w_cache: the cached value goes to the caller, and the network refresh
	 * runs with no listener.
	 */
	public static void getMapDetailsFromName_w_cache(final Context context, final String mapName, final CommunicationListener listener) {
		CacheUtils.load_async(context, WS_ID.MAP_DETAILS_FROM_NAME, new String[]{ mapName }, new CacheUtils.Callback() {
			
			@Override
			public void onError() {
				getMapDetailsFromName(context, mapName, listener);
			}
			
			@Override
			public void onActionStart() {
				/** IGNORE **/
			}
			
			@Override
			public void onActionFinished(Object result) {
				if ($(listener))
					listener.onSuccess(CacheUtils.GSON().fromJson(result.toString(), _Data.class));
					
				getMapDetailsFromName(context, mapName, null);
			}
		});
	}
	
	/**
	 * Returns the maps of the given user id; no token is sent and nothing is cached.
	 */
	public static void getMapsFromUser(final Context context, int userID, CommunicationListener listener) {
		
		String path = _URL + "user?id=:userID:";
		
		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("userID", userID);
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			
			@Override
			public void onSuccess(Object response) {
				
				Gson gson = new GsonBuilder()
										.setDateFormat("yyyy-MM-dd HH:mm:ss")
										.create();
				
				_Data[] res = gson.fromJson(response.toString(), _Data[].class);
				
				super.onSuccess(res);
			}
		});
	}
	
	/**
	 * With preferredCache true, a cache hit ends the lookup; with false, the network result
	 * follows as a second onSuccess. A miss always goes to the network.
	 */
	public static void getOneMapPointID_w_cache(final Context context, int mapID, boolean preferredCache, final CommunicationListener listener) {
		
		CacheUtils.load_async(context, WS_ID.MAP_DEFAULT_POINT, new String[]{ mapID+"" }, new CacheUtils.Callback() {
			
			@Override
			public void onError() {
				getOneMapPointID(context, mapID, listener);
			}
			
			@Override
			public void onActionStart() {
				/** IGNORE **/
			}
			
			@Override
			public void onActionFinished(Object result) {
				if ($(listener))
					listener.onSuccess(CacheUtils.GSON().fromJson(result.toString(), _Data_point_aux.class));
				
				if (!preferredCache)
					getOneMapPointID(context, mapID, listener);
			}
		});
	}
	
	public static void getOneMapPointID(final Context context, int mapID, CommunicationListener listener) {
		
		String path = _URL + "getMapPointID?mapID=:mapID:";
		
		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("mapID", mapID);
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			
			@Override
			public void onSuccess(Object response) {
				
				Gson gson = new Gson();
				
				final _Data_point_aux res = gson.fromJson(response.toString(), _Data_point_aux.class);
				
				// Concatenating with "" stores the response's toString form, which is the text the
				// loader parses again.
				CacheUtils.save_async(context, WS_ID.MAP_DEFAULT_POINT, new String[]{ mapID+"" }, "" + response, null);
				
				super.onSuccess(res);
			}
		});
	}
	
	/**
	 * Sends key.name(), e.g. "logo", and the value along with the user's token; the listener gets
	 * the reply unparsed.
	 */
	public static void addMapAttribute(final Context context, LoginServiceImpl user, int mapID, ATTRS key, String value, CommunicationListener listener) {
		String path = "https://ws.mapservice.example/mapsAttr/add?mapID=:mapID:&userID=:userID:&token=:token:&type=:type:&value=:value:";
		
		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.addParameter("type", key.name());
		ws.addParameter("value", value);
		
		ws.callAsync(METHOD.GET, listener);
	}
	
	public static void isMapBought(final Context context, int mapID, int userID, String token, CommunicationListener listener) {
		
		String path = _URL + "bought?mapID=:mapID:&userID=:userID:&token=:token:";
		
		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", userID);
		ws.addParameter("token", token);
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			
			@Override
			public void onSuccess(Object response) {
				
				Gson gson = new Gson();
				
				_Data_bought res = gson.fromJson(response.toString(), _Data_bought.class);	
				
				// The listener gets the parsed answer before the save starts; the key is user id
				// then map id, the order isMapBought_w_cache reads.
				super.onSuccess(res);
				
				CacheUtils.save_async(context, WS_ID.MAP_IS_BOUGHT, new String[]{ userID+"", mapID+"" }, response.toString(), null);
				
			}
		});
	}
	
	/**
	 * useCacheOnly skips the network when the cache hits; a miss always falls through to
	 * isMapBought.
	 */
	public static void isMapBought_w_cache(final Context context, 
			final boolean useCacheOnly,
			final int mapID, int userID, String token, 
			final SimpleCommunicationListener listener) {
		
		CacheUtils.load_async(context, WS_ID.MAP_IS_BOUGHT, new String[]{ userID+"", mapID+"" }, new CacheUtils.Callback() {
			
			@Override
			public void onError() {
				loadWS();
			}
			
			@Override
			public void onActionStart() {
				if ($(listener))
					listener.onCommunicationStarted();
			}
			
			@Override
			public void onActionFinished(Object result) {
				if ($(listener)) {
					listener.setFromCache(true);
					listener.onSuccess(CacheUtils.GSON().fromJson(result.toString(), _Data_bought.class));
				}
				
				if (!useCacheOnly)
					loadWS();
			}
			
			private void loadWS() {
				// The flag is cleared before the request starts rather than on its success, so it
				// already reads false between the cached answer and the fresh one.
				if ($(listener))
					listener.setFromCache(false);
				isMapBought(context, mapID, userID, token, new SimpleCommunicationListener(listener) {
					/* DO NOT CALL ON ON_COMMUNICATION_STARTED */
					@Override
					public void onCommunicationStarted() {}
				});
			}
		});
	}
	
	/**
	 * type.name() sends the constant as written, e.g. "StartDate"; the reply parses into
	 * _Data_updated.
	 */
	public static void updateMapField(Context context, int mapID, LoginServiceImpl user, UPDATE_FIELD type, String value, CommunicationListener listener) {
		String path = _URL + "updateField?mapID=:mapID:&userID=:userID:&token=:token:&type=:type:&value=:value:";
		
		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.addParameter("type", type.name());
		ws.addParameter("value", value);
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			
			@Override
			public void onSuccess(Object response) {
				Gson gson = new Gson();
				_Data_updated res = gson.fromJson(response.toString(), _Data_updated.class);
				super.onSuccess(res);
			}
		});
	}
	
	/**
	 * Same shape as updateMapField, with lat and lng in place of a field and value; the reply also
	 * parses into _Data_updated.
	 */
	public static void updateMapLocation(Context context, int mapID, LoginServiceImpl user, double lat, double lng, CommunicationListener listener) {
		String path = _URL + "updateLocation?mapID=:mapID:&userID=:userID:&token=:token:&lat=:lat:&lng=:lng:";
		
		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.addParameter("lat", lat);
		ws.addParameter("lng", lng);
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			
			@Override
			public void onSuccess(Object response) {
				Gson gson = new Gson();
				_Data_updated res = gson.fromJson(response.toString(), _Data_updated.class);
				super.onSuccess(res);
			}
		});
	}

	//advancedSearch
	public static void advancedSearch(String query, 
									CATEGORY category, 
									Date startDate, 
									Date endDate, 
									boolean filterByLocation, 
									double lat, double lng, int radius, 
									CommunicationListener listener) {
		
		// Every marker is always filled; filters that are left out go as empty strings, e.g. a
		// null startDate sends "start=" with nothing after it.
		String path = _URL + "advancedSearch?" +
				"category=:category:&" +
				"word=:query:&" +
				"start=:startDate:&" +
				"end=:endDate:&" +
				"location=:locationJson:";
		
		// Dates go out as yyyy-MM-dd without time of day, while the reply is parsed with the full
		// date-time format.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		
		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("category", category);
		ws.addParameter("query", $(query) ? query : "");
		ws.addParameter("startDate", $(startDate) ? df.format(startDate) : "");
		ws.addParameter("endDate", $(endDate) ? df.format(endDate) : "");
		
		// org.json throws JSONException for NaN or infinite doubles; it is only printed, and the
		// object keeps the fields put before the failure.
		JSONObject json = new JSONObject();
		try {
			json.put("lat", lat);
			json.put("lng", lng);
			json.put("radius", radius);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		// With filterByLocation false, the location marker is left empty even though lat, lng and
		// radius were packed.
		ws.addParameter("locationJson", filterByLocation ? json.toString() : "");
		
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			@Override
			public void onSuccess(Object response) {
				Gson gson = new GsonBuilder()
								.setDateFormat("yyyy-MM-dd HH:mm:ss")
								.create();
				
				_Data[] res = gson.fromJson(response.toString(), _Data[].class);
				super.onSuccess(res);
			}
		});
	}

	//requestValidationCode
	public static void requestValidationCode(final Context context, 
			int mapID, LoginServiceImpl user, String mapName, String mapImageURL, 
			CommunicationListener listener) {

		String path = "https://ws.mapservice.example/mapCode/requestValidationCode?mapID=:mapID:&userID=:userID:&token=:token:&mapImageURL=:mapImageURL:&mapName=:mapName:";
		
		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.addParameter("mapName", mapName);
		ws.addParameter("mapImageURL", mapImageURL);
		
		ws.callAsync(METHOD.GET, listener);
	}
	
	public static void getSuggestions(final Context context, CATEGORY category, final LoginServiceImpl user, CommunicationListener listener) {
		 
		// user.getUserId() is called here, so user must be non-null; getSuggestions_w_cache checks
		// user with $ before calling.
		Log.v(TAG, "#sugestions getSuggestions for " + user.getUserId());
		
		final String path = "https://ws.mapservice.example/suggestions?userID=:userID:&category=:category:";
		
		RestJsonCall ws = new RestJsonCall(path);
		
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("category", category);
		
		ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
			
			@Override
			public void onSuccess(Object response) {
				Log.v(TAG, "#sugestions onSuccess " + response);
				
				Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss")
					.create();
				
				_Data[] res = gson.fromJson(response.toString(), _Data[].class);
				
				// This save is synchronous on the response callback, unlike the other handlers
				// here. String.valueOf(category) here and category+"" in the loader both give
				// urlParameter, so the keys match.
				// A failed save throws, and the answer still goes to the listener.
				try {
					CacheUtils.save(context, WS_ID.SUGGESTIONS, new String[]{ user.getUserId()+"", String.valueOf(category) }, response.toString());
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				
				super.onSuccess(res);
			}
		});
		
	}
	
	/**
	 * Same cache-then-network shape as isMapBought_w_cache, but it always refreshes; when user
	 * fails $, nothing happens and the listener hears nothing.
	 */
	public static void getSuggestions_w_cache(final Context context, final CATEGORY category, final LoginServiceImpl user, final SimpleCommunicationListener listener) {
		
		if ($(user)) {
	
			// category+"" calls CATEGORY.toString, i.e. urlParameter, which matches the key
			// getSuggestions saves.
			CacheUtils.load_async(context, WS_ID.SUGGESTIONS, new String[]{ user.getUserId()+"", category+"" }, new CacheUtils.Callback() {
				
				@Override
				public void onError() {
					loadWS();
				}
				
				@Override
				public void onActionStart() {
					if ($(listener))
						listener.onCommunicationStarted();
				}
				
				@Override
				public void onActionFinished(Object result) {
					if ($(listener)) {
						listener.setFromCache(true);
						listener.onSuccess(CacheUtils.GSON().fromJson(result.toString(), _Data[].class));
					}
					
					loadWS();
				}
				
				private void loadWS() {
					if ($(listener))
						listener.setFromCache(false);
					getSuggestions(context, category, user, new SimpleCommunicationListener(listener) {
						/* DO NOT CALL ON ON_COMMUNICATION_STARTED */
						@Override
						public void onCommunicationStarted() {}
					});
				}
			});
		}
	}
	
	
	//setRequireValidation
	public static void setRequireValidation(LoginServiceImpl user, int mapID, boolean requireValidationCode, CommunicationListener listener) {

		// Sends the boolean through addParameter and passes the reply to the listener unparsed.
		String path = "https://ws.mapservice.example/validationCodes/setRequireVC?mapID=:mapID:&userID=:userID:&token=:token:&requireValidationCode=:requireValidationCode:";
		
		RestJsonCall ws = new RestJsonCall(path);
		ws.addParameter("mapID", mapID);
		ws.addParameter("userID", user.getUserId());
		ws.addParameter("token", user.getToken());
		ws.addParameter("requireValidationCode", requireValidationCode);
		
		ws.callAsync(METHOD.GET, listener);
	}
	
	/**
	 * Returns the value of the first attribute whose type is exactly "logo", case-sensitive; null
	 * when attr fails $ or holds no such entry.
	 */
	public static String getLogo(List<_Data_attributes> attr) {
		if ($(attr))
			for (_Data_attributes d : attr)
				if (ATTRS.logo.name().equals(d.type))
					return d.value;
		return null;
	}
	
	/* *** */
	/* TYPE*/
	/* *** */
	
	public enum TYPE {
		/**
		 * Each constant carries the string resource id used as its title.
		 */
		NEAR(R.string.near),
		PAST(R.string.past),
		FUTURE(R.string.future),
		INSTALLED(R.string.installed_maps),
		ADMINING(R.string.admining),
		SEARCH_RESULTS(R.string.search_results_tab),
		SUGGESTION(R.string.suggestions_tab);

		public int titleResId;
		
		TYPE(int titleResId) {
			this.titleResId = titleResId;
		}
	}

	
	
	/* ******** */
	/* CATEGORY */
	/* ******** */
	public enum CATEGORY {
		/**
		 * urlParameter is both the value sent in requests and, through toString, the text put in
		 * cache keys.
		 */
		CONFERENCE("Conference");
		
		public String urlParameter;
		
		CATEGORY(String urlParam) {
			urlParameter = urlParam;
		}
		
		@Override
		public String toString() {
			return urlParameter;
		}
	}

	/* ************** */
	/* CLASTES ÚTEIS  */
	/* ************** */
	public static enum TIME_TYPE {
		PAST,
		FUTURE,
		NOW;
	}
	/**
	 * A map is PAST only after a full day beyond endDate: with endDate at midnight of day D, the
	 * limit is midnight of D+1, so at noon of D it is not PAST. It is FUTURE when startDate is
	 * after now, and NOW otherwise. An item failing $ gives null.
	 */
	public static TIME_TYPE getTimeType(_Data item) {
		
		if ($(item)) {
			Calendar endDateCalendar = Calendar.getInstance();
			endDateCalendar.setTime(item.endDate);
			endDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
			
			Date today = new Date();
			
			return endDateCalendar.getTime().before(today) 
					? TIME_TYPE.PAST
					: (item.startDate.after(today)
						? TIME_TYPE.FUTURE
						: TIME_TYPE.NOW);
		}
		
		return null;
	}

	/**
	 * A map record as Gson reads it from the list and detail replies; the list calls may overwrite
	 * bought afterwards.
	 */
	public static class _Data implements Serializable {
		public int id;
		public int version;
		public int userID;
		
		public boolean published;
		public boolean requireValidation;
		public boolean validated;
		public boolean meetings;
		/**
		 * Boxed so it can stay null when no bought marking ran; toString shows {bought} only when
		 * it passes $ and is true.
		 */
		public Boolean bought;
		
		/**
		 * Is the map outdoor or indoor?
		 **/
		public boolean outdoorIndoor;
		
		public String category;
		/**
		 * The filter methods compare against categoryFilter, so it must be non-null when
		 * verifiesCategoryFilter runs.
		 */
		public String categoryFilter;
		public String title;
		public String description;
		
		public Date startDate;
		public Date endDate;
		
		public double latitude;
		public double longitude;
		
		public long expireTime;
		public Date creationTime;
		
		public float rating;
		public int evaluations;
		public float price;
		
		public String tags;
		
		public List<_Data_attributes> atributes;
		
		public Map<String, String> keynotes;
		public Map<String, List<_Data_program>> program;
		
		public String image;
		public String clientKey;
		
		/** FIELDS OF NO INTEREST FOR SERVER CALL **/
		public String local = "";
		public String Error = null;
		
		/* FUNCTIONS */
		
		public _Data_attributes findAttributeForType(ATTRS type) {
			// type.toString() is the enum name since ATTRS has no override, matching attributes
			// built by the _Data_attributes(ATTRS, String) constructor; a null type or attribute
			// list gives null.
			if (type != null && atributes != null)
				for (_Data_attributes d : atributes) {
					if (type.toString().equals(d.type)) {
						return d;
					}
				}
			return null;
		}
		
		@Override
		public String toString() {
			return "" + title + 
					($(bought) && bought ? "{bought}" : "") + "{validated: " +validated+"}";
		}
		
		public boolean verifiesFilter(String filter) {
			
			// A "category:" filter tests only the category: "category:Conference" matches a
			// categoryFilter of "conference".
			if (filter.startsWith(FILTER_CATEGORY_PREFIX)) {
				String filter_cat = filter.substring(FILTER_CATEGORY_PREFIX.length());
				return verifiesCategoryFilter(filter_cat);
			}
			
			boolean containsTag = false;
			
			if (tags != null) {
				// Splits on runs of commas, semicolons and spaces: "java, maps" matches tags
				// containing "java" or "maps", ignoring case. A filter that starts with a
				// separator yields an empty first token, which any tags string contains.
				for (String tag : filter.split("[,; ]+")) {
					if (tags.toLowerCase().contains(tag.toLowerCase())) {
						containsTag = true;
						break;
					}
				}
			}
			
			// Otherwise the whole filter is tried as a case-insensitive substring of the title,
			// then as an exact category match; title must be non-null.
			return 
					containsTag ||
					title.toLowerCase().contains(filter.toString().toLowerCase()) || 
					verifiesCategoryFilter(filter);
		}
		
		public boolean verifiesCategoryFilter(String filter) {
			Log.v(TAG, "thisCat: " +categoryFilter + ";verifiesCategoryFilter: " + filter);
			return categoryFilter.toLowerCase().equals(filter.toString().toLowerCase());
		}
	
		/**
		 * NOW and PAST both count as past, so a map that is running now is past.
		 */
		public boolean isPast() {
			switch (getTimeType(this)) {
				case FUTURE:
					return false;
				case NOW:
					return true;
				case PAST:
					return true;
				default:
					break;
			}
			return true;
		}

		public boolean isNow() {
			return getTimeType(this) == TIME_TYPE.NOW;
		}
		

		/**
		 * Negates isPast, so it is true for FUTURE and false for NOW and PAST when $ accepts the
		 * boxed value.
		 */
		public Boolean isFuture() {
			Boolean past = isPast();
			
			return !$(past) ? null : !past.booleanValue();
		}
	}
	
	/**
	 * Shape of the JSON kept in _Data_tmp.description; _Data_program.from parses it with the
	 * yyyy-MM-dd HH:mm:ss date format.
	 */
	public static class _Data_tmp_description {
		public String speakerName;
		public String speakerImage;
		public List<_Data_speaker_basic> speakers;
		public String description;
		public String title;
		public String location;
		public String mapPointID;
		public String articleURL;
		public String presentationURL;
		public Date date;
	}
	
	
	public static class _Data_speaker_basic implements Serializable {
		
		public _Data_speaker_basic() {}

		public _Data_speaker_basic(String name, String image) {
			this.name = name;
			this.image = image;
		}
		public String name;
		public boolean keynote;
		private String image;
		
		public String getThumbnail() {
			return Common.getEZThumbnailUrlFromPicture(image);
		}
		
		public String getImage() {
			// Returns null when image fails $, is empty or is the literal "NoPhoto"; getThumbnail
			// instead passes the stored value on unchanged.
			return !$(image) || image.length() == 0 || image.equals("NoPhoto") ? null : image;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * A raw map point entry; _Data_program.from turns it into a program item, taking most of the
	 * text from the JSON in description.
	 */
	public static class _Data_tmp implements Serializable {
		public int id;
		
		public int userID;
		public String type;

		public Date date;
		public Date startEvent;
		public Date endEvent;
		public String labelEvent;
		
		public String tags[];
		/**
		 * For event points: a _Data_tmp_description JSON
		 **/
		public String description;
		public String value;
		public int mapPointID;
		public double mapPointLat;
		public double mapPointLng;
		public String mapPointTitle;
		
		public boolean starred = false;
		public int starredId = -1;
	}

	
	
	/**
	 * A talk in a map's program; equality and hashing go by mapPointID alone.
	 */
	public static class _Data_program implements Serializable, Comparable<_Data_program>, ProgramScheduleImpl {
		public int id;
		
		public String title;
		public String description;
		private String speakerName;
		private String speakerImage;
		public String presentationURL;
		public String articleURL;
		public int mapPointID;
		public String labelEvent;
		public boolean starred = false;
		public int starredId = -1;
		
		public Date startEvent;
		public Date endEvent;
		
		public String eventLocation;
		private List<_Data_speaker_basic> speakers;
		
		/**
		 * When speakers fails $, builds a one-element list from speakerName and speakerImage on
		 * each call; that list is not stored, so changes made to it are lost.
		 */
		public List<_Data_speaker_basic> getSpeakers() {
			if ($(speakers))
				return speakers;
			else {
				List<_Data_speaker_basic> speakers = new ArrayList<_Data_speaker_basic>();
				speakers.add(new _Data_speaker_basic(speakerName, speakerImage));
				return speakers;
			}
		}
		
		public void setSpeakers(List<_Data_speaker_basic> speakers) {
			this.speakers = speakers;
		}
		
		public String getSpeakerImage() {
			// With exactly one speaker, returns that speaker's stored image field, not getImage;
			// otherwise speakerImage, or "" when it fails $.
			return getSpeakersCount() == 1 ? speakers.get(0).image 
					: (!$(speakerImage) ? "" : speakerImage);
		}

		public String getSpeakerName() {
			String defaultSpeakerName = "";
		
			// Joins the names that pass the checks with ", ": speakers named X, empty and Y give
			// "X, Y". Without a speakers list, falls back to speakerName, or "" when it fails $.
			if (getSpeakersCount() > 0) {
				defaultSpeakerName = "";
				for (_Data_speaker_basic d : speakers)
					if ($(d) && $(d.name) && d.name.length() > 0)
						defaultSpeakerName += (defaultSpeakerName.length() > 0 ? ", " :"") + d.name;
			}
			else if (!$(speakerName))
				defaultSpeakerName = "";
			else
				defaultSpeakerName = speakerName;

			return defaultSpeakerName;
		}
		
		public int getSpeakersCount() {
			return $(speakers) ? speakers.size() : 0;
		}
		
		/**
		 * Shallow copy: a new speakers list holding the same speaker objects, and the same Date
		 * instances as the source.
		 */
		public static _Data_program copy(_Data_program data) {
			_Data_program d = new _Data_program();
			
			d.id = data.id;
			
			d.title = data.title;
			d.description = data.description;
			d.speakerName = data.speakerName;
			d.speakerImage = data.speakerImage;
			d.presentationURL = data.presentationURL;
			
			d.mapPointID = data.mapPointID;
			d.labelEvent = data.labelEvent;
			d.starred = data.starred;
			d.starredId = data.starredId;
			
			d.startEvent = data.startEvent;
			d.endEvent = data.endEvent;
			d.eventLocation = data.eventLocation;
			
			d.speakers = $(data.speakers) ? new ArrayList<WSMap._Data_speaker_basic>(data.speakers) : null;
			
			d.articleURL = data.articleURL;
			
			return d;
		}
		
		/**
		 * Built from a starred schedule entry: starred is forced true and starredId takes the
		 * entry's id, while id, the event dates and speakers stay at their defaults.
		 */
		public static _Data_program fromSchedule(WSSchedule._Data data) {
			
			_Data_program d = new _Data_program();
			
			d.title = data.eventTitle;
			d.description = data.eventDescription;
			d.speakerName = data.speakerName;
			d.speakerImage = data.speakerImage;
			d.presentationURL = data.presentationURL;
			d.articleURL = data.articleURL;
			
			d.mapPointID = data.mapPointID;
			d.labelEvent = data.eventLabel;

			d.starred = true;
			d.starredId = data.id;
			
			return d;
		}
		
		/**
		 * description must hold a _Data_tmp_description JSON; its title replaces mapPointTitle
		 * only when it passes $.
		 */
		public static _Data_program from(_Data_tmp data) {
			
			_Data_program d = new _Data_program();
			
			d.id = data.id;
			d.title = data.mapPointTitle;
			d.mapPointID = data.mapPointID;
			d.labelEvent = data.labelEvent;
			
			d.startEvent = data.startEvent;
			d.endEvent = data.endEvent;

			d.starred = data.starred;
			d.starredId = data.starredId;
			
			Gson gson = new GsonBuilder()
										.setDateFormat("yyyy-MM-dd HH:mm:ss")
										.create();
			
			_Data_tmp_description more = gson.fromJson(data.description, _Data_tmp_description.class);

			d.speakerImage = more.speakerImage;
			d.speakerName = more.speakerName;
			d.speakers = more.speakers;
			d.description = more.description;
			d.articleURL = more.articleURL;
			d.eventLocation = more.location;
			
			d.presentationURL = more.presentationURL;
			
			if ($(more.title))
				d.title = more.title;
			
			return d;
		}
		
		@Override
		public boolean equals(Object object) {
			// Equal by mapPointID alone, and also equal to a WSSchedule._Data or an Integer with
			// the same point id, so two talks on one point collapse into one entry in a hash set.
			return object == null ? false : ( object == this ? true : 
							( (object instanceof _Data_program) ? 
									((_Data_program)object).mapPointID == mapPointID : 
								(object instanceof WSSchedule._Data ? 
									((WSSchedule._Data)object).mapPointID == mapPointID : 
									(object instanceof Integer ? 
											mapPointID == (Integer)object 
										: false)
								)
							)
						);
		}
		
		@Override
		public int hashCode() {
			// Agrees with equals between _Data_program instances, which compare only mapPointID.
			return mapPointID;
		}
		
		@Override
		public int compareTo(_Data_program another) {
			// Orders by start time; returns 0 when $ rejects either start, so such entries tie
			// with everything.
			return $(startEvent, another.startEvent) ? startEvent.compareTo(another.startEvent) : 0;
		}

		@Override
		public String toString() {
			return "_Data_program [" +
					"title=" + title + 
					", description="	+ description + 
					", speakerName=" + speakerName + 
					", speakerImage=" + speakerImage + 
					", presentationURL=" + presentationURL + 
					", mapPointID=" + mapPointID + 
					", labelEvent=" + labelEvent + 
					", starred=" + starred + 
					", starredId=" + starredId + 
					", startEvent=" + startEvent + 
					", endEvent=" + endEvent + 
					", eventLocation=" + eventLocation + 
					", speakers=" + speakers + 
					", articleURL=" + articleURL + "]";
		}
		
		public boolean isNow() {
			Date now = new Date();
			
			// True only strictly between startEvent and endEvent; false at either bound or when
			// either date fails $.
			return $(startEvent, endEvent) ? (startEvent.before(now) && endEvent.after(now)) : false;
		}
	}
	
	/**
	 * Groups talks and tracks the span they cover in fromDate and toDate.
	 */
	public static class ScheduleHole implements ProgramScheduleImpl, Serializable {
		
		private List<_Data_program> talks = new LinkedList<WSMap._Data_program>();
		
		public Date fromDate = null;
		private Date toDate = null;
		
		public void add(_Data_program talk) {
			talks.add(talk);
			
			// fromDate moves to the earliest start: starts at 10:00 then 09:00 leave 09:00. A talk
			// whose start fails $ overwrites it, and the next talk then replaces that value.
			if (!$(fromDate) || !$(talk.startEvent) || fromDate.after(talk.startEvent)) {
				fromDate = talk.startEvent;
			}
			
			// toDate mirrors this with the latest end, and setToDate can override it from outside.
			if(!$(toDate) || !$(talk.endEvent) || toDate.before(talk.endEvent)) {
				toDate = talk.endEvent;
			}
		}
		
		public int size() {
			return talks.size();
		}
		
		/**
		 * Returns the live list, so adding through it skips the date tracking done in add.
		 */
		public List<_Data_program> getTalks() {
			return talks;
		}

		/**
		 * Only empties talks; fromDate and toDate keep their values.
		 */
		public void clear() {
			talks.clear();
		}
		
		public String getLabel() {
			// Label of the first talk added, or "" when there is none.
			return $(talks) && talks.size() > 0 ? talks.get(0).labelEvent : "";
		}
		
		public void setToDate(Date toDate) {
			this.toDate = toDate;
		}
		
		public Date getToDate() {
			return toDate;
		}
		
	}
	
	/**
	 * Empty marker shared by _Data_program and ScheduleHole.
	 */
	public interface ProgramScheduleImpl {
		
	}
	
	public enum ATTR_TYPE {
		EMAIL("email"), PHONE1("work phone"), PHONE2("personal phone"), SITE("website"), COMPANY("company"), TAGS("tags");
		
		private String text;
		
		ATTR_TYPE(String text) {
			this.text = text;
		}
		
		/**
		 * Lowercases type and compares it with each lowercase text: "Work Phone" gives PHONE1,
		 * unknown text gives null, and a null type throws NullPointerException.
		 */
		public static ATTR_TYPE parse(String type) {
			return EMAIL.text.equals(type.toLowerCase()) ? EMAIL
					: (PHONE1.text.equals(type.toLowerCase()) ? PHONE1
							: (PHONE2.text.equals(type.toLowerCase()) ? PHONE2 
									: (SITE.text.equals(type.toLowerCase()) ? SITE
											: (COMPANY.text.equals(type.toLowerCase()) ? COMPANY 
													: (TAGS.text.equals(type.toLowerCase()) ? TAGS : null)) )));
		}
		
		@Override
		public String toString() {
			return text;
		}
		
		public String s() {
			return toString();
		}
	}
	
	public static class _Data_attributes implements Serializable {
		public String type;
		public String value;
		
		public _Data_attributes() {}
		
		public _Data_attributes(ATTRS type, String value) {
			// Stores the enum name, the form that findAttributeForType and getLogo compare
			// against.
			this.type = type.name();
			this.value = value;
		}
		
		@Override
		public String toString() {
			return "<" + type + ", "+value+">";
		}
		
		@Override
		public boolean equals(Object object) {
			// Equality looks only at type, never value: another attribute with the same type, or
			// an ATTRS constant whose name equals type; anything else falls to Object.equals and
			// is unequal.
			return object == null ? false : ( object == this ? true : 
				(
					(object instanceof _Data_attributes ? 
							((_Data_attributes)object).type.equals(this.type) : 
						( (object instanceof ATTRS) ? ((ATTRS)object).name().equals(this.type) : super.equals(object) 
								)
							)
						)
					);
		};
		
		/**
		 * Builds a type-only attribute with a null value that, through equals, matches any
		 * attribute of that type.
		 */
		public static _Data_attributes dumb(String type) {
			_Data_attributes attributes = new _Data_attributes();
			attributes.type = type;
			return attributes;
		}
	}
	
	public static class _Data_attr_registration {
		public String provider;
		public _Data_attr_registration_data data;
	}
	
	public static class _Data_attr_registration_data {
		public String url;
		public String eventID;
	}
	
	/**
	 * Constant names travel as attribute type strings exactly as written, e.g. "assistants_info".
	 */
	public enum ATTRS {
		logo,
		about, 
		website,
		locationName, locationAddress, 
		registration, 
		venue,
		callForPapers,
		other,
		importantDates,
		contacts,
		committee,
		sponsors,
		authorsInfo, appLogo,
		assistants_info, program_info
	}
	
	/**
	 * Reply shapes for getOneMapPointID, isMapBought and the two update calls.
	 */
	public class _Data_point_aux {
		public int mapPointID;
	}
	
	public class _Data_bought {
		public boolean bought;
	}
	
	/**
	 * name() of these constants is sent as the type in updateMapField.
	 */
	public enum UPDATE_FIELD {
		Title,
		StartDate,
		Description
	}
	public class _Data_updated {
		public boolean updated;
		
		@Override
		public String toString() {
			return "updated=" + updated;
		}
	}
}
