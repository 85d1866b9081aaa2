/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.task;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A point in time of a task schedule.
 */
public class CalendarSpot {

    private long time;

    CalendarSpot(long time) {
        this.time = time;
    }

    public Calendar getCalendar(TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public String toString() {
        return java.time.Instant.ofEpochMilli(time).toString();
    }
}
