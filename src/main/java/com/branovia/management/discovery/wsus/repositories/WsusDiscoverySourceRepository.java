/*
 * Plain Spring Data JPA repository for WSUS sources; it declares no methods of its own.
 */
package com.branovia.management.discovery.wsus.repositories;

import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WsusDiscoverySourceRepository extends JpaRepository<WsusDiscoverySource, Long> {
}
