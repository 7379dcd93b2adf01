/*
 * Lets the user pick one day and a start and end time, then returns both as Calendar extras with
 * RESULT_OK. Incoming Date extras seed the two calendars, which otherwise start at the current
 * time. The time buttons set isSelectingStart before opening a TimePickerDialog. onTimeSet uses
 * that flag to choose which calendar to change, then pulls the other one along so start never ends
 * up after end. The date picker writes the same day into both calendars.
 */
package com.caldarel.conferences;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.caldarel.statics.access.CommonAuxiliary;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_talk_time_selector)
public class TalkTimeSelectorActivity extends EZDrawerActivity implements
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * The same keys carry Date values into init and Calendar values out of save.
     */
    public static final String BUNDLLE_END_TIME = "BUNDLLE_END_TIME";
    public static final String BUNDLLE_START_TIME = "BUNDLLE_START_TIME";

    @ViewById
    TextView startTime, endTime, dayTV, monthTV, yearTV;

    private Calendar startDate, endDate;
    private TalkTimeSelectorActivity this_ = this;
    /**
     * Tells onTimeSet and chooseDateButton which calendar the last time picker was for; it is
     * false at first, so the date picker starts from endDate.
     */
    private boolean isSelectingStart = false;

    public TalkTimeSelectorActivity() {
        // Both default to the current time, which stays when an extra is missing.
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
    }

    @AfterViews
    void init() {
        Date tmp = (Date) getIntent().getSerializableExtra(BUNDLLE_END_TIME);
        if (CommonAuxiliary.$(tmp))
            endDate.setTime(tmp);

        tmp = (Date) getIntent().getSerializableExtra(BUNDLLE_START_TIME);
        if (CommonAuxiliary.$(tmp))
            startDate.setTime(tmp);

        updateCalendarsUI();
    }

    private void updateCalendarsUI() {
    	SimpleDateFormat MONTH = new SimpleDateFormat("MMM");
        Calendar c = startDate;
        // Day, month and year labels come from startDate only.
        int year = c.get(Calendar.YEAR);
        int day = c.get(Calendar.DATE);
        dayTV.setText(day + "");
        monthTV.setText(MONTH.format(c.getTime()).toUpperCase());
        yearTV.setText(year + "");

        // Times always show as 24-hour HH:mm, whatever the device setting the picker follows.
        startTime.setText(new SimpleDateFormat("HH:mm").format(startDate
                .getTime()));
        endTime.setText(new SimpleDateFormat("HH:mm").format(endDate.getTime()));
    }

    @Click
    void startTime() {
        // The flag is set before the ternary, so the dialog opens at startDate's time and
        // onTimeSet will write startDate.
        isSelectingStart = true;
        Calendar startDate = this.isSelectingStart ? this.startDate
                : this.endDate;
        int hour = startDate.get(Calendar.HOUR_OF_DAY);
        int minute = startDate.get(Calendar.MINUTE);
        new TimePickerDialog(this_, this, hour, minute,
                DateFormat.is24HourFormat(this_)).show();
    }

    @Click
    void endTime() {
        // The flag is cleared first, so the dialog opens at endDate's time and onTimeSet will
        // write endDate.
        isSelectingStart = false;
        Calendar startDate = this.isSelectingStart ? this.startDate
                : this.endDate;
        int hour = startDate.get(Calendar.HOUR_OF_DAY);
        int minute = startDate.get(Calendar.MINUTE);
        new TimePickerDialog(this_, this, hour, minute,
                DateFormat.is24HourFormat(this_)).show();
    }

    @Click
    void chooseDateButton() {
        Calendar startDate = this.isSelectingStart ? this.startDate
                : this.endDate;
        int year = startDate.get(Calendar.YEAR);
        int month = startDate.get(Calendar.MONTH);
        int day = startDate.get(Calendar.DATE);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
        new DatePickerDialog(this_, this, year, month, day).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Only date fields change, so each calendar keeps its own hour and minute.
        Calendar c = this.startDate;
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, day);

        c = this.endDate;
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, day);

        updateCalendarsUI();
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar c = this.isSelectingStart ? this.startDate : this.endDate;
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);

        // START should be before END.
        if (isSelectingStart && startDate.after(endDate)) {
            // Example: with start 10:00 and end 11:00, setting start to 12:30 moves end to 12:30,
            // while setting end to 09:00 instead moves start to 09:00.
            endDate.setTime(startDate.getTime());
        } else if (!isSelectingStart && endDate.before(startDate)) {
            startDate.setTime(endDate.getTime());
        }

        updateCalendarsUI();
    }

    @Click
    void save() {
        Intent data = new Intent();
        // The extras carry the Calendar objects themselves.
        data.putExtra(BUNDLLE_START_TIME, startDate);
        data.putExtra(BUNDLLE_END_TIME, endDate);
        setResult(RESULT_OK, data);
        finish();
    }

    @Click
    void cancel() {
        // Closes without setResult, so the caller gets RESULT_CANCELED.
        finish();
    }

    public void bgClicked(View v) {
        // Closes the same way as cancel, with no result data.
        finish();
    }

}
