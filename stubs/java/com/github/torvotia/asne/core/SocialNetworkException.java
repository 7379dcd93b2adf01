/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry): the unchecked error of the manager and its networks.
 */
package com.github.torvotia.asne.core;

public class SocialNetworkException extends RuntimeException {

	public SocialNetworkException(String message) {
		super(message);
	}
}
