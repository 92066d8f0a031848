/*
 * Creates, reads and removes the links between a management package and a health script through
 * the JPA EntityManager; each link carries the script's run interval and an optional start delay.
 */
package com.branovia.dao;

import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.HealthScript;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

/**
 * Reads and stores the health scripts attached to management packages.
 */
@Repository
public class AgentPackageHealthTestScriptDao {

    @PersistenceContext
    private EntityManager entityManager;

    public AgentPackageHealthScript get(Long id) {
        // A null id returns null at once, because EntityManager.find rejects a null key.
        return id == null ? null : entityManager.find(AgentPackageHealthScript.class, id);
    }

    public void persist(AgentPackageHealthScript attachment) {
        entityManager.persist(attachment);
    }

    /**
     * Attaches the health script to the package with the interval and start delay (seconds).
     */
    public AgentPackageHealthScript create(AgentPackage agentPackage, HealthScript healthScript, int interval,
            Integer startDelay) {
        // interval is a primitive and always set; startDelay may be null and is stored as given.
        AgentPackageHealthScript attachment = new AgentPackageHealthScript();
        attachment.setAgentPackage(agentPackage);
        attachment.setHealthTestScript(healthScript);
        attachment.setHealthTestScriptInterval(interval);
        attachment.setHealthScriptStartDelay(startDelay);
        entityManager.persist(attachment);
        return attachment;
    }

    public void delete(AgentPackageHealthScript attachment) {
        // EntityManager.remove accepts only a managed instance, so a detached link is first merged
        // and the managed copy returned by merge is the one removed.
        entityManager.remove(entityManager.contains(attachment) ? attachment : entityManager.merge(attachment));
    }
}
