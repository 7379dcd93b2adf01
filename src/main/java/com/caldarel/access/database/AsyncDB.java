/*
 * Runs TBSDataSource inserts and updates on new threads and reports to a DBListener:
 * onOperationStarted first, then both onOperationFinished overloads with the same success flag.
 * The data source opened in the thread is closed in finally, whether or not the call succeeded.
 * Each method returns the started Thread, so callers can join it.
 */
package com.caldarel.access.database;

import android.content.Context;

import com.google.gson.Gson;

public class AsyncDB {
	
	private static final String TAG = "AsyncDB";

	private AsyncDB() {}

	/**
	 * On failure the iid reported is -1, since no row was inserted; updateTBS reports the iid it
	 * was given instead.
	 */
	private static Thread addTBS(final int userID, final TBSDataSource.TYPE type, final TBSDataSource.STATUS status, final String json, final Context context, final DBListener listener) {
		Thread t = new Thread(){ @Override public void run(){
			listener.onOperationStarted();
			
			TBSDataSource tbsds = null;
			
			try{
				tbsds = new TBSDataSource(context).open();
				
				int insertedIID = tbsds.add(userID, type, status, json);
				
				listener.onOperationFinished(true);
				listener.onOperationFinished(true, insertedIID);
				
			}catch(Exception e){
				listener.onOperationFinished(false);
				listener.onOperationFinished(false, -1);
			}finally{
				if(tbsds != null) tbsds.close();
			};
		}};
		t.start();
		return t;
	};


	
	private static Thread updateTBS(final int iid, final String json, final Context context, final DBListener listener) {
		Thread t = new Thread(){ @Override public void run(){
			listener.onOperationStarted();
			
			TBSDataSource tbsds = null;
			try{
				tbsds = new TBSDataSource(context).open();
				tbsds.update(iid, json);
				
				listener.onOperationFinished(true);
				listener.onOperationFinished(true, iid);
				
			}catch(Exception e){
				listener.onOperationFinished(false);
				listener.onOperationFinished(false, iid);
			}finally{
				if(tbsds != null) tbsds.close();
			};
		}};
		t.start();
		return t;
	};
	
	public static Thread addTBSImage(final int userID, TBSDataSource._Data_picture data, final Context context, final DBListener listener) {
		// The picture data is turned into JSON with a default Gson and queued as TO_BE_SENT.
		return addTBS(userID, TBSDataSource.TYPE.PICTURE, TBSDataSource.STATUS.TO_BE_SENT, new Gson().toJson(data), context, listener);
	};
	
};
