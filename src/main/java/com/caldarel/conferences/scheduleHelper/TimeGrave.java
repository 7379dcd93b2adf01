package com.caldarel.conferences.scheduleHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A time range of a day (a "grave" a talk may fit in), marked occupied or not.
 */
public class TimeGrave {
    private final Date start;
    private final Date end;
    private final boolean occupied;

    public TimeGrave(Date start, Date end, boolean occupied) {
        this.start = start;
        this.end = end;
        this.occupied = occupied;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * For example "[10:00-11:00 occupied]".
     */
    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return "[" + format.format(start) + "-" + format.format(end) + (occupied ? " occupied" : "") + "]";
    }
}
