/*
 * Wraps the notifications web service with static calls, each of which fills a URL template and
 * sends it as an asynchronous GET. The get and getDetails calls parse the JSON reply into lists of
 * the nested data classes using CacheUtils.GSON() before notifying the listener. The reset and
 * resetByType calls hand the caller's listener straight to RestJsonCall, so it receives the
 * unparsed reply.
 */
package com.caldarel.access.services;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class WSNotification {

    /**
     * resetByType sends these constant names as text, and Gson matches the type field by the same
     * names, so renaming a constant changes what is sent and parsed.
     */
    public static enum NOTIFICATION_TYPE{timeline,contact,chat,polls, program, broadcast}

    private final static String _URL = "https://ws.eventhub.example/notifications/";
    public static void get(int userID, String token, int mapID, CommunicationListener listener)
    {
        String url = _URL+"get?mapID=:mapID:&userID=:userID:&token=:token:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.addParameter("userID", userID);
        ws.addParameter("token", token);
        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener)
        {

            @Override
            public void onSuccess(Object response)
            {
                // The TypeToken keeps the generic List<_Data> type at runtime so Gson can build
                // the list elements.
                Type type = new TypeToken<List<_Data>>() {}.getType();
                List<_Data> res = CacheUtils.GSON().fromJson(response.toString(), type);
                super.onSuccess(res);
            }

        });

    }

    public static void reset(int userID, String token, int notifID, CommunicationListener listener)
    {
        String url = _URL+"reset?notifID=:notifID:&userID=:userID:&token=:token:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("notifID", notifID);
        ws.addParameter("userID", userID);
        ws.addParameter("token", token);
        // No wrapping listener is used here, so the caller gets the raw reply.
        ws.callAsync(METHOD.GET, listener);
    }

    public static void resetByType(int userID, String token, int mapID, NOTIFICATION_TYPE type, CommunicationListener listener)
    {
        String url = _URL+"resetByType?mapID=:mapID:&userID=:userID:&token=:token:&type=:type:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", userID);
        ws.addParameter("token", token);
        ws.addParameter("mapID", mapID);
        // Sends the constant's name, so type must not be null or name() throws.
        ws.addParameter("type", type.name());
        ws.callAsync(METHOD.GET, listener);
    }

    public static void getDetails(int notifID, CommunicationListener listener) {
        // Unlike the other calls, this sends neither userID nor token.
        String url = _URL+"details?notifID=:notifID:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("notifID", notifID);
        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {

            @Override
            public void onSuccess(Object response) {
                Type type = new TypeToken<List<_Data_details>>() {}.getType();
                List<_Data_details> res = CacheUtils.GSON().fromJson(response.toString(), type);
                super.onSuccess(res);
            }

        });
    }

    /**
     * One notification counter per type, as returned by get.
     */
    public class _Data
    {
        public int notifID;
        public int counter;
        public NOTIFICATION_TYPE type;
    }

    /**
     * The date stays a string exactly as the server sent it.
     */
    public class _Data_details {
        public String date;
        public int eventID;
    }

}
