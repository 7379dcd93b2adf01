/*
 * Lets the user propose a meeting with another user at an event map, or view and answer a meeting
 * that already exists. When the intent carries a "meeting" extra, that meeting is shown, with
 * accept/reject buttons if this user is the pending invitee. Otherwise loadData fires three or
 * four web calls whose callbacks fill shared fields and each start MergeEndpointDataIfFinished.
 * That task's onPreExecute gate lets the slot search run only once everything, including the
 * table-or-own-place choice, is known. The search fills freeSlotList, whose first slot is shown,
 * and the spinner picks others. Booking goes through WSMeetings, then the friend is notified over
 * the bound WSService.
 */
package com.caldarel.conferences;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSMeetings;
import com.caldarel.conferences.data.MeetingSlot;
import com.caldarel.conferences.data.ProgramScheduleSingleton;
import com.caldarel.socket.WSService;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class RequestMeetingActivity extends EZDrawerActivity {

    private static final String TAG = "RequestMeetingActivity";
    /**
     * Kept so anonymous listeners and runnables can pass the activity as a Context without writing
     * RequestMeetingActivity.this.
     */
    private final RequestMeetingActivity this_ = this;
    /**
     * Stays -1 when the intent has neither a meeting nor a "friendID" extra.
     */
    private int friendID;
    private String friendName;
    private String newMeetingPlace;

    private WSService myService;
    private TextView roomdesc;
    private TextView userMessage;
    private TextView changeRoom;
    private View loadingView;
    private TextView processingMessage;

    private View timezone;
    private TextView time;
    private TextView date;
    private TextView duration;

    private View changeDate;
    private Button confirmBt;

    private TextView messageTitle;
    private TextView messageSub;
    private TextView closeButton2;
    private TextView friendNameView;

    private Spinner spinner;

    private View acceptRejectButtonContainer;
    private boolean showAcceptRejectButtons;
    /**
     * Slot currently displayed by fillFreeSlotInfo; the confirm button books exactly this slot.
     */
    private MeetingSlot activeMeetingSlot;
    private View chatBt;
    /**
     * Server id of the meeting opened from the intent, used by the accept and refuse actions.
     */
    private int meetingToShowID;

    /**
     * Epoch seconds read from preferences, then moved to 08:00 UTC (start) and 21:00 UTC (end) of
     * their days in _init.
     */
    private long mapStartTimeinterval;
    private long mapEndTimeinterval;

    /**
     * Three states: null means the user has not yet chosen between a table and their own place
     * while the map has tables; true means book a table (Next); false means meet elsewhere.
     */
    private Boolean shouldUseEventTables;
    private Button nextBt;
    /**
     * Minimum length, in seconds, of a common gap: 0 in table mode, where each table's own slot
     * length is checked later, else 1800.
     */
    private int meetingTime;

    // helpers
    private Intent wsservice;
    private boolean isBound;
    private MeetingSlot meetingToShow;
    /**
     * Set once the search starts, so later callbacks or button clicks cannot run the search a
     * second time.
     */
    private boolean algorithmDidRun = false;

    /**
     * Busy times per table, keyed by the table id written as a decimal string, as the lookup in
     * doInBackground builds it.
     */
    private Map<String, List<WSMeetings._Data_filled_time>> tableFilledTimes;
    private List<WSMeetings._Data_tables> tableList;
    /**
     * First taken from a per-map cached preference, then overwritten once the tables response
     * arrives.
     */
    private Boolean mapHasTables;
    private List<MeetingSlot> commonFreeSlots;
    private List<WSMeetings._Data_filled_time> myFilledTimes;
    private List<WSMeetings._Data_filled_time> friendFilledTimes;
    /**
     * Thirty minutes expressed in seconds (1800), the same unit as every timestamp here.
     */
    private static final int DEFAULT_MEETING_TIME = 30 * 60;
    private static final int DEFAULT_START_MEETING_HOURS = 8;
    private static final int DEFAULT_END_MEETINGS_HOURS = 21; // 9pm

    /**
     * Bookable slots in the order they were found; the spinner's positions index straight into
     * this list.
     */
    private List<MeetingSlot> freeSlotList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_meeting);

        nextBt = (Button) findViewById(R.id.nextBt);
        roomdesc = (TextView) findViewById(R.id.roomdesc);
        changeRoom = (TextView) findViewById(R.id.changeRoom);
        loadingView = findViewById(R.id.loadingView);
        processingMessage = (TextView) findViewById(R.id.processingMessage);

        time = (TextView) findViewById(R.id.time);
        date = (TextView) findViewById(R.id.date);
        duration = (TextView) findViewById(R.id.duration);
        changeDate = findViewById(R.id.chooseDate);
        confirmBt = (Button) findViewById(R.id.confirmBt);
        messageTitle = (TextView) findViewById(R.id.messageTitle);
        messageSub = (TextView) findViewById(R.id.messageSub);
        closeButton2 = (TextView) findViewById(R.id.closeButton2);
        friendNameView = (TextView) findViewById(R.id.friendNameView);
        timezone = findViewById(R.id.timezone);
        spinner = (Spinner) findViewById(R.id.spinner);
        acceptRejectButtonContainer = findViewById(R.id.acceptRejectButtonContainer);
        userMessage = (TextView) findViewById(R.id.userMessage);
        chatBt = findViewById(R.id.chatBt);


        spinner.setOnItemSelectedListener(itemDidChageListener);
        // Runs after every view is bound, since _init fills friendNameView and may call
        // fillMeetingToShow.
        _init();
    }

    private void _init() {

        // Resetting to null forces the user's table-or-place choice before any table-mode search
        // can run.
        shouldUseEventTables = null;
        commonFreeSlots = new ArrayList<>();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this_);

        // -1 is used when the map bounds were never stored; setTimeForDate still turns it into a
        // time of day.
        mapStartTimeinterval = sharedPref.getLong("mapStartTimeinterval", -1);
        mapEndTimeinterval = sharedPref.getLong("mapEndTimeinterval", -1);

        mapStartTimeinterval = setTimeForDate(mapStartTimeinterval, DEFAULT_START_MEETING_HOURS, 0);
        mapEndTimeinterval = setTimeForDate(mapEndTimeinterval, DEFAULT_END_MEETINGS_HOURS, 0);

        Intent intent = getIntent();
        // With no meeting the screen searches for free slots; with one it only displays that
        // meeting.
        WSMeetings._Data_meeting meetingWithUser = (WSMeetings._Data_meeting) intent.getSerializableExtra("meeting");

        if (meetingWithUser == null) {
            friendID = intent.getIntExtra("friendID", -1);
            friendName = intent.getStringExtra("friendName");
        } else {
            long myUserID = LoginAux.getLoginService(this_).getUserId();
            // The friend is the meeting's other side, whichever side this user is on.
            friendID = meetingWithUser.user2ID == myUserID ? meetingWithUser.user1ID : meetingWithUser.user2ID;
            // The name comes from the meeting record rather than from the intent extras.
            friendName = meetingWithUser.username;
            long start = meetingWithUser.startDateTimestamp;
            long end = meetingWithUser.endDateTimestamp;

            // Turns '+' back into spaces, matching the form encoding that requestMeetingForSlot
            // applies to typed places.
            String place = meetingWithUser.place.replace("+", " ");
            this.meetingToShowID = meetingWithUser.id;

            // Length in minutes, for example an end 1800 seconds after the start gives 30; the -2
            // place id marks a slot that did not come from the table search.
            int slotMin = (int) ((end - start) / 60);
            meetingToShow = new MeetingSlot(start, end, place, -2, slotMin);
            meetingToShow.status = meetingWithUser.status;
            meetingToShow.userMessage = meetingWithUser.message;

            // Only the invitee (user2) of a pending meeting (status 0) may accept or reject it.
            if (meetingWithUser.user2ID == myUserID && meetingToShow.status == 0) {
                showAcceptRejectButtons = true;
            }
        }

        friendNameView.setText(friendName);
        // Exactly one of the two flows runs: the slot search or the display of an existing
        // meeting.
        if (meetingToShow == null) {
            loadData();
        } else {
            fillMeetingToShow(meetingToShow);
        }

        // An accepted meeting (status 1) offers a chat with the friend instead of the answer
        // buttons.
        if (showAcceptRejectButtons) {
            acceptRejectButtonContainer.setVisibility(View.VISIBLE);
        } else if (meetingToShow != null && meetingToShow.status == 1) {
            chatBt.setVisibility(View.VISIBLE);
        }

        // The binding delivers myService through serviceConnectionListener; onDestroy undoes it.
        wsservice = new Intent(this, WSService.class);
        bindService(wsservice, serviceConnectionListener, Context.BIND_AUTO_CREATE);
        WSService.start(this_);
    }

    // Timestamps are in seconds; the time of day is set in UTC.
    private long setTimeForDate(long dateTimestamp, int hours, int minutes) {
        // Only the hour and minute fields are replaced, so seconds carry over from the input; for
        // example 90061 with hours 8 and minutes 0 gives 86400 + 28800 + 1 = 115201.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(dateTimestamp * 1000);
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);

        return cal.getTimeInMillis() / 1000;
    }

    /**
     * Starts the requests in parallel; each callback stores its result and calls
     * mergeEndpointDataIfFinished, which does nothing until all required data has arrived.
     */
    private void loadData() {
        LoginServiceImpl login = LoginAux.getLoginService(this_);
        int myUserId = login.getUserId();
        // The map id comes from item and scopes every request and the cached preference key.
        final int mapID = item.id;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // When the cached flag says the map has tables, the Next / change-room choice stays
        // visible from the start; otherwise a loading state is shown until the tables answer
        // arrives.
        mapHasTables = sp.getBoolean("ezMapHasMeetings_" + mapID, false);
        // Captures the initial flag, so the tables callback knows whether the choice is already on
        // screen.
        final boolean choiceShown = mapHasTables;
        if (!mapHasTables) {
            nextBt.setVisibility(View.GONE);
            roomdesc.setVisibility(View.GONE);
            changeRoom.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            processingMessage.setVisibility(View.VISIBLE);
        }

        processingMessage.setText("Checking your schedule...");
        WSMeetings.getFilledTimesForUser(myUserId, mapID, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                // A null response becomes an empty list, because the merge gate treats null as
                // "not arrived yet".
                if (response == null) {
                    myFilledTimes = new ArrayList<>();
                } else {
                    myFilledTimes = ((List<WSMeetings._Data_filled_time>) response);
                }

                mergeEndpointDataIfFinished();
            }
        });

        WSMeetings.getFilledTimesForUser(friendID, mapID, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                if (response == null) {
                    friendFilledTimes = new ArrayList<>();
                } else {
                    friendFilledTimes = ((List<WSMeetings._Data_filled_time>) response);
                }

                mergeEndpointDataIfFinished();
            }
        });

        WSMeetings.getTablesForMap(mapID, new RestJsonCall.SimpleCommunicationListener() {
            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                tableList = ((List<WSMeetings._Data_tables>) response);

                // With no tables, table data is never fetched, and mapHasTables false lets the
                // merge gate skip the table checks.
                if (tableList.size() == 0) {
                    mapHasTables = false;
                    mergeEndpointDataIfFinished();
                } else {
                    mapHasTables = true;
                    // Reveals the table-or-place choice only if it was hidden at start and the
                    // search has not already run.
                    if (!choiceShown && !algorithmDidRun) {
                        nextBt.setVisibility(View.VISIBLE);
                        roomdesc.setVisibility(View.VISIBLE);
                        changeRoom.setVisibility(View.VISIBLE);
                        loadingView.setVisibility(View.GONE);
                        processingMessage.setVisibility(View.GONE);
                    }
                    WSMeetings.getTablesFilledTimesForMap(mapID, new RestJsonCall.SimpleCommunicationListener() {
                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);

                            // An empty map, like the empty user lists, lets the gate tell "no busy
                            // tables" apart from "not loaded".
                            if (response == null) {
                                tableFilledTimes = new HashMap<>();
                            } else {
                                tableFilledTimes = (Map<String, List<WSMeetings._Data_filled_time>>) response;
                            }

                            mergeEndpointDataIfFinished();
                        }
                    });
                }
            }
        });
    }

    /**
     * A fresh task is needed on each call because an AsyncTask instance can execute only once.
     */
    private void mergeEndpointDataIfFinished() {
        new MergeEndpointDataIfFinished().execute(true);
    }

    /**
     * onPreExecute runs on the UI thread and either cancels or claims the single search run;
     * doInBackground computes the slots; onPostExecute reports when none were found.
     */
    private class MergeEndpointDataIfFinished extends AsyncTask<Boolean, Boolean, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cancelling here means doInBackground's work is skipped and onPostExecute is not
            // called, so an early trigger leaves the screen unchanged.
            if (myFilledTimes == null || friendFilledTimes == null) {

                // Exactly one of the two user lists has arrived, so progress text moves on to the
                // friend's schedule.
                if (myFilledTimes != null || friendFilledTimes != null) {
                    processingMessage.setText("Checking his/her schedule...");
                }

                cancel(true);
            }else if (mapHasTables == null) {
                cancel(true);
            } else if (mapHasTables && (tableList == null || tableFilledTimes == null)) {
                cancel(true);
            } else if (shouldUseEventTables == null && mapHasTables) {
                cancel(true);
            } else {

                // With no tables there is no choice to make, so own-place mode is set here.
                if (mapHasTables == null || !mapHasTables) {
                    shouldUseEventTables = false;
                }

                // Passing all checks twice is possible when several callbacks finish; only the
                // first pass runs the search.
                if (algorithmDidRun) {
                    cancel(true);
                } else {
                    algorithmDidRun = true;
                    roomdesc.setVisibility(View.GONE);
                    nextBt.setVisibility(View.GONE);
                    changeRoom.setVisibility(View.GONE);

                    processingMessage.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            if (isCancelled()) {
                Log.v(TAG, "MergeEndpointDataIfFinishedn is cancelled.. nothing done");
            } else {
                // The daily window runs 03:00–22:00 UTC in table mode and 08:00–21:00 UTC
                // otherwise, on the map's first and last days.
                long startEventDay = setTimeForDate(mapStartTimeinterval, (shouldUseEventTables ? DEFAULT_START_MEETING_HOURS-5 : DEFAULT_START_MEETING_HOURS), 0);
                long endEventDay = setTimeForDate(mapEndTimeinterval, (shouldUseEventTables ? DEFAULT_END_MEETINGS_HOURS+1 : DEFAULT_END_MEETINGS_HOURS), 0);

                long differencePerDay = 0;
                // Hours from each window start to its closing marker: 3 + 19 = 22 in table mode, 8
                // + 13 = 21 otherwise.
                if (shouldUseEventTables) {
                    differencePerDay = 19;
                } else {
                    differencePerDay = 13;
                }

                // Adds zero-length markers at each day's open and close, so the time before a
                // user's first and after their last busy entry becomes a bounded gap; for example
                // a three-day map without tables gets markers at 08:00 and 21:00 on each day. The
                // fetched list is changed in place.
                for (long day = startEventDay; day <= endEventDay; day += 3600 * 24) {
                    long startDay = day;
                    long endDay = day + 60 * differencePerDay * 60;
                    myFilledTimes.add(0, new WSMeetings._Data_filled_time(startDay, startDay));
                    myFilledTimes.add(new WSMeetings._Data_filled_time(endDay, endDay));
                }

                // Sorting by start puts each day's markers around its busy entries, so consecutive
                // entries bound the free gaps.
                Collections.sort(myFilledTimes, new Comparator<WSMeetings._Data_filled_time>() {
                    @Override
                    public int compare(WSMeetings._Data_filled_time a, WSMeetings._Data_filled_time b) {
                        Long startA = new Long(a.startDateTimestamp);
                        Long startB = new Long(b.startDateTimestamp);
                        return startA.compareTo(startB);
                    }
                });

                // THIS IS THE END OF THE SORT ALGORITHM

                for (long day = startEventDay; day <= endEventDay; day += 3600 * 24) {
                    long startDay = day;
                    long endDay = day + 60 * differencePerDay * 60;
                    friendFilledTimes.add(0, new WSMeetings._Data_filled_time(startDay, startDay));
                    friendFilledTimes.add(new WSMeetings._Data_filled_time(endDay, endDay));
                }

                Collections.sort(friendFilledTimes, new Comparator<WSMeetings._Data_filled_time>() {
                    @Override
                    public int compare(WSMeetings._Data_filled_time a, WSMeetings._Data_filled_time b) {
                        Long startA = new Long(a.startDateTimestamp);
                        Long startB = new Long(b.startDateTimestamp);
                        return startA.compareTo(startB);
                    }
                });


                if (shouldUseEventTables) {
                    meetingTime = 0;
                } else {
                    meetingTime = DEFAULT_MEETING_TIME;
                }

                // Synchronized because the UI thread reads the list for the spinner while this
                // thread is still adding to it.
                freeSlotList = Collections.synchronizedList(new ArrayList<MeetingSlot>());

                // 1- add the map start and end bounds to each table's filled times

                if (tableList != null && tableFilledTimes != null) {
                    for (WSMeetings._Data_tables table : tableList) {
                        String tableID = "" + table.id;
                        List<WSMeetings._Data_filled_time> thisTableFilledTimes = tableFilledTimes.get(tableID);

                        // tables without meetings have no entry
                        if (thisTableFilledTimes == null) {
                            thisTableFilledTimes = new ArrayList<>();
                        }

                        thisTableFilledTimes.add(0, new WSMeetings._Data_filled_time(mapStartTimeinterval, mapStartTimeinterval));
                        thisTableFilledTimes.add(new WSMeetings._Data_filled_time(mapEndTimeinterval, mapEndTimeinterval));
                        tableFilledTimes.put(tableID, thisTableFilledTimes);
                    }
                }

                if (myFilledTimes != null && friendFilledTimes != null) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processingMessage.setText("Finding common slots...");
                        }
                    });

                    // 2- Lets go throght first free-busy slots

                    int myIndex = 0;
                    // Stopping at size - 2 keeps index + 1 valid; each pair of consecutive entries
                    // gives one gap, from the end of the first to the start of the next.
                    int mySize = myFilledTimes.size() - 2;

                    Log.v(TAG, "#MM: ************* START MATCH MAKING *************");
                    for (; myIndex <= mySize; myIndex++) {
                        long startNextSlot = myFilledTimes.get(myIndex + 1).startDateTimestamp;
                        long endThisSlot = myFilledTimes.get(myIndex).endDateTimestamp;

                        // Gaps that span midnight are skipped; sameDay compares in the device's
                        // default time zone, not in UTC.
                        if (!sameDay(endThisSlot, startNextSlot)) {
                            continue;
                        }

                        // Negative when two busy entries overlap, which then fails the length
                        // check below. Example: an end at 10:00 and a next start at 10:45 give
                        // 2700 seconds, enough for 1800.
                        long freeTimeSeconds = startNextSlot - endThisSlot; // in seconds

                        // is there enough time?
                        if (freeTimeSeconds < meetingTime) {
                            continue;
                        }

                        MeetingSlot freeSlot = new MeetingSlot(endThisSlot, startNextSlot);
                        Log.v(TAG, "#MM: ************* User A free slot:  from " + new Date(freeSlot.start * 1000) + " to " + new Date(freeSlot.end * 1000));

                        // 3 - Lets see if this free slot is fee in friend time
                        int friendIndex = 0;
                        // Every friend gap is intersected with this one gap from the user's own
                        // list.
                        int filledIndex = friendFilledTimes.size() - 2;

                        Log.v(TAG, "#MM FriendIndex=" + friendIndex + ", filledIndex=" + filledIndex);

                        for (; friendIndex <= filledIndex; friendIndex++) {

                            long startNextSlotFriend = friendFilledTimes.get(friendIndex + 1).startDateTimestamp;
                            long endThisSlotFriend = friendFilledTimes.get(friendIndex).endDateTimestamp;

                            if (!sameDay(endThisSlot, startNextSlot)) {
                                continue;
                            }

                            Log.v(TAG, "#MM: ************* User B free slot:  from " + new Date(1000 * endThisSlotFriend) + " to " + new Date(1000 * startNextSlotFriend));

                            // The overlap runs from the later start to the earlier end; for
                            // example 09:00–11:00 against 10:00–12:00 gives 10:00–11:00, 3600
                            // seconds.
                            long commonStart = Math.max(endThisSlotFriend, freeSlot.start);
                            long commonEnd = Math.min(startNextSlotFriend, freeSlot.end);

                            Log.v(TAG, "#MM: ************* CECKING COMMON SLOT:  from " + new Date(1000 * commonStart) + " to " + new Date(1000 * commonEnd));
                            Log.v(TAG, "COMMON SLOT TIME: " + new Date(1000 * commonEnd) + ". Meeting Time=" + new Date(meetingTime * 1000));

                            // Gaps that do not overlap give a negative length and are dropped
                            // here; in table mode, where meetingTime is 0, only the table check
                            // below limits length.
                            if (commonEnd - commonStart >= meetingTime) {

                                Log.v(TAG, "#MM: ************* FOUND COMMON SLOT:  from " + new Date(1000 * commonStart) + " to " + new Date(1000 * commonEnd));
                                MeetingSlot commonSlot = new MeetingSlot(commonStart, commonEnd);

                                // Table mode intersects the common slot with each gap of every
                                // table, then clips it to that table's opening hours.
                                if (mapHasTables && shouldUseEventTables) {
                                    for (WSMeetings._Data_tables table : tableList) {
                                        String tableID = "" + table.id;
                                        List<WSMeetings._Data_filled_time> thisTableFilledTimes = tableFilledTimes.get(tableID);

                                        // Opening and closing times are "HH:mm" strings, such as
                                        // "09:30", split into hour and minute for setTimeForDate.
                                        String[] thisTableOpenStr = table.start.split(":");
                                        String[] thisTableCloseStr = table.end.split(":");

                                        int tableMax = thisTableFilledTimes.size() - 2;
                                        for (int tableIndex = 0; tableIndex <= tableMax; tableIndex++) {
                                            long startNextSlotTable = thisTableFilledTimes.get(tableIndex + 1).startDateTimestamp;
                                            long endThisSlotTable = thisTableFilledTimes.get(tableIndex).endDateTimestamp;

                                            long commonStart2 = Math.max(endThisSlotTable, commonSlot.start);
                                            long commonEnd2 = Math.min(startNextSlotTable, commonSlot.end);

                                            // set table open and close times
                                            long thisTableOpenTime = setTimeForDate(commonStart2, Integer.parseInt(thisTableOpenStr[0]), Integer.parseInt(thisTableOpenStr[1]));
                                            // Open time uses the day of the clipped start and
                                            // close time uses the day of the clipped end, both in
                                            // UTC.
                                            long thisTableCloseTime = setTimeForDate(commonEnd2, Integer.parseInt(thisTableCloseStr[0]), Integer.parseInt(thisTableCloseStr[1]));

                                            Log.v(TAG, "#TABLET openTime: " + new Date(1000 * thisTableOpenTime) + " closeTime: " + new Date(1000 * thisTableCloseTime));
                                            Log.v(TAG, "#TABLET cstart: " + new Date(1000 * commonStart2) + " cend: " + new Date(1000 * commonEnd2));

                                            commonStart2 = Math.max(commonStart2, thisTableOpenTime);
                                            commonEnd2 = Math.min(commonEnd2, thisTableCloseTime);

                                            Log.v(TAG, "#MM: ************* CECKING TABLE COMMON SLOT:  from " + new Date(1000 * commonStart2) + " to " + new Date(1000 * commonEnd2));
                                            Log.v(TAG, "COMMON TABLE SLOT TIME: " + (commonEnd2 - commonStart2) + ". Meeting Time=" + meetingTime);

                                            // now, check for the duration of table slot
                                            int tableMeetingTime = table.slot * 60;

                                            if ((commonEnd2 - commonStart2) >= tableMeetingTime) {
                                                // Carries the table's name, id and slot length so
                                                // the booking and the split into slots use them.
                                                MeetingSlot commonSlot2 = new MeetingSlot(commonStart2, commonEnd2, table.name, table.id, table.slot);
                                                Log.v(TAG, "COOL BRO");
                                                commonFreeSlots.add(commonSlot2);

                                                // Cuts the window into table-length slots and
                                                // appends them to freeSlotList.
                                                addFreeSlotToList(commonSlot2);
                                            }

                                            Log.v(TAG, "table start=" + startNextSlotTable + " end=" + endThisSlotTable);
                                        }

                                    }
                                } else {
                                    commonFreeSlots.add(commonSlot);
                                    addFreeSlotToList(commonSlot);
                                }

                            }

                        }
                    }

                    // Runs after the scan whether or not slots were found; when one was found,
                    // fillFreeSlotInfo has already hidden processingMessage, so this text only
                    // matters while it is still visible.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processingMessage.setText("There are no common free slots.");
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // An empty result makes the message and its view visible, since the UI-thread post
            // above does not change visibility.
            if (freeSlotList.size() == 0) {
                processingMessage.setText("There are no common free slots.");
                processingMessage.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Choosing table booking sets the mode that the merge gate waits for, then retries the gate.
     */
    public void newNextClicked(View v) {
        nextBt.setVisibility(View.GONE);
        roomdesc.setVisibility(View.GONE);
        changeRoom.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        processingMessage.setVisibility(View.VISIBLE);
        shouldUseEventTables = true;
        mergeEndpointDataIfFinished();
    }

    /**
     * Days are compared by year and day-of-year of the two instants, so 23:59 and 00:01 on
     * consecutive dates differ.
     */
    private boolean sameDay(long date1, long date2) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTimeInMillis(date1 * 1000);
        cal2.setTimeInMillis(date2 * 1000);
        boolean sameDay = (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));

        Log.v(TAG, "#MM sameDay? date1=" + new Date(date1 * 1000) + " date2=" + new Date(date2 * 1000) + " sameDay? " + sameDay);
        return sameDay;
    }

    /**
     * Splits a free window into back-to-back slots of the place's slot length, or 30 minutes when
     * that is 0; for example 10:00–11:10 yields 10:00–10:30 and 10:30–11:00, and 11:00 + 30 min
     * passes 11:10, so the loop stops.
     */
    private void addFreeSlotToList(MeetingSlot commonSlot) {
        long tableSlotTime = commonSlot.place_slot_time_min * 60;
        if (tableSlotTime == 0) {
            tableSlotTime = DEFAULT_MEETING_TIME;
        }

        SimpleDateFormat dfTime = new SimpleDateFormat("dd MMM HH'H'mm");
        dfTime.setTimeZone(TimeZone.getTimeZone("UTC"));

        Log.v(TAG, "addFreeSlotToList _OUT_: from: " + new Date(commonSlot.start * 1000) + " to: " + new Date(commonSlot.end * 1000));
        for (long start = commonSlot.start; start + tableSlotTime <= commonSlot.end; start += tableSlotTime) {
            long now = new Date().getTime() / 1000;
            // Slots starting now or earlier cannot be booked and are skipped.
            if (start <= now) {
                Log.v(TAG, "past slot.. nothing done");

            } else {
                MeetingSlot meetingSlot = new MeetingSlot(start, start + tableSlotTime, commonSlot.place, commonSlot.placeID, commonSlot.place_slot_time_min);

                // Checked before the add, so only the first slot found is displayed, through a
                // post to the UI thread.
                if (freeSlotList.size() == 0) {
                    fillFreeSlotInfo(meetingSlot);
                }
                Log.v(TAG, "addFreeSlotToList _IN_: from: " + new Date(meetingSlot.start * 1000) + " to: " + new Date(meetingSlot.end * 1000));
                freeSlotList.add(meetingSlot);
            }

        }


    }

    /**
     * Shows a stored meeting and hides every control of the slot search.
     */
    public void fillMeetingToShow(MeetingSlot meeting) {
        meetingToShow = meeting;

        roomdesc.setVisibility(View.GONE);
        nextBt.setVisibility(View.GONE);
        changeRoom.setVisibility(View.GONE);
        processingMessage.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        String message = meeting.userMessage;
        // The other user's message is shown only for a denied (status 2) meeting.
        if (message != null && meeting.status == 2) {
            userMessage.setText(message);
            userMessage.setVisibility(View.VISIBLE);
        } else {
            userMessage.setVisibility(View.GONE);
        }


        Date startDate = new Date(meeting.start * 1000);

        // Times are shown in UTC, for example "14H30" and "05 MAR - place" followed by the state
        // line from meetingState.
        SimpleDateFormat dfTime = new SimpleDateFormat("HH'H'mm");
        dfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dfDate = new SimpleDateFormat("dd MMM");
        dfDate.setTimeZone(TimeZone.getTimeZone("UTC"));

        time.setText(dfTime.format(startDate));
        date.setText(dfDate.format(startDate).toUpperCase() + " - " + meeting.place + "\n" + meetingState(meeting.status));
        duration.setText(meeting.meetingSlotTime() + " min");

        time.setVisibility(View.VISIBLE);
        timezone.setVisibility(View.VISIBLE);
        date.setVisibility(View.VISIBLE);
        duration.setVisibility(View.VISIBLE);

    }

    /**
     * Called from the search thread and from the spinner listener, hence the post to the UI
     * thread.
     */
    private void fillFreeSlotInfo(final MeetingSlot freeSlot) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sets the slot the confirm button will book.
                activeMeetingSlot = freeSlot;
                processingMessage.setText("Loading...");
                processingMessage.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);

                Log.v(TAG, "#MM: ************* SHOWING: " + new Date(freeSlot.start * 1000));
                Date startDate = new Date(freeSlot.start * 1000);
                SimpleDateFormat dfTime = new SimpleDateFormat("HH'H'mm");
                dfTime.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat dfDate = new SimpleDateFormat("dd MMM");
                dfDate.setTimeZone(TimeZone.getTimeZone("UTC"));

                Log.v(TAG, "#MM: ************* SHOWING toPrint: " + startDate);

                time.setText(dfTime.format(startDate));
                date.setText(dfDate.format(startDate).toUpperCase());
                duration.setText(freeSlot.meetingSlotTime() + " min");

                // Slots without a place show only the date.
                if (freeSlot.place != null && freeSlot.place.length() > 0) {
                    date.setText(date.getText() + " - " + freeSlot.place);
                }

                time.setVisibility(View.VISIBLE);
                timezone.setVisibility(View.VISIBLE);
                date.setVisibility(View.VISIBLE);
                duration.setVisibility(View.VISIBLE);
                changeRoom.setVisibility(View.GONE);
                nextBt.setVisibility(View.GONE);
                changeDate.setVisibility(View.VISIBLE);
                confirmBt.setVisibility(View.VISIBLE);


            }
        });
    }

    /**
     * Asks for a meeting place; any dismissal, Continue or back alike, sets own-place mode and
     * retries the merge gate, so the search still runs without a typed place.
     */
    public void changeRoomClicked(View v) {
        nextBt.setVisibility(View.GONE);
        roomdesc.setVisibility(View.GONE);
        changeRoom.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        processingMessage.setVisibility(View.VISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Meeting Place");
        builder.setMessage("Where would you like to meet?");
        final EditText input = new EditText(this);
        input.setHint("Meeting Place");
        input.setSingleLine();

        builder.setView(input);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                newMeetingPlace = input.getText().toString();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                shouldUseEventTables = false;
                mergeEndpointDataIfFinished();
            }
        });
        builder.show();
    }

    public void requestMeetingClicked(View v) {
        requestMeetingForSlot(activeMeetingSlot);
    }

    /**
     * Three ways to book: a table slot by table id, a slot with a place typed earlier, or a slot
     * whose place is asked for now, with "TBD" when left empty.
     */
    private void requestMeetingForSlot(final MeetingSlot freeSlot) {
        Log.v(TAG, "requestMeetingForSlot " + freeSlot.start + " - " + freeSlot.end);

        loadingView.setVisibility(View.VISIBLE);
        confirmBt.setVisibility(View.GONE);
        changeDate.setVisibility(View.GONE);

        final int mapID = item.id;
        final int myUserID = LoginAux.getLoginService(this_).getUserId();

        // A place id above zero is a table id from the table search.
        if (freeSlot.placeID > 0) {
            WSMeetings.addMeeting(myUserID,
                    friendID,
                    mapID,
                    freeSlot.start + 1,
                    freeSlot.end,
                    freeSlot.placeID,
                    new RestJsonCall.SimpleCommunicationListener() {

                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);
                            didAddMeeting((WSMeetings._Data_add_result) response);
                        }
                    });
        } else if (newMeetingPlace != null && newMeetingPlace.length() > 0) {

            String text = newMeetingPlace;
            try {
                // Places are form-encoded by URLEncoder, so spaces become '+', which _init
                // reverses.
                text = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            WSMeetings.addMeetingWithPlace(myUserID,
                    friendID,
                    mapID,
                    freeSlot.start,
                    freeSlot.end,
                    text,
                    new RestJsonCall.SimpleCommunicationListener() {

                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);
                            didAddMeeting((WSMeetings._Data_add_result) response);
                        }
                    });
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Meeting Place");
            builder.setMessage("Where would you like to meet?");
            final EditText input = new EditText(this);
            input.setHint("Meeting Place");
            input.setSingleLine();

            builder.setView(input);
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    newMeetingPlace = input.getText().toString();
                    boolean emptyPlace = (newMeetingPlace == null | newMeetingPlace.length() == 0);
                    String text = emptyPlace ? "TBD" : newMeetingPlace;
                    try {
                        text = URLEncoder.encode(text, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    WSMeetings.addMeetingWithPlace(myUserID,
                            friendID,
                            mapID,
                            freeSlot.start,
                            freeSlot.end,
                            text,
                            new RestJsonCall.SimpleCommunicationListener() {
                                @Override
                                public void onSuccess(Object response) {
                                    super.onSuccess(response);
                                    didAddMeeting((WSMeetings._Data_add_result) response);
                                }
                            });
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }

    }

    /**
     * Handles every booking response: notifies the friend, refreshes the cached schedule, then
     * shows success or an error dialog.
     */
    private void didAddMeeting(WSMeetings._Data_add_result json) {
        Log.v(TAG, "didAddMeeting: " + (json != null ? json.meetingID : null));

        // The friend is told only when the server returned a result and the socket service has
        // connected.
        if (json != null && myService != null) {
            myService.sendMeetingRequestMessage(this_, json.meetingID, item.id, friendID);
        }

        // Preload
        ProgramScheduleSingleton programSigleton = ProgramScheduleSingleton.getInstance();
        if (programSigleton != null) {
            programSigleton.preloadMeetings(this_);
        }

        // A non-negative meeting id counts as success; otherwise the dialog closes the whole
        // activity when dismissed.
        if (json != null && json.meetingID >= 0) {
            changeDate.setVisibility(View.GONE);
            confirmBt.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);

            messageTitle.setVisibility(View.VISIBLE);
            messageSub.setVisibility(View.VISIBLE);
            closeButton2.setVisibility(View.VISIBLE);
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this_);
            dialog.setTitle("Try again");
            dialog.setMessage("Some problem happened while trying to book this slot. Let's try another one.");
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is bound in _init, so it is unbound here whether or not it has
        // connected yet.
        if (wsservice != null) {
            unbindService(serviceConnectionListener);
        }
    }

    public void close(View v) {
        finish();
    }

    /**
     * Builds spinner labels in freeSlotList order, so a spinner position picks the same slot from
     * freeSlotList; for example "05 Mar 14H30 30min " followed by the place.
     */
    public void changeDateClicked(View v) {

        SimpleDateFormat dfFormat = new SimpleDateFormat("dd MMM HH'H'mm");
        dfFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        List<String> listSlots = new ArrayList<>();

        // Iterating a synchronized list must hold its lock, since the search thread may still be
        // adding.
        synchronized (freeSlotList) {
        for (MeetingSlot slot : freeSlotList) {
            Log.v(TAG, "THIS IS MEETING: " + slot.toString());
            long durationMin = slot.meetingSlotTime();
            listSlots.add(
                    dfFormat.format(
                            new Date(slot.start * 1000)
                    ) + " " + durationMin + "min "
                            + (slot.place != null ? slot.place : ""));
        }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this_, android.R.layout.simple_spinner_item, listSlots);
        spinner.setAdapter(adapter);
        spinner.setVisibility(View.VISIBLE);
        changeDate.setVisibility(View.GONE);
    }

    /**
     * Displays the chosen slot, making it the one the confirm button books.
     */
    private AdapterView.OnItemSelectedListener itemDidChageListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            MeetingSlot meetingSlot = freeSlotList.get(position);
            fillFreeSlotInfo(meetingSlot);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Sends status "1" with the message "Accepted" and updates the screen and cached schedule
     * without waiting for the reply.
     */
    public void acceptBtClcked(View v) {
        WSMeetings.updateMeeting(meetingToShowID, "1", "Accepted", new RestJsonCall.SimpleCommunicationListener());
        acceptRejectButtonContainer.setVisibility(View.GONE);

        meetingToShow.status = 1;
        fillMeetingToShow(meetingToShow);

        // Preload
        ProgramScheduleSingleton programSingleton = ProgramScheduleSingleton.getInstance();
        if (programSingleton != null) {
            programSingleton.udpateMeeting(meetingToShowID, 1);
        }
    }

    /**
     * The refusal is sent from the dismiss listener, so Continue, back or tapping outside all deny
     * the meeting; an empty reason becomes "Denied".
     */
    public void refuseBtClcked(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this_);
        builder.setTitle("Why not?");
        builder.setMessage("Would you like to leave a quick message for this user?");
        final EditText input = new EditText(this);
        input.setSingleLine();
        input.setHint("Reason");
        builder.setView(input);

        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Concatenating with "" yields a string even if getText() has no content.
                String text = "" + input.getText();
                if (text == null || text.length() == 0) {
                    text = "Denied";
                }
                WSMeetings.updateMeeting(meetingToShowID, "2", text, new RestJsonCall.SimpleCommunicationListener());

                // Preload
                ProgramScheduleSingleton programSingleton = ProgramScheduleSingleton.getInstance();
                if (programSingleton != null) {
                    programSingleton.udpateMeeting(meetingToShowID, 2);
                }
            }
        });
        builder.show();
        acceptRejectButtonContainer.setVisibility(View.GONE);

        // The screen switches to the denied state right away, before the dialog is answered.
        meetingToShow.status = 2;
        fillMeetingToShow(meetingToShow);

    }

    /**
     * Maps 0, 1 and 2 to pending, ACCEPTED and DENIED, and any other status to "??"; for example 1
     * gives "Meeting ACCEPTED".
     */
    public String meetingState(int status) {
        String statusStr = "??";

        switch (status) {
            case 0:
                statusStr = "pending";
                break;

            case 1:
                statusStr = "ACCEPTED";
                break;

            case 2:
                statusStr = "DENIED";
                break;

            default:
        }

        return "Meeting " + statusStr;
    }

    public void chatButtonClicked(View v) {
        // Opens a chat with the meeting's other user.
        Intent intent = new Intent(this_, ChatActivity_.class);
        intent.putExtra("BUNDLE_FRIEND_ID", friendID);
        startActivity(intent);
    }

    private ServiceConnection serviceConnectionListener = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Called when the connection with the service has been
            // established; the binder gives direct access to the service.
            Log.v(TAG, "onServiceConnected");
            WSService._Binder binder = (WSService._Binder) service;
            // Once connected, didAddMeeting can send the meeting request message through this
            // service.
            myService = binder.getService();
            isBound = true;

        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection with the service has been
            // unexpectedly lost.
            Log.v(TAG, "onServiceDisconnected");
            isBound = false;
        }
    };
}
