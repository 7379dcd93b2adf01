/*
 * Reads, adds and removes a user's schedule entries through the web service, and keeps offline
 * changes in a local queue so the schedule still reflects them. Adds and removals that fail are
 * stored in TBSDataSource as items to be sent and are then reported to the caller as successes.
 * getUserScheduleForMap_w_cache reads those queued items on a background thread. It fetches the
 * server list, or falls back to the copy LocalPersistence saved from an earlier fetch, and merges
 * either one with the queue through join2. Entries of both kinds are matched by map point, not by
 * id, which is what lets join2 and the queue lookups line up.
 */
package com.caldarel.access.services;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.caldarel.access.LocalPersistence;
import com.caldarel.access.RestJsonCall;
import com.caldarel.access.database.TBSDataSource;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WSSchedule {
    private static final String TAG = "WSSchedule";
    private static final String _URL = "https://ws.sample-events.example/schedule/";

    /**
     * Schedule item as it is queued and compared across lists; equality and hash both use only
     * mapPointID, so two items with different ids but the same map point count as the same entry.
     */
    public static class _Data implements Serializable{
        private static final String TAG = "WSSchedule._Data";
        public int iid;
        public int userID;
        public int id;
        public int mapPointID;
        public String eventLabel;
        public String eventTitle;
        public String eventDescription;
        public String speakerName;
        public String speakerImage;
        public String eventLocation;
        public boolean visibility;
        public Date eventStart;
        public String presentationURL;
        public String articleURL;

        /**
         * Copies the fields a program item shares with a schedule item, with starredId becoming
         * id; iid, userID, visibility and articleURL keep their defaults (0, false, null).
         */
        public static _Data fromProgram(WSMap._Data_program data) {
            _Data d = new _Data();
            d.id = data.starredId;
            d.eventTitle = data.title;
            d.eventDescription = data.description;
            d.speakerName = data.getSpeakerName();
            d.speakerImage = data.getSpeakerImage();
            d.presentationURL = data.presentationURL;
            d.mapPointID = data.mapPointID;
            d.eventLabel = data.labelEvent;
            d.eventLocation = data.eventLocation;
            d.eventStart = data.startEvent;

            return d;
        }

        @Override
        public String toString() {
            // Example: title Keynote with id 3 at map point 12 prints Keynote{id: 3; mapPointID:
            // 12}.
            return eventTitle+"{id: "+id+"; mapPointID: "+mapPointID+"}";
        }

        @Override
        public boolean equals(Object o) {
            // Only mapPointID is compared: another _Data, a program item or an Integer holding the
            // same map point counts as equal, anything else as unequal.
            boolean res = true;
            if(o==null) {
                return false;
            }
            if(o==this) {
                return true;
            }
            if(o instanceof  _Data) {
                _Data d = (_Data)o;
                res = res && (d.mapPointID == mapPointID);
            }
            else if (o instanceof  WSMap._Data_program) {
                WSMap._Data_program d = (WSMap._Data_program)o;
                res = res && (d.mapPointID == mapPointID);
            }
            else if(o instanceof Integer) {
                res = mapPointID == (Integer) o;
            } else  {
                res = false;
            }
            return res;
        }

        @Override
        public int hashCode() {
            // Agrees with equals, which reads only mapPointID, so equal items always share a hash.
            return mapPointID;
        }

        /**
         * Only mapPointID is set, which is enough to compare by map point since equals reads
         * nothing else.
         */
        public static _Data dummy(int mapPointID) {
            _Data d = new _Data();
            d.mapPointID = mapPointID;
            return d;
        }

    }


    /**
     * Id and map point pair, the element type the server's schedule list is parsed into; both
     * fields are boxed, so either may be null.
     */
    public static class _ScheduleEntry implements Serializable {
        public Integer id;
        public Integer mapPointID;

        public _ScheduleEntry(Integer id, Integer mapPointID) {
            this.id = id;
            this.mapPointID = mapPointID;
        }

        /**
         * Id -1 is never read by equals; join2 uses these to find or remove entries by map point.
         */
        public static _ScheduleEntry dummy(int mapPointID) {
            return new _ScheduleEntry(-1, mapPointID);
        }

        @Override
        public boolean equals(Object o) {
            boolean res = true;
            if(o==null) {
                return false;
            }
            if(o==this) {
                return true;
            }
            // Null-safe: two entries whose map points are both null are equal; an Integer matches
            // when it equals mapPointID.
            if(o instanceof _ScheduleEntry) {
                _ScheduleEntry s = (_ScheduleEntry)o;
                res = res && (s.mapPointID==null ? (mapPointID==null) : (s.mapPointID.equals(mapPointID)));
            } else if(o instanceof  Integer) {
                res = o.equals(mapPointID);
            } else  {
                res = false;
            }
            return res;
        }

        @Override
        public String toString() {
            // Example: id 4 at point 9 gives 4(point 9).
            return id+"(point "+mapPointID+")";
        }
    }

    /**
     * Fetches the user's entries for one map; the :name: markers in the URL match the parameter
     * names added below.
     */
    public static void getUserScheduleForMap(Context context, int userID, String token, int mapID, final RestJsonCall.CommunicationListener listener_) {
        String url = _URL+"userMap?userID=:userID:&token=:token:&mapID=:mapID:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", userID);
        ws.addParameter("token", token);
        ws.addParameter("mapID", mapID);
        final Context _c = context;
        final int _userID = userID;
        final int _mapID = mapID;
        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener_) {
            @Override
            public void onSuccess(Object response) {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                Type typeOfMap = new TypeToken<List<_ScheduleEntry>>(){}.getType();
                List<_ScheduleEntry> res = gson.fromJson(response.toString(), typeOfMap);
                // A separate list is saved, so in-place edits a listener makes to res, such as
                // join2's, do not reach the stored copy; a null parse result is saved as null.
                List<_ScheduleEntry> toSave = res == null ? null : new ArrayList<_ScheduleEntry>(res);
                super.onSuccess(res);
                LocalPersistence.save_getUserScheduleForMap_async(_c, _userID, _mapID, toSave);
            }
        });
    }


    /**
     * Delivers the schedule with offline changes merged in: the server list when reachable,
     * otherwise the saved copy, joined in both cases with the queued adds and removals from
     * TBSDataSource.
     */
    public static void getUserScheduleForMap_w_cache(final Context context,
                                                     final int userID,
                                                     final String token,
                                                     final int mapID,
                                                     final RestJsonCall.CommunicationListener listener) {

        // Database reads run on a new thread rather than the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                TBSDataSource tbsds = null;
                try {
                    tbsds = new TBSDataSource(context).open();
                    // Queued adds and removals are read into memory before the request, so the
                    // data source can be closed in finally while the request is still pending.
                    final List<_Data> scheduleTBS = tbsds.getScheduleEntriesTBS(userID);
                    Log.v(TAG, "schedule TBS has "+scheduleTBS.size()+" entries");
                    final List<Pair<Integer, Integer>> scheduleRemoveEntriesTBS = tbsds.getScheduleRemoveEntriesTBS(userID);

                    getUserScheduleForMap(context, userID, token, mapID, new RestJsonCall.SimpleCommunicationListener() {
                        @Override
                        public void onUnableToConnect() {
                            // A lost connection takes the same cache fallback as a failure.
                            onFailure();
                        }

                        @Override
                        public void onFailure() {
                            super.onFailure();
                            // Falls back to the list saved by an earlier fetch for this user and
                            // map; join2 turns a null here into an empty list, so queued adds
                            // still show offline.
                            List<_ScheduleEntry> res = LocalPersistence.load_getUserScheduleForMap(context, userID, mapID);
                            res = join2(res, scheduleTBS, scheduleRemoveEntriesTBS);
                            Log.v(TAG, "after join: " + res);
                            // Reports success only when the $ check on res and listener passes.
                            if (CommonAuxiliary.$(res, listener)) {
                                listener.onSuccess(res);
                            } else {
                                listener.onFailure();
                            }
                        }

                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);
                            // This is the list getUserScheduleForMap parsed; join2 edits it in
                            // place.
                            List<_ScheduleEntry> res = (List<_ScheduleEntry>) response;
                            res = join2(res, scheduleTBS, scheduleRemoveEntriesTBS);
                            Log.v(TAG, "after join: " + res);

                            if (CommonAuxiliary.$(res, listener)) {
                                listener.onSuccess(res);


                                //now update the cache past-end
                                getUserScheduleForMap(context, userID, token, mapID, null);
                            }
                        }
                    });
                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closed whether or not reading the queue threw.
                    if(CommonAuxiliary.$(tbsds)) {
                        tbsds.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Adds with queuing on: a failed request is stored for a later send and reported as success.
     */
    public static void addScheduleEntry(Context context, int userID, String token, _Data scheduleItem, boolean visible, final RestJsonCall.CommunicationListener listener_) {
        addScheduleEntry_aux(context, true, userID, token, scheduleItem, visible, listener_);
    }

    /**
     * With saveToDBifError set, a failed or unconnected request stores scheduleItem as JSON in the
     * to-be-sent queue and then reports success with a null result; with it clear, both outcomes
     * are passed on unchanged.
     */
    public static void addScheduleEntry_aux(final Context context, final boolean saveToDBifError, int userID, String token, final _Data scheduleItem, boolean visible, final RestJsonCall.CommunicationListener listener_) {
        String url = _URL+"new?userID=:userID:&token=:token:&mapPointID=:mapPointID:&visibility=:visibility:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", userID);
        ws.addParameter("token", token);
        ws.addParameter("mapPointID", scheduleItem.mapPointID);
        ws.addParameter("visibility", visible);
        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener_) {
            @Override
            public void onFailure() {
                if(saveToDBifError) {
                    // The queued item is filed under the logged-in user's id from the login
                    // service, not under the userID argument.
                    LoginServiceImpl login = LoginAux.getLoginService(context);
                    TBSDataSource tbsds = null;
                    try {
                        tbsds = new TBSDataSource(context).open();
                        tbsds.add(login.getUserId(), TBSDataSource.TYPE.SCHEDULE, TBSDataSource.STATUS.TO_BE_SENT, new Gson().toJson(scheduleItem));
                    } catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        if(CommonAuxiliary.$(tbsds)) {
                            tbsds.close();
                        }
                    }
                    // Runs even if storing threw, so the caller is told of success either way.
                    onSuccess(null);
                } else {
                    super.onFailure();
                }
            }

            @Override
            public void onUnableToConnect() {
                // With queuing on, a lost connection takes the same queue path as onFailure;
                // otherwise it is reported as is.
                if(saveToDBifError) {
                    onFailure();
                } else {
                    super.onUnableToConnect();
                }
            }
        });
    }

    /**
     * Removes the entry at a map point; on failure the removal is settled against the local queue
     * instead of being reported.
     */
    public static void removeScheduleEntryByMapPointID(Context context, int userID, String token, int mapPointID, final RestJsonCall.CommunicationListener listener_) {
        String url = _URL+"removeByMapPoint?userID=:userID:&token=:token:&mapPointID=:mapPointID:";
        RestJsonCall ws = new RestJsonCall(url);
        ws.addParameter("userID", userID);
        ws.addParameter("token", token);
        ws.addParameter("mapPointID", mapPointID);
        final Context _context = context;
        ws.callAsync(RestJsonCall.METHOD.GET, new RestJsonCall.SimpleCommunicationListener(listener_) {
            @Override
            public void onFailure() {
                LoginServiceImpl login = LoginAux.getLoginService(_context);
                TBSDataSource tbsds = null;
                try {
                    tbsds = new TBSDataSource(_context).open();
                    // A negative result means no add for this map point is waiting; otherwise it
                    // is that queued add's iid.
                    int TBremovedIID = tbsds.isScheduleEntryTBS(login.getUserId(), mapPointID);
                    if(TBremovedIID < 0) {
                        // Queues the removal with the map point as a decimal string, e.g. 12
                        // becomes "12".
                        tbsds.add(login.getUserId(), TBSDataSource.TYPE.SCHEDULE_REMOVE, TBSDataSource.STATUS.TO_BE_SENT, "" + mapPointID);
                    }
                    else {
                        // An add still waiting to be sent is marked sent instead, so no removal is
                        // queued for this point.
                        tbsds.setAsSent(TBremovedIID);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                } finally {
                    if(CommonAuxiliary.$(tbsds)) {
                        tbsds.close();
                    }
                }

                onSuccess(null); //the removal is queued locally, so report success
            }
        });
    }





    /**
     * Null inputs count as empty lists. Each queued removal's map point leaves res, then each
     * queued _Data whose map point is not yet in res is appended with its queued id. Example: res
     * holds points 5 and 7, queued holds 7 and 9 and a removal of 5, so 5 goes and only 9 is
     * added, giving 7, 9. The res list passed in is changed in place.
     */
    public static List<_ScheduleEntry> join2(List<_ScheduleEntry> res, List<_Data> scheduleTBS, List<Pair<Integer, Integer>> scheduleRemoveEntriesTBS) {
        if(!CommonAuxiliary.$(res)) {
            res = new ArrayList<_ScheduleEntry>();
        }
        if(!CommonAuxiliary.$(scheduleTBS)) {
            scheduleTBS = new ArrayList<_Data>();
        }
        if(!CommonAuxiliary.$(scheduleRemoveEntriesTBS)) {
            scheduleRemoveEntriesTBS = new ArrayList<Pair<Integer, Integer>>();
        }

        try {
            // A queued removal takes its map point out first, so a talk removed and then added
            // again offline still shows.
            for(Pair<Integer, Integer> removal : scheduleRemoveEntriesTBS) {
                // removal.second holds the map point; List.remove drops only the first entry equal
                // to it, compared by map point.
                res.remove(_ScheduleEntry.dummy(removal.second));
            }
            for(_Data d : scheduleTBS) {
                // contains compares by map point, so a queued add already on the list is not
                // duplicated; new entries take the queued item's id.
                if (!res.contains(_ScheduleEntry.dummy(d.mapPointID))) {
                    res.add(new _ScheduleEntry(d.id, d.mapPointID));
                }
            }
        } catch(Exception e) {
            // On an exception the loops stop and res is returned with the changes made so far.
            e.printStackTrace();
        }

        return res;
    }

    /**
     * No instances; every member is static.
     */
    private WSSchedule(){

    }

}
