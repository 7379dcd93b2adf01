/*
 * Fetches the talks of a conference map from a web service, marks the ones found in the logged-in
 * user's schedule as starred, and groups them by day; it also creates, updates and deletes events
 * with GET requests. A read runs from getEventsForMapWithStarred to a schedule lookup, then to
 * getProgram, convertToProgramFormat and getKey. getProgram saves each converted result in
 * CacheUtils under the key (userID, mapID, returnOnlyStarred). The cache-aware entry points first
 * deliver stored data from CacheUtils or LocalPersistence, then take the network path, so a
 * listener can receive a cached result followed by a fresh one. Network results come back through
 * RestJsonCall listeners, not return values.
 */
package com.caldarel.conferences.modules_extensions;

import android.content.Context;
import android.util.Log;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.cache.CacheUtils;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSSchedule;
import com.caldarel.conferences.persistence.LocalPersistence;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static com.caldarel.statics.access.CommonAuxiliary.$;

public class WSEvent {
    /**
     * Base address that every endpoint path below is appended to, e.g. "map", "mapPrivate",
     * "delete", "newAndMapPoint" and "update".
     */
    static final private String _URL = "https://ws.conferences.example/event/";

    private static final String TAG = "WSEvent";

    /**
     * When the $ check accepts user and someone is logged in, the user's schedule for the map is
     * loaded first and passed to getProgram, so matching talks come back starred. Otherwise
     * getProgram gets userID -1, a null token and an empty schedule, so no talk is starred. With
     * returnOnlyStarred set, that means an empty result.
     */
    public static void getEventsForMapWithStarred(final Context context, LoginServiceImpl user, final int mapID, final boolean returnOnlyStarred, final RestJsonCall.CommunicationListener external){
        if($(user) && user.isSomeoneLogged()){
            WSSchedule.getUserScheduleForMap_w_cache(context, user.getUserId(), user.getToken(), mapID, new RestJsonCall.SimpleCommunicationListener(external) {
                @Override public void onCommunicationStarted() { }
                @Override public void onSuccess(Object response) {
                    // The entries are copied into a new ArrayList because getProgram and
                    // convertToProgramFormat take an ArrayList, while the response is only cast to
                    // List.
                    ArrayList<WSSchedule._ScheduleEntry> scheduleIds = new ArrayList<>();
                    List<WSSchedule._ScheduleEntry> res = (List<WSSchedule._ScheduleEntry>) response;
                    Iterator it = res.iterator();
                    while(it.hasNext()){
                        WSSchedule._ScheduleEntry sch = (WSSchedule._ScheduleEntry) it.next();
                        scheduleIds.add(sch);
                    }
                    Log.w(TAG, "schedule:"+scheduleIds);
                    getProgram(context, mapID, user.getUserId(), user.getToken(), returnOnlyStarred, scheduleIds, external);
                }
            });
        }
        else{//if not logged - cant get Schedule, so the result will be the same as working offline.
            getProgram(context, mapID, -1, null, returnOnlyStarred, new ArrayList<WSSchedule._ScheduleEntry>(), external);
        }
    }

