/*
 * Manages the app's own login: a User holding token, id and an absolute expiry time, mirrored in
 * three shared-preference entries. The single instance loads any saved user on creation. setData
 * builds a new User from a lifetime in seconds and saves it, and logout removes the entries and
 * drops the user. The token and id getters hide an expired user by returning null and -1, and they
 * broadcast an expiry intent each time they find one. isSomeoneLogged ignores expiry.
 */
package com.caldarel.statics.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import static com.caldarel.statics.access.CommonAuxiliary.$;

public class NativeService implements LoginServiceImpl {
	private static final String TAG = "NativeService";
	private User user;
	private static NativeService instance;
	private Context context;
	private static final String SP_EZLOGIN_TOKEN = "SP_EZLOGIN_TOKEN";
	private static final String SP_EZLOGIN_USER_ID = "SP_EZLOGIN_USER_ID";
	private static final String SP_EZLOGIN_EXPIRE_DATE = "SP_EZLOGIN_EXPIRE_DATE";
	public static final String BROADCAST_ACTION_GENERIC_LOGIN_EXPIRED = "com.caldarel.socket.actions.BROADCAST_ACTION_GENERIC_LOGIN_EXPIRED";

	public static NativeService getInstance(Context context) {
		if (instance == null)
			instance = new NativeService(context);
		return instance;
	}

	private NativeService(Context context) {
		this.context = context.getApplicationContext();
		user = loadLoggedUser(context);
	}

	private void save() {
		// Writes the absolute expiry timestamp rather than the lifetime, so loadLoggedUser can
		// restore it unchanged.
		saveLogin(context, user.getUserID(), user.getToken(), user.getExpireTimeStamp());
	}

	private void saveLogin(Context context, int userID, String token, long expireTimeStamp) {
		Log.v(TAG, "saveLogin: " + userID + ", " + expireTimeStamp);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(SP_EZLOGIN_TOKEN, token);
		editor.putInt(SP_EZLOGIN_USER_ID, userID);
		editor.putLong(SP_EZLOGIN_EXPIRE_DATE, expireTimeStamp);
		editor.commit();
	}

	private User loadLoggedUser(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String token = sp.getString(SP_EZLOGIN_TOKEN, null);
		int userID = sp.getInt(SP_EZLOGIN_USER_ID, -1);
		// A missing expiry reads as 0, which is already in the past, so such a user counts as
		// expired.
		long expireTimeStamp = sp.getLong(SP_EZLOGIN_EXPIRE_DATE, 0);
		User user = null;
		if ($(token) && userID > 0) {
			// the stored value is an absolute timestamp, not a duration
			user = new User(token, userID, 0);
			user.setExpireTimeStamp(expireTimeStamp);
		}
		return user;
	}

	@Override
	public void logout() {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.remove(SP_EZLOGIN_EXPIRE_DATE);
		edit.remove(SP_EZLOGIN_TOKEN);
		edit.remove(SP_EZLOGIN_USER_ID);
		edit.commit();
		user = null;
	}

	@Override
	public String getToken() {
		return $(user) && !isExpired() ? user.getToken() : null;
	}

	@Override
	public int getUserId() {
		return $(user) && !isExpired() ? user.getUserID() : -1;
	}

	public boolean isExpired() {
		// Reads user directly, so callers must have checked it is non-null, as the two getters do.
		boolean isExpired = user.isExpired();
		if (isExpired)
			sendExpiredBroadcast();
		return isExpired;
	}

	private void sendExpiredBroadcast() {
		Log.v(TAG, "sendExpiredBroadcast");
		context.sendBroadcast(new Intent(BROADCAST_ACTION_GENERIC_LOGIN_EXPIRED));
	}

	public void setData(int userID, String token, long expiresIn) {
		Log.v(TAG, "expiresIn: " + expiresIn);
		// expiresIn is in seconds from now; for 3600 the User expires 3,600,000 ms after this
		// call.
		this.user = new User(token, userID, expiresIn);
		save();
	}

	@Override
	public boolean isSomeoneLogged() {

		return $(user) && $(user.getToken()) && user.getUserID() > 0;
	}

}
