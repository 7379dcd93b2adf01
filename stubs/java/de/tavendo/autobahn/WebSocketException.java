/*
 * Small replacement written for this project for the autobahn WebSocket library (not served by any
 * package registry): the checked exception WebSocketConnection.connect throws.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

	public WebSocketException(String message) {
		super(message);
	}

	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
