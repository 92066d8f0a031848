/*
 * Reads and stores management packages through the JPA EntityManager. Lookups run JPQL queries
 * filtered by agent name and version. findByAgentWithMaxRevision builds on findByAgent and keeps
 * one package per name, choosing between revisions with REVISION_ORDER, which in turn compares
 * each dot-separated part with comparePart. create and persist only make entities managed in the
 * caller's persistence context; committing is left to the surrounding transaction.
 */
package com.branovia.dao;

import com.branovia.core.agents.entities.Agent;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.CustomConfigType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

/**
 * Reads and stores management packages. A package belongs to an agent, known by its name and
 * version.
 */
@Repository
public class AgentPackageDao {

    /**
     * Orders revisions by their dot-separated parts, numeric parts as numbers ("1.10" after
     * "1.9"), other parts as text; a missing revision comes first.
     */
    private static final Comparator<String> REVISION_ORDER = (a, b) -> {
        // A null revision sorts before any string and two nulls are equal, so a package without a
        // revision never replaces one that has a revision.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // String.split drops trailing empty strings, so "1.2." gives the parts "1" and "2". An
        // inner empty part, as in "1..2", is compared as text.
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        // Compares only the parts both revisions share, stopping at the first difference.
        for (int i = 0; i < Math.min(partsA.length, partsB.length); i++) {
            int result = comparePart(partsA[i], partsB[i]);
            if (result != 0) {
                return result;
            }
        }
        // When every shared part is equal, the revision with more parts is greater: "1.2" against
        // "1.2.0" has equal shared parts and 2 parts against 3, so "1.2.0" is newer.
        return Integer.compare(partsA.length, partsB.length);
    };

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * A null id returns null without calling find, because EntityManager.find rejects a null
     * primary key with IllegalArgumentException.
     */
    public AgentPackage get(Long id) {
        return id == null ? null : entityManager.find(AgentPackage.class, id);
    }

    public void persist(AgentPackage agentPackage) {
        entityManager.persist(agentPackage);
    }

    /**
     * All packages of the agent, every revision, by name and then by id.
     */
    public List<AgentPackage> findByAgent(String agentName, String agentVersion) {
        return entityManager.createQuery("select p from AgentPackage p where p.agentName = :agentName"
                        + " and p.agentVersion = :agentVersion order by p.name, p.id", AgentPackage.class)
                .setParameter("agentName", agentName)
                .setParameter("agentVersion", agentVersion)
                .getResultList();
    }

    /**
     * Every revision of the agent's packages with the name, by id.
     */
    public List<AgentPackage> find(Agent agent, String name) {
        return entityManager.createQuery("select p from AgentPackage p where p.agentName = :agentName"
                        + " and p.agentVersion = :agentVersion and p.name = :name order by p.id", AgentPackage.class)
                .setParameter("agentName", agent.getName())
                .setParameter("agentVersion", agent.getVersion())
                .setParameter("name", name)
                .getResultList();
    }

    /**
     * The newest revision of each package of the agent, by name.
     */
    public List<AgentPackage> findByAgentWithMaxRevision(String agentName, String agentVersion) {
        // A LinkedHashMap keeps names in first-seen order, and findByAgent sorts by name, so the
        // result stays ordered by name.
        Map<String, AgentPackage> newestByName = new LinkedHashMap<>();
        for (AgentPackage agentPackage : findByAgent(agentName, agentVersion)) {
            AgentPackage newest = newestByName.get(agentPackage.getName());
            // Replaces only on a strictly greater revision, so among equal revisions the first one
            // seen (the lowest id) is kept. Example: "1.9" (id 4) then "1.10" (id 5) compares 9
            // with 10 as numbers, so "1.10" replaces it.
            if (newest == null || REVISION_ORDER.compare(agentPackage.getRevision(), newest.getRevision()) > 0) {
                newestByName.put(agentPackage.getName(), agentPackage);
            }
        }
        // Returns a new list, so callers can change it without touching the map.
        return new ArrayList<>(newestByName.values());
    }

    /**
     * Stores a new package of the given agent, created and updated now; its type is set by the
     * caller.
     */
    public AgentPackage create(String name, String revision, CustomConfigType customConfigType, String comment,
            String agentName, String agentVersion, AppUser createUser, OrchestrationScript orchestrationScript,
            EndpointServer backend, String backendPolicyGroup, Long orchestrationDelayInSecs,
            String orchestrationDescription) {
        AgentPackage agentPackage = new AgentPackage();
        agentPackage.setName(name);
        agentPackage.setRevision(revision);
        agentPackage.setCustomConfigType(customConfigType);
        agentPackage.setComment(comment);
        agentPackage.setAgentName(agentName);
        agentPackage.setAgentVersion(agentVersion);
        agentPackage.setCreateUser(createUser);
        agentPackage.setOrchestrationScript(orchestrationScript);
        agentPackage.setBackend(backend);
        agentPackage.setBackendPolicyGroup(backendPolicyGroup);
        agentPackage.setOrchestrationDelayInSecs(orchestrationDelayInSecs);
        agentPackage.setOrchestrationDescription(orchestrationDescription);
        // One Date for both fields, so a new package's create and update dates are exactly equal.
        Date now = new Date();
        agentPackage.setCreateDate(now);
        agentPackage.setUpdateDate(now);
        entityManager.persist(agentPackage);
        return agentPackage;
    }

    private static int comparePart(String a, String b) {
        // A part counts as numeric only when it is non-empty and every character is a digit; an
        // empty part is compared as text.
        boolean numericA = !a.isEmpty() && a.chars().allMatch(Character::isDigit);
        boolean numericB = !b.isEmpty() && b.chars().allMatch(Character::isDigit);
        if (numericA && numericB) {
            // BigInteger avoids overflow on long digit runs, and leading zeros do not matter:
            // "010" equals "10".
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        // Mixed or text parts use case-sensitive String.compareTo, so "10" sorts before "rc1"
        // because '1' comes before 'r'.
        return a.compareTo(b);
    }
}
