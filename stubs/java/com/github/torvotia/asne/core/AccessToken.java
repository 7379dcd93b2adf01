/*
 * Plain stand-in written for this project for the social sign-in library (not served by any
 * package registry): the token a network holds after its sign-in.
 */
package com.github.torvotia.asne.core;

public class AccessToken {

	public final String token;

	public AccessToken(String token) {
		this.token = token;
	}
}
