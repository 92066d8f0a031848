/*
 * Creates a library script stamped with the logged-in user and the current time, tied to the
 * library reloaded by id; callers need the MANAGE_LIBRARY authority.
 */
package com.branovia.vmanage.server.service;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.management.entities.LibraryScript;
import com.branovia.model.Library;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Saves scripts into the libraries.
 */
@Service
public class ScriptService {

    @Autowired
    private AuthorizationService authorizationService;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Saves the script into the library (known by its id), as the logged-in user.
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public LibraryScript saveScript(String name, String content, Library library, String comment) {
        Validate.notNull(library, "library");
        // Only the id of the caller's library object is used; the managed instance is reloaded so
        // the script refers to the stored row.
        Library stored = entityManager.find(Library.class, library.getId());
        // An unknown id fails here with an IllegalArgumentException from Validate, before anything
        // is persisted.
        Validate.notNull(stored, "No library with id " + library.getId());
        LibraryScript script = new LibraryScript();
        script.setName(name);
        script.setContent(content);
        script.setComment(comment);
        script.setLibrary(stored);
        script.setCreateUser(authorizationService.readLoggedInUser());
        script.setCreateDate(new Date());
        // The script is stored when the transaction commits; name, content and comment are kept
        // exactly as given, without checks.
        entityManager.persist(script);
        return script;
    }
}
