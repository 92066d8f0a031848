package com.branovia.model;

/**
 * A portion of the manager log: the text between two byte positions of the log file, and whether
 * the file holds more after or before it.
 */
public class LogPortion {

    private final long startPosition;

    private final long endPosition;

    private final int portionSize;

    private final boolean next;

    private final boolean prev;

    private final String log;

    /**
     * All fields are final, so a portion never changes after construction. The next/prev flags
     * must come from the same read that produced the text.
     */
    public LogPortion(long startPosition, long endPosition, int portionSize, boolean next, boolean prev, String log) {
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

    public boolean hasNext() {
        return next;
    }

    public boolean hasPrev() {
        return prev;
    }

    public String getLog() {
        return log;
    }
}
