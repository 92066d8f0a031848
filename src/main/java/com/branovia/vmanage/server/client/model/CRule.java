package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.PolicyRuleStatus;

import java.io.Serializable;
import java.util.Date;

/**
 * A policy rule: the management package that should be deployed on the servers of a smart
 * group. Rules of the same product are ordered by priority.
 */
public class CRule implements Serializable, IsSerializable, ManagementTool {

    private static final long serialVersionUID = 1L;

    /**
     * Without equals, rules compare by identity, so a duplicate is never equal to its original.
     */
    private Long id;
    private String uuid;
    private CSmartGroup group;
    private CAgentService agentService;
    private PolicyRuleStatus status;
    private String comment;
    /**
     * Defaults to 0 until set; nothing here keeps the priorities of one product unique or ordered.
     */
    private long priority;
    private String createUser;
    private Date createDate;
    private String modifyUser;
    private Date modifyDate;

    public CRule() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Identifies a rule created on the client before it has an id.
     */
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public CSmartGroup getGroup() {
        return group;
    }

    public void setGroup(CSmartGroup group) {
        this.group = group;
    }

    /**
     * Overrides ManagementTool; the returned package is null until setAgentService is called.
     */
    @Override
    public CAgentService getAgentService() {
        return agentService;
    }

    public void setAgentService(CAgentService agentService) {
        this.agentService = agentService;
    }

    public PolicyRuleStatus getStatus() {
        return status;
    }

    public void setStatus(PolicyRuleStatus status) {
        this.status = status;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    /**
     * False for a rule; group rows of the rules table return true.
     */
    public boolean isGroupRow() {
        return false;
    }

    /**
     * A copy with the same values; the smart group and the package are shared.
     */
    public CRule duplicate() {
        // Shallow copy: group, agentService and both Date objects are the same instances as in the
        // original, so changing one changes both.
        CRule copy = new CRule();
        copy.id = id;
        // The uuid is copied too, so the copy still identifies as the same client-side rule.
        copy.uuid = uuid;
        copy.group = group;
        copy.agentService = agentService;
        copy.status = status;
        copy.comment = comment;
        copy.priority = priority;
        copy.createUser = createUser;
        copy.createDate = createDate;
        copy.modifyUser = modifyUser;
        copy.modifyDate = modifyDate;
        return copy;
    }
}
