/*
 * Wraps the notes web service: each static method fills a URL template, sends it as an
 * asynchronous GET through RestJsonCall, and parses the JSON reply with Gson before passing it on
 * to the caller's listener. The getNotes call also stores the raw reply in CacheUtils under the
 * user id and map id. The nested _Data class is one note, carrying both a server id and a local
 * iid. Its isSynchedWith method compares edit and sync timestamps and reports the needed sync
 * action by throwing one of the exceptions declared at the end.
 */
package com.caldarel.access.services;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

public class WSNotes
{
    /**
     * Preference key holding the global last-sync time. isSynchedWith reads it with a default of
     * 0, which it treats as never synced.
     */
    public static final String SP_LAST_SYNCED_TIMESTAMP = "SP_LAST_SYNCED_TIMESTAMP";
    private static final String _URL = "https://ws.eventhub.example/notes/";
    private static final String TAG = "WSNotes";

    public static void createNote(LoginServiceImpl user, int mapID, String title, String note, CommunicationListener listener)
    {
        // Each :name: marker in the template has a matching addParameter call below that uses the
        // same name.
        String url = _URL + "new?userID=:userID:&mapID=:mapID:&token=:token:&title=:title:&note=:note:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("mapID", mapID);
        ws.addParameter("token", user.getToken());
        ws.addParameter("title", title);
        ws.addParameter("note", note);
        // Only onSuccess is overridden, so other callbacks keep the inherited behaviour. The
        // parsed object, not the raw text, reaches the wrapped listener.
        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener)
        {
            @Override
            public void onSuccess(Object response)
            {
                // Concatenating with "" turns the reply into its string form before Gson parses it
                // into the noteID result.
                _Data_added res = new Gson().fromJson("" + response, _Data_added.class);
                super.onSuccess(res);
            }
        });
    }

    /**
     * Unlike createNote, the note is addressed by noteID, not by mapID.
     */
    public static void updateNote(LoginServiceImpl user, int noteID, String title, String note, CommunicationListener listener)
    {
        String url = _URL + "update?userID=:userID:&noteID=:noteID:&token=:token:&title=:title:&note=:note:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("noteID", noteID);
        ws.addParameter("token", user.getToken());
        ws.addParameter("title", title);
        ws.addParameter("note", note);
        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener)
        {
            @Override
            public void onSuccess(Object response)
            {
                _Data_updated res = new Gson().fromJson("" + response, _Data_updated.class);
                super.onSuccess(res);
            }
        });
    }

    /**
     * The parameters are final because the anonymous listener captures context, user and mapID for
     * the cache key.
     */
    public static void getNotes(final Context context,
                                final LoginServiceImpl user,
                                final int mapID,
                                CommunicationListener listener)
    {
        String url = _URL + "get?userID=:userID:&mapID=:mapID:&token=:token:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("mapID", mapID);
        ws.addParameter("token", user.getToken());
        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener)
        {
            @Override
            public void onSuccess(Object response)
            {
                // The anonymous TypeToken subclass keeps the generic List<_Data> type at runtime,
                // so Gson builds _Data elements rather than generic maps.
                Type type = new TypeToken<List<_Data>>()
                {
                }.getType();
                List<_Data> res = new Gson().fromJson(response.toString(), type);

                // The cache write runs only after parsing has succeeded, so a malformed reply
                // makes Gson throw before anything is stored. The key is the user id and map id
                // turned into strings.
                CacheUtils.save_async(context, CacheUtils.WS_ID.NOTES_GET, new String[] { "" + user.getUserId(), "" + mapID }, response.toString(), null);
                super.onSuccess(res);
            }
        });
    }

    public static void deleteNote(LoginServiceImpl user, int noteID, CommunicationListener listener)
    {
        String url = _URL + "delete?userID=:userID:&noteID=:noteID:&token=:token:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("noteID", noteID);
        ws.addParameter("token", user.getToken());
        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener)
        {
            @Override
            public void onSuccess(Object response)
            {
                // Logs the raw reply at verbose level before parsing it.
                Log.v(TAG, "delete response: " + response);
                _Data_deleted res = new Gson().fromJson("" + response, _Data_deleted.class);
                super.onSuccess(res);
            }
        });
    }

    public static void getServerTimestamp(CommunicationListener listener)
    {
        // Takes no user or token parameters; the reply is parsed into a single timestamp.
        String url = "https://ws.eventhub.example/" + "/serverTimestamp";
        RestJsonCall ws = new RestJsonCall(url);
        ws.callAsync(METHOD.GET, new SimpleCommunicationListener(listener)
        {
            @Override
            public void onSuccess(Object response)
            {
                _Data_server_timestamp res = new Gson().fromJson("" + response, _Data_server_timestamp.class);
                super.onSuccess(res);
            }
        });

    }

    public static class _Data_added
    {
        public int noteID;
    }

    public static class _Data_updated
    {
        public boolean updated;
    }

    public static class _Data_deleted
    {
        public boolean deleted;
    }

    public static class _Data_server_timestamp
    {
        public long timestamp;
    }

    /**
     * Equality uses the server id when both sides have a positive id, otherwise the local iid.
     * Serializable, so a note can be passed as a whole object.
     */
    public static class _Data implements Serializable
    {
        public int id;
        /**
         * A value of -1 means no local id; equals compares iids only when both are 0 or more.
         */
        public int iid = -1;
        public int mapID;
        public String title;
        public String note;
        public long lastEditionTimestamp;
        /**
         * A per-note sync time; isSynchedWith uses the larger of this and the global preference.
         */
        public long lastIndependentSyncedTimestamp;
        /**
         * A value of -1 means not loaded yet; fixServerTimestap fills it from preferences on first
         * use and keeps it in the field.
         */
        public long serverOffset = -1;

        @Override
        public String toString()
        {
            return title;
        }

        @Override
        public int hashCode()
        {
            // equals can match on id or on iid, so only a constant hash is consistent with it.
            return 0;
        }

        /**
         * Returns normally when the note is in sync. Example with a last sync of 1000: a shifted
         * server edit time of 1200 and a local edit of 1100 throw SyncConflictedException. The
         * same server time with a local edit of 900 throws SyncMustPullException, and a server
         * time of 800 returns normally.
         */
        public void isSynchedWith(Context context, WSNotes._Data dataFromServer) throws SyncConflictedException, SyncMustPullException
        {
            long lastSyncedTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(SP_LAST_SYNCED_TIMESTAMP, 0);
            // Taking the maximum lets a newer per-note sync override an older global one.
            lastSyncedTimestamp = Math.max(lastSyncedTimestamp, lastIndependentSyncedTimestamp);

            // Both sources at 0 means this note was never synced, so the server copy must be
            // pulled.
            if (0 == lastSyncedTimestamp)
                throw new SyncMustPullException();

            long fixedServerTS = fixServerTimestap(context, dataFromServer.lastEditionTimestamp);
            Log.w(TAG, "#note lastSyncedTimestamp: " + lastSyncedTimestamp + " server last editted timestamp: " + fixedServerTS);
            Log.v(TAG, "#note timestamp edited before last sync: " + (lastSyncedTimestamp - fixedServerTS) + " (from note " + dataFromServer.title + ")");

            // The server copy changed after the last sync; a local edit after that sync too means
            // both sides changed.
            if (fixedServerTS > lastSyncedTimestamp)
            {
                if (lastEditionTimestamp > lastSyncedTimestamp)
                    throw new SyncConflictedException();
                else
                    throw new SyncMustPullException();
            }
        }

        @Override
        public boolean equals(Object o)
        {
            if (null == o)
                return false;
            if (o == this)
                return true;
            if (!(o instanceof _Data))
                return false;

            _Data other = (_Data) o;
            // Server ids win when both are positive. Ids 5 and 5 are equal even if the iids
            // differ, while an id of 0 on either side falls through to the iid check.
            if (this.id > 0 && other.id > 0)
            {
                return this.id == other.id;
            } else if (this.iid >= 0 && other.iid >= 0)
            {
                return this.iid == other.iid;
            } else
            {
                // With no shared key, two distinct objects are never equal, even if all their
                // fields match.
                Log.e(TAG, "comparing note with no IID nor ID");
                return false;
            }
        }

        // Shifts a server timestamp by the stored server offset
        public long fixServerTimestap(final Context context, long returnedTimestamp)
        {
            // Reads the stored offset only once per object, while the field still holds the -1
            // marker.
            if (serverOffset == -1)
                serverOffset = PreferenceManager.getDefaultSharedPreferences(context).getLong("SP_SERVER_OFFSET", -1);
            return serverOffset + returnedTimestamp;
        }
    }

    /**
     * Thrown by isSynchedWith when both the local and the server copy were edited after the last
     * sync.
     */
    public static class SyncConflictedException extends Exception
    {
        public SyncConflictedException()
        {
            super("SyncConflictedException!");
        }
    }

    /**
     * Thrown by isSynchedWith when the note was never synced or only the server copy changed.
     */
    public static class SyncMustPullException extends Exception
    {
        public SyncMustPullException()
        {
            super("SyncMustPullException!");
        }
    }
    public static class SyncMustDeleteLocallyException extends Exception
    {
        public SyncMustDeleteLocallyException()
        {
            super("SyncMustDeleteException!");
        }
    }
}
