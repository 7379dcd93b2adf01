package com.caldarel.access.cache;

import android.content.Context;

import com.caldarel.access.services.WSNotification;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ResetManager {

	private ResetManager(){};
	public static ResetManager instance = null;
	public static ResetManager getInstance(){
		if(instance == null) instance = new ResetManager();
		return instance;
	};
	
	/**
	 * Appends type to the cached list off the calling thread. A type already in the list is added
	 * again. The read and the write are one step under the class lock, so no addition is lost.
	 */
	public static void addToReset(final Context context, final WSNotification.NOTIFICATION_TYPE type) {
		
		new Thread(new Runnable() { public void run() { synchronized (ResetManager.class) {
			
			// get list from cache
			List<WSNotification.NOTIFICATION_TYPE> list = ResetManager.get(context);
			
			// nothing cached yet
			if(list == null) list = new ArrayList<WSNotification.NOTIFICATION_TYPE>();
			
			list.add(type);
			
			// save and replace
			saveAndReplace(context, list);
			
		}}}).start();
		
	}
	
	private static List<WSNotification.NOTIFICATION_TYPE> get(Context context) {
		
		// get the list from cache
		String json = CacheUtils.load(context, CacheUtils.WS_ID.NOTIFICATIONS_TO_RESET, new String[]{});
		Type typeOfMap = new TypeToken<List<WSNotification.NOTIFICATION_TYPE>>(){}.getType();
		// Gson returns null for null or empty content, and addToReset turns that into a new list.
		return new Gson().fromJson(json, typeOfMap);
	}
	
	private static void saveAndReplace(Context context, List<WSNotification.NOTIFICATION_TYPE> nots) {
		
		// The whole file is replaced with the full list. A failed write is only logged, as
		// save_async does.
		try {
			CacheUtils.save(context, CacheUtils.WS_ID.NOTIFICATIONS_TO_RESET, new String[]{}, new Gson().toJson(nots));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		
	}
}
