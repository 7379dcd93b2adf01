/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry): told the current user of a network.
 */
package com.github.torvotia.asne.core.listener;

import com.github.torvotia.asne.core.listener.base.SocialNetworkListener;
import com.github.torvotia.asne.core.persons.SocialPerson;

public interface OnRequestSocialPersonCompleteListener extends SocialNetworkListener {

	void onRequestSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson);
}
