/*
 * Requests up to a given number of tweets for a map and hands the response straight to the
 * caller's listener, with no parsing here; _Data_tweet models one tweet.
 */
package com.caldarel.access.services;

import android.content.Context;

import com.caldarel.access.RestJsonCall;

public class WSSocial {

    /**
     * The :mapID: and :numTweets: markers in the URL are filled from the parameters of the same
     * names.
     */
    public static void getTweetsForMap(Context context, int mapID, int numTweets, final RestJsonCall.CommunicationListener listener_) {
        String url = "https://ws.sample-events.example/tweetsForMap?mapID=:mapID:&maxNumberOfTweets=:numTweets:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.addParameter("numTweets", numTweets);
        ws.callAsync(RestJsonCall.METHOD.GET, listener_);
    }

    /**
     * Non-static inner class, so an instance needs an enclosing WSSocial; date is kept as text,
     * and toString lists every field.
     */
    public class _Data_tweet {
        public String id;
        public String username;
        public String name;
        public String photo;
        public String text;
        public String date;
        public int favouriteCount;
        public int retweetCount;

        @Override
        public String toString() {
            return "_Data_tweet{" +
                    "id='" + id + '\'' +
                    ", username='" + username + '\'' +
                    ", name='" + name + '\'' +
                    ", photo='" + photo + '\'' +
                    ", text='" + text + '\'' +
                    ", date='" + date + '\'' +
                    ", favouriteCount=" + favouriteCount +
                    ", retweetCount=" + retweetCount +
                    '}';
        }
    }

}
