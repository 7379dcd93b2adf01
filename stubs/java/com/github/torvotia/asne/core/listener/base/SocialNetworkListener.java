/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry): the error callback every request listener has.
 */
package com.github.torvotia.asne.core.listener.base;

public interface SocialNetworkListener {

	void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
