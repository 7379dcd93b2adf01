package com.caldarel.socket;

import com.google.gson.Gson;

public class AuthenticationMessage {
    final String type;
    int userID;
    String username;
    String token;
    String image;

    public AuthenticationMessage(int userID, String username, String token, String image) {
        // Fixed as "auth" and serialized along with the other fields.
        type = "auth";
        this.userID = userID;
        this.username = username;
        this.token = token;
        this.image = image;
        // Gson leaves out null fields by default, so without this default the serialized message
        // would have no image key at all.
        if (this.image == null) this.image = "NoPhoto";
    }

    /**
     * Serializes this object to Json.
     * @return a Json object in a String format.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
