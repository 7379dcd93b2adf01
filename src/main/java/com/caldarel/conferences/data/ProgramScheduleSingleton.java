/*
 * Keeps one process-wide cache of a conference program, with talks grouped by day key, and of the
 * user's meetings grouped the same way, and merges both into per-day lists sorted by start time.
 * getInstance builds the singleton, whose constructor starts an asynchronous refresh. That refresh
 * first asks whether the user bought the map, then fetches events with or without the login
 * service and stores them in program before notifying the listener. Until that callback runs,
 * program is null, so findItem and getProgram, which dereference it, need a loaded instance.
 * Meetings are filled separately by preloadMeetings or setMeetingsFromDictionary and must be
 * present before addMeeting or udpateMeeting run.
 */
package com.caldarel.conferences.data;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSMap.ProgramScheduleImpl;
import com.caldarel.access.services.WSMap._Data_bought;
import com.caldarel.access.services.WSMap._Data_program;
import com.caldarel.access.services.WSMeetings;
import com.caldarel.access.services.WSMeetings._Data_meeting;
import com.caldarel.access.services.WSProceedings;
import com.caldarel.access.services.WSSchedule;
import com.caldarel.access.services.WSSchedule._Data;
import com.caldarel.conferences.modules_extensions.WSEvent;
import com.caldarel.statics.access.CallbackSimple;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.caldarel.statics.access.CommonAuxiliary.$;

public class ProgramScheduleSingleton {

    private static final String TAG = "ProgrSchedSingl";

    /**
     * Talks keyed by the day string that WSEvent.getKey makes from a start date; null until the
     * first refresh succeeds, and replaced wholesale by each later refresh.
     */
    private Map<String,List<_Data_program>> program;
    /**
     * Keyed the same way as program, from each meeting's start timestamp in seconds; null until
     * setMeetingsFromDictionary runs.
     */
    private Map<String,List<_Data_meeting>> meetings;

    private int mapID = -1;

    private static ProgramScheduleSingleton instance = null;

    /**
     * mapID is stored before refresh so the asynchronous bought check and event fetch use it; the
     * constructor returns before any data arrives.
     */
    private ProgramScheduleSingleton(Context c, int mapID, RestJsonCall.SimpleCommunicationListener wsListener) {
        Log.i(TAG, "#programSS initializing ProgramScheduleSingleton");
        this.mapID = mapID;
        refresh(c.getApplicationContext(), wsListener);
    }

    public static ProgramScheduleSingleton getInstance(Context c, int mapID, RestJsonCall.SimpleCommunicationListener wsListener) {
        c = c.getApplicationContext();
        return getInstance(c, mapID, wsListener, false);
    }

    /**
     * Rebuilds the singleton when none exists, the map differs, or the cached program fails the $
     * check. Otherwise it reloads when asked, or hands the cached program straight to the listener
     * on the caller's thread.
     */
    public static ProgramScheduleSingleton getInstance(Context c, int mapID, RestJsonCall.SimpleCommunicationListener wsListener, boolean always_reload) {
        c = c.getApplicationContext();
        if (instance==null || instance.mapID!=mapID || !$(instance.program)) {
            instance = new ProgramScheduleSingleton(c, mapID, wsListener);
        } else if (always_reload) {
            instance.refresh(c, wsListener);
        } else {
            if ($(wsListener)) {
                wsListener.onSuccess(instance.program);
            }
        }

        return instance;
    }

    /**
     * Same decision as getInstance, but on the cached path the listener receives the singleton
     * itself rather than the program map, while a rebuild or reload still delivers whatever
     * _refresh forwards.
     */
    public static ProgramScheduleSingleton getInstanceG(Context c, int mapID, RestJsonCall.SimpleCommunicationListener wsListener, boolean always_reload) {
        c = c.getApplicationContext();
        if (instance==null || instance.mapID!=mapID || !$(instance.program)) {
            instance = new ProgramScheduleSingleton(c, mapID, wsListener);
        } else if (always_reload) {
            instance.refresh(c, wsListener);
        } else {
            if ($(wsListener)) {
                wsListener.onSuccess(instance);
            }
        }

        return instance;
    }

