package com.caldarel.conferences;

import android.os.Handler;
import android.util.Log;

import com.caldarel.access.RestJsonCall;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.ui.EZProgressButton;

/**
 * Counts down sender.pendingAnswers once per answer request. When it reaches zero with no answer
 * failed, the poll counts as fully created.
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
            // the last pending answer has been stored, and none failed
            if (sender.pendingAnswers.intValue() == 0 && !sender.answerFailed) {
                sender.fragment.p_sendButton.setState(EZProgressButton.STATE.SUCCESS);
                // The one-second delay keeps the success state visible before the callback fires
                // and the form is reset. new Handler() binds to the calling thread's Looper.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // a form left in the meantime has nothing to reset
                        if (sender.fragment.getActivity() == null) return;
                        if (CommonAuxiliary.$(sender.fragment.callback))
                            sender.fragment.callback.onPollCreated();
                        sender.fragment.resetUI();
                    }
                }, 1000L);
            }
        }
    }

    /**
     * A failed answer still counts as finished. It shows the error state and enables the form
     * again, as a failed poll does, and the success state and the reset no longer come.
     */
    public void onFailure() {
        Log.e("AdminPollsFragment", "error adding answer to poll");
        synchronized (sender.pendingAnswers) {
            sender.pendingAnswers = Integer.valueOf(sender.pendingAnswers.intValue() - 1);
        }
        sender.answerFailed = true;
        sender.fragment.p_sendButton.setState(EZProgressButton.STATE.ERROR);
        sender.fragment.setEnableAll(true);
    }
}
