/*
 * Handles uncaught exceptions by building a crash report and scheduling the splash screen to open
 * before the process is killed. It reads from default shared preferences the last activity class
 * name, the map id and a flag that records whether a crash restart already happened, then sets
 * that flag. If a restart already happened, no map id is stored or no user is logged in, the
 * splash screen only receives the report; otherwise, with a stored class name, it also receives a
 * restart action, the class name and the map id. The launch is posted to AlarmManager 500 ms ahead
 * because the process exits with code 2 right afterwards.
 */
package com.caldarel.conferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RestartUncaughtException implements Thread.UncaughtExceptionHandler {


	
	private Context context;
	private static String TAG = "RestartUncaughtException";

	public RestartUncaughtException(Context application) {
		// Keeps the application context rather than the one passed in, so the handler does not
		// hold an activity.
		context = application.getApplicationContext();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void  uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "!!!!!!!!!!!!!!!!!!!!!uncaughtException!!!!!!!!!!!!!!!");
		if (ex != null)
			ex.printStackTrace();
		
		System.gc();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String className = sp.getString("SP_CURRENT_ACTIVITY", null);
		int mapId = sp.getInt("SP_CURRENT_MAP_ID", -1);
		boolean hasRestarted = sp.getBoolean("SP_HAS_RESTARTED", false);
		
		SharedPreferences.Editor edit = sp.edit();
		// The flag is written with a synchronous commit so it reaches storage before System.exit;
		// a later crash that finds it set takes the report-only path.
		edit.putBoolean("SP_HAS_RESTARTED", true);
		edit.commit();
		
		LoginServiceImpl login = LoginAux.getLoginService(context);
		int userID;
		// A value of -1 means no login service and sends control to the report-only branch.
		if (login != null)
			userID = login.getUserId();
		else
			userID = -1;
		
		String messageToSend = generateErrorReport(context, ex);
		
		Log.v(TAG, "hasRestarted? " + hasRestarted + ", mapID: " + mapId);
		
		// Example: a first crash with map id 12, user 5 and a saved class name schedules a
		// restart, while a crash with the flag already set or with map id 0 only sends the report.
		if (hasRestarted || mapId <= 0 || userID < 0){
			//cannot restart, generate report
			Intent intent = new Intent(context, SplashScreenActivity_.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("BUNDLE_EXCEPTION_TO_SEND", messageToSend);
			
	    	// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
	    	// request code, so the newest report is delivered.
	    	PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	// The RTC alarm fires 500 ms from now, after this process is already gone.
	    	mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
	    	System.exit(2);
	    			    	
		}else if (className != null && className.length() > 0){
			Log.v(TAG, "$CRASH$ restarting :" + className);
		    try {
		    	Intent intent = new Intent(context, SplashScreenActivity_.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        intent.setAction("ACTION_RESTART");
		        intent.putExtra("BUNDLE_RESTART_ACTIVITYNAME", className);
		        intent.putExtra("BUNDLE_EXCEPTION_TO_SEND", messageToSend);
		        if (mapId > 0)
		        	intent.putExtra("BUNDLE_RESTART_MAPID", mapId);
		        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
		        System.exit(2);
		    } catch (Exception e) {
		    	// If building or scheduling the restart throws, the handler returns here without
		    	// exiting.
		    	e.printStackTrace();
		    }
		} else {
		    Log.e(TAG, "cannot restart context because className is null");
		    // With no class name saved, the process exits without scheduling any launch, so this
		    // report is not delivered.
		    System.exit(2);
		}
	}
	
	/**
	 * Builds the report from a header, the app version, the exception message, device model, SDK
	 * level and user id, each preceded by line breaks and an HTML break tag, followed by the full
	 * stack trace.
	 */
	private String generateErrorReport(Context ctx, Throwable ex){
		String report = "************** Unhandled Exception Report **************\n";
		
		// The "??" value remains if the package lookup fails.
		String version = "??";
		try {

		    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    version = pInfo.versionName; 
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		LoginServiceImpl login = LoginAux.getLoginService(ctx);
		// The "NONE" value is used when no login service is available.
		String user = "NONE";
		if (login != null)
			user = "" + login.getUserId();
		
		
		report += "\n\r<br />Version: " + version
				+ "\n\r<br />Error: " + ex.getMessage()
				+ "\n\r<br />Device: " + Build.MODEL 
				+ "\n\r<br /> Android version: " + Build.VERSION.SDK_INT
				+ "\n\r<br /> UserID: " + user
				+ "\n\r<br />"
				+ "\n\r<br />"
				+ "\n\r<br />";
		
		// The stack trace is written through a PrintWriter into a StringWriter so it can be
		// appended as text.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);

		String exceptionAsString = sw.toString();
		report += exceptionAsString;
		
		return report;
	}
}
