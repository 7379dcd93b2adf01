/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry): the Facebook network, id 4 (LoginAux.SERVICE_TYPE.FACEBOOK). Its sign-in is
 * the stand-in SocialNetwork's.
 */
package com.github.torvotia.asne.facebook;

import android.support.v4.app.Fragment;

import com.github.torvotia.asne.core.SocialNetwork;

import java.util.ArrayList;

public class FacebookSocialNetwork extends SocialNetwork {

	public static final int ID = 4;

	/** No real sign-in happens, so the fragment and the permissions are not needed. */
	public FacebookSocialNetwork(Fragment fragment, ArrayList<String> permissions) {
	}

	@Override
	public int getID() {
		return ID;
	}
}
