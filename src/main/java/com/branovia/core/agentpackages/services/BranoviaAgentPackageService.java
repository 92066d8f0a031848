package com.branovia.core.agentpackages.services;

import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Branovia packages: the management packages of the Branovia tools, which configure the
 * connector.
 */
@Service
public class BranoviaAgentPackageService {

    /**
     * Branovia packages are those whose agent name starts with "branovia" in any case.
     */
    private static final String BRANOVIA_PACKAGES = "select p from AgentPackage p where lower(p.agentName) like 'branovia%'";

    @PersistenceContext
    private EntityManager entityManager;

    @Transactional(readOnly = true)
    public List<AgentPackage> readAll() {
        return entityManager.createQuery(BRANOVIA_PACKAGES + " order by p.id", AgentPackage.class).getResultList();
    }

    /**
     * The Branovia package with the id, or null.
     */
    @Transactional(readOnly = true)
    public AgentPackage readById(long id) {
        // Same restriction as readAll, so an id of another agent's package gives null.
        List<AgentPackage> packages = entityManager.createQuery(BRANOVIA_PACKAGES + " and p.id = :id", AgentPackage.class)
                .setParameter("id", id)
                .getResultList();
        return packages.isEmpty() ? null : packages.get(0);
    }

    /**
     * Sets the property (by key, in any case) to the value in every Branovia package that has
     * it.
     */
    @Transactional
    public void updatePropertyOnAllBranoviaPackages(String key, String value) {
        for (AgentPackage agentPackage : readAll()) {
            boolean changed = false;
            for (AgentPackageProperty property : agentPackage.getProperties()) {
                // Every matching property of a package is set, not just the first.
                if (key.equalsIgnoreCase(property.getKey())) {
                    property.setValue(value);
                    changed = true;
                }
            }
            if (changed) {
                // Only changed packages get a new update date. Loaded entities are managed, so the
                // changes are saved at commit.
                agentPackage.setUpdateDate(new Date());
            }
        }
    }
}
