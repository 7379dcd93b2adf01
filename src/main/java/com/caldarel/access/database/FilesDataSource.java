/*
 * Keeps records of downloaded files in the fds table, one row per file, tagged by type and user,
 * with the file's details stored as JSON in the value column. A caller opens the source, calls the
 * add, query or remove methods, then closes it. Each of those methods uses the database field that
 * open sets, so calling one before open fails. add_downloadedFile_async runs the open, add and
 * close sequence on a new thread.
 */
package com.caldarel.access.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import java.util.LinkedList;
import java.util.List;

public class FilesDataSource {
	private static final String TAG = "FilesDataSource";
	
	public static final String TABLE = "fds"; // (F)iles(D)ata(S)ource
	// (I)nternal(ID)
	public static final String COLUMN_IID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_VALUE = "value";
	public static final String COLUMN_USER_ID = "userID";
	/**
	 * DBHelper runs this in onCreate, so changing the columns only reaches existing databases
	 * after a DATABASE_VERSION bump.
	 */
	static final String QUERY_CREATE = "create table " + TABLE + "(" + COLUMN_IID + " integer primary key autoincrement, "
																		+ COLUMN_TYPE + " string, "
																		+ COLUMN_VALUE + " string, "
																		+ COLUMN_USER_ID + " string );";
	static final String QUERY_DELETE = "DROP TABLE IF EXISTS "+TABLE;
	
	private SQLiteDatabase database;
	private DBHelper dbHelper;
	private String[] allColumns = { COLUMN_IID, COLUMN_TYPE, COLUMN_VALUE, COLUMN_USER_ID };

	public FilesDataSource(Context context) {
		dbHelper = new DBHelper(context);
	}

	public FilesDataSource open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		dbHelper.close();
	}
	
	public enum TYPE {
		DOWNLOADED_FILE,
	};
	
	/**
	 * Adds a downloaded file row to fds for the given user
	 * <p>
	 * the value column is created inside this method as a json string
	 * 
	 * @param userID
	 * @param mapID
	 * @param mapName
	 * @param fileTitle
	 * @param filePath
	 * 
	 * @return the id of the inserted row
	 */
	public int add_downloadedFile(int userID, int mapID, String mapName, String fileTitle, String filePath) {
		
		Log.d(TAG, "add_downloadedFile");
		
		
		// (S)QL (C)ONTENT (V)ALUES
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPE, TYPE.DOWNLOADED_FILE.name());
		// Queries later match this column against the id as text, for example 7 against "7".
		values.put(COLUMN_USER_ID, userID);
		
		// create value json according to type
		_DownloadedFile value = new FilesDataSource._DownloadedFile(mapID, mapName, fileTitle, filePath);
		String json = value.json();
		values.put(COLUMN_VALUE, json);
		
		// insert to database
		long insertId = database.insert(TABLE, null, values);
		
		// insert returns -1 when nothing was written; the cast to int assumes row ids below 2^31.
		return (int) insertId;
		
	}
	
	
	/**
	 * Gson writes all five fields into the value JSON, iid included (0 at insert);
	 * getDownloadedFiles overwrites iid with the row's _id on read.
	 */
	public static class _DownloadedFile {
		public int mapID;
		public String mapName;
		public String fileTitle;
		public String filePath;
		
		private int iid;
		
		public int getIid() {
			return iid;
		}

		public void setIid(int iid) {
			this.iid = iid;
		}

		public _DownloadedFile(int mapID, String mapName, String fileTitle, String filePath){
			this.mapID = mapID;
			this.mapName = mapName;
			this.fileTitle = fileTitle;
			this.filePath = filePath;
		}
		
		public String json() {
			return new Gson().toJson(this);
		}
		
	};
	
	public List<_DownloadedFile> getDownloadedFiles(int userID) {
		List<_DownloadedFile> list = new LinkedList<_DownloadedFile>();
		// Newest rows come first because _id grows with each insert. Each row's JSON becomes a
		// _DownloadedFile carrying its row id, so removeFileEntry can delete it.
		Cursor cursor = database.query(TABLE, allColumns, COLUMN_TYPE + "=? AND " + COLUMN_USER_ID + "=?", new String[]{TYPE.DOWNLOADED_FILE.name(), ""+userID}, null, null, COLUMN_IID+" desc");
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			String json = getString(cursor, COLUMN_VALUE);
			_DownloadedFile m = new Gson().fromJson(json, _DownloadedFile.class);
			m.setIid(getInt(cursor, FilesDataSource.COLUMN_IID));
			list.add(m);
			
			cursor.moveToNext();
		}
		
		cursor.close();
		return list;
	}
	
	public void removeFileEntry(int fileIID) {
		database.delete(TABLE, COLUMN_IID + "=?", new String[]{""+fileIID});
	};
	
	// ONLY DOWNLOADED FILES
	public int getDownloadedFilesCount(int userID) {
		// Selects the same rows as getDownloadedFiles but only counts them; the cursor is closed
		// in finally even if getCount throws.
		Cursor cursor = database.query(TABLE, allColumns, COLUMN_TYPE + "=? AND " + COLUMN_USER_ID + "=?", new String[]{TYPE.DOWNLOADED_FILE.name(), ""+userID}, null, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	};
	
	private String getString(Cursor c, String col) {
		return c.getString(c.getColumnIndex(col));
	}
	
	private int getInt(Cursor c, String col) {
		return c.getInt(c.getColumnIndex(col));
	}
	
	/**
	 * Returns at once and drops the new row id; the data source is closed even if the insert
	 * throws, and in that case the log line is skipped.
	 */
	public static void add_downloadedFile_async(final Context context, final int userID, final int mapID, final String mapName, final String fileTitle, final String filePath){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				FilesDataSource fds = null;
				
				try {
					fds = new FilesDataSource(context).open();
					
					fds.add_downloadedFile(userID, mapID, mapName, fileTitle, filePath);
					
					
				} finally {
					if (fds != null) {
						fds.close();
					}
				};
				
				Log.v(TAG, "#download #file saved to dabatase: "+filePath);
				
			}
		}).start();
		
	};
};
