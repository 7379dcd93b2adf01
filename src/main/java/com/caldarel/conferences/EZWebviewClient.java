/*
 * Catches every link the WebView would follow and opens it with an ACTION_VIEW intent instead,
 * returning true so the WebView never navigates itself. The activity is held weakly so the client
 * does not keep a finished activity alive.
 */
package com.caldarel.conferences;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/*
	WebViewClient that does not load links inside the WebView but hands them to an external viewer.
 */

public class EZWebviewClient extends WebViewClient
{
	private static final String TAG = "EZWebviewClient";
	private final WeakReference<Activity> mActivityRef;

	public EZWebviewClient(Activity activity)
	{
		mActivityRef = new WeakReference<>(activity);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		final Activity activity = mActivityRef.get();
		// Once the activity has been collected the link is dropped, but true is still returned so
		// nothing loads.
		if (activity != null)
		{
			Log.v(TAG, "shouldOverrideUrlLoading: " + url);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (activity instanceof EZDrawerActivity)
				((EZDrawerActivity)activity).startActivity_(intent);
			else
				activity.startActivity(intent);
		}
		return true;
	}
}
