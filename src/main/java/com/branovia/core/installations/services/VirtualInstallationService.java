package com.branovia.core.installations.services;

import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointVagent;

import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The agents installed on the servers (agent installations).
 */
@Service
public class VirtualInstallationService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The agent installations of the servers with these ids, each with its server.
     */
    @Transactional(readOnly = true)
    public List<EndpointVagent> read(List<Long> endpointServerIds) {
        // An empty in-list is not valid on every database, so null or no ids returns an empty list
        // without querying.
        if (endpointServerIds == null || endpointServerIds.isEmpty()) {
            return Collections.emptyList();
        }
        // The join fetch loads each installation's server in the same query. Servers without
        // installations do not appear. Results are ordered by server id, then installation id.
        return entityManager.createQuery("select v from EndpointVagent v join fetch v.endpointServer s"
                + " where s.id in :ids order by s.id, v.id", EndpointVagent.class)
                .setParameter("ids", endpointServerIds)
                .getResultList();
    }

    /**
     * The names of the servers the package is installed on, sorted.
     */
    @Transactional(readOnly = true)
    public List<String> readEndpointServerNamesByAgentPackageNotSecured(AgentPackage agentPackage) {
        // distinct lists a server once, even when it has several installations of the package.
        return entityManager.createQuery("select distinct s.name from EndpointVagent v join v.endpointServer s"
                + " where v.agentPackage = :agentPackage order by s.name", String.class)
                .setParameter("agentPackage", agentPackage)
                .getResultList();
    }
}
