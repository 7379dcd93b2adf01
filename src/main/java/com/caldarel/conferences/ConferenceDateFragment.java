/*
 * Lets the user pick a start and end day for a conference through two buttons, each opening a
 * DatePickerDialog, and shows both as day, short month and year labels. The calendars start as now
 * and one day later when the view is created. The fragment is itself the dialog listener, so
 * choosingStartDate, set by the tapped button before the dialog opens, tells onDateSet which
 * calendar to change. After each pick it keeps the end from falling before the start, redraws the
 * labels and reports both dates to the optional Callback.
 */
package com.caldarel.conferences;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ConferenceDateFragment extends Fragment implements DatePickerDialog.OnDateSetListener {
    private static final String ARGUMENT_START_DATE = "ARGUMENT_START_DATE";
    private static final String ARGUMENT_START_TIME = "ARGUMENT_START_TIME";
    private static final String ARGUMENT_CALLBACK = "ARGUMENT_CALLBACK";

    private static final String TAG = "ConferenceDateFragment";

    /**
     * Kept from onAttach and returned by getActivity_ as the context for the date dialogs.
     */
    private Activity activity;

    private View chooseStartDateButton;
    private TextView startDay;
    private TextView startMonth;
    private TextView startYear;

    private View chooseEndDateButton;
    private TextView endDay;
    private TextView endMonth;
    private TextView endYear;

    private Calendar startDate;
    private Calendar endDate;

    private Callback callback;

    /**
     * Shared by the button handlers and onDateSet: the last button tapped decides which calendar
     * the next onDateSet changes.
     */
    private boolean choosingStartDate;


    public Activity getActivity_() {
        return activity;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_date, container, false);

        chooseEndDateButton = v.findViewById(R.id.chooseEndDateButton);
        chooseStartDateButton = v.findViewById(R.id.chooseStartDateButton);

        startDay = (TextView) v.findViewById(R.id.startDay);
        startMonth = (TextView) v.findViewById(R.id.startMonth);
        startYear = (TextView) v.findViewById(R.id.startYear);

        endDay = (TextView) v.findViewById(R.id.endDay);
        endMonth = (TextView) v.findViewById(R.id.endMonth);
        endYear = (TextView) v.findViewById(R.id.endYear);

        // Defaults: start is the current moment, end the same time one day later.
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        endDate.add(Calendar.DATE, 1);

        updateCalendarsUI();



        chooseStartDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosingStartDate = true;
                Calendar c;
                if (choosingStartDate)
                    c = startDate;
                else
                    c = endDate;

                // The dialog opens on the calendar's current day, so the picker starts at the date
                // already shown.
                int y = c.get(Calendar.YEAR);
                int m = c.get(Calendar.MONTH);
                int d = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dpd = new DatePickerDialog(getActivity_(),
                        ConferenceDateFragment.this, y, m, d);
                dpd.show();
            }
        });

        chooseEndDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosingStartDate = false;
                Calendar c;
                if (choosingStartDate)
                    c = startDate;
                else
                    c = endDate;

                int y = c.get(Calendar.YEAR);
                int m = c.get(Calendar.MONTH);
                int d = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dpd = new DatePickerDialog(getActivity_(),
                        ConferenceDateFragment.this, y, m, d);
                dpd.show();
            }
        });


        return v;
    }

    /**
     * Only year, month and day are copied into the chosen calendar; the time of day it held stays.
     * DatePicker months are 0-based like Calendar.MONTH, so no shift is needed.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar c;
        if (choosingStartDate)
            c = startDate;
        else
            c = endDate;

        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        Log.v(TAG, "new date: " + c);

        // A new start past the end pulls the end to that day: with start today and end tomorrow,
        // picking a start ten days ahead puts both on that day.
        if (choosingStartDate && endDate.before(startDate)) {
            endDate.set(Calendar.YEAR, year);
            endDate.set(Calendar.MONTH, month);
            endDate.set(Calendar.DAY_OF_MONTH, day);
        }

        // An end picked before the start pulls the start back to the new end's day.
        if (!choosingStartDate && endDate.before(startDate)) {
            startDate.set(Calendar.YEAR, year);
            startDate.set(Calendar.MONTH, month);
            startDate.set(Calendar.DAY_OF_MONTH, day);
        }

        updateCalendarsUI();

        // Called after the labels are redrawn, with fresh Date values from getTime.
        if (callback != null)
            callback.datesChanged(getStartDate(), getEndDate());
    }

    /**
     * The month uses the default locale's short name in upper case, so month index 2 in English
     * shows MAR; day and year are plain numbers.
     */
    private void updateCalendarsUI() {
        Calendar c;
        int y, d;
        SimpleDateFormat sdf = new SimpleDateFormat("MMM");

        c = startDate;
        y = c.get(Calendar.YEAR);
        d = c.get(Calendar.DAY_OF_MONTH);
        startDay.setText(""+d);
        startMonth.setText(sdf.format(c.getTime()).toUpperCase());
        startYear.setText(""+y);

        c = endDate;
        y = c.get(Calendar.YEAR);
        d = c.get(Calendar.DAY_OF_MONTH);
        endDay.setText(""+d);
        endMonth.setText(sdf.format(c.getTime()).toUpperCase());
        endYear.setText(""+y);
    }


    public Date getStartDate() {
        // Calendar.getTime builds a new Date each call, so changing the returned value does not
        // change the calendar.
        return startDate.getTime();
    }
    public Date getEndDate() {
        return endDate.getTime();
    }

    /**
     * Replaces the calendar with one set to the given instant and redraws at once, so the labels
     * must exist and this must come after onCreateView. The callback is not called and the other
     * date is not adjusted.
     */
    public void setStartDate(Date startDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(startDate);

        this.startDate = c;

        updateCalendarsUI();
    }

    public void setEndDate(Date endDate) {
        Calendar c = Calendar.getInstance();
        c.setTime(endDate);

        this.endDate = c;

        updateCalendarsUI();
    }


    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Receives both dates after each dialog pick; setStartDate and setEndDate do not trigger it.
     */
    public interface Callback {
        void datesChanged(Date startDate, Date endDate);
    }
}
