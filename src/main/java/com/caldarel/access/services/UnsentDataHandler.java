package com.caldarel.access.services;

import static com.caldarel.statics.access.CommonAuxiliary.$;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.caldarel.access.NotePadSingleton;
import com.caldarel.access.RestJsonCall;
import com.caldarel.access.database.NotesDataSource;
import com.caldarel.access.database.TBSDataSource;
import com.caldarel.access.database.UnsentDataManager;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.login.LoginServiceImpl;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One pass of sending what the app kept while it could not reach the server: the TBS rows
 * (pictures, schedule additions and removals) and the notes not yet synchronised (new, edited or
 * deleted). Items go one at a time; the thread waits for each reply and marks the item sent only
 * when the server took it, so a failed item stays for the next pass.
 * <p>UnsentDataManager runs it (one at a time); the static methods below send it the actions.</p>
 */
public class UnsentDataHandler extends Thread {
    private static final String TAG = "UnsentDataHandler";

    /**
     * Sent with the note (extra {@link #BUNDLE_NOTE}) once a new note has its server id.
     */
    public static final String BROADCAST_ACTION_UPDATE_SERVER_ID = "com.caldarel.access.actions.BROADCAST_ACTION_UPDATE_SERVER_ID";
    public static final String BUNDLE_NOTE = "BUNDLE_NOTE";

    /**
     * The longest wait for one reply, in milliseconds, after which the item counts as not sent.
     */
    private static final long MAX_WAIT = 60000;

    private final Context context;
    private volatile boolean internetOff = false;
    /**
     * The wait of the item being sent; releaseLock ends it.
     */
    private volatile CountDownLatch lock;

    public UnsentDataHandler(Context context) {
        super(TAG);
        this.context = context.getApplicationContext();
    }

    /* ************** */
    /* SERVICE ACCESS */
    /* ************** */

    /**
     * Sends now and then every 30 seconds.
     */
    public static void startPeriodicRun(Context context) {
        sendAction(context, UnsentDataManager.ACTION_PERIODIC_RUN);
    }

    public static void runNow(Context context) {
        sendAction(context, UnsentDataManager.ACTION_RUN_NOW);
    }

    /**
     * Stops the periodic runs.
     */
    public static void stop(Context context) {
        sendAction(context, UnsentDataManager.ACTION_STOP);
    }

    /**
     * Stops the periodic runs and ends the pass under way.
     */
    public static void notifyInternetOff(Context context) {
        sendAction(context, UnsentDataManager.ACTION_INTERNET_OFF);
    }

    private static void sendAction(Context context, String action) {
        Intent intent = new Intent(context.getApplicationContext(), UnsentDataManager.class);
        intent.setAction(action);
        context.getApplicationContext().startService(intent);
    }

    /* ******** */
    /* THE PASS */
    /* ******** */

    /**
     * Ends the wait for the reply of the item being sent; that item counts as not sent.
     */
    public void releaseLock() {
        CountDownLatch l = lock;
        if (l != null)
            l.countDown();
    }

    /**
     * No further item is sent in this pass.
     */
    public void onInternetOff() {
        internetOff = true;
    }

