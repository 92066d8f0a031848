package com.branovia.core.authorization.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A domain user made administrator in person (not through a group): one row per such LDAP user.
 * A domain user's stored admin flag is this or the admin flag of one of its enabled groups.
 */
@Entity
@Table(name = "ldapuser_admin")
public class LdapUserAdmin {

    @Id
    @Column(name = "ldapuser_id")
    private Long ldapUserId;

    public LdapUserAdmin() {
    }

    public LdapUserAdmin(Long ldapUserId) {
        this.ldapUserId = ldapUserId;
    }

    public Long getLdapUserId() {
        return ldapUserId;
    }

    public void setLdapUserId(Long ldapUserId) {
        this.ldapUserId = ldapUserId;
    }
}
