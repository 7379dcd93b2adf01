/*
 * Small replacement written for this project for the autobahn WebSocket library (not served by any
 * package registry). It hands the work on to org.java-websocket:Java-WebSocket and delivers every
 * callback of the WebSocketHandler on the Android main looper, since the app's handler touches the
 * UI and its Handlers from them.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

public class WebSocketConnection {

	private static final String TAG = "WebSocketConnection";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private WebSocketClient client;

	/** Set by disconnect(): as in autobahn, whose disconnect stops its reader, the handler then hears nothing more. */
	private volatile boolean disconnected;

	/**
	 * Starts opening the connection and returns at once; the handler hears onOpen when it is open
	 * and onClose when the server ends it or it fails to open or is lost (not after disconnect()).
	 */
	public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
		if (isConnected())
			throw new WebSocketException("already connected");
		URI uri;
		try {
			uri = new URI(wsUri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("invalid WebSocket URI: " + wsUri, e);
		}
		disconnected = false;

		client = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!disconnected)
							handler.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!disconnected)
							handler.onTextMessage(message);
					}
				});
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				final byte[] payload = new byte[bytes.remaining()];
				bytes.get(payload);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!disconnected)
							handler.onBinaryMessage(payload);
					}
				});
			}

			@Override
			public void onClose(final int code, final String reason, boolean remote) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!disconnected)
							handler.onClose(code, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
				// onClose follows every error that ends the connection.
				Log.w(TAG, "socket error: " + ex);
			}
		};
		client.connect();
	}

	public boolean isConnected() {
		return client != null && client.isOpen();
	}

	/** Closes the connection; the handler hears nothing more (no onClose), as with autobahn. */
	public void disconnect() {
		disconnected = true;
		if (client != null)
			client.close();
	}

	public void sendTextMessage(String payload) {
		client.send(payload);
	}
}