    @Override
    public void run() {
        LoginServiceImpl login = LoginAux.getLoginService(context);
        if (!$(login)) {
            Log.v(TAG, "nobody logged. nothing to send");
            return;
        }
        try {
            sendPictures(login);
            sendScheduleEntries(login);
            sendScheduleRemovals(login);
            sendNotes(login);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(TAG, "pass finished" + (internetOff ? " (internet off)" : ""));
    }

    private void sendPictures(LoginServiceImpl login) {
        List<TBSDataSource._Data_picture> pictures;
        TBSDataSource tbsds = new TBSDataSource(context).open();
        try {
            pictures = tbsds.getPicturesTBS(login.getUserId());
        } finally {
            tbsds.close();
        }
        Log.v(TAG, pictures.size() + " pictures to send");

        for (TBSDataSource._Data_picture picture : pictures) {
            if (internetOff)
                return;
            _WaitingListener listener = new _WaitingListener();
            WSUpload.upload(new File(picture.picturePath), login.getUserId(), login.getToken(), picture.mapPointIdOnServer,
                    $(picture.comment) ? picture.comment : "", listener);
            if (listener.await())
                setTBSAsSent(picture.iid);
        }
    }

    private void sendScheduleEntries(LoginServiceImpl login) {
        List<WSSchedule._Data> entries;
        TBSDataSource tbsds = new TBSDataSource(context).open();
        try {
            entries = tbsds.getScheduleEntriesTBS(login.getUserId());
        } finally {
            tbsds.close();
        }
        Log.v(TAG, entries.size() + " schedule entries to send");

        for (WSSchedule._Data entry : entries) {
            if (internetOff)
                return;
            _WaitingListener listener = new _WaitingListener();
            // Not queued again on failure: the row stays for the next pass.
            WSSchedule.addScheduleEntry_aux(context, false, login.getUserId(), login.getToken(), entry, entry.visibility, listener);
            if (listener.await())
                setTBSAsSent(entry.iid);
        }
    }

    private void sendScheduleRemovals(LoginServiceImpl login) {
        List<Pair<Integer, Integer>> removals;
        TBSDataSource tbsds = new TBSDataSource(context).open();
        try {
            removals = tbsds.getScheduleRemoveEntriesTBS(login.getUserId());
        } finally {
            tbsds.close();
        }
        Log.v(TAG, removals.size() + " schedule removals to send");

        for (Pair<Integer, Integer> removal : removals) {
            if (internetOff)
                return;
            _WaitingListener listener = new _WaitingListener();
            // On failure this call queues the removal again (a new row) and reports success, so
            // this row is done either way.
            WSSchedule.removeScheduleEntryByMapPointID(context, login.getUserId(), login.getToken(), removal.second, listener);
            if (listener.await())
                setTBSAsSent(removal.first);
        }
    }

    private void sendNotes(LoginServiceImpl login) {
        List<WSNotes._Data> toSend;
        List<WSNotes._Data> toDelete;
        NotesDataSource nds = new NotesDataSource(context).open();
        try {
            toSend = nds.getTBS(login.getUserId());
            toDelete = nds.getTBD(login.getUserId());
        } finally {
            nds.close();
        }
        Log.v(TAG, toSend.size() + " notes to send, " + toDelete.size() + " to delete");

        for (WSNotes._Data note : toSend) {
            if (internetOff)
                return;
            String title = $(note.title) ? note.title : "";
            String text = $(note.note) ? note.note : "";
            _WaitingListener listener = new _WaitingListener();
            if (note.id > 0) {
                WSNotes.updateNote(login, note.id, title, text, listener);
                if (listener.await())
                    NotePadSingleton.getInstance().updateServerID(context, note);
            } else {
                WSNotes.createNote(login, note.mapID, title, text, listener);
                if (listener.await() && listener.response instanceof WSNotes._Data_added
                        && ((WSNotes._Data_added) listener.response).noteID > 0) {
                    note.id = ((WSNotes._Data_added) listener.response).noteID;
                    NotePadSingleton.getInstance().updateServerID(context, note);

                    Intent intent = new Intent(BROADCAST_ACTION_UPDATE_SERVER_ID);
                    intent.setPackage(context.getPackageName());
                    intent.putExtra(BUNDLE_NOTE, note);
                    context.sendBroadcast(intent);
                }
            }
        }

        List<Integer> deleted = new LinkedList<Integer>();
        for (WSNotes._Data note : toDelete) {
            if (internetOff)
                break;
            // A note that never reached the server is only deleted here.
            if (note.id > 0) {
                _WaitingListener listener = new _WaitingListener();
                WSNotes.deleteNote(login, note.id, listener);
                if (!listener.await())
                    continue;
            }
            deleted.add(note.iid);
        }
        if (deleted.size() > 0) {
            nds = new NotesDataSource(context).open();
            try {
                for (Integer iid : deleted)
                    nds.removedSuccess(iid);
            } finally {
                nds.close();
            }
        }
    }

    private void setTBSAsSent(int iid) {
        TBSDataSource tbsds = new TBSDataSource(context).open();
        try {
            tbsds.setAsSent(iid);
        } finally {
            tbsds.close();
        }
    }

    /**
     * Listener of one item's call: the sending thread waits on it (await) until the reply, a
     * failure, releaseLock or MAX_WAIT.
     */
    private class _WaitingListener extends RestJsonCall.SimpleCommunicationListener {
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile boolean success = false;
        volatile Object response;

        _WaitingListener() {
            // Set before the call is made, so a releaseLock from now on ends this wait.
            lock = latch;
        }

        @Override
        public void onSuccess(Object response) {
            this.response = response;
            success = true;
            latch.countDown();
        }

        @Override
        public void onFailure() {
            latch.countDown();
        }

        @Override
        public void onUnableToConnect() {
            latch.countDown();
        }

        /**
         * @return whether the server took the item
         */
        boolean await() {
            try {
                latch.await(MAX_WAIT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return success;
        }
    }
}
