/*
 * Lists all stored libraries through the injected JPA entity manager, in one read-only
 * transaction.
 */
package com.branovia.vmanage.server.service;

import com.branovia.model.Library;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The libraries that scripts are saved into.
 */
@Service
public class LibraryService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Every library, by id.
     */
    @Transactional(readOnly = true)
    public List<Library> getAll() {
        // Ordering by id gives the same order on each call; an empty table yields an empty list,
        // not null.
        return entityManager.createQuery("select l from Library l order by l.id", Library.class).getResultList();
    }
}
