/*
 * Defines the JSON payload shapes sent and received over the socket as nested classes that Gson
 * writes or fills by field name, so the field names are the wire keys. Each class carries a type
 * tag: chat, onOffStatus, onlineUsers or meeting, while SocialUpdate takes its tag from the
 * payload. Received converts into WSChat data for the chat layer.
 */
package com.caldarel.socket;

import android.util.Log;

import com.caldarel.access.services.WSChat;
import com.google.gson.Gson;

import java.io.Serializable;

public class TextMessage {
    private static final String TAG = "TextMessage";

    public static class Send implements Serializable {
        /**
         * Default tag; setType replaces it and returns this, so a caller can chain it onto the
         * constructor.
         */
        String type = "chat";
        int destID;
        String message;

        public Send(int destID, String message) {
            this.destID = destID;
            this.message = message;
        }

        public String toString() {
            // Gson leaves out null fields by default, so a null message produces JSON without a
            // message key.
            String json = new Gson().toJson(this);
            if (json == null) Log.e(TAG, "JSON IS NULL");

            return json;
        }

        public Send setType(String type) {
            this.type = type;
            return this;
        }
    }

    public static class Received implements Serializable {
        final String type;
        String message;
        String sourceUsername;
        String sourceImage;
        /**
         * The constructor leaves this at 0; it only gets a value when Gson fills the object from
         * received JSON.
         */
        int sourceID;

        public Received(String message, String username, String picUrl) {
            type = "chat";
            this.message = message;
            this.sourceUsername = username;
            this.sourceImage = picUrl;
        }

        public int getUserId() {
            return sourceID;
        }

        public String getMessage() {
            return message;
        }

        public String getUsername() {
            return sourceUsername;
        }

        public String getPicUrl() {
            return sourceImage;
        }

        public WSChat._Data toWSChat() {
            WSChat._Data data = new WSChat._Data();
            data.message = message;
            data.username = sourceUsername;
            data.userSourceID = sourceID;
            // The photo goes through setPhoto instead of a plain field copy like the other fields.
            data.setPhoto(sourceImage);
            return data;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }

    public static class OnOffStatus implements Serializable {
        public String type = "onOffStatus";
        public int sourceID;
        public String sourceImage;
        public String sourceUsername;
        public ON_OFF_STATUS_VALUE value;
    }

    public static class OnlineUsers {
        public String type = "onlineUsers";
        /**
         * JSON array text of user ids, parsed into a set by OnlineUsersManager.set.
         */
        public String value;
    }

    /**
     * Gson maps enum values by constant name, so on the wire they are the lowercase words online
     * and offline.
     */
    public static enum ON_OFF_STATUS_VALUE {online, offline}

    public static class _GeoLocation implements Serializable {
        public double lat, lng;
    }

    public static class SocialUpdate implements Serializable {
        public String type;
        public int id;
        public String sourceUsername;
        public String sourceImage;
        public String message;
    }

    public static class MeetingUpdate implements Serializable {
        public String type = "meeting";
        public int meetingID;
        public int mapID;
        public int destID;

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
