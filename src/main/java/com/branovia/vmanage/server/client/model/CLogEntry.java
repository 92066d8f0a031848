/*
 * Carries one log record's level, machine, message, user and times; its only logic, getDate,
 * chooses between the two stored times. Unlike its sibling beans, which declare Serializable and
 * IsSerializable themselves, it extends CBaseEntity.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;

import java.util.Date;

/**
 * An entry of the audit and alert log.
 */
public class CLogEntry extends CBaseEntity {

    private static final long serialVersionUID = 1L;

    private LogLevel level;
    private String vmName;
    /**
     * Kept alongside vmName; the two are set separately and nothing here keeps them in step.
     */
    private MachineId machineId;
    private String message;
    private String details;
    /**
     * The fallback for getDate, used only when timestamp is null.
     */
    private Date createDate;
    /**
     * Preferred by getDate whenever set, whether it is earlier or later than createDate.
     */
    private Date timestamp;
    private String user;
    private String ticketId;

    public CLogEntry() {
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    public MachineId getMachineId() {
        return machineId;
    }

    public void setMachineId(MachineId machineId) {
        this.machineId = machineId;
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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    /**
     * The time the logged event happened, or the time the entry was stored when the event time is
     * unknown.
     */
    public Date getDate() {
        // A null timestamp with createDate set gives createDate, and both null gives null; the
        // Date returned is the stored object, not a copy.
        return timestamp != null ? timestamp : createDate;
    }
}
