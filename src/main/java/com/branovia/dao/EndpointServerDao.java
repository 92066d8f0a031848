/*
 * Finds a server by its core server id with a JPQL query, returning null when none matches.
 */
package com.branovia.dao;

import com.branovia.model.EndpointServer;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

/**
 * Reads servers.
 */
@Repository
public class EndpointServerDao {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The server with the core server id, or null when there is none.
     */
    public EndpointServer findByCoreServerId(String coreServerId) {
        // Ordering by id and capping at one row returns the lowest-id match when several servers
        // share the id. Reading the list instead of calling getSingleResult avoids
        // NoResultException when there is no match.
        List<EndpointServer> servers = entityManager.createQuery(
                        "select s from EndpointServer s where s.coreServerId = :coreServerId order by s.id", EndpointServer.class)
                .setParameter("coreServerId", coreServerId)
                .setMaxResults(1)
                .getResultList();
        return servers.isEmpty() ? null : servers.get(0);
    }
}
