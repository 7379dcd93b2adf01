/*
 * Maps each cached web-service response to a file name and saves, loads, checks and deletes those
 * files through Persistence. A WS_ID constant holds a name template whose :name: placeholders are
 * filled in order from a params array. save, load, exists and clear all resolve names that way, so
 * the same constant and params always reach the same file. Those four are synchronized on the
 * class, so they never overlap in one process; each _async variant runs its plain twin on a new
 * thread and reports through Callback on that thread.
 */
package com.caldarel.access.cache;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.content.Context;
import android.util.Log;

import com.caldarel.statics.access.Persistence;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CacheUtils {
	private static final String TAG = "CacheUtils", CACHE_FILE_SUFFIX = ".ez";
	
	private CacheUtils(){};
	
	/**
	 * Each constant names one cached response. Only the order of placeholders matters, since
	 * getFilePath fills them by position and ignores their names; a template with none, such as
	 * SOCKET_ONLINE_USERS, resolves to a fixed name whatever params holds.
	 */
	public enum WS_ID {
		
		GUIDEMARKS_LAST(".:userID:-:mapID:_:type:.last.guidemarks"+CACHE_FILE_SUFFIX),
		GUIDEMARKS_FOR_POINT_LAST(".:userID:-:mapPointID:_:type:.last.guidemarksForPoint"+CACHE_FILE_SUFFIX),
		
		MAPS_BOUGHT(":userID:-:category:.bought.maps"+CACHE_FILE_SUFFIX),
		MAP_DETAILS(":mapID:.details.maps"+CACHE_FILE_SUFFIX),
		MAP_DETAILS_FROM_NAME(":mapName:.fromname.details.maps"+CACHE_FILE_SUFFIX),
		MAPS_GET_GENERAL(":userID:-:pastOrFuture:_:category:.general.get.maps"+CACHE_FILE_SUFFIX),
		MAPS_FOR_USER(":userID:_forUser_:category:_maps"+CACHE_FILE_SUFFIX),
		
		CONTACTS_ALL(":userID:-:mapID:.all.contacts"+CACHE_FILE_SUFFIX),
		CONTACTS_GET_FOLLOWERS(":userID:-:mapID:.followers.contacts"+CACHE_FILE_SUFFIX), 
		CONTACTS_GET_FOLLOWERS_AND_CONTACTS(":userID:-:mapID:_:returnOnlyBidirectional:.followersAndContacts.contacts"+CACHE_FILE_SUFFIX),
		CONTACTS_FOLLOWING(":userID:-:mapID:.following.contacts"+CACHE_FILE_SUFFIX),
		
		EVENT_MAP_AND_SCHEDULE(":userID:-:mapID:_:returnOnlyStarred:.program"+CACHE_FILE_SUFFIX),
		
		CHAT_ACTIVE_TALKS(":userID:.active.chat"+CACHE_FILE_SUFFIX),
		
		POLLS_GET_ALL(":mapID:.all.polls"+CACHE_FILE_SUFFIX),
		POLLS_GET_ALL_WITH_ANSWERED(":mapID:.allWithAnswered.polls"+CACHE_FILE_SUFFIX),
		
		SOCKET_ONLINE_USERS("onlineUsers_v2.socket"+CACHE_FILE_SUFFIX),
		
		ACTIVITY_CHAT_OPEN("chat.open.activity"+CACHE_FILE_SUFFIX),
		
		NOTIFICATIONS_TO_RESET("toreset.notifications"+CACHE_FILE_SUFFIX),
		
		MAP_IS_BOUGHT(":userID:-:mapID:.isBought.maps"+CACHE_FILE_SUFFIX),
		
		NOTES_GET(":userID:-:mapID:.get.notes"+CACHE_FILE_SUFFIX),
		
		PROCEEDINGS_ALL(":userID:-:mapID:.get.proceedings"+CACHE_FILE_SUFFIX),
		
		SUGGESTIONS(":userID:-:mapID:.get.maps.suggestions"+CACHE_FILE_SUFFIX),
		
		MAP_DEFAULT_POINT(":mapID:.defaultpoint.maps"+CACHE_FILE_SUFFIX),

		;
		
		// :PARAM: SO THAT IT'S REPLACED mapID, and other params in the string
		WS_ID(String filePath){
			this.filePath = filePath;
		};

		private String filePath=null;
		
		/**
		 * Non-greedy, so ':userID:-:mapID:' gives two matches, ':userID:' and ':mapID:', instead
		 * of one spanning both; a new Matcher is made per call, so constants can share the
		 * compiled pattern.
		 */
		static Pattern p = Pattern.compile("(:.*?:)");
		
		/**
		 * Swaps the i-th placeholder for itsParams[i], left to right. Example: MAP_DETAILS with
		 * {"42"} gives "42.details.maps.ez". A params array shorter than the placeholder count
		 * throws ArrayIndexOutOfBoundsException, and extra entries are ignored.
		 */
		public String getFilePath(String[] itsParams) {
			
			Matcher m = p.matcher(filePath);
			
			StringBuffer bufStr = new StringBuffer();
			
			int i=0;
			while (m.find()){

				// replace the found param str with i-th element in itsParams
				String value = itsParams[i];
				Log.v(TAG, "replacing "+m.group()+" with "+value);
				m.appendReplacement(bufStr , value);
				
				// increase counter
				i++;
			}
			
			// Adds the text after the last placeholder, such as '.details.maps.ez'; without it the
			// name would end at the last value.
			m.appendTail(bufStr);
			return new String(bufStr);
		}
	}
	
	/**
	 * Any failure, including a too-short params array, is rethrown as a RuntimeException that
	 * carries only the original message, so the stack trace is printed here first.
	 */
	public static synchronized void save(Context context, WS_ID ws_id, String[] params, String jsonToSave) {
		
		try{
			String filePath = ws_id.getFilePath(params);
		
			Log.v(TAG, "saving to "+filePath+" json: "+jsonToSave.trim());
			
			Persistence.save(context, filePath, jsonToSave);
			
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	};
	
	/**
	 * On the new thread, onActionStart runs first, then onActionFinished(null) after the write;
	 * any exception, even one thrown by a callback, is printed and becomes onError.
	 */
	public static void save_async(final Context context, final WS_ID ws_id, final String[] params, final String jsonToSave, final Callback callback) {
		
		new Thread(new Runnable() {
			public void run(){
				try{
					
					if($(callback)) callback.onActionStart();
					
					save(context, ws_id, params, jsonToSave);
					
					if($(callback)) callback.onActionFinished(null);
					
				}catch(Exception e){
					e.printStackTrace();
					
					if($(callback)) callback.onError();
				};
			}
		}).start();
	};
	

	/**
	 * Returns the file's text, or null when the name can't be built or the read throws, since json
	 * keeps its initial null.
	 */
	public static synchronized String load(Context context, WS_ID ws_id, String[] params) {
		
		String json=null;
		
		try{
			
			String filePath = ws_id.getFilePath(params);
			
			Log.v(TAG, "loading cache for "+ws_id.toString() + " from file: "+filePath);
			
			json = Persistence.read(context, filePath);
			
		}catch(Exception e){
			new RuntimeException(e.getMessage());
		}
		return json;
	};
	
	/**
	 * A null or empty string, whether from an empty file or a failed read, ends in onError; only a
	 * non-empty string reaches onActionFinished.
	 */
	public static void load_async(final Context context, final WS_ID ws_id, final String[] params, final Callback callback) {
		
		new Thread(new Runnable() {
			public void run(){
				try{

					if($(callback)) callback.onActionStart();
					
					// step 1.. load from cache file 
					String out_cache = load(context, ws_id, params);
					

					if($(out_cache) && out_cache.length()>0) {

						if($(callback)) callback.onActionFinished(out_cache);
					
					}else{
						Log.v(TAG, "Problem accessing cache: Empty file");
						if($(callback)) callback.onError();
					}
					
				}catch(Exception e){
					Log.v(TAG, "Problem accessing cache: "+e.getLocalizedMessage());
					if($(callback)) callback.onError();
				};
			}
		}).start();
	};
	
	public static synchronized boolean exists(Context context, WS_ID wsID, String[] params) {
		// check that the file exists and is not empty, with its placeholders filled as save does
		return Persistence.fileExistsNotEmpty(context, wsID.getFilePath(params));
	};
	
	public static void exists_async(final Context context, final WS_ID wsID, final String[] params, final Callback callback) {
		
		new Thread(new Runnable() {
			public void run(){
				try{

					if($(callback)) callback.onActionStart();
					
					Boolean res = exists(context, wsID, params);
					
					if($(callback)) callback.onActionFinished(res);
					
				}catch(Exception e){
					e.printStackTrace();
					if($(callback)) callback.onError();
				};
			}
		}).start();
	};
	
	//****************************************************************************************************************
	//* DEFAULT GSON
	//****************************************************************************************************************
	
    public static Gson GSON(){

		// A new Gson is built on each call, and Date is the only type given a custom adapter.
		GsonBuilder gson = new GsonBuilder();
    	gson.registerTypeAdapter(Date.class, new DateDeserializer());
    	return gson.create();
    }
    
    /**
     * Reads Date fields from text in the pattern below, taken as UTC. Text that doesn't fit gives
     * a null Date instead of an exception, so such fields end up null.
     */
    public static class DateDeserializer implements JsonDeserializer<Date> {
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            String date = json.getAsString();
            // SimpleDateFormat keeps parse state, so one is made per call instead of being shared
            // across threads.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // USE "yyyy-MM-dd'T'HH:mm:ss.SSS" in case we use also milliseconds..
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date d = null;
            try{d = formatter.parse(date);}catch(ParseException e){}
            
            return d;
        }
    }
    
	public static synchronized void clear(Context context, WS_ID wsID, String[] params)	{
		
		// clear the file specified with respective id and params
		Persistence.delete(context, wsID.getFilePath(params));
	}
	
	public static void clear_async(final Context context, final WS_ID wsID,final String[] params, final Callback callback) {
		
		new Thread(new Runnable() {
			public void run(){
				try{

					if($(callback)) callback.onActionStart();
					
					clear(context, wsID, params);
					
					if($(callback)) callback.onActionFinished(null);
					
				}catch(Exception e){
					e.printStackTrace();
					if($(callback)) callback.onError();
				};
			}
		}).start();
	};
	
	/**
	 * onActionStart comes first, then onActionFinished or onError on the same worker thread. If
	 * onActionFinished throws, onError is called as well.
	 */
	public interface Callback{
		
		public void onActionStart();
		
		/**
		 * 
		 * @param result the outcome of the action: the loaded json, the existence flag, or null
		 */
		public void onActionFinished(Object result);
		public void onError();
	};
}
