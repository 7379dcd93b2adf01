/*
 * Small replacement written for this project for the autobahn WebSocket library (not served by any
 * package registry): the connection's callbacks, each doing nothing until a subclass overrides it.
 * WebSocketConnection calls them on the Android main looper.
 */
package de.tavendo.autobahn;

public class WebSocketHandler {

	/** The connection is open. */
	public void onOpen() {
	}

	/** The connection closed or could not be opened; code and reason as the socket gave them. */
	public void onClose(int code, String reason) {
	}

	/** A text message arrived. */
	public void onTextMessage(String payload) {
	}

	/** A text message as raw UTF-8 bytes; WebSocketConnection always delivers text through onTextMessage. */
	public void onRawTextMessage(byte[] payload) {
	}

	/** A binary message arrived. */
	public void onBinaryMessage(byte[] payload) {
	}
}
