/*
 * Carries one server account between client and server: its labels, the password or SSH key with
 * passphrase, the push account type, its scope, whether it is active and when it was created.
 * Every field is set on its own; nothing here checks that a password or a key is present, or that
 * only one is.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.PushAccountType;

import java.io.Serializable;
import java.util.Date;

/**
 * An account used to reach servers: a user name with a password or an SSH key. The name is the
 * login user name; the account name labels the account.
 */
public class CCredentials implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String accountName;
    private String name;
    private String password;
    private String sshKey;
    private String sshKeyPassphrase;
    private String uuid;
    private PushAccountType accountType;
    /**
     * Uses the AccountScope enum declared at the end of this class; starts null.
     */
    private AccountScope accountScope;
    /**
     * A Boolean, not boolean, so it starts null and isActive can return null; unboxing that in a
     * condition throws NullPointerException.
     */
    private Boolean active;
    private Date creationDate;

    /**
     * GWT RPC needs a no-argument constructor; every field starts null.
     */
    public CCredentials() {
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSshKey() {
        return sshKey;
    }

    public void setSshKey(String sshKey) {
        this.sshKey = sshKey;
    }

    public String getSshKeyPassphrase() {
        return sshKeyPassphrase;
    }

    public void setSshKeyPassphrase(String sshKeyPassphrase) {
        this.sshKeyPassphrase = sshKeyPassphrase;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public PushAccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(PushAccountType accountType) {
        this.accountType = accountType;
    }

    public AccountScope getAccountScope() {
        return accountScope;
    }

    public void setAccountScope(AccountScope accountScope) {
        this.accountScope = accountScope;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * The account name, as shown in the servers table.
     */
    public String getShortName() {
        // Same value as getAccountName, not getName, so it is null whenever no account name was
        // set.
        return accountName;
    }

    /**
     * Who may use the account: only its owner, or every user.
     */
    public enum AccountScope {
        /**
         * Java serialization writes enum constants by name, so renaming one stops values saved
         * under the old name from being read back.
         */
        PERSONAL,
        PUBLIC
    }
}
