/*
 * Maps one row of agent_email_alert, which holds the alert settings of a single tool.
 * AgentEmailAlertService.readByToolId reads these settings. The master flag and the four per-level
 * flags are non-null columns. Only email_list may be null.
 */
package com.branovia.management.agentalerts.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The e-mail alerts of one tool: whether they are on, who receives them (addresses separated by
 * ";") and for which log levels of the tool's task log entries.
 */
@Entity
@Table(name = "agent_email_alert")
public class AgentEmailAlert {

    /**
     * The database's identity column assigns the id on insert. There is no setter, so the id stays
     * null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and non-null: a second settings row for the same tool fails at insert. This is why
     * readByToolId can take the first result as the only one.
     */
    @Column(name = "tool_id", nullable = false, unique = true)
    private Long toolId;

    @Column(name = "enabled", nullable = false)
    private boolean enabled;

    /**
     * Addresses separated by ';'. The column may be null, because nullable is not set to false.
     */
    @Column(name = "email_list")
    private String emailList;

    @Column(name = "info_enabled", nullable = false)
    private boolean infoEnabled;

    @Column(name = "audit_enabled", nullable = false)
    private boolean auditEnabled;

    @Column(name = "warning_enabled", nullable = false)
    private boolean warningEnabled;

    @Column(name = "error_enabled", nullable = false)
    private boolean errorEnabled;

    public Long getId() {
        return id;
    }

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getEmailList() {
        return emailList;
    }

    public void setEmailList(String emailList) {
        this.emailList = emailList;
    }

    public boolean isInfoEnabled() {
        return infoEnabled;
    }

    public void setInfoEnabled(boolean infoEnabled) {
        this.infoEnabled = infoEnabled;
    }

    public boolean isAuditEnabled() {
        return auditEnabled;
    }

    public void setAuditEnabled(boolean auditEnabled) {
        this.auditEnabled = auditEnabled;
    }

    public boolean isWarningEnabled() {
        return warningEnabled;
    }

    public void setWarningEnabled(boolean warningEnabled) {
        this.warningEnabled = warningEnabled;
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }

    public void setErrorEnabled(boolean errorEnabled) {
        this.errorEnabled = errorEnabled;
    }
}
