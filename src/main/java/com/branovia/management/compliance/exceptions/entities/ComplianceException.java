/*
 * JPA entity for one compliance exception. It links a required server to an optional rule and
 * stores the rule's display text, a type, a status and a creation timestamp. Both associations
 * load lazily, and the id comes from the database.
 */
package com.branovia.management.compliance.exceptions.entities;

import com.branovia.management.compliance.rules.entities.ComplianceRule;
import com.branovia.model.EndpointServer;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A server found out of compliance with a rule (drifted), open until it is compliant again. The
 * rule is also kept as the text it was shown with, for an exception whose rule is gone.
 */
@Entity
@Table(name = "complianceexception")
public class ComplianceException {

    /**
     * IDENTITY means the database assigns the id on insert, so it stays null until the entity is
     * persisted, and there is no setter.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * optional = false and nullable = false mean an exception cannot be saved without a server.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "endpointserver_id", nullable = false)
    private EndpointServer endpoint;

    /**
     * The rule may be null here, unlike the server, so the row can exist without a rule.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "compliancerule_id")
    private ComplianceRule rule;

    @Column(length = 1024)
    private String ruleDisplay;

    /**
     * Stored as the constant name, so renaming a ComplianceExceptionType constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ComplianceExceptionType type;

    /**
     * Also stored by constant name, so the same renaming rule applies to
     * ComplianceExceptionStatus.
     */
    @Enumerated(EnumType.STRING)
    private ComplianceExceptionStatus status;

    /**
     * Keeps both date and time. Nothing in this class sets it; callers do so through
     * setCreateDate.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    public Long getId() {
        return id;
    }

    public EndpointServer getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(EndpointServer endpoint) {
        this.endpoint = endpoint;
    }

    public ComplianceRule getRule() {
        return rule;
    }

    public void setRule(ComplianceRule rule) {
        this.rule = rule;
    }

    public String getRuleDisplay() {
        return ruleDisplay;
    }

    public void setRuleDisplay(String ruleDisplay) {
        this.ruleDisplay = ruleDisplay;
    }

    public ComplianceExceptionType getType() {
        return type;
    }

    public void setType(ComplianceExceptionType type) {
        this.type = type;
    }

    public ComplianceExceptionStatus getStatus() {
        return status;
    }

    public void setStatus(ComplianceExceptionStatus status) {
        this.status = status;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
