/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry): told when a network's sign-in completes.
 */
package com.github.torvotia.asne.core.listener;

import com.github.torvotia.asne.core.listener.base.SocialNetworkListener;

public interface OnLoginCompleteListener extends SocialNetworkListener {

	void onLoginSuccess(int socialNetworkID);
}
