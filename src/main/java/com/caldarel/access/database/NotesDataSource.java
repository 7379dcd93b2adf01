/*
 * Stores notes per user and map in a local SQLite table as Gson-serialised JSON, and tracks on
 * each row whether it is synced, waiting for upload or waiting for deletion. Local edits through
 * add and update set the status to TO_BE_SENT_OR_UPDATED, and remove only flags rows as
 * TO_BE_REMOVED. getTBS and getTBD hand those rows to a caller that syncs with the server. That
 * caller reports back through pushedSuccess, which records the server id and marks the row SYNCED,
 * or through removedSuccess, which deletes the row. Instance methods need open() first and close()
 * afterwards; each static *_async helper does both on a new thread around a single operation.
 */
package com.caldarel.access.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.caldarel.access.services.WSNotes._Data;
import com.caldarel.statics.access.CallbackSimple;
import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

import static com.caldarel.statics.access.CommonAuxiliary.$;

/**
 * DAO for the Notes database
 *
 */
public class NotesDataSource {

    private static final String TAG = "NotesDataSouce";

    // table name
    public static final String TABLE = "notesds";

    /**
     * Sync state stored by name() in COLUMN_STATUS: SYNCED rows match the server,
     * TO_BE_SENT_OR_UPDATED rows await a push, and TO_BE_REMOVED rows are hidden from get while
     * they await a server delete.
     */
    public static enum STATUS {
        SYNCED, TO_BE_SENT_OR_UPDATED, TO_BE_REMOVED
    }

    // columns
    public static final String COLUMN_IID = "_id";
    /**
     * Holds -1 until pushedSuccess stores the id the server assigned.
     */
    public static final String COLUMN_SERVER_ID = "server_id";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_MAP_ID = "map_id";
    public static final String COLUMN_JSON = "json";
    public static final String COLUMN_USER_ID = "user";
    /**
     * Set to 0 on insert and to the push time plus 2000 ms by pushedSuccess; get reads it back
     * into lastIndependentSyncedTimestamp.
     */
    public static final String COLUMN_LAST_SENT_TIMESTAMP = "last_sent_timestamp";

    // create table query
    static final String QUERY_CREATE = "create table " + TABLE + "(" //
            + COLUMN_IID + " integer primary key autoincrement, " //
            + COLUMN_SERVER_ID + " integer, " //
            + COLUMN_JSON + " string, " //
            + COLUMN_STATUS + " string, " //
            + COLUMN_MAP_ID + " string, " //
            + COLUMN_USER_ID + " string, " //
            + COLUMN_LAST_SENT_TIMESTAMP + " string " //
            + ");";

    // drop table query
    static final String QUERY_DELETE = "DROP TABLE IF EXISTS " + TABLE;

    private SQLiteDatabase database;
    private DBHelper dbHelper;
    /**
     * Projection used by every query; values are read by column name through getColumnIndex, so
     * this order does not affect parsing.
     */
    private String[] allColumns = {COLUMN_IID, COLUMN_SERVER_ID, COLUMN_STATUS, COLUMN_MAP_ID, COLUMN_JSON, COLUMN_USER_ID, COLUMN_LAST_SENT_TIMESTAMP};

