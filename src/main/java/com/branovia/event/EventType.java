package com.branovia.event;

/**
 * What happened to the object of a model event.
 */
public enum EventType {
    ADD,
    CHANGE,
    /**
     * For reboot and PowerShell events, a cleared condition.
     */
    DELETE
}
