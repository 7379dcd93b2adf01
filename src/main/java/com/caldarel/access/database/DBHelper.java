/*
 * Creates and versions the SQLite database that FilesDataSource and GuidemarksDataSource open:
 * onCreate makes the tbs, fds and notesds tables.
 */
package com.caldarel.access.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "fmwcreator.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
	 * all three tables and rebuilds them empty.
	 */
	private static final int DATABASE_VERSION = 3;
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("create table tbs(_id integer primary key autoincrement, type string, json string, status string, user string );");
		database.execSQL(FilesDataSource.QUERY_CREATE);
		database.execSQL("create table notesds(_id integer primary key autoincrement, server_id integer, json string, status string, map_id string, user string, last_sent_timestamp string );");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Log.w(DBHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		// Tables are dropped before onCreate runs again because its create statements have no IF
		// NOT EXISTS and would fail on tables that already exist.
		db.execSQL("DROP TABLE IF EXISTS tbs");
		db.execSQL("DROP TABLE IF EXISTS " + FilesDataSource.TABLE);
		db.execSQL("DROP TABLE IF EXISTS notesds");
		onCreate(db);
	}
	
	public static void dump(Context context) {
	}
}
