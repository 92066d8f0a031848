package com.branovia.core.filters.services;

import com.branovia.model.GwtColumnFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The column filters a smart group was made from.
 */
@Service
public class GwtColumnFilterService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The column filters of the named smart groups, each with its smart group and column; filters
     * whose column is gone are left out.
     */
    @Transactional(readOnly = true)
    public Collection<GwtColumnFilter> readBySavedFilterNames(String[] savedFilterNames) {
        // An empty in-list is not a valid query on every database, so null or no names returns an
        // empty list without querying.
        if (savedFilterNames == null || savedFilterNames.length == 0) {
            return Collections.emptyList();
        }
        // The inner join fetch on the column drops filters whose column row is gone. Each result
        // carries its smart group and column loaded, in id order.
        return entityManager.createQuery("select f from GwtColumnFilter f join fetch f.savedFilter s"
                + " join fetch f.column c where s.name in :names order by f.id", GwtColumnFilter.class)
                .setParameter("names", Arrays.asList(savedFilterNames))
                .getResultList();
    }

    @Transactional
    public void save(GwtColumnFilter[] columnFilters) {
        // All filters are persisted in one transaction, so a runtime failure on any of them stores
        // none. A null array throws NullPointerException.
        for (GwtColumnFilter columnFilter : columnFilters) {
            entityManager.persist(columnFilter);
        }
    }
}
