package com.branovia.dao;

import com.branovia.model.PolicyRule;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;

/**
 * Reads and stores policy rules.
 */
@Repository
public class PolicyRuleDao {

    @PersistenceContext
    private EntityManager entityManager;

    public PolicyRule get(Long id) {
        // A null id returns null without calling find.
        return id == null ? null : entityManager.find(PolicyRule.class, id);
    }

    public void persist(PolicyRule rule) {
        entityManager.persist(rule);
    }

    /**
     * Every rule, by priority and then by id.
     */
    public List<PolicyRule> findAll() {
        // The id breaks ties between equal priorities, so the order is stable from call to call.
        return entityManager.createQuery("select r from PolicyRule r order by r.priority, r.id", PolicyRule.class)
                .getResultList();
    }

    /**
     * The rules of the Branovia packages (their tool name starts with "branovia", in any case), by
     * tool, priority and id.
     */
    public List<PolicyRule> findBranovia() {
        // The inner join leaves out rules without a package. lower() makes the prefix match ignore
        // case.
        return entityManager.createQuery("select r from PolicyRule r join r.agentPackage p"
                        + " where lower(p.agentName) like 'branovia%' order by p.agentName, r.priority, r.id", PolicyRule.class)
                .getResultList();
    }

    /**
     * The rules that apply the package with this id, by id.
     */
    public List<PolicyRule> findByAgentPackageId(Long agentPackageId) {
        // This compares by id only, so the package need not be loaded or managed.
        return entityManager.createQuery("select r from PolicyRule r where r.agentPackage.id = :agentPackageId"
                        + " order by r.id", PolicyRule.class)
                .setParameter("agentPackageId", agentPackageId)
                .getResultList();
    }

    public long count() {
        // The Long from count is unboxed to the return type.
        return entityManager.createQuery("select count(r) from PolicyRule r", Long.class).getSingleResult();
    }

    public void remove(PolicyRule rule) {
        // The rule has to be managed in the current persistence context. It is not merged first.
        entityManager.remove(rule);
    }
}
