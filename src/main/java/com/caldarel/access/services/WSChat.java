/*
 * Fetches chat data over HTTP GET: one conversation between two users, and the list of a user's
 * active conversations. Each response is parsed into a list of _Data rows and handed to the
 * caller's listener. The active-conversations call also stores the raw JSON in CacheUtils, keyed
 * by userID. The _w_cache variant reads that entry first, so a caller can get a cached list and
 * then a fresh one. Each call builds a RestJsonCall from a template URL, adds parameters whose
 * keys match its :name: placeholders, and runs asynchronously.
 */
package com.caldarel.access.services;

import android.content.Context;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.statics.access.Common;
import com.caldarel.statics.access.CommonAuxiliary;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import static com.caldarel.statics.access.CommonAuxiliary.$;

public class WSChat {
    private static final String _URL = "https://ws.eventhub.example/chat/";

    // vars:
    //   userID
    //   user2ID
    //   token
    public static void getTalk(int userID, String token, int user2ID, CommunicationListener listener) {
        String SERVICE = "https://ws.eventhub.example/chat/talk?user2ID=:user2ID:&userID=:userID:&token=:token:";
        RestJsonCall ws = new RestJsonCall(SERVICE);
        ws.addParameter("userID", userID);
        ws.addParameter("user2ID", user2ID);
        ws.addParameter("token", token);

        // callAsync returns at once. The response is parsed inside a SimpleCommunicationListener
        // built around the caller's listener, so that listener gets a List<_Data>, not raw JSON.
        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                // A dedicated Gson with the pattern "yyyy-MM-dd HH:mm:ss" fills each _Data.date.
                // Date text in another shape makes fromJson throw inside this callback.
                Gson gson = new GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                // The anonymous TypeToken subclass keeps the generic type List<_Data> at runtime,
                // so Gson builds _Data objects rather than maps.
                Type typeOfMap = new TypeToken<List<_Data>>() {
                }.getType();
                List<_Data> res = gson.fromJson(response.toString(), typeOfMap);

                super.onSuccess(res);
            }
        });
    }

    // vars:
    //   userID
    //   token
    public static void getActiveMessages(final Context context, final int userID, String token, CommunicationListener listener) {
        // The query key is accessToken, but the parameter key stays token to match the :token:
        // placeholder.
        String SERVICE = "https://ws.eventhub.example/chat/activeMessages?userID=:userID:&accessToken=:token:";
        RestJsonCall ws = new RestJsonCall(SERVICE);
        ws.addParameter("userID", userID);
        ws.addParameter("token", token);

        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                Type typeOfMap = new TypeToken<List<_Data>>() {
                }.getType();
                List<_Data> res = CacheUtils.GSON().fromJson(response.toString(), typeOfMap);

                // cache it!
                CacheUtils.save_async(context, CacheUtils.WS_ID.CHAT_ACTIVE_TALKS, new String[]{userID + ""}, response.toString(), null);

                // The parsed list reaches the listener right after the save is started. The save
                // is asynchronous and has no callback, so it may still be pending. The cache gets
                // the raw response text, and getActiveMessages_w_cache reads the same
                // CHAT_ACTIVE_TALKS key.
                super.onSuccess(res);
            }
        });
    }


    // vars:
    //   userID
    //   token
    public static void getActiveMessages_w_cache(final Context context, final int userID, final String token, final SimpleCommunicationListener listener) {
        // If the cache entry for userID fails to load, only the network is asked. If it loads, the
        // cached list goes out first, and then the network is always queried as well. So a
        // listener can get onSuccess twice: cached, then fresh.
        CacheUtils.load_async(context, CacheUtils.WS_ID.CHAT_ACTIVE_TALKS, new String[]{userID + ""}, new CacheUtils.Callback() {
            @Override
            public void onError() {
                loadWS();

            }

            @Override
            public void onActionStart() {
                // The start event is forwarded once here. loadWS silences onCommunicationStarted,
                // so the network request does not signal a second start.
                if ($(listener))
                    listener.onCommunicationStarted();

            }

            @Override
            public void onActionFinished(Object json) {

                // load from cache first
                if ($(listener)) {
                    // The flag is set before onSuccess so the listener can tell this copy is
                    // cached.
                    listener.setFromCache(true);
                    Type typeOfMap = new TypeToken<List<_Data>>() {
                    }.getType();
                    List<_Data> res = CacheUtils.GSON().fromJson(json.toString(), typeOfMap);
                    listener.onSuccess(res);
                }

                // This runs even after a cache hit, so the data is refreshed and getActiveMessages
                // rewrites the cache entry.
                loadWS();

            }


            public void loadWS() {
                // getActiveMessages already parses and saves the response. This wrapper only
                // resets the cache flag and drops the duplicate start event.
                getActiveMessages(context, userID, token, new SimpleCommunicationListener(listener) {

                    @Override
                    public void onCommunicationStarted() {
                    }

                    @Override
                    public void onSuccess(Object response) {
                        // The flag is reset to false before delegating, so a listener that earlier
                        // got the cached copy does not report the fresh list as cached.
                        if ($(listener))
                            listener.setFromCache(false);
                        super.onSuccess(response);
                    }
                });
            }
        });
    }




    /**
     * Holds one conversation row as decoded from JSON. photo is private, so reads go through
     * getPhoto and its link correction.
     */
    static public class _Data {
        public String message;
        public Date date;
        public String username;
        private String photo;
        public int userSourceID;
        public int userDestinationID;
        public int newMessagesCount;
        public boolean isOnline;

        public void setPhoto(String photo) {
            this.photo = photo;
        }

        public String getPhoto(){
            // If fixProfilePicLink throws, the exception is printed and the raw stored photo value
            // is returned unchanged.
            String p = photo;
            try{
                p = CommonAuxiliary.fixProfilePicLink(p);
            }
            catch (Exception e){ e.printStackTrace();};
            return  p;
        }


        public String getThumbnail(){
            // The thumbnail comes from the corrected link, not the raw photo field.
            return Common.getEZThumbnailUrlFromPicture(getPhoto());
        }



    }
}
