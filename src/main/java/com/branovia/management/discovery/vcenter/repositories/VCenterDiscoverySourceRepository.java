/*
 * Spring Data JPA queries for vCenter sources, each derived from its method name.
 */
package com.branovia.management.discovery.vcenter.repositories;

import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VCenterDiscoverySourceRepository extends JpaRepository<VCenterDiscoverySource, Long> {

    VCenterDiscoverySource findByName(String name);

    /**
     * Returns null when no source has both this host and this user name.
     */
    VCenterDiscoverySource findByHostAndUserName(String host, String userName);
}