    /**
     * The talk must exist under this day key and mapPointID. The local flag changes first, then
     * the server is told with no listener, so no result comes back.
     */
    public void removeFromSchedule_byMapPointID(Context c, String key, int mapPointID) {
        findItem(key, mapPointID).starred = false;

        LoginServiceImpl login = LoginAux.getLoginService(c);
        WSSchedule.removeScheduleEntryByMapPointID(c.getApplicationContext(), login.getUserId(), login.getToken(), mapPointID, null);
    }

    /**
     * Marks the talk starred locally, then sends a schedule entry built from it; the item must
     * exist under key and mapPointID.
     */
    public void addToSchedule(Context c, String key, int mapPointID) {
        _Data_program item = findItem(key, mapPointID);
        item.starred = true;
        LoginServiceImpl login = LoginAux.getLoginService(c);
        WSSchedule.addScheduleEntry(c.getApplicationContext(), login.getUserId(), login.getToken(), _Data.fromProgram(item), false, null);
    }

    /**
     * Files the talk under the day of its start date and creates that day's list on first use;
     * does nothing before the program has loaded.
     */
    public void addTalk(_Data_program talk) {
        if ($(program)) {
            String key = WSEvent.getKey(talk.startEvent);
            if (!program.containsKey(key)) {
                program.put(key, new ArrayList<_Data_program>());
            }
            program.get(key).add(talk);
        }
    }

    /**
     * Removes the old talk from the day of its own start date, then files the new one by its date,
     * so a changed start moves the talk to another day. Removal goes through List.remove and so
     * depends on the equals of _Data_program.
     */
    public void replace(_Data_program talkOld, _Data_program talk) {
        if ($(program)) {
            String oldKey = WSEvent.getKey(talkOld.startEvent);
            if (program.containsKey(oldKey)) {
                program.get(oldKey).remove(talkOld);
            }
            addTalk(talk);
        }
    }


    public void removeTalk(_Data_program talk) {
        if ($(program)) {
            String key = WSEvent.getKey(talk.startEvent);
            if (program.containsKey(key)) {
                program.get(key).remove(talk);
            }
        }
    }

    /**
     * Scans one day's list and returns the first talk with this mapPointID, or null when the day
     * or the talk is missing.
     */
    public _Data_program findItem(String key, int mapPointID) {
        Log.v(TAG, "findItem key=" + key + " mapPointID=" + mapPointID);
        List<_Data_program> day = program.get(key);
        if ($(day)) {
            for (_Data_program data_program : day) {
                if (data_program.mapPointID == mapPointID) {
                    return data_program;
                }
            }
        }
        return null;
    }

    /**
     * Tries the days in the map's key order and returns the first match, so for an ID repeated
     * across days, which talk is returned depends on that order.
     */
    public _Data_program findItem(int mapPointID) {
        for (String key : program.keySet()) {
            _Data_program data_program = findItem(key, mapPointID);
            if ($(data_program)) return data_program;
        }
        return null;
    }

    /**
     * Static form of findItem(int) for a program map held outside the singleton, such as one
     * delivered to a listener.
     */
    public static _Data_program findItem(Map<String, List<_Data_program>> program, int mapPointID) {
        for (String key : program.keySet()) {
            List<_Data_program> day = program.get(key);
            if ($(day)) {
                for (_Data_program data_program : day) {
                    if (data_program.mapPointID == mapPointID) {
                        return data_program;
                    }
                }
            }
        }
        return null;
    }

    public Map<String,List<_Data_program>> getLastProgram() {
        return this.program;
    }

