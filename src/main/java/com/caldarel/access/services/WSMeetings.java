/*
 * Client for the meetings web service: it reads a user's meetings, a map's bookable places and
 * their occupied times, and it creates or updates meetings. Every method builds a URL under _URL,
 * binds its arguments and sends a GET. Every method except updateMeeting then parses the reply
 * with Gson into the model classes at the end before handing it to the caller's listener. No
 * method takes a Context, and none keeps state between calls.
 */
package com.caldarel.access.services;

import com.caldarel.access.RestJsonCall;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WSMeetings {
    /**
     * Package-private base for every meetings endpoint; each method appends its own path and query
     * template.
     */
    static final String _URL = "https://ws.eventmaps.example/meetings/";

    //---------------------------------------------------------------------------------------------
    // getMeetingsForUser
    //---------------------------------------------------------------------------------------------

    public static void  getMeetingsForUser(int userID, int mapID, RestJsonCall.CommunicationListener listener) {
        String url = _URL + "user?userID=:userID:&mapID=:mapID:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", userID);
        ws.addParameter("mapID", mapID);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(final Object response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                // TypeToken keeps the List element type at run time, which a plain List.class
                // would lose, so Gson builds each element as a _Data_meeting.
                java.lang.reflect.Type type = new TypeToken<List<_Data_meeting>>(){}.getType();
                List<_Data_meeting> res = gson.fromJson(response.toString(), type);

                super.onSuccess(res);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // getTablesForMap
    //---------------------------------------------------------------------------------------------

    public static void getTablesForMap(int mapID, RestJsonCall.CommunicationListener listener) {
        // Lists the bookable places of one map.
        String url = _URL + "place/getForMap?mapID=:mapID:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(final Object response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                java.lang.reflect.Type type = new TypeToken<List<_Data_tables>>(){}.getType();
                // Each element holds the id, name, start, end and slot that the server sent for
                // one place.
                List<_Data_tables> res = gson.fromJson(response.toString(), type);

                super.onSuccess(res);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // getTablesFilledTimesForMap
    //---------------------------------------------------------------------------------------------

    public static void getTablesFilledTimesForMap(int mapID, RestJsonCall.CommunicationListener listener) {
        String url = _URL + "place/getFilledTimes?mapID=:mapID:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(final Object response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                // The reply is a JSON object whose keys become the String map keys, each mapped to
                // a list of occupied intervals; for example {"3":[{...}]} gives one entry with key
                // "3".
                java.lang.reflect.Type type = new TypeToken<Map<String, List<_Data_filled_time>>>(){}.getType();
                Map<String, List<_Data_filled_time>> res = gson.fromJson(response.toString(), type);

                super.onSuccess(res);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // getFilledTimesForUser
    //---------------------------------------------------------------------------------------------

    public static void getFilledTimesForUser(int userID, int mapID, RestJsonCall.CommunicationListener listener) {
        // Uses the same occupied-interval model as getTablesFilledTimesForMap, but as a flat list
        // for one user on one map.
        String url = _URL + "filledTime?mapID=:mapID:&userID=:userID:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.addParameter("userID", userID);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(final Object response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                java.lang.reflect.Type type = new TypeToken<List<_Data_filled_time>>(){}.getType();
                List<_Data_filled_time> res = gson.fromJson(response.toString(), type);

                super.onSuccess(res);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // addMeeting
    //---------------------------------------------------------------------------------------------

    public static void addMeeting(int myUserID, int friendID, int mapID, long startDate, long endDate, int placeID, RestJsonCall.CommunicationListener listener) {
        // Books with a numeric place ID, sent as meetingPlaceID to addWithPlace;
        // addMeetingWithPlace instead sends free-text place to add. myUserID becomes user1ID and
        // friendID becomes user2ID.
        String url = _URL + "addWithPlace?mapID=:mapID:&user1ID=:user1ID:&user2ID=:user2ID:&startDate=:startDate:&endDate=:endDate:&meetingPlaceID=:place:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.addParameter("user1ID", myUserID);
        ws.addParameter("user2ID", friendID);
        // startDate and endDate are sent as the long values given, with no conversion here.
        ws.addParameter("startDate", startDate);
        ws.addParameter("endDate", endDate);
        ws.addParameter("place", placeID);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(final Object response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                java.lang.reflect.Type type = new TypeToken<_Data_add_result>(){}.getType();
                // Only the created meeting's ID is read from the reply.
                _Data_add_result res = gson.fromJson(response.toString(), type);

                super.onSuccess(res);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // updateMeeting
    //---------------------------------------------------------------------------------------------

    public static void updateMeeting(int meetingID, String status, String message, RestJsonCall.CommunicationListener listener) {
        String url = _URL + "update?meetingID=:meetingID:&status=:status:&message=:message:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("meetingID", meetingID);
        ws.addParameter("status", status);
        ws.addParameter("message", message);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(final Object response) {
                // The reply is passed on unparsed, so the listener receives the raw response
                // object rather than a model.
                super.onSuccess(response);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // addMeetingWithPlace
    //---------------------------------------------------------------------------------------------

    public static void addMeetingWithPlace(int myUserID, int friendID, int mapID, long startDate, long endDate, String place, RestJsonCall.CommunicationListener listener) {
        // Same booking as addMeeting, but the place is a free-text string bound to :place: on the
        // add endpoint.
        String url = _URL + "add?mapID=:mapID:&user1ID=:user1ID:&user2ID=:user2ID:&startDate=:startDate:&endDate=:endDate:&place=:place:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.addParameter("user1ID", myUserID);
        ws.addParameter("user2ID", friendID);
        ws.addParameter("startDate", startDate);
        ws.addParameter("endDate", endDate);
        ws.addParameter("place", place);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(final Object response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                java.lang.reflect.Type type = new TypeToken<_Data_add_result>(){}.getType();
                // As in addMeeting, only meetingID is read from the reply.
                _Data_add_result res = gson.fromJson(response.toString(), type);

                super.onSuccess(res);
            }
        });
    }

    //---------------------------------------------------------------------------------------------
    // MODEL
    //---------------------------------------------------------------------------------------------

    public static class _Data_add_result {

        public int meetingID;

    }

    /**
     * Serializable and usable wherever WSMap.ProgramScheduleImpl is expected; Gson fills its
     * fields by name from each meeting object in the reply.
     */
    public static class _Data_meeting implements Serializable, WSMap.ProgramScheduleImpl {

        public int id;
        public int mapID;
        public int user1ID;
        public int user2ID;
        public String username;
        public String userPhoto;

        /**
         * The meeting's span is held as two long timestamps rather than Date objects.
         */
        public long startDateTimestamp;
        public long endDateTimestamp;

        public String message;
        /**
         * status is held as an int here, while updateMeeting sends it as a String.
         */
        public int status;

        public String place;
    }

    public static class _Data_tables {
        public int id;
        public String name;

        /**
         * start and end are kept as the strings the server sent and are not parsed into times.
         */
        public String start;
        public String end;
        public int slot;
    }

    public static class _Data_filled_time {
        public long startDateTimestamp;
        public long endDateTimestamp;

        /**
         * Lets callers build an interval directly from two timestamps.
         */
        public _Data_filled_time(long startDateTimestamp, long endDateTimestamp) {
            this.startDateTimestamp = startDateTimestamp;
            this.endDateTimestamp = endDateTimestamp;
        }

        /**
         * No-argument constructor that Gson can use to create instances while parsing filled-time
         * replies.
         */
        public _Data_filled_time(){}
    }
}
