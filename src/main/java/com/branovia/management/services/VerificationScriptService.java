package com.branovia.management.services;

import com.branovia.management.entities.VerificationScript;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the scripts run on servers and their results.
 */
@Service
public class VerificationScriptService {

    private static final Logger logger = LoggerFactory.getLogger(VerificationScriptService.class);

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The script, or null.
     */
    @Transactional(readOnly = true)
    public VerificationScript read(long id) {
        // The id is a primitive, so no null check is needed before find.
        return entityManager.find(VerificationScript.class, id);
    }

    @Transactional
    public VerificationScript create(VerificationScript script) {
        entityManager.persist(script);
        return script;
    }

    /**
     * Stores the result of a run of the script; a script that no longer exists is logged and
     * skipped.
     */
    @Transactional
    public void update(Long id, long exitCode, String outputMessage) {
        // A null id is handled like a missing script: logged and skipped, not passed to find.
        VerificationScript script = id == null ? null : entityManager.find(VerificationScript.class, id);
        if (script == null) {
            logger.warn("Result of script {} not stored: the script does not exist", id);
            return;
        }
        // There is no explicit save. The script is managed in this transaction, so these changes
        // are written on commit.
        script.setExitCode(exitCode);
        script.setOutputMessage(outputMessage);
    }
}
