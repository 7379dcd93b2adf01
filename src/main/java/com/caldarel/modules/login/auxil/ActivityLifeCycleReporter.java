/*
 * Fans one set of activity lifecycle callbacks out to any number of registered listeners. Each
 * override first runs the inherited handler, then calls the same method with the same arguments on
 * every listener, in the order the listeners were registered.
 */
package com.caldarel.modules.login.auxil;

import android.content.Intent;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

public class ActivityLifeCycleReporter extends ActivityLifeCycleImpl{

	/**
	 * LinkedList keeps insertion order. A listener registered twice is called twice, and no method
	 * removes listeners.
	 */
	private List<ActivityLifeCycleImpl> list = new LinkedList<ActivityLifeCycleImpl>(); 
	
	/**
	 * Registering from inside a callback would make the for-each loop throw
	 * ConcurrentModificationException.
	 */
	public void register(ActivityLifeCycleImpl activityLifeCycle){
		list.add(activityLifeCycle);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		for(ActivityLifeCycleImpl listener : list){
			listener.onCreate(savedInstanceState);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		for(ActivityLifeCycleImpl listener : list){
			listener.onResume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// All listeners write into the same outState bundle, so a later listener can overwrite a
		// key set by an earlier one.
		for(ActivityLifeCycleImpl listener : list){
			listener.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for(ActivityLifeCycleImpl listener : list){
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		for(ActivityLifeCycleImpl listener : list){
			listener.onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for(ActivityLifeCycleImpl listener : list){
			listener.onDestroy();
		}
	}
	
}
