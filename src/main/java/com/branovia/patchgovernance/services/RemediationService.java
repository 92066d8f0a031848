package com.branovia.patchgovernance.services;

import com.branovia.patchgovernance.entities.RemediationPlan;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the remediation plans.
 */
@Service
public class RemediationService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The plan, or null when there is none with this id.
     */
    @Transactional(readOnly = true)
    public RemediationPlan read(Long id) {
        // A null id returns null at once, because EntityManager.find rejects a null primary key.
        return id == null ? null : entityManager.find(RemediationPlan.class, id);
    }
}
