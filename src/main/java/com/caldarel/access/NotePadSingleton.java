/*
 * Keeps one shared in-memory list of notes for the current map and hands it to every registered
 * listener whenever a store operation finishes. refresh loads the list for a map from
 * NotesDataSource; update, updateServerID and remove change the in-memory list and mirror the
 * change into the store asynchronously, notifying listeners from the store's completion callback.
 * pullFromServer_async merges the server's notes for a map into the local store, refusing to start
 * while a SharedPreferences flag says a pull is running, and records a last-synced timestamp only
 * after a full merge.
 */
package com.caldarel.access;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.caldarel.access.database.NotesDataSource;
import com.caldarel.access.services.WSNotes;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NotePadSingleton {

	private static final String TAG = "NotePadSingleton";
	
	/**
	 * Created on the first getInstance call and kept in this static field afterwards.
	 */
	private static NotePadSingleton instance = null;
	/**
	 * SharedPreferences key of the flag that is true while a pull runs; set before the request and
	 * cleared by finished() on success and on failure.
	 */
	public static String SP_NOTES_PULLING_FROM_SERVER = "SP_NOTES_PULLING_FROM_SERVER";
	/**
	 * Map passed to the last refresh call.
	 */
	private int mapID ;
	
	/**
	 * Replaced as a whole by refresh and returned by reference from getNotesForCurrentMap, so
	 * holders of the returned list see later edits until the next refresh swaps in a new list.
	 */
	private List<WSNotes._Data> notesForMap = new ArrayList<WSNotes._Data>();
	
	/**
	 * Only added to in this class; each listener receives the current list after every completed
	 * store operation.
	 */
	private List<CallbackSimple> listCallbacks = new LinkedList<CallbackSimple>();
	

	private NotePadSingleton() {
		
	}

	public static NotePadSingleton getInstance() {
		if(instance == null) {
			instance = new NotePadSingleton();
		}
		return instance;
	}
	
	
	public void refresh(final Context c, int mapID) {
		
		this.mapID = mapID;
		
		LoginServiceImpl login = LoginAux.getLoginService(c);
		
		NotesDataSource.get_async(c,login.getUserId(),mapID,new CallbackSimple() {
			
			@Override
			public void onSuccess(Object result) {
				// The store's result is cast without a check to a raw List and replaces the old
				// list object.
				NotePadSingleton.this.notesForMap = (List)result;
				
				for(CallbackSimple c : listCallbacks)
					c.onSuccess(notesForMap);
			}
		});
	}
	
	public void addListChangedCallback(CallbackSimple callback) {
		this.listCallbacks.add(callback);
	}

	public void update(final Context context,WSNotes._Data data) {
		// indexOf relies on WSNotes._Data.equals; with no match (idx -1) the list is left as is,
		// but the store is still updated by iid.
		int idx = notesForMap.indexOf(data);
		if(idx>=0)
			notesForMap.set(idx, data);
		
		NotesDataSource.update_async(context,data.iid,data,new CallbackSimple() {
			
			@Override
			public void onSuccess(Object result) {
				for(CallbackSimple c : listCallbacks) {
					c.onSuccess(notesForMap);
				}

			}
		});
		
	}
	
	public void updateServerID(final Context context,WSNotes._Data data) {
		Log.v(TAG,"updateServerID: "+data.id);
		// Records the server id against the local iid in the store; the loop below patches the
		// in-memory note without waiting for that call.
		NotesDataSource.pushedSuccess_async(context,data.iid,data.id,new CallbackSimple() {
			
			@Override
			public void onSuccess(Object result) {
				for(CallbackSimple c : listCallbacks)
					c.onSuccess(notesForMap);
			} 
		});
		
		// Matches on local iid and stops at the first hit; if no note matches, the list is
		// unchanged.
		for(WSNotes._Data n : notesForMap) {
			if(n.iid == data.iid) {
				n.id = data.id;
				break;
			}
		}
	}
	
	public void remove(final Context context,final WSNotes._Data item) {
		// remove uses equals, so the store row is deleted by iid even when no list element
		// matches.
		notesForMap.remove(item);
		NotesDataSource.remove_async(context,item.iid,new CallbackSimple() {
			
			@Override
			public void onSuccess(Object result) {
				for(CallbackSimple c : listCallbacks)
					c.onSuccess(notesForMap);
			}
		});
		
	}

	public List<WSNotes._Data> getNotesForCurrentMap() {
		return notesForMap;
	}
	
	
	public static void pullFromServer_async(final Context context, final int mapID,final CallbackSimple callback) {
	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean running = sp.getBoolean(SP_NOTES_PULLING_FROM_SERVER, false);
		
		// A true flag means a pull is marked as running, so this call gives up at once instead of
		// starting a second merge.
		if(running) {
			Log.w(TAG,"#pull Pull from server cancelled: One instance already running");
			
			/* callback error if there is a listener interested */
			if(callback != null)
				callback.onFail(null);
			
		} else {
			Log.i(TAG,"#pull Pull from server STARTED...");
			
			/* STARTING SERVER PULL */
			SharedPreferences.Editor edit = sp.edit();
			edit.putBoolean(SP_NOTES_PULLING_FROM_SERVER, true);
			// commit writes the flag synchronously, so it is stored before the request starts.
			edit.commit();
			
			
			WSNotes.getNotes(context,
					LoginAux.getLoginService(context),
					mapID, 
					 new RestJsonCall.SimpleCommunicationListener() {

						@Override
						public void onSuccess(Object responseObj) {
						super.onSuccess(responseObj);
						
						// The response is cast without a check; a wrong type throws
						// ClassCastException here, outside the try, before the merge begins.
						java.util.List<WSNotes._Data> notesForMapFromServer = (java.util.List<WSNotes._Data>) responseObj;
						
							NotesDataSource nds = null;
							boolean failed = false;
							LoginServiceImpl login = LoginAux.getLoginService(context);
							
							try {
								// Opened once for the whole merge and closed in the finally block.
								nds = new NotesDataSource(context).open();
								
								
								List<WSNotes._Data> notesForMapFromDB = nds.get(login.getUserId(),mapID);
								// getTBD and getTBS take only the user id, so they cover notes of
								// every map of that user, not just this one.
								List<WSNotes._Data> notesTBD = nds.getTBD(login.getUserId());
								List<WSNotes._Data> notesTBS = nds.getTBS(login.getUserId());
								
								
								Log.v(TAG,"#notes notes from WS for mapID= "+mapID+": "+notesForMapFromServer);
								Log.v(TAG,"#notes notes from DB for mapID= "+mapID+": "+notesForMapFromDB);
								
								Log.v(TAG,"#notes notes from DB TBD for mapID= "+mapID+": "+notesTBD);
								Log.v(TAG,"#notes notes from DB TBS for mapID= "+mapID+": "+notesTBS);
								
								/* Review all notes from server and compare to notes from the local DB */
								for(WSNotes._Data noteFromServer : notesForMapFromServer) {
									// find matches by server id and only for ids above zero, so a
									// server note with id 0 or less never matches a local row.
									WSNotes._Data noteFromDB = find(notesForMapFromDB,noteFromServer) ;
									if(CommonAuxiliary.$(noteFromDB)) {
										
										try {
											// The sync result is signalled by exceptions: a normal
											// return means in sync, SyncConflictedException means
											// both sides changed, SyncMustPullException means only
											// the server changed.
											noteFromDB.isSynchedWith(context,noteFromServer);
											
											Log.v(TAG,"#notes #pull note id="+noteFromServer.id+" is synced!");
										} catch (WSNotes.SyncConflictedException synchConflictException) {
											
											/* ADDING CONFLICTED TO LOCAL */
											/* add a new note with a merging of two notes due to the conflict */
											WSNotes._Data noteConflicted = new WSNotes._Data();
											// The conflicted copy keeps the local text under a
											// suffixed title, e.g. "Shopping" becomes
											// "Shopping_conflicted", while the original row takes
											// the server version.
											noteConflicted.title = noteFromDB.title+"_conflicted";
											noteConflicted.mapID = noteFromDB.mapID;
											noteConflicted.note = noteFromDB.note;
											
											/* updating the local DB to the server state version */
											noteFromDB.title = noteFromServer.title;
											noteFromDB.note = noteFromServer.note;
											nds.update(noteFromDB.iid, noteFromDB);
											// Marks the row as matching the server again under its
											// existing server id.
											nds.pushedSuccess(noteFromDB.iid, noteFromDB.id);
											
											nds.add(login.getUserId(), noteConflicted.mapID, noteConflicted);
											Log.v(TAG,"#notes #pull note conflicted. mapID: "+noteFromDB.mapID);
											
											
										} catch (WSNotes.SyncMustPullException e) {
											Log.w(TAG,"#notes #pull Note edited outside, no conflict. Updating local BD: "+noteFromServer.title);
											
											// Overwrites the local row with the server's fields
											// while keeping the local iid.
											nds.update(noteFromDB.iid, noteFromServer);
											nds.pushedSuccess(noteFromDB.iid, noteFromServer.id);
										}
									} else if (!notesTBD.contains(noteFromServer)) { /* the note does not exist on client */
										Log.w(TAG,"#notes Note added outside. Adding to local DB: "+noteFromServer.title);
										// add returns the new local iid, which pushedSuccess then
										// ties to the server id.
										int iid = nds.add(login.getUserId(), mapID, noteFromServer);
										nds.pushedSuccess(iid, noteFromServer.id); /* updates server id */
									} 
								}
								
								/* Review all notes from local and compare to notes from the server */
								for(WSNotes._Data noteFromDB : notesForMapFromDB) {
									// A local note absent from the server and not in notesTBS is
									// dropped locally through removedSuccess.
									if(!notesForMapFromServer.contains(noteFromDB)) { /* cannot find it on the server  */
										if(!notesTBS.contains(noteFromDB)) { /* server did not request, then it was an outside delete */
											Log.w(TAG,"#notes note deleted from outside. Deleting from local DB");
											nds.removedSuccess(noteFromDB.iid);
											/* removing from the local db */
										}
									}
								}
								
							} catch (Exception e) {
								// Any exception marks the pull failed; changes already written to
								// the store before it stay in place.
								e.printStackTrace();
								failed = true;
							} finally {
								/* marks the server pull as finished */
								finished();
								
								/* updating last synced timestamp for notes */
								// Skipped when the try block failed, so the timestamp marks a full
								// sync. The callback receives onFail in that case.
								if(!failed) {
									SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
									// Stored as milliseconds since the epoch.
									spe.putLong("SP_LAST_SYNCED_TIMESTAMP", System.currentTimeMillis());
									spe.commit();
								}
								
								// nds is still null when open threw, so there is nothing to close.
								if(nds != null) {
									nds.close();
								}
								
								if(CommonAuxiliary.$(callback)) {
									if(failed)
										callback.onFail("#notes problem merging notes from server");
									else
										callback.onSuccess(null);
								}
							}
						}

						@Override
						public void onFailure() {
							super.onFailure();
							
							// Clears the running flag so a later pull can start; no timestamp is
							// written on this path.
							finished();
							
							if(CommonAuxiliary.$(callback))
								callback.onFail("#notes problem loading notes from server");
						}

						@Override
						public void onUnableToConnect() {
							super.onUnableToConnect();
							
							// Routes through onFailure so the flag is cleared and the callback
							// gets onFail exactly once.
							onFailure();
						}
						
						// Shared by every exit path of the pull; without it the flag would stay
						// true and every later pull would be refused.
						private void finished() {
							Log.v(TAG, "#pull server pull finished");
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
							SharedPreferences.Editor edit = sp.edit();
							edit.putBoolean(SP_NOTES_PULLING_FROM_SERVER, false);
							edit.commit();
						}
						
						// Returns null for an id of 0 or less without searching, and null when no
						// element of the list has the same id.
						private WSNotes._Data find(List<WSNotes._Data> list, WSNotes._Data noteFromDB) {
							if(noteFromDB.id > 0) {
								for(WSNotes._Data d : list) {
									if(d.id == noteFromDB.id)
										return d;
								}
								return null;
							} else {
								return null;
							}
						}
					});
		}
	}





}
