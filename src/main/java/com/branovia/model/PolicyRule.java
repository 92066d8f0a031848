/*
 * Links a smart group to a management package, recording who created and last changed the link and
 * when. The rule also carries a status, a type, a priority and a free-text comment. All four
 * associations are loaded lazily and are optional. Status and type are stored by their enum
 * constant names.
 */
package com.branovia.model;

import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.model.shared.PolicyRuleType;

import java.util.Date;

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
 * A rule that keeps a management package deployed on the servers of a smart group.
 */
@Entity
@Table(name = "policyrule")
public class PolicyRule {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The saved filter selects the servers the rule applies to. It may be null, because the join
     * column is not declared as required.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "savedfilter_id")
    private SavedFilter savedFilter;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agentpackage_id")
    private AgentPackage agentPackage;

    /**
     * Both user references point to AppUser rows through separate join columns. Either one may be
     * null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "createuser_id")
    private AppUser createUser;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "modifyuser_id")
    private AppUser modifyUser;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date modifyDate;

    private String comment;

    /**
     * The status and type are persisted as names, so renaming a constant of either enum breaks
     * rows already stored.
     */
    @Enumerated(EnumType.STRING)
    private PolicyRuleStatus status;

    @Enumerated(EnumType.STRING)
    private PolicyRuleType type;

    /**
     * The priority is a nullable Long. Nothing in this class orders rules by it or checks its
     * range.
     */
    private Long priority;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SavedFilter getSavedFilter() {
        return savedFilter;
    }

    public void setSavedFilter(SavedFilter savedFilter) {
        this.savedFilter = savedFilter;
    }

    public AgentPackage getAgentPackage() {
        return agentPackage;
    }

    public void setAgentPackage(AgentPackage agentPackage) {
        this.agentPackage = agentPackage;
    }

    public AppUser getCreateUser() {
        return createUser;
    }

    public void setCreateUser(AppUser createUser) {
        this.createUser = createUser;
    }

    public AppUser getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(AppUser modifyUser) {
        this.modifyUser = modifyUser;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public PolicyRuleStatus getStatus() {
        return status;
    }

    public void setStatus(PolicyRuleStatus status) {
        this.status = status;
    }

    public PolicyRuleType getType() {
        return type;
    }

    public void setType(PolicyRuleType type) {
        this.type = type;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        // toString uses only the id, so printing a rule never loads its lazy associations. Before
        // the rule is persisted it prints "Policy rule null".
        return "Policy rule " + id;
    }
}