    public void refresh(Context c, RestJsonCall.SimpleCommunicationListener wsListener) {
        // Only a weak reference to the application context is captured, so the callbacks skip the
        // reload once that context has been collected.
        WeakReference<Context> w_context = new WeakReference<Context>(c.getApplicationContext());
        LoginServiceImpl login = LoginAux.getLoginService(c);
        // refreshing

        Log.v(TAG, "#programSS before #refreshing");

        if ($(login)) {
            WSMap.isMapBought_w_cache(c, true, this.mapID, login.getUserId(), login.getToken(), new RestJsonCall.SimpleCommunicationListener(wsListener) {
                @Override
                public void onSuccess(Object response) {
                    Context context = w_context.get();
                    if (context != null) {
                        _Data_bought b = (_Data_bought) response;
                        _refresh(context, wsListener, b.bought);
                    }
                }

                @Override
                public void onFailure() {
                    Context context = w_context.get();
                    if (context != null)
                        _refresh(context, wsListener, false);
                }
            });
        } else {
            _refresh(c, wsListener, false);
        }
    }

    private void _refresh(Context c, RestJsonCall.SimpleCommunicationListener wsListener, boolean map_bought) {
        LoginServiceImpl loginService = LoginAux.getLoginService(c);

        // The login service is passed only when the map is bought; otherwise null is passed.
        WSEvent.getEventsForMapWithStarred_w_cache(c, !map_bought ? null : loginService, mapID, false, new RestJsonCall.SimpleCommunicationListener(wsListener) {
            @Override
            public void onSuccess(Object response) {
                // Stores the new map before forwarding, so a listener that reads getLastProgram
                // sees fresh data.
                program = (Map<String, List<_Data_program>>) response;
                super.onSuccess(response);
            }

            @Override
            public void onFailure() {
                super.onFailure();
            }


        });
    }

