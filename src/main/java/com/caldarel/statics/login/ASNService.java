/*
 * Keeps the user id and token from a social-network login in memory and in the default shared
 * preferences, behind one lazily created instance. The constructor loads both values, setData
 * replaces and saves them, and logout wipes them and signs out of each social network the manager
 * reports as initialized. A login counts only when the token passes the $ check and the id is
 * above zero, so the -1 default left by a missing or cleared entry never counts.
 */
package com.caldarel.statics.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import static com.caldarel.statics.access.CommonAuxiliary.$;
import com.github.torvotia.asne.core.SocialNetwork;
import com.github.torvotia.asne.core.SocialNetworkManager;

import java.util.List;

public class ASNService implements LoginServiceImpl {

	private static final String TAG ="ANSService";
	private static ASNService instance;
	private Context context;
	/**
	 * Holds the same key value as FacebookService, so both classes read and write one stored user
	 * id.
	 */
	public static String SP_USER_ID = FacebookService.SP_USER_ID;
	public static String SP_TOKEN = "SP_TOKEN";
	private String token;
	private int userID;
	private User user;

	public static ASNService getInstance(Context context) {
		if (instance == null) {
			instance = new ASNService(context);
		}
		return instance;
	}

	private ASNService(Context context) {
		// The application context is kept so the long-lived instance does not hold on to an
		// activity.
		this.context = context.getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		userID = sp.getInt(SP_USER_ID, -1);
		token = sp.getString(SP_TOKEN, null);
	}

	@Override
	public void logout() {
		Log.v(TAG,"logout");
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.remove(SP_USER_ID);
		edit.remove(SP_TOKEN);
		edit.commit();
		userID = -1;
		token = null;
		
		SocialNetworkManager mSocialNetworkManager = new SocialNetworkManager();
		List<SocialNetwork> socials = mSocialNetworkManager.getInitializedSocialNetworks();
		for (SocialNetwork sn : socials) {
			// Each network is logged out in its own try, so one failing network does not stop the
			// rest.
			try {
				sn.logout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getToken() {
		return token;
	}

	@Override
	public int getUserId() {
		return userID;
	}

	public void setData(int userID,String token) {
		this.userID = userID;
		this.token = token;
		save();
	}

	private void save() {
		Log.v(TAG, "save: " + getUserId());
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt(SP_USER_ID, getUserId());
		edit.putString(SP_TOKEN, getToken());
		edit.commit();
	}

	@Override
	public boolean isSomeoneLogged() {
		return $(getToken()) && getUserId() > 0;
	}

	/**
	 * Builds a separate instance outside the singleton; the given values override what the
	 * constructor loaded and are not saved.
	 */
	public static ASNService dummy(Context context, int userID, String token) {
		ASNService asnService = new ASNService(context);
		asnService.userID = userID;
		asnService.token = token;
		return asnService;
	}
}
