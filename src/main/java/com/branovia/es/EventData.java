/*
 * Carries one event the execution server reports: its level, the machine it concerns, message and
 * details, time, category, protocol event code and an optional remediation plan id. StatusData
 * collects these per poll. The class is a mutable bean whose setters store values as given.
 */
package com.branovia.es;

import com.branovia.vlink.VlinkProtocol;

import java.util.Date;

/**
 * An event the execution server reports, such as one a connector sent about its machine.
 */
public class EventData {

    private LogLevel logLevel;

    /**
     * Null when the event is the execution server's own rather than a machine's.
     */
    private EsMachine machine;

    private String message;

    private String details;

    private Date date;

    private String category;

    /**
     * Uses the protocol's own event code type, so codes pass through without translation.
     */
    private VlinkProtocol.EventMessage.EventCode eventCode;

    /**
     * A boxed Long, so an event linked to no remediation plan leaves it null.
     */
    private Long remediationPlanId;

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * The machine the event is about, or null for an event of the execution server itself.
     */
    public EsMachine getMachine() {
        return machine;
    }

    public void setMachine(EsMachine machine) {
        this.machine = machine;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        // Stores the Date reference itself, so changing that Date object later also changes this
        // event's time.
        this.date = date;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public VlinkProtocol.EventMessage.EventCode getEventCode() {
        return eventCode;
    }

    public void setEventCode(VlinkProtocol.EventMessage.EventCode eventCode) {
        this.eventCode = eventCode;
    }

    public Long getRemediationPlanId() {
        return remediationPlanId;
    }

    public void setRemediationPlanId(Long remediationPlanId) {
        this.remediationPlanId = remediationPlanId;
    }
}
