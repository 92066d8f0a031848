package com.branovia.dao;

import com.branovia.model.PolicyRule;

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
        return id == null ? null : entityManager.find(PolicyRule.class, id);
    }

    public void persist(PolicyRule rule) {
        entityManager.persist(rule);
    }
}
