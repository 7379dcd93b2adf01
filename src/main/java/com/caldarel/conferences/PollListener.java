package com.caldarel.conferences;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.caldarel.access.RestJsonCall;
import com.caldarel.access.services.WSPolls;
import com.caldarel.statics.ui.EZProgressButton;

import java.util.LinkedList;
import java.util.List;

/**
 * Listens to the creation of a poll from AdminPollsFragment's form. While it is sent the form is
 * disabled; once the poll exists, each filled answer field is added to it (PollAnswerListener
 * counts pendingAnswers down to zero and then resets the form); a failure, of the poll or of an
 * answer, shows the error state and enables the form again.
 */
class PollListener implements RestJsonCall.CommunicationListener {
    final AdminPollsFragment fragment;
    /**
     * The answers still being added. Boxed, because PollAnswerListener synchronizes on it.
     */
    Integer pendingAnswers = Integer.valueOf(0);
    /**
     * Set by the first answer that the server did not store, so the poll does not end as a success.
     */
    boolean answerFailed = false;

    PollListener(AdminPollsFragment fragment) {
        this.fragment = fragment;
    }

    public void onCommunicationStarted() {
        Activity activity = fragment.getActivity();
        if (activity != null)
            activity.runOnUiThread(new SetAnswersDisabledRunnable(this));
    }

    public void onSuccess(Object response) {
        WSPolls._Data_poll_added poll = (WSPolls._Data_poll_added) response;

        List<String> answers = new LinkedList<>();
        for (int i = 0; i < fragment.answersContainer.getChildCount(); i++) {
            View child = fragment.answersContainer.getChildAt(i);
            if (child instanceof EditText) {
                EditText entry = (EditText) child;
                if (entry.getText() != null && entry.getText().length() > 0)
                    answers.add(entry.getText().toString());
            }
        }

        // Set before any answer is sent, as every PollAnswerListener counts it down.
        pendingAnswers = Integer.valueOf(answers.size());
        // With no answers to add, the poll is done now, as after the last PollAnswerListener.
        if (answers.isEmpty()) {
            fragment.p_sendButton.setState(EZProgressButton.STATE.SUCCESS);
            if (fragment.callback != null)
                fragment.callback.onPollCreated();
            fragment.resetUI();
        }
        for (String answer : answers)
            WSPolls.addAnswerToPoll(poll.pollID, answer, new PollAnswerListener(this));
    }

    public void onFailure() {
        Log.e("AdminPollsFragment", "error creating poll");
        fragment.p_sendButton.setState(EZProgressButton.STATE.ERROR);
        fragment.setEnableAll(true);
    }

    public void onUnableToConnect() {
        onFailure();
    }
}
