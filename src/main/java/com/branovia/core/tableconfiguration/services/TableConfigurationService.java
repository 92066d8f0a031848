/*
 * Stores one layout per user and client table, loaded by a query that fetches its columns along
 * with it. Both public methods act for the user from AuthorizationService.readLoggedInUser:
 * reading returns null when there is none, while storing throws AccessDeniedException. An update
 * adds the new columns and flushes them, repoints column filters from each former column to the
 * new column with the same key or to null, and only then removes the former columns.
 */
package com.branovia.core.tableconfiguration.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.model.AppUser;
import com.branovia.model.ColumnConfiguration;
import com.branovia.model.TableConfiguration;
import com.branovia.model.shared.ClientTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each user's layout of each client table: page size and columns.
 */
@Service
public class TableConfigurationService {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * The logged-in user's layout of the table, or null when the user has none (or nobody is
     * logged in).
     */
    @Transactional(readOnly = true)
    public TableConfiguration readForCurrentUser(ClientTable clientTable) {
        AppUser user = authorizationService.readLoggedInUser();
        return user == null ? null : read(user, clientTable);
    }

    /**
     * Stores the logged-in user's layout of the table. The smart groups' column filters that point
     * at a column of the former layout are moved to the new column with the same key, or lose
     * their column when the key is gone.
     */
    @Transactional
    public TableConfiguration createOrUpdateForCurrentUser(ClientTable clientTable, int pageSize,
            ColumnConfiguration[] columnConfigurations) {
        AppUser user = authorizationService.readLoggedInUser();
        if (user == null) {
            throw new AccessDeniedException("Nobody is logged in");
        }
        TableConfiguration configuration = read(user, clientTable);
        if (configuration == null) {
            configuration = new TableConfiguration();
            // A reference by id ties the layout to the user without loading the user row.
            configuration.setUser(entityManager.getReference(AppUser.class, user.getId()));
            configuration.setClientTable(clientTable);
            configuration.setPageSize(pageSize);
            for (ColumnConfiguration column : columnConfigurations) {
                configuration.getColumnConfigurations().add(column);
            }
            entityManager.persist(configuration);
            return configuration;
        }
        configuration.setPageSize(pageSize);
        // Copy taken before the new columns are added, so the loop below and the final removeAll
        // touch only the former columns.
        List<ColumnConfiguration> former = new ArrayList<>(configuration.getColumnConfigurations());
        Map<String, ColumnConfiguration> byKey = new HashMap<>();
        for (ColumnConfiguration column : columnConfigurations) {
            configuration.getColumnConfigurations().add(column);
            // When two new columns share a key, the later one overwrites the earlier and becomes
            // the filters' target.
            byKey.put(column.getKey(), column);
        }
        // The bulk updates below run directly in the database, so the new columns must be written
        // first for the filters to be able to reference them.
        entityManager.flush();
        for (ColumnConfiguration column : former) {
            ColumnConfiguration replacement = byKey.get(column.getKey());
            if (replacement != null) {
                // Example: a filter on the former column keyed "name" moves to the new "name"
                // column; a filter on a key the new layout lacks gets a null column in the branch
                // below.
                entityManager.createQuery("update GwtColumnFilter f set f.column = :replacement where f.column = :column")
                        .setParameter("replacement", replacement)
                        .setParameter("column", column)
                        .executeUpdate();
            } else {
                entityManager.createQuery("update GwtColumnFilter f set f.column = null where f.column = :column")
                        .setParameter("column", column)
                        .executeUpdate();
            }
        }
        // Former columns are dropped only after no filter points at them any more.
        configuration.getColumnConfigurations().removeAll(former);
        return configuration;
    }

    private TableConfiguration read(AppUser user, ClientTable clientTable) {
        List<TableConfiguration> configurations = entityManager.createQuery(
                "select distinct t from TableConfiguration t left join fetch t.columnConfigurations"
                        + " where t.user.id = :userId and t.clientTable = :clientTable", TableConfiguration.class)
                .setParameter("userId", user.getId())
                .setParameter("clientTable", clientTable)
                .getResultList();
        // Distinct collapses the fetch join's rows to one per layout; if several layouts match,
        // the first is used.
        return configurations.isEmpty() ? null : configurations.get(0);
    }
}
