/*
 * Stores and looks up the personal admin rows of domain users, keyed by LDAP user id.
 */
package com.branovia.core.authorization.repositories;

import com.branovia.core.authorization.entities.LdapUserAdmin;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LdapUserAdminRepository extends JpaRepository<LdapUserAdmin, Long> {
}
