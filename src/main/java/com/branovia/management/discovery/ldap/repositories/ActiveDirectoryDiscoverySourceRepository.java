/*
 * Spring Data JPA store of Active Directory sources keyed by Long id; the service loads and saves
 * through it.
 */
package com.branovia.management.discovery.ldap.repositories;

import com.branovia.management.discovery.ldap.entities.ActiveDirectoryDiscoverySource;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ActiveDirectoryDiscoverySourceRepository extends JpaRepository<ActiveDirectoryDiscoverySource, Long> {
}
