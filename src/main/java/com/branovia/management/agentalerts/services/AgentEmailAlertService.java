package com.branovia.management.agentalerts.services;

import com.branovia.management.agentalerts.entities.AgentEmailAlert;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the per-tool e-mail alert settings.
 */
@Service
public class AgentEmailAlertService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The e-mail alert settings of the tool; null when the tool has none.
     */
    @Transactional(readOnly = true)
    public AgentEmailAlert readByToolId(Long toolId) {
        // A list rather than getSingleResult, so a tool without a row gives null instead of
        // NoResultException.
        List<AgentEmailAlert> found = entityManager
                .createQuery("select a from AgentEmailAlert a where a.toolId = :toolId", AgentEmailAlert.class)
                .setParameter("toolId", toolId)
                .getResultList();
        // tool_id is unique, so at most one row is found.
        return found.isEmpty() ? null : found.get(0);
    }
}
