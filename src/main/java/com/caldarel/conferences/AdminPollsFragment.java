/*
 * Admin form for creating a poll from a question, a start and end time, and answer fields that
 * keep one blank field at the end. Choosing a time opens a date dialog, then a time dialog, and
 * both use choosingStartDate to decide whether startDate or endDate is edited. Sending posts the
 * question and times through WSPolls.createPoll with a PollListener. PollAnswerListener then sets
 * the button state and either calls callback and resetUI or enables the form again.
 */
package com.caldarel.conferences;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSPolls;
import com.caldarel.statics.access.CommonAuxiliary;
import com.caldarel.statics.login.LoginAux;
import com.caldarel.statics.ui.EZProgressButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.activity_admin_polls)
public class AdminPollsFragment extends Fragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private static final String TAG = "AdminPollsFragment";
    @ViewById EZProgressButton p_sendButton;
    @ViewById View p_root;
    @ViewById View endTimeView;
    @ViewById EditText p_question;
    @ViewById View startTimeView;
    @ViewById TextView startTimeTextView;
    @ViewById TextView endTimeTextView;
    @ViewById TextView possible_answers;
    @ViewById ViewGroup answersContainer;
    @ViewById
    TextInputLayout val_question;
    /**
     * Renders a picked time for the labels as short month name, day and 24-hour time, in the
     * default locale.
     */
    static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d HH:mm");

    Callback callback;
    private Calendar startDate;
    private Calendar endDate;

    /**
     * Only the newest, blank answer field carries this watcher, because fixPossibleAnswers
     * detaches it from every other field. So only the first input into the blank field adds
     * another field; later keystrokes in filled fields do not.
     */
    TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // no characters were replaced, text was only added
            if (before == 0)
                fixPossibleAnswers();
        }
    };

    /**
     * Detaches the watcher from every field, removes fields that are empty or fail the $ check,
     * then appends one fresh blank field with the watcher. Example: fields "Yes" and "" and the
     * user types "N" in the second; nothing is removed and a blank third field is appended.
     */
    private synchronized void fixPossibleAnswers() {
        int childCount = answersContainer.getChildCount();
        List<EditText> viewsToRemove = new LinkedList<>();
        for (int i = 0; i < childCount; i++) {
            View childAt = answersContainer.getChildAt(i);
            if (childAt instanceof EditText) {
                EditText entry = (EditText) childAt;
                entry.removeTextChangedListener(tw);
                if (!CommonAuxiliary.$(entry.getText()) || entry.getText().length() <= 0)
                    viewsToRemove.add(entry);
            }
        }
        // Views are removed after the scan, because removing them inside the index loop would
        // shift later children past childCount.
        for (EditText editText : viewsToRemove)
            answersContainer.removeView(editText);

        EditText newET = (EditText) View.inflate(getActivity(), R.layout.admin_polls_item_possible_answer, null);
        newET.addTextChangedListener(tw);
        answersContainer.addView(newET);
    }

    @AfterViews
    void init() {
        p_sendButton.setText(R.string.create, EZProgressButton.STATE.NORMAL);
        resetUI();
    }

    /**
     * Includes every child of answersContainer, so the answer fields follow the rest of the form;
     * PollAnswerListener and SetAnswersDisabledRunnable call this too.
     */
    final void setEnableAll(boolean enabled) {
        p_question.setEnabled(enabled);
        p_sendButton.setEnabled(enabled);
        startTimeView.setEnabled(enabled);
        endTimeView.setEnabled(enabled);
        for (int i = 0; i < answersContainer.getChildCount(); i++) {
            View child = answersContainer.getChildAt(i);
            child.setEnabled(enabled);
        }
    }

    /**
     * Ends with a single blank answer field, a start time of now and an end time exactly one day
     * later; for example, 10:00 today gives 10:00 tomorrow, and Calendar.add rolls over month
     * ends. PollAnswerListener also calls this after a poll succeeds.
     */
    final void resetUI() {
        p_sendButton.setState(EZProgressButton.STATE.NORMAL);
        p_question.setText("");
        answersContainer.removeAllViews();
        fixPossibleAnswers();
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        endDate.add(Calendar.DAY_OF_MONTH, 1);
        endTimeTextView.setText(R.string.in_24h);
        startTimeTextView.setText(R.string.now);
        setEnableAll(true);
    }

    @Click
    void p_sendButton() {
        // An empty question sets an empty error message on val_question and returns before any
        // request is made; a valid question clears the error.
        if (!CommonAuxiliary.$(p_question.getText()) || p_question.getText().length() <= 0) {
            val_question.setError("");
            return;
        } else val_question.setError(null);

        p_sendButton.setState(EZProgressButton.STATE.LOADING);

        // The host must be an EZDrawerActivity or the cast throws ClassCastException; its map id
        // is sent with the poll.
        WSMap._Data map = ((EZDrawerActivity) getActivity()).getMap();
        WSPolls.createPoll(LoginAux.getLoginService(getActivity()), map.id,
                startDate.getTime(), endDate.getTime(), p_question.getText().toString(),
                new PollListener(this));
    }

    /**
     * PollAnswerListener calls onPollCreated one second after the last answer succeeds, just
     * before resetUI, and only if the fragment still has an activity.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Click
    void startTimeView() {
        // The flag must be set before the dialog opens, because both picker fragments and
        // onDateSet/onTimeSet read it.
        choosingStartDate = true;
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    @Click
    void endTimeView() {
        choosingStartDate = false;
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
    }

    private boolean choosingStartDate = false;

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // The local startDate shadows the field and is endDate when the end time is being edited.
        // DatePickerDialog months are zero-based like Calendar.MONTH, so they are copied
        // unchanged.
        Calendar startDate = choosingStartDate ? this.startDate : endDate;
        startDate.set(Calendar.YEAR, year);
        startDate.set(Calendar.MONTH, month);
        startDate.set(Calendar.DAY_OF_MONTH, day);
        Log.v(TAG , "new date callback: " + startDate);
        // The time picker follows the date picker. Labels change only in onTimeSet, so cancelling
        // it keeps the new date under the old label.
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Seconds and milliseconds stay as they were when resetUI created the Calendar.
        Calendar c = choosingStartDate ? startDate : endDate;
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        (choosingStartDate ? startTimeTextView : endTimeTextView).setText(DATE_FORMAT.format(c.getTime()));
    }

    /**
     * Shows a date picker seeded from the Calendar being edited and reports back to the polls
     * fragment's onDateSet. It finds that fragment through the host's pollsAdminFragment field, so
     * the host must be an AdminCommunicationActivity; otherwise thisFragment stays null and
     * onCreateDialog throws NullPointerException.
     */
    public static class DatePickerFragment extends DialogFragment {

        AdminPollsFragment thisFragment;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof AdminCommunicationActivity) {
                AdminCommunicationActivity a = (AdminCommunicationActivity) activity;
                this.thisFragment = a.pollsAdminFragment;
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            boolean choosingStartDate = thisFragment.choosingStartDate;
            Calendar startDate = thisFragment.startDate;
            Calendar endDate = thisFragment.endDate;

            Calendar c = choosingStartDate ? startDate : endDate;
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), thisFragment, year, month, day);
        }
    }

    /**
     * Uses the same lookup as DatePickerFragment. Shows the edited Calendar's hour and minute, in
     * 24-hour mode when the device uses it, and reports to onTimeSet.
     */
    public static class TimePickerFragment extends DialogFragment {

        AdminPollsFragment thisFragment;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof AdminCommunicationActivity) {
                AdminCommunicationActivity a = (AdminCommunicationActivity) activity;
                this.thisFragment = a.pollsAdminFragment;
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            boolean choosingStartDate = thisFragment.choosingStartDate;
            Calendar startDate = thisFragment.startDate;
            Calendar endDate = thisFragment.endDate;

            Calendar c = choosingStartDate ? startDate : endDate;
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), thisFragment, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }
    }

    /**
     * PollAnswerListener notifies this once a poll and all of its answers are stored.
     */
    public interface Callback {
        public void onPollCreated();
    }
}