    /**
     * The cache key is built from userID, mapID and returnOnlyStarred as strings. For example,
     * user 7 on map 3 with starred-only gives {"7","3","true"}, and a logged-out user gives
     * {"-1","3","true"}. getProgram saves under the same key, so the two must stay in step. On a
     * cache hit the listener gets the cached map with setFromCache(true), and loadWS then delivers
     * the network result with setFromCache(false), so onSuccess can run twice. On a cache error
     * only the network result arrives.
     */
    public static void getEventsForMapWithStarred_w_cache(final Context context, LoginServiceImpl user, final int mapID, final boolean returnOnlyStarred, final RestJsonCall.SimpleCommunicationListener external){
        int userID = $(user) && LoginAux.isSomeoneLogged(context)?user.getUserId():-1;
        final LoginServiceImpl finalUser = user;
        CacheUtils.load_async(context, CacheUtils.WS_ID.EVENT_MAP_AND_SCHEDULE, new String[]{userID+"", mapID+"", returnOnlyStarred+""}, new CacheUtils.Callback(){
            @Override public void onError() {
                Log.v(TAG, "#programSS cache onError");
                loadWS();
            }
            @Override public void onActionStart() { if($(external))external.onCommunicationStarted(); }
            @Override public void onActionFinished(Object json) {
                if($(external)) {
                    Log.i(TAG, "#programSS cache onSuccess");
                    external.setFromCache(true);
                    Type typeOfMap = new TypeToken<Map<String, List<WSMap._Data_program>>>() {}.getType();
                    // The cached JSON is the grouped day map that getProgram serialised, so it is
                    // parsed back with the same Map<String, List<_Data_program>> type.
                    Map<String, List<WSMap._Data_program>> res = CacheUtils.GSON().fromJson(json.toString(), typeOfMap);
                    external.onSuccess(res);
                } else Log.v(TAG, "#programSS cache onSuccess but NO LISTENER. Cached="+json);
                // The refresh runs even after a cache hit, so cached data is always followed by a
                // server request.
                loadWS();
            }
            public void loadWS() {
                getEventsForMapWithStarred(context, finalUser, mapID, returnOnlyStarred, new RestJsonCall.SimpleCommunicationListener(external) {
                    @Override public void onCommunicationStarted() {}
                    @Override public void onSuccess(Object response) {if($(external)){external.setFromCache(false);external.onSuccess(response);}}
                    @Override public void onFailure() {if($(external)){external.setFromCache(false);external.onFailure();}}});
            }
        });
    }
    /**
     * Unlike getEventsForMapWithStarred_useCacheMaybe, a stored program counts as a hit only when
     * it has at least one day. After a hit, getProgram runs again with a null listener so the
     * server result is only saved, not delivered.
     */
    private static void getProgram_w_cache(final Context context, final int userID, final int mapID, final String token, final boolean returnOnlyStarred, final ArrayList<WSSchedule._ScheduleEntry> scheduleIds, final RestJsonCall.CommunicationListener listener) {
        new Thread(new Runnable() {
            @Override public void run() {
                Map<String, List<WSMap._Data_program>> res = LocalPersistence.loadProgram(context, mapID, returnOnlyStarred, userID);
                if($(res, listener) && res.size()>0){
                    listener.onSuccess(res);
                    getProgram(context, mapID, userID, token, returnOnlyStarred, scheduleIds, null); //refresh data from server without listener
                } else{ //  no data in cache - load from server and listen on result.
                    getProgram(context, mapID, userID, token, returnOnlyStarred, scheduleIds, listener);
                }
            }
        }).start();
    }

