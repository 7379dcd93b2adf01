/*
 * Sends images to the upload service as multipart POST requests, one tied to a map point with a
 * comment and one as the user's photo. Both attach the file under picture and pass the reply
 * straight to the listener.
 */
package com.caldarel.access.services;

import com.caldarel.access.RestJsonCall;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WSUpload {
    private static final String TAG = "WSUpload";
    private static final String _URL = "https://ws.sample-events.example/upload/";

    public static class _Data {
        public int gMarkID;
    }


    /**
     * Package-private; the comment is URL-encoded as UTF-8 before it goes into the form, so it
     * arrives percent-encoded, and user id and map point are sent as text.
     */
    static void upload(File file, int userId, String token, int mapPointID, String descr, final RestJsonCall.CommunicationListener listener_) {
        String url = null;
        url = _URL+"image";
        RestJsonCall ws = new RestJsonCall(url);
        ws.setContentType("multipart/form-data");
        RequestParams params = new RequestParams();
        try {
            params.put("comment", URLEncoder.encode(descr, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("userIdentifier", ""+userId);
        params.put("mapPointID", ""+mapPointID);
        try {
            params.put("picture", file, "application/octet-stream");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ws.setRequestParams(params);
        ws.callAsync(RestJsonCall.METHOD.POST, listener_);
    }



    public static void userPhotoUpload(File file, int userId, String token, final RestJsonCall.CommunicationListener listener_) {
        String url = _URL+"userPhoto";
        RestJsonCall ws = new RestJsonCall(url);
        ws.setContentType("multipart/form-data");
        RequestParams params = new RequestParams();
        params.put("userIdentifier", ""+userId);
        params.put("token", token);
        try {
            params.put("picture", file, "application/octet-stream");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        ws.setRequestParams(params);
        ws.callAsync(RestJsonCall.METHOD.POST, listener_);
    }
}
