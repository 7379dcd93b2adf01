/*
 * Caches web-service results as JSON text in local files whose names are built from fixed prefixes
 * plus ids, filters and categories, so the data can be restored later without a network call.
 * Every save method builds a file name, serializes with Gson when given objects, and writes
 * through Persistence.save on a new thread, returning before the write happens. Each load method
 * rebuilds the same name, reads through Persistence.read and parses with Gson, returning null when
 * the read throws IOException. A save and its load must build identical names, so changing a
 * prefix, separator or the order of parts makes earlier cache files unreachable; a load called
 * right after an async save may still see the older file.
 */
package com.caldarel.access;

import android.content.Context;
import android.util.Log;

import com.caldarel.access.services.WSContacts;
import com.caldarel.access.services.WSGuidemarks;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSPolls;
import com.caldarel.access.services.WSSchedule;
import com.caldarel.access.services.WSUser;
import com.caldarel.statics.access.Persistence;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class LocalPersistence {
	private static final String LAST_GUIDEMARKS_FILE = "guidemarks.ez";
	private static final String STORE_FILE = "store.ez";
	private static final String MAP_FILE = "map.ez";
	private static final String CONTACTS_FILE = "contacts.ez";
	private static final String SCHEDULE_FILE = "schedule.ez";
	private static final String POLLS_FILE = "polls.ez";
	private static final String USER_FILE = "user.ez";
	/**
	 * Name prefixes: GENERAL appears in most keys, CONFERENCE only in the schedule file names.
	 */
	private static final String GENERAL = "gen_";
	private static final String CONFERENCE = "conf_";
	
	/**
	 * Start of every cache file name; some names add an underscore after it and some do not, e.g.
	 * user 42 gives ezcache42_user.ez but map details for map 7 give ezcachegen_7_store.ez.
	 */
	private static final String MAIN = "ezcache";
	private static final String TAG = "LocalPersistence";
	
	/**
	 * Only static methods are offered, so no instance is ever needed.
	 */
	private LocalPersistence() {
		
	}
	
	/**
	 * saves the guidemarks async to local storage
	 * @param guidemarks
	 * @param mapID 
	 */
	public static void saveAsLastGuidemarks_async(final Context context,final WSGuidemarks._Data[] guidemarks, final int mapID, final String type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// For mapID 7 and type "poi" this gives ezcache_gen_7_poi_guidemarks.ez, the same
				// name loadLastGuidemarks reads.
				String filenameToSaveTo = MAIN+"_"+GENERAL+ mapID+"_"+type+"_"+LAST_GUIDEMARKS_FILE ;
				// Arrays.toString logs each element through its own toString, so large arrays give
				// long log lines.
				Log.v(TAG,"saving to: "+filenameToSaveTo+ " guidemarks: "+Arrays.toString(guidemarks));
				try {
					Persistence.save(context, filenameToSaveTo, new Gson().toJson(guidemarks));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	 	}).start();
	}
	
	/**
	 * return the last synced guidemarks for specific mapID
	 * @param mapID
	 */
	public static WSGuidemarks._Data[] loadLastGuidemarks(Context context,int mapID, String type) {
		WSGuidemarks._Data[] res = null;
		String filenameToReadFrom = MAIN+"_"+GENERAL+ mapID+"_"+type+"_"+LAST_GUIDEMARKS_FILE;
		try {
			String jsonStr = Persistence.read(context, filenameToReadFrom);
			// On IOException res stays null, so callers must treat null as "nothing cached" for
			// this map and type.
			res = new Gson().fromJson(jsonStr, WSGuidemarks._Data[].class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	
	/**
	 * The file name puts category before urlEnd, the reverse of the parameter order, e.g. category
	 * "free" and urlEnd "top" give ezcache_gen_free_top_store.ez; loadMaps uses the same order.
	 */
	public static void saveMaps_general_async(final Context context,final String urlEnd, final String category, final WSMap._Data[] data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filenameToSaveTo = MAIN+"_"+GENERAL+ category+"_"+urlEnd+"_"+STORE_FILE;
				Log.v(TAG,"saving to: "+filenameToSaveTo+ " result: "+Arrays.toString(data));
				try {
					Persistence.save(context, filenameToSaveTo, new Gson().toJson(data));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	 	}).start();
	}
	
	
	/**
	 * restores the maps saved for a category and url end
	 * @param urlEnd
	 * @param category
	 */
	public static WSMap._Data[] loadMaps(Context context,String urlEnd, String category) {
		WSMap._Data[] res = null;
		String filenameToReadFrom = MAIN+"_"+GENERAL+ category+"_"+urlEnd+"_"+STORE_FILE;
		try {
			String jsonStr = Persistence.read(context, filenameToReadFrom);
			res = new Gson().fromJson(jsonStr, WSMap._Data[].class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	
	/**
	 * stores the boughtMapCategory for a user 
	 * @param userId
	 * @param category
	 * @param data
	 */
	public static void save_getBoughtMapsOfCategory(final Context context,final int userId,final WSMap.CATEGORY category, final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The category enum is joined through its toString, so renaming its constants
				// changes the file names; for userId 5 the name is
				// ezcache_<category>_Bought_5_store.ez.
				String filenameToSaveTo = MAIN+"_"+category+"_Bought_"+userId+"_"+STORE_FILE ;
				try {
					// The JSON string is written as given, with no re-encoding, so it must already
					// be a JSON array of map data for the load to parse it.
					Persistence.save(context, filenameToSaveTo, data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * restore the boughtMapCategory for a user 
	 * @param userId
	 * @param category
	 */
	public static WSMap._Data[] load_getBoughtMapsOfCategory(Context context,int userId,WSMap.CATEGORY category) {
		WSMap._Data[] result = null;
		String filenameToReadFrom = MAIN+"_"+category+"_Bought_"+userId+"_"+STORE_FILE ;
		try {
			String data = Persistence.read(context, filenameToReadFrom);
			
			// Date fields in the cached JSON are parsed with the pattern yyyy-MM-dd HH:mm:ss, so
			// saved text must use that pattern for those fields to restore.
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss") /* convert to Date */
					.create();
			result = gson.fromJson(data,WSMap._Data[].class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	
	/**
	 * saves inside disk as USER_FILE
	 * @param userID
	 * @param jsonResultStr
	 */
	public static void save_getUser(final Context context,final int userID, final String jsonResultStr) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filenameToSaveTo = MAIN+userID+"_"+USER_FILE ;
				
				try {
					Persistence.save(context, filenameToSaveTo, jsonResultStr);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Runs on the caller's thread, unlike the saves, so a save_getUser thread started just before
	 * may still write the file after this returns.
	 */
	public static void clear_getUser(final Context context,final int userID) {
					String filenameToSaveTo = MAIN+userID+"_"+USER_FILE ;
					Persistence.delete(context, filenameToSaveTo);
	}
	
	/**
	 * reads a previous data set from inside disk USER_FILE
	 * @param userID
	 */
	public static WSUser._Data load_getUser(Context context,int userID) {
		WSUser._Data result = null;
		
		String filenameToReadFrom = MAIN+userID+"_"+USER_FILE ;
		try {
			String data = Persistence.read(context, filenameToReadFrom);
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss") /* convert to Date */
					.create();
			result = gson.fromJson(data,WSUser._Data.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	

	/**
	 * saves inside disk as STORE_FILE
	 * @param mapID
	 * @param jsonResultStr
	 */
	public static void save_getMapDetails(final Context context,final int mapID,final String jsonResultStr ) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// No underscore after MAIN here, so map 7 gives ezcachegen_7_store.ez, a name
				// distinct from the ezcache_gen_ names used by saveMaps_general_async.
				String filenameToSaveTo = MAIN+GENERAL+mapID+"_"+STORE_FILE;
				
				try {
					Persistence.save(context, filenameToSaveTo, jsonResultStr);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * reads a previous data set from inside disk STORE_FILE
	 * @param mapID the map id
	 */
	public static WSMap._Data load_getMapDetails(Context context,int mapID) {
		WSMap._Data result = null;
		
		String filenameToReadFrom = MAIN+GENERAL+mapID+"_"+STORE_FILE;
		try {
			String data = Persistence.read(context, filenameToReadFrom);
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss") /* convert to Date */
					.create();
			result = gson.fromJson(data,WSMap._Data.class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	/**
	 * saves the contacts of a user for a map
	 * @param mapID
	 * @param jsonResultStr
	 */
	public static void save_getMyContactsMap_async(final Context context,final int userID, final int mapID, final String jsonResultStr) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// No separator before CONTACTS_FILE: map 7 and user 42 give
				// ezcachegen_7_42contacts.ez.
				String filenameToSaveTo = MAIN+GENERAL+mapID+"_"+userID+CONTACTS_FILE;
				
				try {
					Persistence.save(context, filenameToSaveTo, jsonResultStr);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * restore the contact of a user for a map
	 * @param userID
	 * @param mapID
	 */
	public static List<WSContacts._Data> load_getMyContactsMap(Context context,int userID, int mapID) {
		List<WSContacts._Data> result = null;
		String filenameToReadFrom = MAIN+GENERAL+mapID+"_"+userID+CONTACTS_FILE;
		try {
			String json = Persistence.read(context, filenameToReadFrom);
			// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
			// WSContacts._Data objects instead of plain maps.
			Type dataType = new TypeToken<List<WSContacts._Data>>() {}.getType();
			
			result = new Gson().fromJson(json, dataType);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	

	/**
	 * saves the scheduled activities of a user for a map
	 * @param userID
	 * @param mapID
	 */
	public static void save_getUserScheduleForMap_async(final Context context, final int userID, final int mapID, final List<WSSchedule._ScheduleEntry> res) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Map 7 and user 42 give ezcache_conf_7_42_schedule.ez; the load and clear methods
				// below build the same name.
				String filenameToSaveTo = MAIN+"_"+CONFERENCE+mapID+"_"+userID+"_"+SCHEDULE_FILE;
				try {
					Persistence.save(context, filenameToSaveTo, new Gson().toJson(res));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	public static List<WSSchedule._ScheduleEntry> load_getUserScheduleForMap(Context context, int userID, int mapID) {
		List<WSSchedule._ScheduleEntry> res = null;
		
		try {
			
			String filenameToReadFrom = MAIN+"_"+CONFERENCE+mapID+"_"+userID+"_"+SCHEDULE_FILE;
			
			String json = Persistence.read(context, filenameToReadFrom);
			
			Type _typeOfList = new TypeToken<List<WSSchedule._ScheduleEntry>>() {}.getType();
			
			res = new Gson().fromJson(json, _typeOfList);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Deletes synchronously, while the matching save runs on its own thread.
	 */
	public static void clear_getUserScheduleForMap(Context context,int userID, int mapID) {
			
			String filenameToReadFrom = MAIN+"_"+CONFERENCE+mapID+"_"+userID+"_"+SCHEDULE_FILE;
		
			Persistence.delete(context, filenameToReadFrom);
	
	}
	
	public static WSUser._UserAttributes[] load_getUserAttributes(Context context,int userID) {
			WSUser._UserAttributes[] res = null;
			
			try {
				// GENERAL already ends in an underscore and another one follows, so user 42 gives
				// ezcache_gen__42_attributesuser.ez.
				String filenameToReadFrom = MAIN+"_"+GENERAL+"_"+userID+"_attributes"+USER_FILE;
				
				String json = Persistence.read(context, filenameToReadFrom);
	
				res = new Gson().fromJson(json, WSUser._UserAttributes[].class);
				
				 
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return res;
		}

	public static void save_getUserAttributes_async(final Context context, final int userID,final WSUser._UserAttributes[] res) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String filenameToSaveTo = MAIN+"_"+GENERAL+"_"+userID+"_attributes"+USER_FILE;
			try {
				Persistence.save(context, filenameToSaveTo, new Gson().toJson(res));
			} catch (IOException e) {
				e.printStackTrace();
			}
			}
		}).start();
	}

	public static void clear_getUserAttributes(Context context, int userID) {
		
		String filenameToReadFrom = MAIN+"_"+GENERAL+"_"+userID+"_attributes"+USER_FILE;
			
			Persistence.delete(context, filenameToReadFrom);
		
	}

	public static void saveMaps_general_logged_async(final Context context,final String filter, final WSMap.CATEGORY category,final int userID, final String json) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// User 42, filter "all" give ezcache_gen__42_all_<category>_map.ez; the literal
				// "_map.ez" is used here and in the load, not MAP_FILE.
				String filenameToSaveTo = MAIN+"_"+GENERAL+"_"+userID+"_"+filter+"_"+category+"_map.ez";
				try {
					Persistence.save(context, filenameToSaveTo, json);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static WSMap._Data[] load_getMaps_general_logged(Context context, String filter, WSMap.CATEGORY category, int userID) {
		WSMap._Data[] result = null;
	
		try {
			String filenameToReadFrom = MAIN+"_"+GENERAL+"_"+userID+"_"+filter+"_"+category+"_map.ez";
			
			String data = Persistence.read(context, filenameToReadFrom);
			
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss") /* convert to Date */
					.create();
			result = gson.fromJson(data,WSMap._Data[].class);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public static void save_getAllWithAnswered_async(final Context context, final int mapID, final int userID, final String json) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// User comes before map in the name although the parameters take mapID first: map
				// 7, user 42 give ezcache_gen__42_7_polls.ez.
				String filenameToSaveTo = MAIN+"_"+GENERAL+"_"+userID+"_"+mapID+"_"+POLLS_FILE;
				try {
					Persistence.save(context, filenameToSaveTo, json);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static List<WSPolls._Data_question> load_getAllWithAnswered(Context context,int mapID, int userID) {
		List<WSPolls._Data_question> result = null;
		try {
			String filenameToReadFrom = MAIN+"_"+GENERAL+"_"+userID+"_"+mapID+"_"+POLLS_FILE;
			
			String data = Persistence.read(context, filenameToReadFrom);
			
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss") /* convert to Date */
					.create();
			Type _typeOfList = new TypeToken<List<WSPolls._Data_question>>() {}.getType();
			// If Persistence.read returned null, toString would throw NullPointerException, which
			// leaves this method because only IOException is caught.
			result = gson.fromJson(data.toString(), _typeOfList);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}


	public static List<WSPolls._Data_answear> load_getAllAnswers(Context context , int pollID) {
		List<WSPolls._Data_answear> result = null;
		
		try {
			
			// Keyed by poll only, not by user or map: poll 9 gives
			// ezcache_gen__9_answers_polls.ez.
			String filenameToReadFrom = MAIN+"_"+GENERAL+"_"+pollID+"_answers_"+POLLS_FILE;
			
			String data = Persistence.read(context, filenameToReadFrom);
			
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd HH:mm:ss") /* convert to Date */
					.create();
			Type _typeOfList = new TypeToken<List<WSPolls._Data_answear>>() {}.getType();
			result = new Gson().fromJson(data.toString(), _typeOfList);
			
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		return result;
	}


	/**
	 * Writes the answers JSON as given under the same name load_getAllAnswers reads.
	 */
	public static void save_getAllAnswers_async(final Context context, final int pollID, final String answers) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String filenameToSaveTo = MAIN+"_"+GENERAL+"_"+pollID+"_answers_"+POLLS_FILE;
				try {
					Persistence.save(context, filenameToSaveTo, answers);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
