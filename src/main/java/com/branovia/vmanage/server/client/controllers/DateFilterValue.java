package com.branovia.vmanage.server.client.controllers;

import java.util.Date;

/**
 * The range of a date column filter; either end may be open (null).
 */
public class DateFilterValue {

    /**
     * Null is an open end, so both null leave the range unbounded.
     */
    private Date fromDate;
    private Date toDate;

    public DateFilterValue() {
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }
}
