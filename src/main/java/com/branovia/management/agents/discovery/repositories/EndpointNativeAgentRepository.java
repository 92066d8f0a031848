/*
 * Spring Data repository for native agents that reads them as projections instead of entities.
 */
package com.branovia.management.agents.discovery.repositories;

import com.branovia.management.agents.discovery.entities.EndpointNativeAgent;
import com.branovia.management.agents.discovery.repositories.projection.EpNativeAgentProjection;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EndpointNativeAgentRepository extends JpaRepository<EndpointNativeAgent, Long> {

    /**
     * Spring Data derives the query from the method name: agents whose endpoint server id is in
     * the collection, sorted by name.
     */
    List<EpNativeAgentProjection> findByEndpointServerIdInOrderByName(Collection<Long> endpointServerIds);
}
