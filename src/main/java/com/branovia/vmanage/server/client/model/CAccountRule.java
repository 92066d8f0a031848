/*
 * Carries one account rule between the browser and the server: a smart group name, an account name
 * for each platform, and who last changed it and when. Each setter stores its argument and returns
 * the same object, so a rule can be built in one chained expression. No method checks the fields
 * or relates them to one another, so any of them may be null.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.Date;

/**
 * A rule that assigns an account, per platform, to the servers of a smart group.
 */
public class CAccountRule implements Serializable, IsSerializable {

    /**
     * Fixed at 1, so Java serialization does not derive a value from the class shape; it stays 1
     * after field changes unless it is edited here.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String smartGroupName;
    private String linuxAccountName;
    private String windowsAccountName;
    private String awsWindowsAdminAccountName;
    private String solarisAccountName;
    private String aixAccountName;
    private String macAccountName;
    private String modifyUser;
    private Date modifyDate;
    private String comment;

    /**
     * GWT RPC rebuilds the object through a no-argument constructor; every field starts null.
     */
    public CAccountRule() {
    }

    /**
     * Sets only the id; for example new CAccountRule(7L).setSmartGroupName("web") yields a rule
     * with id 7 for group web and null account names.
     */
    public CAccountRule(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    /**
     * Returning this instead of void lets calls chain, as every setter of this class does.
     */
    public CAccountRule setId(Long id) {
        this.id = id;
        return this;
    }

    public String getSmartGroupName() {
        return smartGroupName;
    }

    public CAccountRule setSmartGroupName(String smartGroupName) {
        this.smartGroupName = smartGroupName;
        return this;
    }

    public String getLinuxAccountName() {
        return linuxAccountName;
    }

    public CAccountRule setLinuxAccountName(String linuxAccountName) {
        this.linuxAccountName = linuxAccountName;
        return this;
    }

    public String getWindowsAccountName() {
        return windowsAccountName;
    }

    public CAccountRule setWindowsAccountName(String windowsAccountName) {
        this.windowsAccountName = windowsAccountName;
        return this;
    }

    public String getAwsWindowsAdminAccountName() {
        return awsWindowsAdminAccountName;
    }

    public CAccountRule setAwsWindowsAdminAccountName(String awsWindowsAdminAccountName) {
        this.awsWindowsAdminAccountName = awsWindowsAdminAccountName;
        return this;
    }

    public String getSolarisAccountName() {
        return solarisAccountName;
    }

    public CAccountRule setSolarisAccountName(String solarisAccountName) {
        this.solarisAccountName = solarisAccountName;
        return this;
    }

    public String getAixAccountName() {
        return aixAccountName;
    }

    public CAccountRule setAixAccountName(String aixAccountName) {
        this.aixAccountName = aixAccountName;
        return this;
    }

    public String getMacAccountName() {
        return macAccountName;
    }

    public CAccountRule setMacAccountName(String macAccountName) {
        this.macAccountName = macAccountName;
        return this;
    }

    public String getModifyUser() {
        return modifyUser;
    }

    public CAccountRule setModifyUser(String modifyUser) {
        this.modifyUser = modifyUser;
        return this;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    /**
     * The Date is stored by reference, so changing that object later also changes this rule's
     * date.
     */
    public CAccountRule setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public CAccountRule setComment(String comment) {
        this.comment = comment;
        return this;
    }
}