    //WEB SERVICES CALLS
    //Load Talks from program or from Schedule
    //the result is Map<String, List<WSMap._Data_program>>, grouped by day
    public static void getProgram(final Context context, final int mapID, final int userID, String token, final boolean returnOnlyStarred, final ArrayList<WSSchedule._ScheduleEntry> scheduleIds, final RestJsonCall.CommunicationListener listener) {
        // The public "map" endpoint is used unless userID is positive and the token passes the $
        // check. userID is added as a parameter in both cases, though only the private URL
        // template has a :userID: placeholder.
        String url = _URL + "map?mapID=:mapID:";
        if(userID>0 && $(token)){ // if userID and token are present
            url = _URL + "mapPrivate?mapID=:mapID:&userID=:userID:&token=:token:";
        }
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.addParameter("userID", userID);
        if($(token)) ws.addParameter("token", token);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override
            public void onSuccess(Object response) {
                // The response is parsed as a flat list of _Data_tmp items and then converted to
                // the grouped day map. That map is saved in the cache before being passed to the
                // base listener's onSuccess, so later cached reads see the same shape.
                Log.v(TAG, "#program onsuccess, for map "+mapID+", user "+userID);
                Type typeOfMap = new TypeToken<List<WSMap._Data_tmp>>(){}.getType();
                List<WSMap._Data_tmp> res = CacheUtils.GSON().fromJson(response.toString(), typeOfMap);

                Log.v(TAG, "#program before processing:  "+res);
                Map<String, List<WSMap._Data_program>> afterRes = convertToProgramFormat(returnOnlyStarred, scheduleIds, res);
                Log.v(TAG, "#program after processing:  "+afterRes);

                CacheUtils.save_async(context, CacheUtils.WS_ID.EVENT_MAP_AND_SCHEDULE, new String[]{userID+"", mapID+"", returnOnlyStarred+""}, CacheUtils.GSON().toJson(afterRes), null);
                super.onSuccess(afterRes);
            }
        });
    }
    /**
     * Sends the user's id and token with the map and gMarkID. The raw server response goes
     * straight to the caller's listener without parsing.
     */
    public static void deleteEvent(final Context context, final LoginServiceImpl user, final int mapID, final int gMarkID, final RestJsonCall.CommunicationListener listener){
        String url = _URL + "delete?userID=:userID:&token=:token:&mapID=:mapID:&gMarkID=:gMarkID:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("mapID", mapID);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("token", user.getToken());
        ws.addParameter("gMarkID", gMarkID);

        ws.callAsync(RestJsonCall.METHOD.GET, listener);
    }

    public static void addEventAndMapPoint(final Context context, final LoginServiceImpl user, final int mapID, String title, String description, final Date startDate, String label, List<WSMap._Data_speaker_basic> speakers, final Date endDate, String presentationURL, String articleURL, String eventLocation, final RestJsonCall.CommunicationListener listener){
        String url = _URL + "newAndMapPoint?userID=:userID:&token=:token:&mapID=:mapID:&startDate=:startDate:&endDate=:endDate:&label=:label:&speakers=:speakers:&title=:title:&description=:description:&presentationURL=:presentationURL:&articleURL=:articleURL:&eventLocation=:eventLocation:";
        // Dates are sent as text such as "2024-03-01 09:30:00", formatted with the default time
        // zone of SimpleDateFormat.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("token", user.getToken());
        ws.addParameter("mapID", mapID);
        // Every optional value that fails the $ check is sent as an empty string. speakers is sent
        // as "[]" when it is missing or empty, and as a Gson JSON array otherwise.
        ws.addParameter("startDate", $(startDate)?format.format(startDate):"");
        ws.addParameter("endDate", $(endDate)?format.format(endDate):"");
        ws.addParameter("label", !$(label)?"":label);
        ws.addParameter("speakers", !$(speakers) || speakers.size()<=0?"[]":new Gson().toJson(speakers));
        ws.addParameter("title", !$(title)?"":title);
        ws.addParameter("description", !$(description)?"":description);
        ws.addParameter("presentationURL", !$(presentationURL)?"":presentationURL);
        ws.addParameter("articleURL", !$(articleURL)?"":articleURL);
        ws.addParameter("eventLocation", !$(eventLocation)?"":eventLocation);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override public void onSuccess(Object response) {
                try {
                    // A successful reply is parsed into the ids of the new event and map point. If
                    // parsing throws, the listener gets onFailure instead of onSuccess.
                    _Data_talk_added res = new Gson().fromJson(response.toString(), _Data_talk_added.class);
                    super.onSuccess(res);
                } catch (Exception e) { e.printStackTrace();super.onFailure(); }
            }
        });
    }

    /**
     * startDate and endDate are passed to format.format with no $ check, and speakers is
     * serialised as given, so callers must supply all three. Text fields still default to empty
     * strings, as in addEventAndMapPoint.
     */
    public static void update(final Context context, final LoginServiceImpl user, final int gMarkID, final int mapPointID, String title, String description, final Date startDate, String label, List<WSMap._Data_speaker_basic> speakers, final Date endDate, String presentationURL, String articleURL, String eventLocation, final RestJsonCall.CommunicationListener listener){
        String url = _URL + "update?userID=:userID:&token=:token:&gMarkID=:gMarkID:&mapPointID=:mapPointID:&startDate=:startDate:&endDate=:endDate:&label=:label:&speakers=:speakers:&title=:title:&description=:description:&presentationURL=:presentationURL:&articleURL=:articleURL:&eventLocation=:eventLocation:";
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", user.getUserId());
        ws.addParameter("token", user.getToken());
        ws.addParameter("gMarkID", gMarkID);
        ws.addParameter("mapPointID", mapPointID);
        ws.addParameter("startDate", format.format(startDate));
        ws.addParameter("endDate", format.format(endDate));
        ws.addParameter("label", !$(label)?"":label);
        ws.addParameter("speakers", new Gson().toJson(speakers));
        ws.addParameter("title", !$(title)?"":title);
        ws.addParameter("description", !$(description)?"":description);
        ws.addParameter("presentationURL", !$(presentationURL)?"":presentationURL);
        ws.addParameter("articleURL", !$(articleURL)?"":articleURL);
        ws.addParameter("eventLocation", !$(eventLocation)?"":eventLocation);

        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener) {
            @Override public void onSuccess(Object response) {
                super.onSuccess(response);
            }
        });
    }


    /**
     * Groups talks that are already in program form by getKey day label. Empty or missing labels
     * are overwritten with "no title" on the caller's objects themselves. Each day's list is then
     * sorted by _Data_program's own ordering.
     */
    public static Map<String, List<WSMap._Data_program>> convertToProgramFormat(List<WSMap._Data_program> res){
        // TreeMap orders the days by comparing their label strings, so "01st Mar" sorts before
        // "02nd Jan".
        Map<String, List<WSMap._Data_program>> afterRes= new TreeMap<>();

        Log.v(TAG, "map has "+res.size()+" results");
        for(WSMap._Data_program talk : res) {
            if(!$(talk.labelEvent) || talk.labelEvent.length()==0)
                talk.labelEvent = "no title";

            String key = getKey(talk.startEvent); //format: day with suffix and month, e.g. 01st Jan
            List<WSMap._Data_program> day = afterRes.get(key);
            if(!$(day)){
                day = new ArrayList<>();
                afterRes.put(key, day);
            }
            day.add(talk);
        }
        Log.v(TAG, "Sorting...");
        for(Map.Entry<String, List<WSMap._Data_program>> e : afterRes.entrySet())
            Collections.sort(e.getValue());
        Log.v(TAG, "DONE");
        return afterRes;

    }
    /**
     * Rows whose value is not "program" are dropped. The rest are marked starred or not, filtered
     * when returnOnlyStarred is set, copied with _Data_program.from and grouped by day. The
     * starred flags and default titles are written onto the input _Data_tmp objects before the
     * copy.
     */
    public static Map<String, List<WSMap._Data_program>> convertToProgramFormat(boolean returnOnlyStarred, ArrayList<WSSchedule._ScheduleEntry> scheduleIds, List<WSMap._Data_tmp> res){
        Map<String, List<WSMap._Data_program>> afterRes= new TreeMap<>();

        Log.v(TAG, "map has "+res.size()+" results");
        for(WSMap._Data_tmp talk : res) {
            if(!$(talk.labelEvent) || talk.labelEvent.length()==0)
                talk.labelEvent = "no title";

            Log.i(TAG, "processing " + talk.mapPointID + "(" + talk.value + "-" + talk.labelEvent+")");
            if(!"program".equals(talk.value)) {
                Log.w(TAG, "type is not program. skipped");
                continue;
            }
            // The lookup depends on _ScheduleEntry equality matching a dummy built from mapPointID
            // alone. The matched entry's id is kept as starredId.
            int index = scheduleIds.indexOf(WSSchedule._ScheduleEntry.dummy(talk.mapPointID));
            if (index >= 0) { // if starred id , insert true and userScheduleId
                talk.starred = true;
                talk.starredId = scheduleIds.get(index).id;
            } else {
                talk.starred = false;
            }
            Log.i(TAG, "is starred? "+talk.starred);
            if(returnOnlyStarred && !talk.starred) continue;

            // Talks without a start date all fall under the single key "no date".
            String key = getKey(talk.startEvent); //format: day with suffix and month, e.g. 01st Jan
            List<WSMap._Data_program> day = afterRes.get(key);
            if(!$(day)){
                day = new ArrayList<>();
                afterRes.put(key, day);
            }
            WSMap._Data_program from = WSMap._Data_program.from(talk);
            day.add(from);
        }
        Log.v(TAG, "Sorting...");
        for(Map.Entry<String, List<WSMap._Data_program>> e : afterRes.entrySet())
            Collections.sort(e.getValue());
        Log.v(TAG, "DONE");
        return afterRes;

    }
    /**
     * Turns a date into a label such as "01st Mar". dformat first gives "01-Mar", then the dash is
     * replaced by the suffix for day 1 and a space. Day 12 gives "12th Mar" and day 22 gives "22nd
     * Mar". The month name is always English because of Locale.US.
     */
    public static String getKey(Date startEvent){
        String s;
        if(!$(startEvent))
            s = "no date";
        else {
            Calendar c = Calendar.getInstance();
            c.setTime(startEvent);
            SimpleDateFormat dformat = new SimpleDateFormat("dd-MMM", Locale.US);
            String str = dformat.format(startEvent);
            s = str.replace("-", getDayOfMonthSuffix(c.get(Calendar.DAY_OF_MONTH)) + " ");
        }
        return s;
    }
    /**
     * 11, 12 and 13 are checked first because they take "th" despite ending in 1, 2 or 3. For
     * other days the last digit decides: 21 gives "st", 23 gives "rd", 31 gives "st" and 20 gives
     * "th".
     */
    private static String getDayOfMonthSuffix(final int n) {
        final String  s;
        if (n >= 11 && n <= 13) {
            s = "th";
        } else {
            switch (n % 10) {
                case 1:  s = "st";break;
                case 2:  s = "nd";break;
                case 3:  s = "rd";break;
                default: s = "th";break;
            }
        }
        return s;
    }

    /**
     * Filled by Gson from the reply of addEventAndMapPoint with the ids the server gave the new
     * event and its map point.
     */
    public class _Data_talk_added{
        public int gMarkID;
        public int mapPointID;

    }

    /**
     * The class is only used through its static methods.
     */
    private WSEvent() {
    }
    /**
     * Runs on a new thread, so the listener is called off the caller's thread. If LocalPersistence
     * returns a program and listener passes the $ check, the stored data is delivered at once,
     * even when it is empty. getEventsForMapWithStarred then runs with a null listener to refresh
     * from the server; otherwise the listener waits for the server result.
     */
    public static void getEventsForMapWithStarred_useCacheMaybe(final Context context, final LoginServiceImpl user, final int mapID, final boolean returnOnlyStarred, final RestJsonCall.CommunicationListener listener){
        new Thread(new Runnable() {
            @Override public void run() {
                Map<String, List<WSMap._Data_program>> res = LocalPersistence.loadProgram(context, mapID, returnOnlyStarred, user.getUserId());
                if($(res, listener)){
                    listener.onSuccess(res);
                    getEventsForMapWithStarred(context, user, mapID, returnOnlyStarred, null); //refresh data from server - with no need for listener
                } else{ //  no data in cache - load from server and listen on result.
                    getEventsForMapWithStarred(context, user, mapID, returnOnlyStarred, listener);
                }
            }
        }).start();
    }
}
