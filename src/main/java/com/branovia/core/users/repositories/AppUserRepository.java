/*
 * A Spring Data repository of application users; each query is derived from its method's name.
 */
package com.branovia.core.users.repositories;

import com.branovia.model.AppUser;
import com.branovia.model.LdapServer;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AppUserRepository extends JpaRepository<AppUser, Long> {

    /**
     * Returns null when no user has this name.
     */
    AppUser findByUsername(String username);

    /**
     * Matches the address regardless of case and returns a list, because several users can match.
     */
    List<AppUser> findByEmailIgnoreCase(String email);

    List<AppUser> findByLdapUser_Id(Long ldapUserId);

    List<AppUser> findByLdapUser_LdapServer(LdapServer ldapServer);

    List<AppUser> findAllByOrderByUsernameAsc();
}
