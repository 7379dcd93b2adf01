package com.caldarel.access.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import com.caldarel.access.services.WSSchedule;
import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

/**
 * DAO for the TBS (To Be Sent) data base
 */
public class TBSDataSource {

    private static final String TAG = "TSBDataSource";

    // table name
    public static final String TABLE = "tbs";

    /**
     * Rows are written TO_BE_SENT. Every query filters on it, and setAsSent deletes the row
     * instead of storing SENT.
     */
    public static enum STATUS {TO_BE_SENT, SENT}

    ;

    public static enum TYPE {PICTURE, SCHEDULE, SCHEDULE_REMOVE, NOTE}

    // columns
    public static final String COLUMN_IID = "_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_JSON = "json";
    public static final String COLUMN_USER_ID = "user";

    // create table query
    static final String QUERY_CREATE = "create table " + TABLE + "(" //
            + COLUMN_IID + " integer primary key autoincrement, " //
            + COLUMN_TYPE + " string, " //
            + COLUMN_JSON + " string, " //
            + COLUMN_STATUS + " string, " //
            + COLUMN_USER_ID + " string " //
            + ");";

    // drop table query
    static final String QUERY_DELETE = "DROP TABLE IF EXISTS " + TABLE;

    private SQLiteDatabase database;
    private DBHelper dbHelper;
    /**
     * COLUMN_USER_ID is queried but not selected, so dump does not show it.
     */
    private String[] allColumns = {COLUMN_IID, COLUMN_TYPE, COLUMN_STATUS, COLUMN_JSON};

    public TBSDataSource(Context context) {
        dbHelper = new DBHelper(context);
    }