    public NotesDataSource(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Must run before any instance method, because every query goes through database, which stays
     * null until this assignment; returning this lets calls chain as new
     * NotesDataSource(context).open().
     */
    public NotesDataSource open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Adds the given notes to the data source
     *
     */
    public int add(int userID, int mapID, _Data notes) {
        // Stamps the caller's object before serialising it, so both the stored JSON and the passed
        // _Data carry the new edit time.
        notes.lastEditionTimestamp = System.currentTimeMillis();
        String json = new Gson().toJson(notes);
        Log.d(TAG, "#notes add note: " + json);
        ContentValues values = new ContentValues();
        values.put(COLUMN_SERVER_ID, -1);// unknown id as it is not yet synchronized with the server
        values.put(COLUMN_STATUS, STATUS.TO_BE_SENT_OR_UPDATED.name());
        values.put(COLUMN_JSON, json);
        values.put(COLUMN_USER_ID, userID);
        values.put(COLUMN_MAP_ID, mapID);
        values.put(COLUMN_LAST_SENT_TIMESTAMP, 0);

        // insert returns the new _id, or -1 on failure; after the cast to int, the caller gets
        // that value as the local iid.
        long insertId = database.insert(TABLE, null, values);
        return (int) insertId;
    }

    /**
     * Runs add on a new thread with its own connection; the argument order here (userID, notes,
     * mapID) differs from add. The callback gets the new iid on that background thread, and if
     * anything throws it is skipped and the stack trace is printed.
     */
    public static void add_async(final Context context, final int userID, final _Data notes, final int mapID, final CallbackSimple callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                NotesDataSource ds = null;
                Integer insertedIID = null;
                try {
                    ds = new NotesDataSource(context).open();
                    insertedIID = ds.add(userID, mapID, notes);
                    if ($(callback))
                        callback.onSuccess(insertedIID);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the helper even when open or add throws.
                    if ($(ds))
                        ds.close();
                }
            }
        });
        t.start();
    }

    /**
     * update a notes on the data source
     *
     */
    public int update(int iid, _Data notes) {
        notes.lastEditionTimestamp = System.currentTimeMillis();
        String json = new Gson().toJson(notes);
        Log.d(TAG, "#notes update note: " + json);
        ContentValues values = new ContentValues();
        // Any edit, even one to a SYNCED note, puts the note back in the upload queue. The server
        // id and last-sent timestamp are left as they are, so a note that was already pushed keeps
        // its server id for the update.
        values.put(COLUMN_STATUS, STATUS.TO_BE_SENT_OR_UPDATED.name());
        values.put(COLUMN_JSON, json);
        // update returns the number of rows changed: 1 for an existing iid, 0 when no row matches.
        long insertId = database.update(TABLE, values, COLUMN_IID + "=?", new String[]{"" + iid});
        return (int) insertId;
    }

    /**
     * Same thread pattern as add_async; the callback receives the changed-row count from update.
     */
    public static void update_async(final Context context, final int iid, final _Data notes, final CallbackSimple callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                NotesDataSource ds = null;
                int res = -1;
                try {
                    ds = new NotesDataSource(context).open();
                    res = ds.update(iid, notes);
                    if ($(callback))
                        callback.onSuccess(res);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if ($(ds))
                        ds.close();
                }
            }
        });
        t.start();
    }

    public void pushedSuccess(int iid, int serverID) {
        Log.v(TAG, "#note with iid=" + iid + " was sent and has serverID=" + serverID);
        ContentValues values = new ContentValues();
        values.put(COLUMN_SERVER_ID, serverID);
        values.put(COLUMN_STATUS, STATUS.SYNCED.name());
        // Stores the push time shifted 2000 ms ahead; for example, a push at 1,000,000 ms records
        // 1,002,000.
        values.put(COLUMN_LAST_SENT_TIMESTAMP, System.currentTimeMillis() + 2000);
        database.update(TABLE, values, COLUMN_IID + "=?", new String[]{"" + iid});
    }

    /**
     * The callback receives null on success and is not called if opening or updating throws.
     */
    public static void pushedSuccess_async(final Context context, final int iid, final int serverID, final CallbackSimple callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                NotesDataSource ds = null;
                try {
                    ds = new NotesDataSource(context).open();
                    ds.pushedSuccess(iid, serverID);
                    if ($(callback))
                        callback.onSuccess(null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if ($(ds))
                        ds.close();
                }
            }
        });
        t.start();
    }

    /**
     * Final step of a removal: deletes the row after the server delete is done. Until then the row
     * only carries TO_BE_REMOVED.
     */
    public void removedSuccess(int iid) {
        database.delete(TABLE, COLUMN_IID + "=?", new String[]{"" + iid});
    }

    /**
     * Soft delete: the row stays so that getTBD can report it for a server delete, while get no
     * longer returns it.
     */
    public void remove(int iid) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, STATUS.TO_BE_REMOVED.name());
        database.update(TABLE, values, COLUMN_IID + "=?", new String[]{"" + iid});
    }

    public static void remove_async(final Context context, final int iid, final CallbackSimple callback) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                NotesDataSource ds = null;
                try {
                    ds = new NotesDataSource(context).open();
                    ds.remove(iid);
                    if ($(callback))
                        callback.onSuccess(null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if ($(ds))
                        ds.close();
                }
            }
        });
        t.start();
    }

    /**
     * Fetches all the non removed notes of the given user and map
     *
     * @return the notes
     */
    public List<_Data> get(int userID, int mapID) {
        List<_Data> list = new LinkedList<_Data>();
        // Matches rows of this user and map whose status is SYNCED or TO_BE_SENT_OR_UPDATED, which
        // is everything not pending removal; the ids are bound as strings.
        Cursor cursor = database.query(TABLE, allColumns, ("(" + COLUMN_STATUS + "=?" + " OR " + COLUMN_STATUS + "=?) AND " + COLUMN_USER_ID + "=? AND " + COLUMN_MAP_ID + "=?"), new String[]{STATUS.TO_BE_SENT_OR_UPDATED.name(), STATUS.SYNCED.name(), "" + userID, "" + mapID}, null, null, null);

        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            _Data m = new Gson().fromJson(getString(cursor, COLUMN_JSON), _Data.class);
            // Table columns override whatever the JSON holds for these fields, so iid, server id
            // (-1 if never pushed) and map come from the row.
            m.iid = getInt(cursor, COLUMN_IID);
            m.id = getInt(cursor, COLUMN_SERVER_ID);
            m.mapID = getInt(cursor, COLUMN_MAP_ID);
            // Parsed from its stored string form; 0 means the note was never pushed.
            m.lastIndependentSyncedTimestamp = Long.parseLong(getString(cursor, COLUMN_LAST_SENT_TIMESTAMP));
            list.add(m);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();

        return list;
    }

    /**
     * Fetches all the notes to be sent
     *
     * @return the notes
     */
    public List<_Data> getTBS(int userID) {
        List<_Data> list = new LinkedList<_Data>();
        // Only user and status filter here, so pending notes of every map are returned together.
        Cursor cursor = database.query(TABLE, allColumns, COLUMN_STATUS + "=? AND " + COLUMN_USER_ID + "=?", new String[]{STATUS.TO_BE_SENT_OR_UPDATED.name(), "" + userID}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Only iid, server id and mapID are overwritten here. Everything else comes from the stored JSON.
            _Data m = new Gson().fromJson(getString(cursor, COLUMN_JSON), _Data.class);
            m.iid = getInt(cursor, COLUMN_IID);
            m.id = getInt(cursor, COLUMN_SERVER_ID);
            m.mapID = getInt(cursor, COLUMN_MAP_ID);
            list.add(m);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return list;
    }

    /**
     * Fetches all the notes to be marked as deleted
     *
     * @return the notes
     */
    public List<_Data> getTBD(int userID) {
        List<_Data> list = new LinkedList<_Data>();
        // Selects this user's rows marked TO_BE_REMOVED, whatever their map.
        Cursor cursor = database.query(TABLE, allColumns, COLUMN_STATUS + "=? AND " + COLUMN_USER_ID + "=?", new String[]{STATUS.TO_BE_REMOVED.name(), "" + userID}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // iid is what the caller passes to removedSuccess; the server id, -1 for a note that
            // was never pushed, is the one the server deletes.
            _Data m = new Gson().fromJson(getString(cursor, COLUMN_JSON), _Data.class);
            m.iid = getInt(cursor, COLUMN_IID);
            m.id = getInt(cursor, COLUMN_SERVER_ID);
            list.add(m);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return list;
    }

    /**
     * Fetches all the non removed notes of the given user and map
     */
    public static void get_async(final Context context, final int userID, final int mapID, final CallbackSimple callback) {
        // Same thread pattern as the other helpers; the callback receives the List<_Data> built by
        // get.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                NotesDataSource ds = null;
                try {
                    ds = new NotesDataSource(context).open();
                    List<_Data> list = ds.get(userID, mapID);
                    if ($(callback)) callback.onSuccess(list);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if ($(ds))
                        ds.close();
                }
            }
        });
        t.start();
    }

    /**
     * getColumnIndex looks the column up by name within the allColumns projection of the cursor.
     */
    private String getString(Cursor c, String col) {
        return c.getString(c.getColumnIndex(col));
    }

    private int getInt(Cursor c, String col) {
        return c.getInt(c.getColumnIndex(col));
    }
}
