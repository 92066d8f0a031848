/*
 * Spring Data JPA repository that saves, flushes and finds AmazonDiscoverySource entities by Long
 * id.
 */
package com.branovia.management.discovery.amazon.repositories;

import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AmazonDiscoverySourceRepository extends JpaRepository<AmazonDiscoverySource, Long> {
}
