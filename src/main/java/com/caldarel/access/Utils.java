/*
 * Collects static helpers: feature and debug flags, a file download that mirrors its progress in
 * an EZNotification and a Callback, notification construction, the public Downloads path, and
 * whole-string regex checks. downloadFile builds its notification through getNotification and
 * streams the file with a loopj FileAsyncHttpResponseHandler. On success it switches the
 * notification over through setSuccessNotif. Progress reaches the notification and any
 * ProgressCallback at most once a second.
 */
package com.caldarel.access;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.widget.EditText;

import com.caldarel.modules.notifications.EZNotification;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import hugo.weaving.DebugLog;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

public class Utils {
	private Utils(){};
	/**
	 * Compile-time constants: Java inlines them, so code testing them is fixed when compiled, not
	 * at run time.
	 */
	public static final boolean SERVICE_ENABLED = true;
	public static final boolean WEBSERVICE_ENABLED = true;
	public static final boolean WEBSOCKET_ENABLED = true;
	public static final boolean NETWORK_LISTENERS_ENABLED = true;
	public static final boolean STORE_MAIN_FILTER_ENABLED = true;
	public static final boolean EZDRAWER_LOCATION_ENABLED = true;
	public static final boolean EZDRAWER_NOTIFICATION_HANDLER_ENABLED = true;
	public static final boolean CONTENTS_ENABLED = true;
	public static final boolean HEXAGONAL_IMAGES_ENABLED = true;
	public static final boolean UNCAUGHT_EXCEPTION_HANDLER_ENABLED = true;
	public static final boolean PICASSO_ENABLED = true;
	public static final boolean EMPTY_LAYOUT_SET_LOADINGVIEW = true;
	public static final boolean EMPTY_LAYOUT_SET_ADAPTER = true;

	public static final boolean LOOK_FOR_BROADCASTS_WSSERVICE = false;
	
	/* debug flags */
	public static final boolean TEST_BREAK_1 = false;
	public static final boolean TEST_BREAK_2 = false;
	public static final boolean TEST_BREAK_3 = true;
	
	private static final String TAG = "Utils";

	/**
	 * Returns at once; the file is written to fullPathToSave in the background and reported
	 * through callback.
	 */
	public static void downloadFile(Activity activity, String fileUrl, String fullPathToSave, String fileDescription, 
			final Callback callback, Class<? extends Activity> onClickActivity) {
		Log.v(TAG, "#download #file " + fileUrl + " to "+ fullPathToSave);
		final EZNotification notification;
		// A notification is made only when $(fileDescription) holds; otherwise every notification
		// step below is skipped.
		if($(fileDescription)){
			notification = getNotification(activity, fileDescription, onClickActivity);
			notification.show(activity);
			notification.updateProgress(0, true);
		}else{
			notification = null;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		// 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes.
		client.setTimeout(30 * 60 * 1000);
		client.get(fileUrl, new FileAsyncHttpResponseHandler(new File(fullPathToSave)) {
			private int lastProgress = -1;
			private long lastNotifUpdate;
			// kept until onFinish: loopj 1.4.4 holds the handler only weakly (RestJsonCall.PENDING)
			{ RestJsonCall.PENDING.add(this); }

			@Override
			public void onFinish() {
				super.onFinish();
				RestJsonCall.PENDING.remove(this);
			}

			@Override
			public void onSuccess(int statusCode, File file) {
				super.onSuccess(statusCode, file);
				Log.v(TAG, "#download #file onSuccess");
				// The notification shows success before the callback runs.
				if($(notification)) setSuccessNotif(activity, notification);
				if($(callback)) callback.onSuccess(file);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,	byte[] response, Throwable throwable){
				super.onFailure(statusCode, headers, response, throwable);
				Log.v(TAG, "#download #file onFailure");
				if($(notification)){
					notification.hideProgressBar();
					notification.updateText("try again later");
					notification.updateTitle(activity.getString(R.string.problem_downloading_file));
				}
				
				if($(callback)) callback.onFailure();
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// unknown or tiny sizes report no progress instead of dividing by zero
				int currentProgress = totalSize > 0 ? (int) (bytesWritten * 100L / totalSize) : 0;
				// The long product keeps bytesWritten * 100 from overflowing int past about 21 MB;
				// 3,000,000 of 12,000,000 bytes gives 25. An update goes out only when that
				// percent has changed and at least 1000 ms have passed since the last one.
				if(lastProgress != currentProgress){
					if(SystemClock.elapsedRealtime() - lastNotifUpdate >= 1000){
						lastNotifUpdate = SystemClock.elapsedRealtime();
						// lastProgress changes only inside the time gate, so a percent held back
						// within the second is sent on the first callback after it.
						lastProgress = currentProgress;
						if ($(notification)){
							notification.updateProgress(currentProgress, false);
							notification.updateText(currentProgress + "%");
						}
						if($(callback) && callback instanceof ProgressCallback)
							((ProgressCallback) callback).onProgressUpdate(currentProgress);
					}
				}
			}
		});
	}

	/**
	 * Builds the notification but doesn't show it; a click opens onClickClass only when
	 * $(onClickClass) holds, and otherwise the notification has no click action. It is silent and
	 * gets a fresh ID on each call.
	 */
	public static EZNotification getNotification(Activity act,
			String description, Class<? extends Activity> onClickClass) {
		PendingIntent onClickIntent = null;
		if($(onClickClass)){
			Intent i = new Intent(act, onClickClass);
			onClickIntent = EZNotification.createPendingIntent(act, i, onClickClass);
		}
		EZNotification n = new EZNotification(
				EZNotification.getNewNotificationID(),
				act.getString(R.string.downloaing_file, description),
				act.getString(R.string.starting_),
				null, R.drawable.ez_top, onClickIntent);
		n.setSilent(true);
		return n;
	}

	public static void setSuccessNotif(Activity act, EZNotification notification){
		notification.updateTitle(act.getString(R.string.saved_on));
		notification.updateText(act.getString(R.string.touch_open));
		notification.hideProgressBar();
	}

	/**
	 * Joins the public Downloads directory with fname, for example "<Downloads>/report.pdf"; no
	 * file or folder is created.
	 */
	public static String getDefaultDownloadFolder(String fname){
		File path = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		return path.getAbsolutePath() + "/" + fname;
	}
	
	@DebugLog
	public static boolean matches(String regex, String value){
		Pattern mPattern = Pattern.compile(regex);
		Matcher m = mPattern.matcher(value);
		return m.matches();
	}

	public static interface Callback{
		public void onSuccess(File destFile);
		public void onFailure();
	}
	
	/**
	 * downloadFile sends percent updates only to callbacks of this type.
	 */
	public static interface ProgressCallback extends Callback{
		public void onProgressUpdate(int newProgress);
	}

	public static boolean matches(String regex, EditText et) {
		// A null EditText or null text gives false instead of throwing.
		if(et!=null && et.getText()!=null)
			return matches(regex, et.getText().toString());
		else return false;
	}
}
