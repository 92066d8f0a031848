package com.branovia.vmanage.server.service;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.HealthScript;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The health test scripts of the library: each is for one agent (name and version) and one
 * operating system, and management packages of that agent attach it.
 */
@Service
public class HealthTestScriptService {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ToolVersionService toolVersionService;

    /**
     * The script with this id, or null.
     */
    @Transactional(readOnly = true)
    public HealthScript get(Long id) {
        // A null id gives null instead of reaching find, which refuses a null key.
        return id == null ? null : entityManager.find(HealthScript.class, id);
    }

    /**
     * Every script, with its creator and its attachments to packages, by name.
     */
    @Transactional(readOnly = true)
    public List<HealthScript> getAllHealthTestScripts() {
        // The fetch join of the attachments gives one row per attachment, hence "distinct". The
        // left joins keep scripts with no user or no attachments, and the id breaks ties between
        // equal names.
        return entityManager.createQuery("select distinct h from HealthScript h left join fetch h.user"
                + " left join fetch h.agentPackageHealthScripts order by h.name, h.id", HealthScript.class)
                .getResultList();
    }

    /**
     * The scripts with exactly this name.
     */
    @Transactional(readOnly = true)
    public List<HealthScript> getAllHealthTestScriptsByName(String name) {
        // Ordered by id, so scripts sharing a name always come back in the same order.
        return entityManager.createQuery("select h from HealthScript h where h.name = :name order by h.id",
                HealthScript.class)
                .setParameter("name", name)
                .getResultList();
    }

    /**
     * The scripts written for the agent's name and version.
     */
    @Transactional(readOnly = true)
    public List<HealthScript> findHealthTestScriptsForSpecifiedAgent(Agent agent) {
        // Matched with '=', so an agent with a null version matches no script.
        return entityManager.createQuery("select h from HealthScript h where h.agentName = :name"
                + " and h.agentVersion = :version order by h.name, h.id", HealthScript.class)
                .setParameter("name", agent.getName())
                .setParameter("version", agent.getVersion())
                .getResultList();
    }

    /**
     * Stores a new script, dated now; without a user it is saved for the logged-in user.
     *
     * @throws IllegalArgumentException when it has no name, no agent of the library or no content
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public HealthScript saveHealthTestScripts(HealthScript healthScript) {
        // All checks run before anything is set on the script, so a refused script is left as it
        // was given.
        if (StringUtils.isBlank(healthScript.getName())) {
            throw new IllegalArgumentException(Messages.message("health_script_name_missing"));
        }
        Agent agent = healthScript.getAgent();
        if (agent == null || StringUtils.isBlank(agent.getName())) {
            throw new IllegalArgumentException(Messages.message("health_script_agent_missing", healthScript.getName()));
        }
        // the library lists each script with its agent's display name
        if (toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion()) == null) {
            throw new IllegalArgumentException(Messages.message("health_script_agent_unknown", healthScript.getName(),
                    agent.getName(), agent.getVersion()));
        }
        // Only empty content is refused; content of whitespace alone passes, unlike the name.
        if (StringUtils.isEmpty(healthScript.getContent())) {
            throw new IllegalArgumentException(Messages.message("health_script_content_missing", healthScript.getName()));
        }
        // The name is trimmed after the blank check, so the stored name has no outer spaces.
        healthScript.setName(healthScript.getName().trim());
        if (healthScript.getUser() == null) {
            // A user already set on the script is kept.
            healthScript.setUser(authorizationService.readLoggedInUser());
        }
        healthScript.setUpdateDate(new Date());
        entityManager.persist(healthScript);
        return healthScript;
    }

    /**
     * Removes the script; its attachments to packages go with it.
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void deleteHealthTestScript(HealthScript healthScript) {
        // The script is read again by id so that remove gets a managed entity. An unknown id does
        // nothing.
        HealthScript stored = entityManager.find(HealthScript.class, healthScript.getId());
        if (stored != null) {
            // The attachments are removed by a bulk delete first, so no row still refers to the
            // script when it goes. A bulk delete does not update attachments already loaded in
            // this persistence context.
            entityManager.createQuery("delete from AgentPackageHealthScript a where a.healthTestScript = :script")
                    .setParameter("script", stored)
                    .executeUpdate();
            entityManager.remove(stored);
        }
    }
}
