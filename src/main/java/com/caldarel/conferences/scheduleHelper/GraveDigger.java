/*
 * Matches timed items against fixed time slots. The constructor builds three one-hour slots in
 * descending order and two sample talks. For each talk it scans the slots in list order and stops
 * at the first slot that ends after the talk starts. It logs a fit when the talk lies wholly
 * inside that slot. dig walks each list in the program map from its end.
 */
package com.caldarel.conferences.scheduleHelper;

import android.util.Log;

import com.caldarel.access.services.WSMap;
import com.caldarel.access.services.WSSchedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class GraveDigger {


    private static final String TAG = "GraveDigger";

    List<TimeGrave> graves = new LinkedList<>();
    /**
     * Parsing with HH:mm puts every time on the same calendar day, so compareTo orders them by
     * clock time alone.
     */
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");

    public GraveDigger() {

        try {
            graves.add(new TimeGrave(format.parse("11:00"), format.parse("12:00"), false));
            graves.add(new TimeGrave(format.parse("10:00"), format.parse("11:00"), true));
            graves.add(new TimeGrave(format.parse("09:00"), format.parse("10:00"), false));
            Log.i(TAG, "graves: " + graves.toString());
            List<TimeGrave> program = new LinkedList<>();
            TimeGrave talkToFitOnGrave1 = new TimeGrave(format.parse("11:30"), format.parse("11:50"), true);
            TimeGrave talkToFitOnGrave2 = new TimeGrave(format.parse("11:10"), format.parse("11:40"), true);
            program.add(talkToFitOnGrave1);
            program.add(talkToFitOnGrave2);

            for (TimeGrave talkToFitOnGrave : program) {
                graves:
                for (TimeGrave grave : graves) {
                    // Only the first slot whose end is after the talk's start is tested. For
                    // 11:10-11:40 that slot is 11:00-12:00, which holds it. 09:30-09:45 also stops
                    // at 11:00-12:00 and fails because 09:30 is before 11:00.
                    if (talkToFitOnGrave.getStart().compareTo(grave.getEnd()) < 0) {
                        if (talkToFitOnGrave.getEnd().compareTo(grave.getEnd()) <= 0 && talkToFitOnGrave.getStart().compareTo(grave.getStart()) >= 0) {
                            Log.i(TAG, "#" + talkToFitOnGrave + "FITS ON " + grave);
                        }
                        break graves;
                    }
                }
            }
            Log.i(TAG, "DONE");
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR: " + e.getMessage());
        }


    }

    public static void dig(Map<String, List<WSSchedule._Data>> schedule, Map<String, List<WSMap._Data_program>> program) {
        for (Map.Entry<String, List<WSMap._Data_program>> day : program.entrySet()) {
            List<WSMap._Data_program> talks = day.getValue();
            // listIterator(size) starts past the last element, so hasPrevious and previous visit
            // the items from last to first.
            ListIterator<WSMap._Data_program> it = talks.listIterator(talks.size());
            while (it.hasPrevious()) {
                it.previous();
            }

        }
        Log.i(TAG, "DONE");


    }
}
