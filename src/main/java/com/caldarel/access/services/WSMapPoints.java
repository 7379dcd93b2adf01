/*
 * Wraps two map-point web calls: fetching a page of points for a map, and creating a new point.
 * Each call fills a URL template with addParameter, sends it as GET and uses Gson to convert the
 * JSON reply into the model classes below before passing it on to the caller's listener.
 */
package com.caldarel.access.services;

import android.content.Context;

import com.caldarel.access.RestJsonCall;
import com.google.gson.Gson;

import java.io.Serializable;

public class WSMapPoints {

    //---------------------------------------------------------------------------------------------
    // getMapPoints
    //---------------------------------------------------------------------------------------------

    public static void getMapPoints(Context context, int mapID, int startIndex, int limit, RestJsonCall.CommunicationListener listener) {
        // The query keys are startIndex and numPoints, filled from the markers :start: and
        // :limit:, so the names bound below differ from the names the server sees.
        String url = "https://ws.eventmaps.example/mapPoints?mapID=:mapID:&startIndex=:start:&numPoints=:limit:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.addParameter("start", startIndex);
        ws.addParameter("limit", limit);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener){
            @Override
            public void onSuccess(final Object response) {
                // The reply is expected to be a JSON array and becomes a _Data_point[] in the
                // order the server sent.
                _Data_point[] res = new Gson().fromJson(response.toString(), _Data_point[].class);
                super.onSuccess(res);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // createMapPoint
    //---------------------------------------------------------------------------------------------

    public static void createMapPoint(Context context, String title, String description, int mapID, float lat, float lng, boolean isPOI, String label, RestJsonCall.CommunicationListener listener) {
        // vertexID is fixed at 0 in the template, so every point created here is sent with vertex
        // 0; creation also uses GET, like every other call.
        String url = "https://ws.eventmaps.example/mapPoint/new?title=:title:&description=:description:&mapID=:mapID:&vertexID=0&lat=:lat:&lng=:lng:&isPointOfInterest=:isPointOfInterest:&label=:label:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("title", title);
        ws.addParameter("description", description);
        ws.addParameter("mapID", mapID);
        ws.addParameter("lat", lat);
        ws.addParameter("lng", lng);
        // The server receives the point-of-interest flag as 1 or 0, not as true/false.
        ws.addParameter("isPointOfInterest", isPOI ? 1 : 0);
        ws.addParameter("label", label);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener){
            @Override
            public void onSuccess(final Object response) {
                // Only the new point's ID is read from the reply.
                _Data_point_created res = new Gson().fromJson(response.toString(), _Data_point_created.class);
                super.onSuccess(res);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // MODEL
    //---------------------------------------------------------------------------------------------

    public static class _Data_point_created {
        public int mapPointID;
    }

    /**
     * Serializable with no custom serialization, so every field below is written as it is.
     */
    public static class _Data_point implements Serializable {
        public int id;
        public int mapID;
        public int vertexID;

        public String title;
        public String description;

        public float lat;
        public float lng;

        public boolean isPointOfInterest;

        @Override
        public String toString() {
            // Anything that calls toString sees just the title, or null when the reply had none.
            return title;
        }
    }
}
