/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.task;

import java.text.ParseException;
import java.time.Instant;
import java.time.format.DateTimeParseException;

/**
 * A task schedule read from text of the form "<number><s|m|h>[@<ISO 8601 instant>]": the task
 * runs every number of seconds, minutes or hours, starting at the instant if one is given,
 * e.g. "1m@2026-12-12T07:00:00Z".
 */
public class StandardTaskSchedule {

    private CalendarSpot startCS;
    private int innerUnit;
    private int innerNumUnits;

    public StandardTaskSchedule(String schedule) throws ParseException {
        if (schedule == null || !schedule.matches("\\d+[smh](@.+)?")) {
            throw new ParseException("Task schedule not of the form <number><s|m|h>[@<instant>] => " + schedule, 0);
        }
        String[] parts = schedule.split("@", 2);
        innerNumUnits = Integer.parseInt(parts[0].substring(0, parts[0].length() - 1));
        innerUnit = "smh".indexOf(parts[0].charAt(parts[0].length() - 1)) + 1;
        if (parts.length > 1) {
            try {
                startCS = new CalendarSpot(Instant.parse(parts[1]).toEpochMilli());
            } catch (DateTimeParseException e) {
                throw new ParseException("Task schedule start is not an ISO 8601 instant => " + parts[1], parts[0].length() + 1);
            }
        }
    }

    /**
     * @return the start of the schedule, or null if it starts now
     */
    public CalendarSpot getStartCS() {
        return startCS;
    }

    /**
     * @return 1 for seconds, 2 for minutes, 3 for hours
     */
    public int getInnerUnit() {
        return innerUnit;
    }

    public int getInnerNumUnits() {
        return innerNumUnits;
    }
}
