/*
 * Keeps guidemarks in the guidemarks table, each row tied to a point through pointid and to
 * server-side point and map ids. Rows are written from a CreatedGuideMark or from raw fields, and
 * read back through cursorToCreatedGuidemark. That method sets the row's _id as the internal id
 * that update, findGuidemarkByIID and removeGuidemark use to find it. The source must be opened
 * before use and closed after, and each instance owns its own DBHelper.
 */
package com.caldarel.access.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.caldarel.statics.data_structure.CreatedGuideMark;

import java.util.LinkedList;
import java.util.List;

public class GuidemarksDataSource {
	private static final String TAG = "GuidemarksDataSource";
	
	public static final String TABLE = "guidemarks";
	
	public static final String COLUMN_IID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_DESCRIPTION	 = "desc";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_POINT_IDONSERVER = "pointidonserver";
	public static final String COLUMN_MAP_IDONSERVER = "mapidonserver";
	public static final String COLUMN_POINT_ID = "pointid";
	static final String QUERY_CREATE = "create table " + TABLE + "(" + COLUMN_IID + " integer primary key autoincrement, "
																		+ COLUMN_TYPE + " string, "
																		+ COLUMN_DESCRIPTION + " string, "
																		+ COLUMN_VALUE + " string, "
																		+ COLUMN_POINT_IDONSERVER + " integer, "
																		+ COLUMN_MAP_IDONSERVER + " integer, "
																		+ COLUMN_POINT_ID + " integer"+");";
	static final String QUERY_DELETE = "DROP TABLE IF EXISTS "+TABLE;
	
	
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	/**
	 * pointid is listed here but cursorToCreatedGuidemark never reads it, so a loaded guidemark
	 * carries no point id.
	 */
	private String[] allColumns = { COLUMN_IID, COLUMN_TYPE, COLUMN_DESCRIPTION, COLUMN_VALUE, COLUMN_POINT_ID, COLUMN_MAP_IDONSERVER, COLUMN_POINT_IDONSERVER };

	public GuidemarksDataSource(Context context) {
		dbHelper = new DBHelper(context);
	}

