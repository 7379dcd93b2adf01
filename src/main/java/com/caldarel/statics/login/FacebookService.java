/*
 * Tracks a Facebook login. The token is read live from the active Facebook Session each time,
 * while only the user id is kept in the default shared preferences. getInstance creates the single
 * instance on first use, setData stores a new id, and logout closes the session, clears its token
 * information and removes the stored id. Login state depends on the token alone.
 */
package com.caldarel.statics.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import static com.caldarel.statics.access.CommonAuxiliary.$;
import com.facebook.Session;

public class FacebookService implements LoginServiceImpl {
	private static final String TAG = "FacebookService";
	private static FacebookService instance;
	private Context context;
	public static String SP_USER_ID = "SP_USER_ID";
	private User user;
	private int userID;

	public static FacebookService getInstance(Context context) {
		if (instance == null)
			instance = new FacebookService(context);
		return instance;
	}

	private FacebookService(Context context) {
		this.context = context;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Gives -1 when no id has been saved.
		userID = sp.getInt(SP_USER_ID, -1);
	}

	@Override
	public void logout() {
		Log.v(TAG,"logout");
		Session activeSession = Session.getActiveSession();
		if (activeSession != null)
			activeSession.closeAndClearTokenInformation();
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.remove(SP_USER_ID);
		edit.commit();
	}

	@Override
	public String getToken() {
		// Any exception while reading the session is printed and treated like a missing session,
		// giving null.
		try {
			Session activeSession = Session.getActiveSession();
			if (activeSession!=null) {
				return activeSession.getAccessToken();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getUserId() {
		return userID;
	}

	public void setData(int userID) {
		this.userID = userID;
		save();
	}

	private void save() {
		Log.v(TAG, "save: " + getUserId());
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt(SP_USER_ID, getUserId());
		edit.commit();
	}

	@Override
	public boolean isSomeoneLogged() {
		return $(getToken());
	}
}
