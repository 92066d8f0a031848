/*
 * Lists the tags of one source, read in a read-only transaction.
 */
package com.branovia.core.tags.services;

import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TagReaderService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The tags of this source, by name.
     */
    @Transactional(readOnly = true)
    public List<Tag> readBySource(TagSource source) {
        // Sorting by name happens in the query, so the list comes back in name order. A source
        // with no tags gives an empty list, not null.
        return entityManager.createQuery("select t from Tag t where t.source = :source order by t.name", Tag.class)
                .setParameter("source", source)
                .getResultList();
    }
}
