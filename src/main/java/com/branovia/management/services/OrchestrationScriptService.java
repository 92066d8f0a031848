/*
 * Persists and looks up orchestration scripts through the injected JPA EntityManager. read runs in
 * a read-only transaction; create runs in a writable one and stamps the creation time before
 * persisting. Only callers holding the MANAGE_LIBRARY authority may create.
 */
package com.branovia.management.services;

import com.branovia.management.entities.OrchestrationScript;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the orchestration scripts uploaded for agent-less management packages.
 */
@Service
public class OrchestrationScriptService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The script, or null.
     */
    @Transactional(readOnly = true)
    public OrchestrationScript read(Long id) {
        // A null id returns null without a query, because EntityManager.find throws
        // IllegalArgumentException for a null primary key.
        return id == null ? null : entityManager.find(OrchestrationScript.class, id);
    }

    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public OrchestrationScript create(String fileName, byte[] content) {
        OrchestrationScript script = new OrchestrationScript();
        script.setFileName(fileName);
        script.setContent(content);
        // The creation time is taken on the server at the moment of the call, not supplied by the
        // caller.
        script.setCreateDate(new Date());
        entityManager.persist(script);
        return script;
    }
}
