package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A portion of the manager log file: its text, where it starts and ends, and whether more of the
 * log lies before or after it.
 */
public class CLogPortion implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * There are no setters: values come only from the six-argument constructor, and the
     * no-argument one leaves them zero, false and null.
     */
    private long startPosition;
    private long endPosition;
    private int portionSize;
    private boolean next;
    private boolean prev;
    private String log;

    public CLogPortion() {
    }

    public CLogPortion(long startPosition, long endPosition, int portionSize, boolean next, boolean prev, String log) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.portionSize = portionSize;
        this.next = next;
        this.prev = prev;
        this.log = log;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getEndPosition() {
        return endPosition;
    }

    public int getPortionSize() {
        return portionSize;
    }

    public String getLog() {
        return log;
    }

    /**
     * hasNext and hasPrev return the flags as given; nothing here derives them from the positions.
     */
    public boolean hasNext() {
        return next;
    }

    public boolean hasPrev() {
        return prev;
    }
}
