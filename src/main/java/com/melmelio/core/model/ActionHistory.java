package com.melmelio.core.model;

import java.util.Date;

/**
 * One entry of a sensor's history: when it happened and the state label shown for it.
 */
public class ActionHistory {

    private final Date date;
    private final String value;

    public ActionHistory(Date date, String value) {
        this.date = date;
        this.value = value;
    }

    public Date getDate() {
        return date;
    }

    public String getValue() {
        return value;
    }
}
