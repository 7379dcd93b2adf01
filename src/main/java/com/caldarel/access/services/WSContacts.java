/*
 * Calls the contacts service for one user on one map: reading who the user follows and who follows
 * them, adding and removing a contact, messaging followers and inviting by email. The read calls
 * parse JSON into lists of _Data. Some also save the raw or merged JSON in CacheUtils under keys
 * built from userID, mapID and, for the merged list, the bidirectional flag.
 * getFollowersAndMyContacts chains two requests, followers and then following, and merges them by
 * friendID, which is the only field _Data equality uses. The _w_cache methods send the cached copy
 * first, with setFromCache(true), then refresh from the network.
 */
package com.caldarel.access.services;

import android.content.Context;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.statics.access.Common;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import static com.caldarel.statics.access.CommonAuxiliary.$;

public class WSContacts {
    private static final String _URL = "https://ws.eventhub.example/contacts/";

    public static void getFollowing(Context context, int userID, String token, int mapID, CommunicationListener listener) {
        String SERVICE = "https://ws.eventhub.example/contacts/following?mapID=:mapID:&userID=:userID:&token=:token:";
        RestJsonCall ws = new RestJsonCall(SERVICE);
        ws.addParameter("userID", userID);
        ws.addParameter("mapID", mapID);
        ws.addParameter("token", token);


        // The wrapper turns the raw response into a List<_Data> before the caller's listener sees
        // it. Unlike getFollowers, this result is parsed with a plain Gson and is not cached.
        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                Type typeOfMap = new TypeToken<List<_Data>>() {
                }.getType();
                List<_Data> res = new Gson().fromJson(response.toString(), typeOfMap);
                super.onSuccess(res);
            }
        });
    }



    public static void getAllContactsMap(final Context context, final int userID, String token, final int mapID, CommunicationListener listener) {
        String SERVICE = "https://ws.eventhub.example/contacts/newUserMap?mapID=:mapID:&userID=:userID:&token=:token:";
        RestJsonCall ws = new RestJsonCall(SERVICE);
        ws.addParameter("userID", userID);
        ws.addParameter("mapID", mapID);
        ws.addParameter("token", token);


        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                Type typeOfMap = new TypeToken<List<_Data>>() {
                }.getType();
                // This is parsed with a plain Gson, while the cache loader parses the same stored
                // JSON the same way, so both paths build identical lists.
                List<_Data> res = new Gson().fromJson(response.toString(), typeOfMap);


                // cache!
                CacheUtils.save_async(context,CacheUtils.WS_ID.CONTACTS_ALL,new String[]{ userID+"",mapID+""},response.toString(),null);

                // The CONTACTS_ALL entry is keyed by {userID, mapID}. getAllContactsMap_w_cache
                // must build the same key array to find it.
                super.onSuccess(res);
            }
        });
    }




    public static void getAllContactsMap_w_cache(final Context context, final int userID, final String token, final int mapID, final SimpleCommunicationListener listener) {
        // If the cache load fails, only the network is queried. If it succeeds, the cached list
        // goes out first and the network is always queried afterwards, so the listener may get
        // onSuccess twice.
        CacheUtils.load_async(context, CacheUtils.WS_ID.CONTACTS_ALL, new String[]{userID+"",mapID+""}, new CacheUtils.Callback() {
            @Override
            public void onError() {
                loadWS();
            }

            @Override
            public void onActionStart() {
                if($(listener))
                    listener.onCommunicationStarted();
            }

            @Override
            public void onActionFinished(Object json) {
                if($(listener)) {
                    Type typeOfMap = new TypeToken<List<_Data>>() {}.getType();
                    // The cached JSON is the raw response saved by getAllContactsMap, so it
                    // decodes with the same List<_Data> type.
                    List<_Data> res = new Gson().fromJson(json.toString(), typeOfMap);

                    // load from cache first
                    listener.setFromCache(true);
                    listener.onSuccess(res);
                }
                // The refresh also runs after a cache hit. getAllContactsMap saves the new
                // response, so the next cached read is up to date.
                loadWS();

            }

            private void loadWS(){
                getAllContactsMap(context,userID,token,mapID,new SimpleCommunicationListener(listener) {

                    // This is left empty because onActionStart has already signalled the start
                    // once.
                    @Override
                    public void onCommunicationStarted() {
                    }

                    @Override
                    public void onSuccess(Object response) {
                        if ($(listener)) listener.setFromCache(false);
                        super.onSuccess(response);

                    }

                    @Override
                    public void onFailure() {
                        // The flag is also cleared on failure, so a failed refresh after a cache
                        // hit is not reported as coming from the cache.
                        if ($(listener)) listener.setFromCache(false);
                        super.onFailure();
                    }
                });
            }
        });
    }



    public static void addContact(int userID, String token, int mapID,
                                  int friendUserID, CommunicationListener listener) {
        String SERVICE = "https://ws.eventhub.example/contacts/new?mapID=:mapID:&userID=:userID:&token=:token:&friendUserID=:friendUserID:";
        RestJsonCall ws = new RestJsonCall(SERVICE);
        ws.addParameter("userID", userID);
        ws.addParameter("mapID", mapID);
        ws.addParameter("token", token);
        ws.addParameter("friendUserID", friendUserID);

        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                // This passes the server response on unchanged; nothing is parsed.
                super.onSuccess(response);
            }
        });
    }

    public static void removeContact(int userID, String token, int mapID,
                                     int friendID, CommunicationListener listener) {
        String SERVICE = "https://ws.eventhub.example/contacts/removeContact?mapID=:mapID:&userID=:userID:&token=:token:&friendID=:friendID:";
        RestJsonCall ws = new RestJsonCall(SERVICE);
        ws.addParameter("userID", userID);
        ws.addParameter("mapID", mapID);
        ws.addParameter("token", token);
        ws.addParameter("friendID", friendID);

        // The caller's listener is passed directly and gets the raw response.
        ws.callAsync(METHOD.GET, listener);
    }

    public static void getFollowers(final Context context, final int userID, String token, final int mapID, CommunicationListener listener) {
        String SERVICE = "https://ws.eventhub.example/contacts/followers?mapID=:mapID:&userID=:userID:&token=:token:";
        RestJsonCall ws = new RestJsonCall(SERVICE);
        ws.addParameter("userID", userID);
        ws.addParameter("mapID", mapID);
        ws.addParameter("token", token);


        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                Type typeOfMap = new TypeToken<List<_Data>>() {
                }.getType();
                // The list is parsed with CacheUtils.GSON(), and the raw text is saved under
                // CONTACTS_GET_FOLLOWERS keyed by {userID, mapID}.
                List<_Data> res = CacheUtils.GSON().fromJson(response.toString(), typeOfMap);

                // cache!
                CacheUtils.save_async(context,CacheUtils.WS_ID.CONTACTS_GET_FOLLOWERS,new String[]{ userID+"",mapID+""},response.toString(),null);

                super.onSuccess(res);
            }
        });
    }

    public static void sendToFollowers(int userID, String token, int wsID,
                                     int mapID, String message, CommunicationListener listener) {
        // wsID and message go in the query string alongside the user and map.
        String SERVICE = "https://ws.eventhub.example/contacts/sendTofollowers?mapID=:mapID:&userID=:userID:&token=:token:&wsID=:wsID:&message=:message:";
        RestJsonCall ws = new RestJsonCall(SERVICE);
        ws.addParameter("userID", userID);
        ws.addParameter("mapID", mapID);
        ws.addParameter("token", token);
        ws.addParameter("wsID", wsID);
        ws.addParameter("message", message);

        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
            }
        });
    }

    public static void inviteByEmail(int userID, String token,
                                     String mapImage,
                                     int mapID, String mapName, String email, CommunicationListener listener) {
        // Unlike the other calls, this URL is at the service root, not under /contacts/.
        String SERVICE = "https://ws.eventhub.example/inviteByEmail?mapID=:mapID:&userID=:userID:&token=:token:&mapImage=:mapImage:&mapName=:mapName:&email=:email:";
        RestJsonCall ws = new RestJsonCall(SERVICE);
        ws.addParameter("userID", userID);
        ws.addParameter("mapID", mapID);
        ws.addParameter("token", token);
        ws.addParameter("mapName", mapName);
        ws.addParameter("mapImage", mapImage);
        ws.addParameter("email", email);
        ws.callAsync(METHOD.GET, listener);

    }




    public static void getFollowersAndMyContacts(final Context context, final int userID, String token, final int mapID,
                                                 final boolean returnOnlyBidirectional,
                                                 final CommunicationListener listener){
        // getFollowing starts only after getFollowers succeeds. If the first call fails, the
        // second is never made.
        getFollowers(context, userID, token, mapID, new SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                // The cast holds because getFollowers delivers the List<_Data> it parsed, not the
                // raw response.
                final List<_Data> followers = (List<_Data>) response;
                for(_Data d : followers){
                    d.isMyFollower = true;
                }

                final List<_Data> bidirectional = new LinkedList<_Data>();
                // The second wrapper leaves onCommunicationStarted empty, so the listener does not
                // get a second start event.
                WSContacts.getFollowing(context, userID, token, mapID, new SimpleCommunicationListener(listener) {
                    @Override
                    public void onCommunicationStarted() {

                    }

                    @Override
                    public void onSuccess(Object response) {
                        List<_Data> following = (List<_Data>) response;
                        // Each followed entry is marked imFollowing. indexOf matches on friendID.
                        // Example: followers {1, 2} and following {2, 3} end as followers [1
                        // follower, 2 both, 3 following] and bidirectional [2]. Entry 3 keeps
                        // isMyFollower as null, not false.
                        for(_Data d : following){
                            d.imFollowing = true;
                            int dIndex  = followers.indexOf(d);
                            // On a match, the existing follower object is updated and reused, so
                            // the merged list holds one entry per friendID.
                            if(dIndex>=0) {
                                followers.get(dIndex).imFollowing = true;
                                bidirectional.add(followers.get(dIndex));
                            }
                            else
                                followers.add(d);
                        }

                        // save to cache [the same list the listener receives]
                        CacheUtils.save_async(context,
                                CacheUtils.WS_ID.CONTACTS_GET_FOLLOWERS_AND_CONTACTS,
                                new String[]{userID+"",mapID+"",returnOnlyBidirectional+""},
                                CacheUtils.GSON().toJson((returnOnlyBidirectional?bidirectional:followers)),
                                null);


                        // invoke listener
                        listener.onSuccess((returnOnlyBidirectional?bidirectional:followers));
                    }
                });
            }
        });
    }

    public static void getFollowersAndMyContacts_w_cache(final Context context, final int userID, final String token, final int mapID, final boolean returnOnlyBidirectional, final SimpleCommunicationListener listener){
        CacheUtils.load_async(context, CacheUtils.WS_ID.CONTACTS_GET_FOLLOWERS_AND_CONTACTS, new String[]{userID+"",mapID+"",returnOnlyBidirectional+""}, new CacheUtils.Callback() {
            @Override
            public void onError() {
                loadWS();
            }

            @Override
            public void onActionStart() {
                if($(listener))
                    listener.onCommunicationStarted();
            }

            @Override
            public void onActionFinished(Object json) {
                if($(listener)) {
                    Type typeOfMap = new TypeToken<List<_Data>>() {
                    }.getType();
                    List<_Data> res = CacheUtils.GSON().fromJson(json.toString(), typeOfMap);

                    // load from cache first
                    listener.setFromCache(true);
                    listener.onSuccess(res);
                }
                loadWS();

            }

            private void loadWS(){
                getFollowersAndMyContacts(context,userID,token,mapID,returnOnlyBidirectional,new SimpleCommunicationListener(listener) {

                    @Override
                    public void onCommunicationStarted() {
                    }

                    @Override
                    public void onSuccess(Object response) {
                        if ($(listener)) listener.setFromCache(false);
                        super.onSuccess(response);

                    }

                    @Override
                    public void onFailure() {
                        if ($(listener)) listener.setFromCache(false);
                        super.onFailure();
                    }
                });
            }
        });
    }


    /**
     * Fields mirror the JSON rows. The three Boolean flags stay null until the merge in
     * getFollowersAndMyContacts sets them, so null means "not known", not false.
     */
    public static class _Data implements Serializable {
        public int userID;
        public int friendID;
        public int mapID;
        public String friendUsername;
        public String tags;
        public String friendPhoto;
        public Boolean isMyFollower = null;
        public Boolean imFollowing = null;
        public Boolean isOnline = null;

        public _Data(int userID, int friendID, int mapID, String friendUsername, String friendPhoto, String tags) {
            this.userID = userID;
            this.friendID = friendID;
            this.mapID = mapID;
            this.friendUsername = friendUsername;
            this.friendPhoto = friendPhoto;
            this.tags = tags;
        }

        public _Data(WSChat._Data chat, LoginServiceImpl me) {
            super();

            this.userID = me.getUserId();
            // friendID is the other party in the chat. With me = 5, source 7 and destination 5, it
            // is 7. With source 5 and destination 9, it is 9.
            this.friendID = (this.userID == chat.userDestinationID)? chat.userSourceID: chat.userDestinationID;
            // The chat row has no map, so mapID becomes -1 and tags an empty string.
            this.mapID = -1;
            this.friendUsername = chat.username;
            // getPhoto applies the profile link correction before the value is copied.
            this.friendPhoto = chat.getPhoto();
            this.tags = "";

        }

        public String getThumbnail(){
            return Common.getEZThumbnailUrlFromPicture(friendPhoto);
        }

        @Override
        public int hashCode() {
            // Only friendID feeds equality and the hash. Two rows for the same friend on different
            // maps or owners count as equal, which is what the indexOf merge depends on.
            return friendID;
        }

        @Override
        public boolean equals(Object o) {
            boolean result=false;
            if (o == null)
                return false;
            if (o == this)
                return true;
            if (o instanceof _Data) {
                _Data d = (_Data) o;
                return (d.friendID == this.friendID);
             }

            return result;
        }

        @Override
        public String toString() {
            // Returns the friend's username, so anywhere the object is turned into text shows that
            // name.
            return this.friendUsername;
        }
    }
}
