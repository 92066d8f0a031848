/*
 * Read-only service that returns the native agents of a set of servers, sorted by name, as
 * projections from EndpointNativeAgentRepository.
 */
package com.branovia.management.agents.discovery.services;

import com.branovia.management.agents.discovery.repositories.EndpointNativeAgentRepository;
import com.branovia.management.agents.discovery.repositories.projection.EpNativeAgentProjection;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The native agents found on the servers.
 */
@Service
public class EndpointNativeAgentService {

    @Autowired
    private EndpointNativeAgentRepository repository;

    /**
     * The native agents of the servers with these ids, by name.
     */
    @Transactional(readOnly = true)
    public List<EpNativeAgentProjection> read(List<Long> endpointServerIds) {
        // For null or empty ids the method returns an empty list without querying, so the
        // repository never receives an empty IN collection.
        if (endpointServerIds == null || endpointServerIds.isEmpty()) {
            return Collections.emptyList();
        }
        return repository.findByEndpointServerIdInOrderByName(endpointServerIds);
    }
}
