/*
 * Keeps the set of online user ids in the SOCKET_ONLINE_USERS cache slot as a JSON array of
 * integers. set replaces the whole set from a server list, while add and remove change it after an
 * async load. The readers get, getCount and isOnline parse the cached text on the calling thread.
 * add and remove read and write under the class lock, but set saves without it.
 */
package com.caldarel.socket;

import android.content.Context;

import com.caldarel.access.cache.CacheUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Set;

public class OnlineUsersManager {

    /**
     * TypeToken keeps the generic Set<Integer> type that erasure would lose, so Gson builds
     * Integer elements instead of doubles.
     */
    private static Type typeOfMap = new TypeToken<Set<Integer>>(){}.getType();

    public static void set(Context context, TextMessage.OnlineUsers msgOnlineUsers) {
        // The value string is parsed as a JSON array, so duplicates collapse: value "[3,5,3]"
        // becomes {3,5} and is saved as "[3,5]".
        Set<Integer> userIds = new Gson().fromJson(msgOnlineUsers.value.toString(),typeOfMap);
        CacheUtils.save_async(context, CacheUtils.WS_ID.SOCKET_ONLINE_USERS, new String[0], new Gson().toJson(userIds),null);
    }

    /**
     * Once the cached set is found, reads it again and saves it back with the user added, as one
     * step under the class lock, so that two quick changes both stay. Adding an id that is already
     * present leaves the set unchanged.
     */
    public static void add(final Context context, final Integer user) {
        CacheUtils.load_async(context, CacheUtils.WS_ID.SOCKET_ONLINE_USERS, new String[0], new CacheUtils.Callback() {
            public void onError() {}
            public void onActionStart() {}
            public void onActionFinished(Object result) {
                synchronized (OnlineUsersManager.class) {
                    Set<Integer> userIds = get(context);
                    userIds.add(user);
                    CacheUtils.save(context, CacheUtils.WS_ID.SOCKET_ONLINE_USERS, new String[0], new Gson().toJson(userIds));
                }
            }
        });
    }

    /**
     * Mirrors add: under the class lock the set is read fresh and written back, so removing an
     * absent id saves the set unchanged.
     */
    public static void remove(final Context context, final Integer user) {
        CacheUtils.load_async(context, CacheUtils.WS_ID.SOCKET_ONLINE_USERS, new String[0], new CacheUtils.Callback() {
            public void onError() {}
            public void onActionStart() {}
            public void onActionFinished(Object result) {
                synchronized (OnlineUsersManager.class) {
                    Set<Integer> userIds = get(context);
                    userIds.remove(user);
                    CacheUtils.save(context, CacheUtils.WS_ID.SOCKET_ONLINE_USERS, new String[0], new Gson().toJson(userIds));
                }
            }
        });
    }

    public static int getCount(Context context) {
        Set<Integer> uniqueUsers = get(context);

        // A missing cache entry parses to null and counts as zero users.
        return uniqueUsers == null ? 0 : uniqueUsers.size();
    }



    public static Set<Integer> get(Context context) {
        String listStr = CacheUtils.load(context, CacheUtils.WS_ID.SOCKET_ONLINE_USERS, new String[0]);

        // Gson returns null for null or empty text, so callers must handle a null set.
        return new Gson().fromJson(listStr,typeOfMap);
    }

    public static void load_async(Context context, CacheUtils.Callback callback) {
        CacheUtils.load_async(context, CacheUtils.WS_ID.SOCKET_ONLINE_USERS, new String[0], callback);
    }

    public static boolean isOnline(Context activity, int userID) {
        Set<Integer> list = get(activity);

        // No cached set means offline; userID is boxed, so contains compares it against the
        // Integer elements.
        return list == null ? false : list.contains(userID);
    }

}
