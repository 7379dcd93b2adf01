package com.caldarel.conferences;

import android.os.Handler;
import android.util.Log;

import com.caldarel.access.RestJsonCall;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.ui.EZProgressButton;

/**
 * Counts down sender.pendingAnswers once per answer request. When it reaches zero, the poll
 * counts as fully created.
 */
class PollAnswerListener implements RestJsonCall.CommunicationListener {
    final PollListener sender;

    PollAnswerListener(PollListener listener) {
        sender = listener;
    }

    /**
     * A connection failure is counted the same way as a server failure.
     */
    public void onUnableToConnect() {
        onFailure();
    }

    public void onCommunicationStarted() {
    }

    public void onSuccess(Object response) {
        synchronized (sender.pendingAnswers) {
            // For example, with 3 answers pending this leaves 2.
            sender.pendingAnswers = Integer.valueOf(sender.pendingAnswers.intValue() - 1);
            // the last pending answer has been stored
            if (sender.pendingAnswers.intValue() == 0) {
                sender.fragment.p_sendButton.setState(EZProgressButton.STATE.SUCCESS);
                // The one-second delay keeps the success state visible before the callback fires
                // and the form is reset. new Handler() binds to the calling thread's Looper.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (CommonAuxiliary.$(sender.fragment.callback))
                            sender.fragment.callback.onPollCreated();
                        sender.fragment.resetUI();
                    }
                }, 1000L);
            }
        }
    }

    /**
     * A failed answer still counts as finished but never triggers the success state or the reset.
     */
    public void onFailure() {
        Log.e("AdminPollsFragment", "error adding answer to poll");
        synchronized (sender.pendingAnswers) {
            sender.pendingAnswers = Integer.valueOf(sender.pendingAnswers.intValue() - 1);
        }
    }
}
