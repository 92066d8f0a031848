/*
 * JPA entity for one accountpolicyrule row. It links a saved filter to one Credentials reference
 * per platform (Linux, Windows, AWS Windows admin, Solaris, AIX, Mac), plus a priority, a comment,
 * and the last editor and edit time. Every association is lazy, so reading one beyond its id may
 * need an open persistence context. The members are plain get/set pairs with no validation, and
 * the mapping allows any credential to be null.
 */
package com.branovia.model;

import java.util.Date;

import javax.persistence.Entity;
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
 * Which credentials the servers of a smart group get, per operating system; rules are applied in
 * priority order.
 */
@Entity
@Table(name = "accountpolicyrule")
public class AccountPolicyRule {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The saved filter that selects the servers the rule covers, joined through savedfilter_id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "savedfilter_id")
    private SavedFilter savedFilter;

    /**
     * Each platform has its own join column, so one Credentials row can serve several platforms of
     * the same rule or of different rules.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "linuxcredentials_id")
    private Credentials linuxCredentials;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "windowscredentials_id")
    private Credentials windowsCredentials;

    /**
     * Kept apart from windowsCredentials with its own column, so a rule can hold both a Windows
     * and an AWS Windows admin credential.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "awswindowsadmincredentials_id")
    private Credentials awsWindowsAdminCredentials;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "solariscredentials_id")
    private Credentials solarisCredentials;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "aixcredentials_id")
    private Credentials aixCredentials;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "maccredentials_id")
    private Credentials macCredentials;

    /**
     * A Long, so a rule can exist with no priority; nothing in this class orders rules by it.
     */
    private Long priority;

    /**
     * Nothing in the entity fills the editor or the edit time; the code that saves a rule must set
     * both.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "modifyuser_id")
    private AppUser modifyUser;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifyDate;

    private String comment;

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

    public Credentials getLinuxCredentials() {
        return linuxCredentials;
    }

    public void setLinuxCredentials(Credentials linuxCredentials) {
        this.linuxCredentials = linuxCredentials;
    }

    public Credentials getWindowsCredentials() {
        return windowsCredentials;
    }

    public void setWindowsCredentials(Credentials windowsCredentials) {
        this.windowsCredentials = windowsCredentials;
    }

    public Credentials getAwsWindowsAdminCredentials() {
        return awsWindowsAdminCredentials;
    }

    public void setAwsWindowsAdminCredentials(Credentials awsWindowsAdminCredentials) {
        this.awsWindowsAdminCredentials = awsWindowsAdminCredentials;
    }

    public Credentials getSolarisCredentials() {
        return solarisCredentials;
    }

    public void setSolarisCredentials(Credentials solarisCredentials) {
        this.solarisCredentials = solarisCredentials;
    }

    public Credentials getAixCredentials() {
        return aixCredentials;
    }

    public void setAixCredentials(Credentials aixCredentials) {
        this.aixCredentials = aixCredentials;
    }

    public Credentials getMacCredentials() {
        return macCredentials;
    }

    public void setMacCredentials(Credentials macCredentials) {
        this.macCredentials = macCredentials;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public AppUser getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(AppUser modifyUser) {
        this.modifyUser = modifyUser;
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
}
