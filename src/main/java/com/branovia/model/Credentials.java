/*
 * Persists a server-access account as a JPA entity, with the password, SSH key and key passphrase
 * typed as SecureString. Each EndpointServer points to at most one of these, and its
 * getSupportedPushAccountTypes returns values of the same PushAccountType enum stored here. The
 * owner link is lazy, so reading it may load the AppUser row.
 */
package com.branovia.model;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.shared.PushAccountType;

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
 * An account used to reach servers (a user name with a password or an SSH key), for one kind of
 * operating system.
 */
@Entity
@Table(name = "credentials")
public class Credentials {

    /**
     * Database identity key, null until the row is first inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String accountName;

    @Enumerated(EnumType.STRING)
    private PushAccountType accountType;

    private String userName;

    /**
     * Typed as SecureString rather than String, like sshKey and sshKeyPassphrase; this class only
     * stores and returns the value.
     */
    private SecureString password;

    private SecureString sshKey;

    private SecureString sshKeyPassphrase;

    /**
     * Keeps date and time; it is set only through setCreationDate, and nothing here fills it in.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    /**
     * Not generated here; it stays null until setUuid is called.
     */
    private String uuid;

    /**
     * Primitive boolean, so a new instance starts inactive until setActive(true).
     */
    private boolean active;

    /**
     * Stored by constant name, so renaming an AccountScope constant breaks rows already saved.
     */
    @Enumerated(EnumType.STRING)
    private AccountScope scope;

    /** The user who made the credentials: the only one who may use them while they are personal. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    private AppUser owner;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public PushAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(PushAccountType accountType) {
        this.accountType = accountType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public SecureString getPassword() {
        return password;
    }

    public void setPassword(SecureString password) {
        this.password = password;
    }

    public SecureString getSshKey() {
        return sshKey;
    }

    public void setSshKey(SecureString sshKey) {
        this.sshKey = sshKey;
    }

    public SecureString getSshKeyPassphrase() {
        return sshKeyPassphrase;
    }

    public void setSshKeyPassphrase(SecureString sshKeyPassphrase) {
        this.sshKeyPassphrase = sshKeyPassphrase;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public AccountScope getScope() {
        return scope;
    }

    public void setScope(AccountScope scope) {
        this.scope = scope;
    }

    public AppUser getOwner() {
        return owner;
    }

    public void setOwner(AppUser owner) {
        this.owner = owner;
    }
}
