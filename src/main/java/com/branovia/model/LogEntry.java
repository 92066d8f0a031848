/*
 * Stores one audit-log entry as a row of the logentry table. Every subclass shares this table, and
 * the dtype column records which class each row belongs to. The machine the entry concerns is kept
 * as three plain columns. getMachineId and setMachineId convert between those columns and a
 * MachineId value.
 */
package com.branovia.model;

import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An entry of the audit log: its level, message and details, the user (by name) and the server
 * (its name and machine id) it concerns. Entries about agent tasks are AgentTaskLogEntry rows of
 * the same table.
 */
@Entity
@Table(name = "logentry")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "dtype")
public class LogEntry {

    /**
     * There is no setter, because the id is only ever assigned by the database identity column on
     * insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The level is stored by its enum constant name, so renaming a LogLevel constant would leave
     * old rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private LogLevel level;

    private String message;

    private String details;

    /**
     * The field is mapped to the column username, not to a column named after the field.
     */
    @Column(name = "username")
    private String user;

    private String vmName;

    private String machineUuid;

    private String discoverySourceName;

    private String coreServerId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp;

    public Long getId() {
        return id;
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getVmName() {
        return vmName;
    }

    public void setVmName(String vmName) {
        this.vmName = vmName;
    }

    /**
     * The machine the entry concerns, or null for an entry about no machine.
     */
    public MachineId getMachineId() {
        // The machine counts as absent only when all three parts are null. One non-null part is
        // enough to build an id. For example, uuid "a" with the other two null gives
        // MachineId.create("a", null, null).
        if (machineUuid == null && discoverySourceName == null && coreServerId == null) {
            return null;
        }
        return MachineId.create(machineUuid, discoverySourceName, coreServerId);
    }

    public void setMachineId(MachineId machineId) {
        // Passing null clears all three columns, so getMachineId returns null again afterwards.
        this.machineUuid = machineId == null ? null : machineId.getUuid();
        this.discoverySourceName = machineId == null ? null : machineId.getDiscoverySourceName();
        this.coreServerId = machineId == null ? null : machineId.getCoreServerId();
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
}
