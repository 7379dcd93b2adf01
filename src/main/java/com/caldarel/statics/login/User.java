/*
 * Holds a token, a user id and the millisecond time at which the login expires. The constructor
 * turns a lifetime in seconds into that absolute time, and isExpired compares it with the current
 * clock.
 */
package com.caldarel.statics.login;

import android.util.Log;

import static com.caldarel.statics.access.CommonAuxiliary.$;

public class User {
	private static final String TAG = "User";
	private String token;
	private int userID;
	private long expiresTimeStamp;

	/**
	 * @param expiresIn
	 *            in sec, counted from now
	 */
	public User(String token, int userID, long expiresIn) {
		this.token = token;
		this.userID = userID;
		// expiresIn is a long, so the product is computed in long: 86400 gives now + 86,400,000.
		long result = System.currentTimeMillis() + 1000*expiresIn;
		Log.v(TAG,"System.currentTimeMillis(): " + System.currentTimeMillis() + " expireIn: " + expiresIn + " result: " + result);
		this.expiresTimeStamp = result;
	}

	public boolean isLogged() {
		return $(token) && userID > 0;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public long getExpireTimeStamp() {
		return expiresTimeStamp;
	}

	public void setExpireTimeStamp(long expireTimeStamp) {
		this.expiresTimeStamp = expireTimeStamp;
	}

	/**
	 * 
	 * @return true if data is expired
	 */
	public boolean isExpired() {
		Log.v(TAG,"isExpired? expires: " +getExpireTimeStamp()+" now is: " + System.currentTimeMillis());
		// Uses <=, so the login already counts as expired at the exact expiry millisecond.
		return getExpireTimeStamp() <= System.currentTimeMillis();
	}
}
