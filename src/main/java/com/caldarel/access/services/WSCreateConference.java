/*
 * Creates a conference map by multipart POST to the upload service, with an optional image file.
 * It can do this for an existing logged-in user, who supplies userID and token, or together with a
 * new account built from name, email, username and password. Both calls format the start and end
 * dates as MM/dd/yyyy. The first parses the reply into _Data (mapID and code). The second passes
 * the raw response to the caller's listener.
 */
package com.caldarel.access.services;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.caldarel.access.RestJsonCall.SimpleCommunicationListener;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WSCreateConference {
    private static final String _URL = "https://ws.eventhub.example/upload/";
    private static final String TAG = "WSCreateConference";

    public static void createConference(File file , LoginServiceImpl user, String title, String description, Date conf_date_start, Date conf_date_end, double conf_latitude, double conf_longitude,
                                        boolean isAccessProtected, CommunicationListener listener) {
        String SERVICE = _URL + "createMap";

        // A new SimpleDateFormat is made per call. The "MM/dd/yyyy" pattern gives zero-padded
        // month and day, then the four-digit year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");


        RestJsonCall ws = new RestJsonCall(SERVICE);

        ws.setContentType("multipart/form-data");

        RequestParams params = new RequestParams();

        params.put("title", title);
        params.put("description", description);
        params.put("conf_date_start", dateFormat.format(conf_date_start));
        params.put("conf_date_end", dateFormat.format(conf_date_end));
        // Coordinates are sent as Double.toString text, for example "45.5".
        params.put("conf_latitude", "" + conf_latitude);
        params.put("conf_longitude",  "" + conf_longitude);
        params.put("userID", ""+user.getUserId());
        params.put("token", user.getToken());
        // The boolean becomes one of two literal values the service reads: protectedConf or
        // publicConf.
        params.put("confProtection", isAccessProtected?"protectedConf":"publicConf");

        try {
            // If the file is missing, the exception is only printed and the request still goes out
            // without a confImage part.
            params.put("confImage", file, "application/octet-stream");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        ws.setRequestParams(params);


        ws.callAsync(METHOD.POST, new SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                Gson gson = new Gson();
                // The reply is decoded into _Data, so the listener gets a mapID and a code, not
                // JSON text.
                _Data res = gson.fromJson(response.toString(), _Data.class);
                super.onSuccess(res);
            }
        });
    }

    public static void createConferenceAndUser(File file, String firstName, String lastName,
                                               String email, String username, String password, String title,
                                               String description, Date conf_date_start, Date conf_date_end,
                                               double conf_latitude, double conf_longitude,
                                               CommunicationListener listener) {
        String SERVICE = _URL + "createMapAndUserAccount";

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");


        RestJsonCall ws = new RestJsonCall(SERVICE);

        ws.setContentType("multipart/form-data");

        RequestParams params = new RequestParams();

        params.put("firstName", firstName);
        params.put("lastName", lastName);
        params.put("email", email);
        params.put("username", username);
        // Account fields go in the same form as the conference fields; no token is sent, unlike
        // createConference.
        params.put("password", password);
        params.put("title", title);
        // The description goes into the form as plain text, as in createConference.
        params.put("description", description);
        params.put("conf_date_start", dateFormat.format(conf_date_start));
        params.put("conf_date_end", dateFormat.format(conf_date_end));
        // Here the coordinates are passed to RequestParams as doubles, while createConference
        // turns them into strings first.
        params.put("conf_latitude", conf_latitude);
        params.put("conf_longitude",  conf_longitude);

        try {
            // A missing file is only printed here too, and the form is sent without the image.
            params.put("confImage", file, "application/octet-stream");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        ws.setRequestParams(params);

        // No parsing wrapper is used, so the listener receives the raw response.
        ws.callAsync(METHOD.POST, listener);
    }


    /**
     * Gson fills this from createConference's reply: the new map's ID and a result code.
     */
    public class _Data{
        public int mapID;
        public int code;
    }
}