    public TBSDataSource open() throws SQLException {
        database = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Add a TBS item
     *
     * @param json the item
     * @return the ID of the item
     */
    public int add(int userID, TYPE type, STATUS status, String json) {
        // The stored status is whatever the caller passes. A row added as SENT never appears in
        // any getter or in contains.
        Log.d(TAG, "addTBS");
        ContentValues values = new ContentValues();
        values.put(COLUMN_TYPE, type.name());
        values.put(COLUMN_STATUS, status.name());
        values.put(COLUMN_JSON, json);
        values.put(COLUMN_USER_ID, userID);
        long insertId = database.insert(TABLE, null, values);
        return (int) insertId;
    }

    /**
     * Update a TBS item
     *
     * @param json the item
     */
    public void update(int iid, String json) {
        Log.d(TAG, "updateTBS");
        ContentValues values = new ContentValues();
        values.put(COLUMN_JSON, json);
        database.update(TABLE, values, COLUMN_IID + "=?", new String[]{"" + iid});
    }

    /**
     * Fetches all the TBS pictures to be sent
     *
     * @return the pictures
     */
    public List<_Data_picture> getPicturesTBS(int userID) {
        List<_Data_picture> list = new LinkedList<_Data_picture>();
        // Each row's JSON must deserialize to _Data_picture. Only iid is taken from the row
        // itself.
        Cursor cursor = database.query(TABLE, allColumns, COLUMN_STATUS + "=? AND " + COLUMN_USER_ID + "=? AND " + COLUMN_TYPE + "=?", new String[]{STATUS.TO_BE_SENT.name(), "" + userID, TYPE.PICTURE.name()}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            _Data_picture m = new Gson().fromJson(getString(cursor, COLUMN_JSON), _Data_picture.class);
            m.iid = getInt(cursor, COLUMN_IID);
            list.add(m);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return list;
    }

    /**
     * Fetches all the TBS schedule entries to be sent
     *
     * @return the schedule entries
     */
    public List<WSSchedule._Data> getScheduleEntriesTBS(int userID) {
        List<WSSchedule._Data> list = new LinkedList<WSSchedule._Data>();
        Cursor cursor = database.query(TABLE, allColumns, COLUMN_STATUS + "=? AND " + COLUMN_USER_ID + "=? AND " + COLUMN_TYPE + "=?", new String[]{STATUS.TO_BE_SENT.name(), "" + userID, TYPE.SCHEDULE.name()}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WSSchedule._Data m = new Gson().fromJson(getString(cursor, COLUMN_JSON), WSSchedule._Data.class);
            m.iid = getInt(cursor, COLUMN_IID);
            list.add(m);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return list;
    }

    /**
     * Checks if the given {@code tbsID} is available on the database
     *
     * @param tbsID the id to check
     * @return {@code true} if the tbs is there, {@code false} otherwise
     */
    public boolean contains(int tbsID) {
        // Matches by TBS row id alone, across all users and types, and only among TO_BE_SENT rows.
        Cursor cursor = database.query(TABLE, allColumns, COLUMN_STATUS + "=? AND " + COLUMN_IID + "=?", new String[]{STATUS.TO_BE_SENT.name(), "" + tbsID}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    /**
     * Fetches all the TBS to be removed entries of the map point id
     */
    public List<Pair<Integer, Integer>> getScheduleRemoveEntriesTBS(int userID) {
        List<Pair<Integer, Integer>> list = new LinkedList<Pair<Integer, Integer>>();
        // For SCHEDULE_REMOVE rows the JSON column holds a bare map point id, not a JSON object.
        // The result pairs are (TBS iid, map point id).
        Cursor cursor = database.query(TABLE, allColumns, COLUMN_STATUS + "=? AND " + COLUMN_USER_ID + "=? AND " + COLUMN_TYPE + "=?", new String[]{STATUS.TO_BE_SENT.name(), "" + userID, TYPE.SCHEDULE_REMOVE.name()}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Read with getInt, so the stored text must be a plain integer.
            Integer m = getInt(cursor, COLUMN_JSON);// map point id to remove
            list.add(new Pair<Integer, Integer>(getInt(cursor, COLUMN_IID), m));
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return list;
    }

    /**
     * Checks if a schedule entry of the given {@code mapPointID} is waiting on the database
     * Note: it compares the map point id inside the scheduleEntries not the TBS id (an entry
     * queued offline has no server id yet)
     *
     * @param mapPointID the id to check
     * @return the item id on the db, -1 if not available
     */
    public int isScheduleEntryTBS(int userID, int mapPointID) {
        // Loads every pending schedule entry of the user and scans them one by one. The first
        // match wins if several rows share a map point.
        for (WSSchedule._Data e : getScheduleEntriesTBS(userID)) {
            if (e.mapPointID == mapPointID)
                return e.iid;
        }
        return -1;
    }

    /**
     * Checks if the given TBS remove entry matching {@code mapPointID} is available on the database
     * Note: it compares the ID inside the map point id not the TBS id
     *
     * @param mapPointID the id to check
     * @return the item id on the db, -1 if not available
     */
    public int isScheduleRemoveEntryTBS(int userID, int mapPointID) {
        for (Pair<Integer, Integer> e : getScheduleRemoveEntriesTBS(userID)) {
            // e.second is an Integer and is unboxed for the comparison.
            if (e.second == mapPointID)
                return e.first;
        }
        return -1;
    }

    /**
     * Accessory to get proper string from a cursor
     *
     * @param c   the cursor
     * @param col the column to extract
     * @return the value of the column
     */
    private String getString(Cursor c, String col) {
        return c.getString(c.getColumnIndex(col));
    }

    /**
     * Accessory to get proper int from a cursor
     *
     * @param c   the cursor
     * @param col the column to extract
     * @return the value of the column
     */
    private int getInt(Cursor c, String col) {
        return c.getInt(c.getColumnIndex(col));
    }

    /**
     * Removes the TBS item as it was sent
     *
     * @param iid the iid of the TBS item to remove
     */
    public void setAsSent(int iid) {
        Log.v(TAG, "setAsSent: " + iid);
        // Sending ends the row's life, so the row is deleted rather than set to SENT. The iid is
        // never reused, because the key is autoincrement.
        database.delete(TBSDataSource.TABLE, COLUMN_IID + "=?", new String[]{"" + iid});
    }

    // logs the whole table content
    public TBSDataSource dump() {

        // Logs id, type, status and JSON of every row, for all users.
        Cursor cursor = database.query(TABLE, allColumns, null, null, null, null, null);
        DatabaseUtils.dumpCursor(cursor);
        cursor.close();
        return this;
    }

    /**
     * Shape stored as JSON for PICTURE rows. iid is filled in from the row on read.
     */
    public static class _Data_picture {
        public int iid;
        public String picturePath;
        public String comment;
        public int mapPointIdOnServer;

        public _Data_picture(String picturePath, String comment, int mapPointIdOnServer) {
            this.picturePath = picturePath;
            this.comment = comment;
            this.mapPointIdOnServer = mapPointIdOnServer;
        }

        @Override
        public String toString() {
            return picturePath + " {comment: " + comment + "}";
        }
    }
}
