/*
 * Spring Data JPA queries over discovery sources of every kind, each derived from its method name.
 */
package com.branovia.management.discovery.repositories;

import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DiscoverySourceRepository extends JpaRepository<DiscoverySource, Long> {

    /**
     * Returns null when no source has this name; DiscoverySourceService then fails its validation.
     */
    DiscoverySource findByName(String name);

    boolean existsByName(String name);

    List<DiscoverySource> findByType(DiscoverySourceType type);

    List<DiscoverySource> findAllByOrderByNameAsc();
}