    /**
     * Runs on a new thread and calls the callback from that thread, so UI work inside the callback
     * must be posted to the main thread. Talks whose URL is null, empty or the NoArticle marker
     * are skipped, and each entry gets id -1.
     */
    public static void getAllPapers(final Map<String, List<_Data_program>> program, final CallbackSimple callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<WSProceedings._Data> articles = new ArrayList<WSProceedings._Data>();
                Collection<List<_Data_program>> values = program.values();
                for(List<_Data_program> value : values) {
                    for(_Data_program talk : value) {
                        if($(talk.articleURL) && talk.articleURL.length()>0 && !talk.articleURL.equals("NoArticle")) {
                            WSProceedings._Data art = new WSProceedings._Data();
                            art.id =-1;
                            art.name = talk.title;
                            art.url = talk.articleURL;
                            articles.add(art);
                        }
                    }
                }
                callback.onSuccess(articles);
            }
        }).start();
    }
    /**
     * Works like getAllPapers but reads presentation URLs and skips the NoPresentation marker.
     */
    public static void getAllPresentations(final Map<String, List<_Data_program>> program, final CallbackSimple callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<WSProceedings._Data> presentations = new ArrayList<WSProceedings._Data>();
                Collection<List<_Data_program>> values = program.values();
                for(List<_Data_program> value : values) {
                    for(_Data_program talk : value) {
                        if($(talk.presentationURL) && talk.presentationURL.length()>0 && !talk.presentationURL.equals("NoPresentation")) {
                            WSProceedings._Data presentation = new WSProceedings._Data();
                            presentation.id =-1;
                            presentation.name = talk.title;
                            presentation.url = talk.presentationURL;
                            presentations.add(presentation);
                        }
                    }
                }
                callback.onSuccess(presentations);
            }
        }).start();
    }

    /**
     * Relies on each talk's isNow; results follow the map's iteration order.
     */
    public static List<_Data_program> getHappeningNow(Map<String, List<_Data_program>> program) {
        List<_Data_program> listNow = new ArrayList<_Data_program>();

        for (List<_Data_program> day : program.values()) {
            for (_Data_program talk : day) {
                if(talk.isNow()){
                    listNow.add(talk);
                }
            }
        }

        return listNow;
    }

    /**
     * Empties the shared map before dropping it, so a caller still holding it from getLastProgram
     * sees an empty map; the next getInstance then rebuilds.
     */
    public static void clear() {
        if (instance!=null) {
            if (instance.program != null) instance.program.clear();
            instance.program = null;
            instance.mapID = -1;
            instance = null;
        }
    }

    /**************************************** MEETINGS *************************************/

    public static boolean isMeetingsFeatureActive(Context context)
    {
        // Feature flag read from the default shared preferences; a missing value means off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("meetingsActive", false);
    }

    /**
     * Returns null before the first getInstance and after clear.
     */
    public static ProgramScheduleSingleton getInstance()
    {
        return instance;
    }

    public void preloadMeetings(Context context)
    {
        preloadMeetings(context, null);
    }

    public void preloadMeetings(Context context, final RestJsonCall.SimpleCommunicationListener listener)
    {
        // With the feature off, the listener gets success with null at once and meetings stay
        // unchanged.
        if (!isMeetingsFeatureActive(context)) {
            if (listener != null) {
                listener.onSuccess(null);
            }

            return;
        }

        Log.v(TAG, "#MEET ########################### PRELOAD MEETINGS #####################");

        // Uses the singleton's mapID and the logged-in user's ID.
        WSMeetings.getMeetingsForUser(LoginAux.getLoginService(context).getUserId(), instance.mapID, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);

                // Meetings are replaced before the caller is notified, so the listener can read
                // getMeetings.
                setMeetingsFromDictionary((List<_Data_meeting>) response);

                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();

                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
    }

    /**
     * Returns the first meeting in which the user is either participant, or null. When there are
     * several, which one comes first depends on the map's iteration order.
     */
    public _Data_meeting meetingForUser(int userID)
    {
        if (meetings != null) {
            Iterator<Map.Entry<String, List<_Data_meeting>>> i = meetings.entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry<String, List<_Data_meeting>> pair = i.next();

                List<_Data_meeting> meetingsDay = pair.getValue();

                for (_Data_meeting data_meeting : meetingsDay)
                {
                    int user1ID = data_meeting.user1ID;
                    int user2ID = data_meeting.user2ID;

                    if (user1ID == userID || user2ID == userID) {
                        return data_meeting;
                    }
                }
            }

            return null;
        }

        return null;
    }

    public void setMeetingsFromDictionary(List<_Data_meeting> json)
    {
        Log.v(TAG, "#MEET SET MEETINGS: " + new Gson().toJson(json));

        // A fresh map is built and assigned at the end, so earlier meetings are replaced wholly,
        // not merged.
        Map<String,List<_Data_meeting>> tabs = new HashMap<String,List<_Data_meeting>>();

        for (_Data_meeting key_data_meeting: json) {

            // The timestamp is in seconds. Casting to long before multiplying avoids int overflow,
            // e.g. 1,700,000,000 × 1000 is far beyond 2,147,483,647.
            String tab = WSEvent.getKey(new Date ((long) key_data_meeting.startDateTimestamp * 1000L));
            List<_Data_meeting> day = tabs.get(tab);
            if (day == null) {
                day = new ArrayList<_Data_meeting>();
                tabs.put(tab, day);
            }

            day.add(key_data_meeting);
        }

        Log.v(TAG, "#MEET SET MEETINGS: " + new Gson().toJson(tabs));

        meetings = tabs;
    }

    /**
     * Sets the status on every meeting with this ID on every day, not just the first one; meetings
     * must already be set.
     */
    public void udpateMeeting(int meetingID, int status)
    {
        Iterator<Map.Entry<String, List<_Data_meeting>>> i = meetings.entrySet().iterator();

        // Iterate over meetingsDay
        while(i.hasNext()) {
            Map.Entry<String, List<_Data_meeting>> pair = i.next();

            List<_Data_meeting> meetingsDay = pair.getValue();

            for (_Data_meeting data_meeting : meetingsDay)
            {
                int thisMeetingID = data_meeting.id;

                if (meetingID == thisMeetingID) {
                    data_meeting.status = status;
                }
            }


        }

    }

    /**
     * Files the meeting under its start day as setMeetingsFromDictionary does; meetings must be
     * non-null, so this runs after a preload.
     */
    public void addMeeting(_Data_meeting meeting)
    {
        String tab = WSEvent.getKey(new Date ((long) meeting.startDateTimestamp * 1000L));
        List<_Data_meeting> day = meetings.get(tab);
        if (day == null) {
            day = new ArrayList<_Data_meeting>();
            meetings.put(tab, day);
        }

        day.add(meeting);
    }

    public Map<String,List<_Data_meeting>> getMeetings()
    {
        return meetings;
    }

    /**
     * The result has a new map and new per-day lists, but the talk and meeting objects are shared
     * with the cache. Reordering the result leaves program alone, while editing an item changes
     * the cached one.
     */
    public Map<String, List<ProgramScheduleImpl>> getProgram(Context c, boolean addMeetings, boolean starredOnly) {

        Map<String,List<_Data_program>> json = program;

        Map<String,List<ProgramScheduleImpl>> newJson = new HashMap<String,List<ProgramScheduleImpl>>();

        Iterator<Map.Entry<String, List<_Data_program>>> i = json.entrySet().iterator();
        while(i.hasNext()) {
            Map.Entry<String, List<_Data_program>> pair = i.next();

            List<_Data_program> jsonDay = pair.getValue();
            List<ProgramScheduleImpl> newJsonDay = new ArrayList<ProgramScheduleImpl>();

            for (_Data_program talk : jsonDay) {

                boolean starredValue = talk.starred;
                if (!starredValue && starredOnly) { // NOT_STARRED and starred_only => ignore
                    continue;
                }

                newJsonDay.add(talk);

            }

            // A day stays in the result even when filtering leaves it empty.
            newJson.put(pair.getKey(), newJsonDay);

        }

        // merging with meetings

        if (meetings != null) {
            Iterator<Map.Entry<String, List<_Data_meeting>>> i2 = meetings.entrySet().iterator();
            while(i2.hasNext()) {
                Map.Entry<String, List<_Data_meeting>> pair = i2.next();

                List<ProgramScheduleImpl> newJsonDay = newJson.get(pair.getKey());

                // Every meeting day gets an entry even when meetings are not added, so such days
                // appear as empty lists.
                if (newJsonDay == null) {
                    newJsonDay = new ArrayList<ProgramScheduleImpl>();
                }

                // Meetings are appended only when the preference is on and addMeetings is set;
                // they land after that day's talks, ahead of sorting.
                if (isMeetingsFeatureActive(c) && addMeetings && meetings != null && meetings.containsKey(pair.getKey())) {
                    for (_Data_meeting meet : meetings.get(pair.getKey())) {
                        newJsonDay.add(meet);
                    }
                }

                newJson.put(pair.getKey(), newJsonDay);

            }
        }

        for (Map.Entry<String, List<ProgramScheduleImpl>> pair : newJson.entrySet()) {
            List<ProgramScheduleImpl> newJsonDay = newJson.get(pair.getKey());
            // sort the list by date
            Collections.sort(newJsonDay, new Comparator<ProgramScheduleImpl>() {
                @Override
                public int compare(ProgramScheduleImpl lhs, ProgramScheduleImpl rhs) {
                    Date d1;
                    Date d2;

                    // meeting timestamps are in seconds
                    if (lhs instanceof _Data_meeting) {
                        d1 = new Date((long) ((_Data_meeting) lhs).startDateTimestamp * 1000L);
                    } else {
                        d1 = ((_Data_program) lhs).startEvent;
                    }

                    if (rhs instanceof _Data_meeting) {
                        d2 = new Date((long) ((_Data_meeting) rhs).startDateTimestamp * 1000L);
                    } else {
                        d2 = ((_Data_program) rhs).startEvent;
                    }


                    // A null start on either side compares as equal and is only logged, so the
                    // stable sort leaves that pair in place.
                    if (d1 != null && d2 != null) {
                        return d1.compareTo(d2);
                    } else {
                        Log.v(TAG, "SOMETHING IS NULL");
                    }

                    return 0;

                }
            });
        }

        return newJson;
    }
}
