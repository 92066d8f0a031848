/*
 * Counts, with a single JPQL query, how many agent installations point at a given package.
 */
package com.branovia.dao;

import com.branovia.model.AgentPackage;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

/**
 * Reads the agent installations of servers.
 */
@Repository
public class EndpointVagentDao {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * How many servers have the package installed.
     */
    public int getInstallationsCount(AgentPackage agentPackage) {
        // A JPQL count always returns a Long, which is 0 when no installation matches and never
        // null.
        Long count = entityManager.createQuery(
                        "select count(i) from EndpointVagent i where i.agentPackage = :agentPackage", Long.class)
                .setParameter("agentPackage", agentPackage)
                .getSingleResult();
        // intValue narrows the count to an int for callers.
        return count.intValue();
    }
}
