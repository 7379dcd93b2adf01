/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry): the LinkedIn network, id 2 (LoginAux.SERVICE_TYPE.LINKED_IN). Its sign-in is
 * the stand-in SocialNetwork's.
 */
package com.github.torvotia.asne.linkedin;

import android.support.v4.app.Fragment;

import com.github.torvotia.asne.core.SocialNetwork;

public class LinkedInSocialNetwork extends SocialNetwork {

	public static final int ID = 2;

	/** No real sign-in happens, so the fragment, the client keys, the redirect and the scope are not needed. */
	public LinkedInSocialNetwork(Fragment fragment, String consumerKey, String consumerSecret, String callbackURL, String permissions) {
	}

	@Override
	public int getID() {
		return ID;
	}
}
