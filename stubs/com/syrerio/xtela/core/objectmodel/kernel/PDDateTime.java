/*
 * Stand-in for the endpoint agent and management server that host STM (not rebuilt here): a
 * plain replacement that lets the project's code run.
 */
package com.syrerio.xtela.core.objectmodel.kernel;

import java.util.Date;

/**
 * A point in time as the object model stores it; its text is ISO 8601 in UTC.
 */
public class PDDateTime {

    private Date date;

    private PDDateTime(Date date) {
        this.date = date;
    }

    public static PDDateTime toValue(Date date) {
        return new PDDateTime(date);
    }

    public String toString() {
        return date.toInstant().toString();
    }
}
