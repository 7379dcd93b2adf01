/*
 * Calls the store web service for purchases: validating a code, buying a map, listing and removing
 * buyers, publishing a map and fetching the maps a user has bought. Each call builds a URL whose
 * :name: markers are filled by addParameter and sends a GET through RestJsonCall. Most calls turn
 * the JSON reply into one of the _Data types before passing it on. getBoughtMapsOfCategory_w_cache
 * puts a cache in front of WSCustom: it answers from CacheUtils first, then refreshes from the
 * network, and marks every returned map as bought either way.
 */
package com.caldarel.access.services;

import android.content.Context;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class WSStore {
    static final String _URL = "https://ws.sample-events.example/store/";

    /**
     * Reply shape shared by the purchase calls; buyMap_ reads buyedMapID, validateAndBuy reads
     * validated, and buyMap passes the whole object on.
     */
    public class _Data {
        public Boolean bought;
        public int buyedMapID;

        public Boolean validated; //from validateAndBuy
        public String errorCode;
    }

    /**
     * One buyer of a map, as listed by getBoughtUsersForMap.
     */
    public class _Data_users {
        public int userID;
        public String username;
        public String email;
        public String firstName;
        public String lastName;
        public int boughtID;
    }

    /**
     * Reply of removeBought; removed decides between success and failure.
     */
    public static  class _Data_user_removed {
        public boolean removed;
    }



    /**
     * Validates a code for a map with the user's id and token; the wrapper is built without the
     * caller's listener, and on success the caller receives only the validated flag rather than
     * the parsed reply.
     */
    public static void validateAndBuy(final LoginServiceImpl user,
                                      final int mapId,
                                      final String validationCode,
                                      final RestJsonCall.CommunicationListener listener){

        String url = "https://ws.sample-events.example/validationCodes/validate?userID=:userID:&token=:token:&mapID=:mapID:&code=:code:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("token", user.getToken());
        ws.addParameter("mapID", mapId);
        ws.addParameter("code", validationCode);
        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                _Data res = new Gson().fromJson(response.toString(), _Data.class);
                listener.onSuccess(res.validated);
                if(res.validated == true) {
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
            }
        });
    }

    /**
     * Buys a map without a code; a reply with buyedMapID above zero succeeds with that id, e.g.
     * 42, while 0 or a negative value becomes a failure.
     */
    public static void buyMap_(final LoginServiceImpl user,
                                      final int mapID,
                                      final RestJsonCall.CommunicationListener listener){

        String url = _URL+"buy?userID=:userID:&token=:token:&mapID=:mapID:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("token", user.getToken());
        ws.addParameter("mapID", mapID);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                _Data res = new Gson().fromJson(response.toString(), _Data.class);
                if(res.buyedMapID > 0) {
                    super.onSuccess(res.buyedMapID);
                } else {
                    super.onFailure();
                }
            }
        });
    }


    /**
     * Buys with a validation code; here the markers sit in the path instead of the query, and the
     * whole parsed _Data is delivered.
     */
    public static void buyMap(final LoginServiceImpl user,
                              final int mapID,
                              final String validationCode,
                              final RestJsonCall.CommunicationListener listener){

        String url = "https://ws.sample-events.example/buyMap/:userID:/:token:/:mapID:/:code:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("token", user.getToken());
        ws.addParameter("mapID", mapID);
        ws.addParameter("code", validationCode);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                _Data res = new Gson().fromJson(response.toString(), _Data.class);
                super.onSuccess(res);
            }
        });
    }

    /**
     * Delegates unchanged to WSCustom; the _w_cache variant wraps this call.
     */
    public static void getBoughtMapsOfCategory(Context context, final LoginServiceImpl user, WSMap.CATEGORY category, final RestJsonCall.CommunicationListener listener_) {
        WSCustom.getBoughtMapsOfCategory(context, user, category, listener_);
    }


    /**
     * The key, user id as text plus category name, must stay the same as the one load_async uses
     * below, or clearing misses the cached entry.
     */
    public static void clearBoughtMapsOfCateforyCache(Context context, final LoginServiceImpl user, WSMap.CATEGORY category) {
        CacheUtils.clear(context, CacheUtils.WS_ID.MAPS_BOUGHT, new String[]{""+user.getUserId(), category.toString()});
    }

    /**
     * Answers from cache first, then from the network, so a listener may get onSuccess twice:
     * first with fromCache true, then with false. With useCacheOnly set, the network is skipped
     * after a cache hit, but a cache error still falls through to the network. Nothing happens
     * when the $ check on user fails.
     */
    public static void getBoughtMapsOfCategory_w_cache(final Context context, final LoginServiceImpl user, final WSMap.CATEGORY category, final boolean useCacheOnly, final RestJsonCall.SimpleCommunicationListener listener) {
        if (!CommonAuxiliary.$(user)) {
            return;
        }

        CacheUtils.load_async(context, CacheUtils.WS_ID.MAPS_BOUGHT, new String[]{user.getUserId() + "", category.toString()}, new CacheUtils.Callback() {
            @Override
            public void onError() {
                loadWS();
            }

            @Override
            public void onActionStart() {
                listener.onCommunicationStarted();
            }

            @Override
            public void onActionFinished(Object result) {
                if (CommonAuxiliary.$(listener)) {
                    // The flag is set before onSuccess so the listener can tell cached data from
                    // fresh.
                    listener.setFromCache(true);
                    WSMap._Data[] res = CacheUtils.GSON().fromJson(result.toString(), WSMap._Data[].class);
                    for(WSMap._Data d : res) {
                        // Every cached map is marked bought, the same as for network results
                        // below.
                        d.bought = true;
                    }
                    listener.onSuccess(res);

                    if (!useCacheOnly) {
                        loadWS();
                    }
                }
            }

            private void loadWS() {
                WSStore.getBoughtMapsOfCategory(context, user, category, new RestJsonCall.SimpleCommunicationListener(listener) {
                    // Left empty, so this refresh reports no start to the listener; only
                    // onActionStart does.
                    @Override
                    public void onCommunicationStarted() {

                    }

                    @Override
                    public void onSuccess(Object response) {
                        // The response is cast, not parsed, to an array of maps.
                        WSMap._Data[] res = (WSMap._Data[])response;
                        for(WSMap._Data d : res) {
                            d.bought = true; //make sure the map is claimed as bought
                        }
                        listener.setFromCache(false);
                        listener.onSuccess(res);
                    }
                });

            }
        });
    }

    /**
     * Lists a map's buyers; no user id or token is sent.
     */
    public static void getBoughtUsersForMap(Context context, int mapID, final RestJsonCall.CommunicationListener listener_) {
        String url = _URL+"usersBought?mapID=:mapID:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener_) {
            @Override
            public void onSuccess(Object response) {
                Type typeOfMap = new TypeToken<List<_Data_users>>(){}.getType();
                List<_Data_users> res = new Gson().fromJson(response.toString(), typeOfMap);
                super.onSuccess(res);
            }
        });
    }

    /**
     * A reply with removed false is reported as a failure even though the request itself
     * succeeded.
     */
    public static void removeBought(Context context, LoginServiceImpl user, int mapID, int boughtID, final RestJsonCall.CommunicationListener listener) {
        String url = _URL+"remove?mapID=:mapID:&boughtID=:boughtID:&userID=:userID:&token=:token:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.addParameter("boughtID", boughtID);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("token", user.getToken());
        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener){
            @Override
            public void onSuccess(Object response) {
                _Data_user_removed res = CacheUtils.GSON().fromJson(response.toString(), _Data_user_removed.class);
                if(res.removed) {
                    super.onSuccess(res);
                } else {
                    super.onFailure();
                }
            }
        });

    }

    /**
     * published travels as the visibility parameter; the reply goes to the listener unparsed.
     */
    public static void publishUnpublishMap(LoginServiceImpl user, int mapID, boolean published, final RestJsonCall.CommunicationListener listener_) {
        String url = _URL+"publishUnpublish?mapID=:mapID:&visibility=:published:&userID=:userID:&token=:token:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.addParameter("published", published);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("token", user.getToken());
        ws.callAsync(RestJsonCall.METHOD.GET, listener_);
    }
}
