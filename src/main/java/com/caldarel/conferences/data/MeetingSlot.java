/*
 * Holds one time interval in public mutable fields, with status and message fields that callers
 * set directly. The second constructor also stores a place, its ID and its slot length, while the
 * first leaves these at their defaults (null and 0).
 */
package com.caldarel.conferences.data;

public class MeetingSlot {
    public long start;
    public long end;

    public int status;
    public String userMessage;
    public String place;
    public int place_slot_time_min;

    public int placeID;

    public MeetingSlot(long start, long end)
    {
        this.start = start;
        this.end = end;
    }

    public MeetingSlot(long start, long end, String place, int placeID, int place_slot_time_min)
    {
        this.start = start;
        this.end = end;
        this.place = place;
        this.placeID = placeID;
        this.place_slot_time_min = place_slot_time_min;
    }

    public long meetingSlotTime()
    {
        // Treats end as inclusive and divides with integer arithmetic, e.g. start 0 and end 3599
        // give 3600/60 = 60, while end 3598 gives 3599/60 = 59.
        return  (end-start+1)/60;
    }

    @Override
    public String toString() {
        return "MeetingSlot{" +
                "start=" + start +
                ", end=" + end +
                ", status=" + status +
                ", userMessage='" + userMessage + '\'' +
                ", place='" + place + '\'' +
                ", place_slot_time_min=" + place_slot_time_min +
                ", placeID=" + placeID +
                '}';
    }
}