	public GuidemarksDataSource open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		dbHelper.close();
	}
	
	/**
	 * 
	 * @param gm
	 * @param pointId An pointiid reference
	 * @return
	 */
	public int addGuidemark(CreatedGuideMark gm, int pointId){
		
		// The type is stored as its string form, and cursorToCreatedGuidemark passes that same
		// string back to setType.
		return addGuidemark(""+gm.getType(), gm.getDescription(), gm.getValue(), pointId, gm.getPointIdOnServer(), gm.getMapIdOnServer());
		
	};
	
	public int addGuidemark(String type, String description, String value, int pointId, int pointIdOnServer, int mapIdOnServer) {
		
		Log.d(TAG, "addGuidemark");
		
		// add to the guidemarks table
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_DESCRIPTION, description);
		values.put(COLUMN_VALUE, value);
		values.put(COLUMN_POINT_ID, pointId);
		values.put(COLUMN_POINT_IDONSERVER, pointIdOnServer);
		values.put(COLUMN_MAP_IDONSERVER, mapIdOnServer);
		
		// The new row's _id becomes the guidemark's internal id; -1 from insert means nothing was
		// written.
		long insertId = database.insert(TABLE, null, values);
		
		return (int) insertId;
		
	}
	
	
	/**
	 * Gets a list of all guidemarks corresponding to argument pointID
	 * @param pointID
	 * @return
	 */
	public List<CreatedGuideMark> getAllGuidemarksForPoint(int pointID) {
		List<CreatedGuideMark> list = new LinkedList<CreatedGuideMark>();
		// Gives an empty list when no row has this pointid, with rows in the database's default
		// order.
		Cursor cursor = database.query(TABLE, allColumns, COLUMN_POINT_ID + "=" + pointID, null, null, null, null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			CreatedGuideMark m = cursorToCreatedGuidemark(cursor);
			list.add(m);
			cursor.moveToNext();
		}
		
		cursor.close();
		return list;
	}
	
	/**
	 * 
	 * @param c this is to be positioned to one row, by calling cursor.moveToFirst() or cursor.moveToNext()
	 * @return
	 */
	private CreatedGuideMark cursorToCreatedGuidemark(Cursor c){
		// create new guidemark from cursor position
		// types should be same with CreatedGuideMark.TYPE
		CreatedGuideMark m = new CreatedGuideMark()
		.setType( getString(c, COLUMN_TYPE) ) 
		.setDescription( getString(c, COLUMN_DESCRIPTION) )
		.setValue( getString(c, COLUMN_VALUE) )
		.setInternalId(getInt(c, COLUMN_IID))
		.setPointAndMapIdOnServer(getInt(c, COLUMN_POINT_IDONSERVER), getInt(c, COLUMN_MAP_IDONSERVER));
		return m;
	}
	
	/**
	 * Update the guidemark, identified by gm internal id
	 * @param gm
	 * @param pointId  An pointiid reference. 0< for null;
	 */
	public void update(CreatedGuideMark gm, int pointId) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPE, ""+gm.getType());
		values.put(COLUMN_DESCRIPTION, gm.getDescription());
		values.put(COLUMN_VALUE, gm.getValue());
		values.put(COLUMN_POINT_IDONSERVER, gm.getPointIdOnServer());
		values.put(COLUMN_MAP_IDONSERVER, gm.getMapIdOnServer());
		// A pointId of 0 or below leaves the stored pointid as it was, so a guidemark can be
		// edited without moving it to another point.
		if(pointId >0) values.put(COLUMN_POINT_ID, pointId);
		
		// Matches on the internal id only; if no row has that id, nothing is updated and no error
		// is raised.
		database.update(TABLE, values, COLUMN_IID+"="+gm.getInternalId(), null);	
	};
	
	private String getString(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col));
	}
	
	private int getInt(Cursor c, String col) {
		return c.getInt(c.getColumnIndex(col));
	}

	
	
	/**
	 * Gets all stored guidemarks
	 * @return
	 */
	public List<CreatedGuideMark> getUnsentGuidemarks(){
		List<CreatedGuideMark> list = new LinkedList<CreatedGuideMark>();
		// No where clause, so every row in the table is returned.
		Cursor cursor = database.query(TABLE, allColumns, null, null, null, null, null);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			CreatedGuideMark m = cursorToCreatedGuidemark(cursor);
			list.add(m);
			cursor.moveToNext();
		}
		
		cursor.close();
		return list;

	};

	
	/**
	 * 
	 * @param iid
	 * @return null if not found
	 */
	public CreatedGuideMark findGuidemarkByIID(int iid){
		
		Cursor cursor = database.query(TABLE, allColumns, COLUMN_IID + "=?", new String[]{""+iid}, null, null, null);
		cursor.moveToFirst();
		
		
		// isAfterLast is still true after moveToFirst only when the result is empty, which gives
		// null.
		CreatedGuideMark m = (!cursor.isAfterLast())? cursorToCreatedGuidemark(cursor) : null;
		cursor.close();
		return m;
		
	};	
	
	
	/**
	 * 
	 * @param pointIID
	 * @return the number deleted;
	 */
	public int removeGuidemarksForPoint(int pointIID) {
		
		Log.d(TAG, "removeGuidemarksForPoint with id "+pointIID);
		
		// remove rows from guidemarks table, where pointId is pointIID, (that is is the internal id of point)
		int numDeleted = database.delete(GuidemarksDataSource.TABLE, GuidemarksDataSource.COLUMN_POINT_ID + "=?"	, new String[]{""+pointIID});
		
		return numDeleted;
	}	
	
	/**
	 * 
	 * @param guidemarkIID
	 * @return the number deleted;
	 */
	public int removeGuidemark(int guidemarkIID) {
		
		Log.d(TAG, "removeGuidemarks with id "+guidemarkIID);
		
		// remove the row from guidemarks table whose internal id is guidemarkIID
		int numDeleted = database.delete(GuidemarksDataSource.TABLE, GuidemarksDataSource.COLUMN_IID + "=?", new String[]{""+guidemarkIID});
		
		return numDeleted;
	}

	//****************************************************************************************************************
	//* DEBUG
	//****************************************************************************************************************
	
	public GuidemarksDataSource dump() {
		
		// Prints every row to the log and returns this so the call can be chained.
		Cursor cursor = database.query(TABLE, allColumns, null, null, null, null, null);
		DatabaseUtils.dumpCursor(cursor);
		cursor.close();
		
		return this;
	}
}
