/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry): told a network's user in detail.
 */
package com.github.torvotia.asne.core.listener;

import com.github.torvotia.asne.core.listener.base.SocialNetworkListener;
import com.github.torvotia.asne.core.persons.SocialPerson;

public interface OnRequestDetailedSocialPersonCompleteListener extends SocialNetworkListener {

	void onRequestDetailedSocialPersonSuccess(int socialNetworkID, SocialPerson socialPerson);
}
