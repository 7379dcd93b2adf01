/*
 * Sends two kinds of report to the server. The first is a complaint about an item, sent as a GET
 * whose type parameter is the wire string of a TYPE constant. The second is an error report, sent
 * as a multipart POST carrying the message text. Both pass the caller's listener straight to
 * RestJsonCall, so it receives the unparsed response.
 */
package com.caldarel.access.services;

import android.annotation.TargetApi;
import android.content.Context;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.RestJsonCall.CommunicationListener;
import com.caldarel.access.RestJsonCall.METHOD;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class WSComplaint {
    /**
     * Each constant carries the text the service expects. toString returns that text, and
     * complaint relies on it.
     */
    public static enum TYPE{
        TIMELINE_IMAGE("timeline-image");

        private String typeWSparam;

        private TYPE(String typeWSparam){
            this.typeWSparam = typeWSparam;
        }

        public String toString() {
            return this.typeWSparam;
        }
    }

    public static void complaint( Context context, TYPE type, int guidemarkId, String message, CommunicationListener listener) {
        String SERVICE = "https://ws.eventhub.example/complaint?type=:type:&ID=:guidemarkId:&message=:message:";
        RestJsonCall ws = new RestJsonCall(SERVICE);
        // For TIMELINE_IMAGE this gives "timeline-image", not the constant name. A null type
        // throws here before any request is made.
        ws.addParameter("type", type.toString());
        ws.addParameter("guidemarkId", guidemarkId);
        ws.addParameter("message", message);

        ws.callAsync(METHOD.GET, listener);
    }

    @TargetApi(9)
    public static void androidReport(String message, CommunicationListener listener ) {
        String SERVICE = "https://ws.eventhub.example/androidReport";


        RestJsonCall ws = new RestJsonCall(SERVICE);

        // The multipart content type makes the RequestParams fields and the file part go out as
        // form parts.
        ws.setContentType("multipart/form-data");

        RequestParams params = new RequestParams();

        params.put("username", "REPORT_USERNAME");
        params.put("password", 	"REPORT_PASSWORD");
        params.put("exception", message);

        InputStream is = new ByteArrayInputStream("string".getBytes());
        // The aux part is a file named aux.txt read from an in-memory byte stream, so no file on
        // disk is needed.
        params.put("aux", is, "aux.txt");

        ws.setRequestParams(params);


        ws.callAsync(METHOD.POST, listener);
    }
}
