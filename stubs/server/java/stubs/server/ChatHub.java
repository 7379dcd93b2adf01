/*
 * Replacement back end written for this project (stubs/server): the app's own server can't be had,
 * so this small program stands in for it on this machine. Not the product's server code.
 *
 * The websocket ws://chat.eventhub.example/chat: who is connected, as which user, and sending to
 * them. What a message does is decided by Api.onSocketMessage.
 */
package stubs.server;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class ChatHub {

	/** One connection. userID is -1 until the client's "auth" message is accepted. */
	final class Socket implements WebSocketListener {
		final int wsID = nextWsID.getAndIncrement();
		volatile Session session;
		volatile int userID = -1;
		volatile String username, image;

		@Override
		public void onWebSocketConnect(Session s) {
			session = s;
			sockets.add(this);
			// the server speaks first: the socket's id
			send("{\"type\":\"ok\",\"wsID\":\"" + wsID + "\"}");
		}

		@Override
		public void onWebSocketText(String message) {
			api.onSocketMessage(this, message);
		}

		@Override
		public void onWebSocketBinary(byte[] payload, int offset, int len) {
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			sockets.remove(this);
			api.onSocketClosed(this);
		}

		@Override
		public void onWebSocketError(Throwable cause) {
		}

		void send(String text) {
			Session s = session;
			if (s != null && s.isOpen()) s.getRemote().sendStringByFuture(text);
		}

		void close(int code, String reason) {
			Session s = session;
			if (s != null && s.isOpen()) s.close(code, reason);
		}
	}

	private final AtomicInteger nextWsID = new AtomicInteger(1);
	private final List<Socket> sockets = new CopyOnWriteArrayList<>();
	private Api api;

	void setApi(Api api) {
		this.api = api;
	}

	Socket newSocket() {
		return new Socket();
	}

	/** Sends to every open socket of the user; false when the user has none. */
	boolean sendTo(int userID, String text) {
		boolean sent = false;
		for (Socket s : sockets)
			if (s.userID == userID && userID > 0) {
				s.send(text);
				sent = true;
			}
		return sent;
	}

	boolean isOnline(int userID) {
		for (Socket s : sockets) if (s.userID == userID && userID > 0) return true;
		return false;
	}

	Set<Integer> onlineUsers() {
		Set<Integer> ids = new TreeSet<>();
		for (Socket s : sockets) if (s.userID > 0) ids.add(s.userID);
		return ids;
	}

	List<Socket> authenticated() {
		List<Socket> l = new ArrayList<>();
		for (Socket s : sockets) if (s.userID > 0) l.add(s);
		return l;
	}
}
