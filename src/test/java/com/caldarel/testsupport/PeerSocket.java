package com.caldarel.testsupport;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another user's device on the chat socket: authenticates with a seed session token and keeps what the server sends it. */
public final class PeerSocket extends WebSocketClient {

    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final String auth;

    public PeerSocket(int userID, String token) throws Exception {
        super(new URI("ws://chat.eventhub.example/chat"));
        auth = "{\"type\":\"auth\",\"userID\":" + userID + ",\"token\":\"" + token + "\"}";
        if (!connectBlocking() || !Host.settleUntil(10000, () -> !received.isEmpty()))
            throw new IllegalStateException("the peer socket didn't open");
    }

    @Override
    public void onMessage(String message) {
        if (received.isEmpty())
            send(auth);
        received.add(JsonParser.parseString(message).getAsJsonObject());
    }

    /** The first message of the type (with that "message", unless null) arriving within the time, or null. */
    public JsonObject await(String type, String message, long millis) {
        JsonObject[] found = new JsonObject[1];
        Host.settleUntil(millis, () -> {
            for (JsonObject m : received)
                if (type.equals(m.get("type").getAsString()) && (message == null || (m.has("message") && message.equals(m.get("message").getAsString()))))
                    found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
