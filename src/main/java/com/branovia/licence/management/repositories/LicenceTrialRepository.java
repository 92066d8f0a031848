/*
 * Saves and reads the single trial row, keyed by its Long id.
 */
package com.branovia.licence.management.repositories;

import com.branovia.licence.management.entities.LicenceTrial;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicenceTrialRepository extends JpaRepository<LicenceTrial, Long> {
}
