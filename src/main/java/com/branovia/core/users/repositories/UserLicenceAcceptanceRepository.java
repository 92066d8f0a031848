/*
 * A Spring Data repository of licence acceptances keyed by user id, with only the inherited
 * methods.
 */
package com.branovia.core.users.repositories;

import com.branovia.core.users.entities.UserLicenceAcceptance;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserLicenceAcceptanceRepository extends JpaRepository<UserLicenceAcceptance, Long> {
}
