/*
 * Spring Data JPA repository through which AzureResourceManagementDiscoverySourceService loads,
 * saves and flushes Azure Resource Manager discovery sources by Long id.
 */
package com.branovia.management.discovery.azure.asm.repositories;

import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AzureResourceManagementDiscoverySourceRepository extends JpaRepository<AzureResourceManagementDiscoverySource, Long> {
}
