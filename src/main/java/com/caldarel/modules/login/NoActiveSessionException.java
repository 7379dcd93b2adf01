package com.caldarel.modules.login;

/**
 * Exception class signal there is no active user session.
 */
public class NoActiveSessionException extends Exception {
	/**
	 * Keep this fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -8984139681409116032L;
}
