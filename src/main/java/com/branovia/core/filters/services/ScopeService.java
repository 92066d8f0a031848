package com.branovia.core.filters.services;

import com.branovia.core.filters.entities.Scope;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.SavedFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.query.NativeQuery;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The scopes of users and LDAP groups: the smart groups whose servers they may see. A user also
 * has the scopes of its enabled LDAP groups (inherited). Kept in the tables appuser_scope and
 * ldapgroup_scope.
 */
@Service
public class ScopeService {

    /**
     * These names are concatenated into the SQL text, so table and owner column names must only
     * come from these constants.
     */
    private static final String USER_SCOPE_TABLE = "appuser_scope";
    private static final String GROUP_SCOPE_TABLE = "ldapgroup_scope";

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The user's own scopes, then those it has only through its enabled LDAP groups, each by
     * name.
     */
    @Transactional(readOnly = true)
    public Collection<Scope> readByUserId(long userId) {
        // The LinkedHashMap keeps own scopes first, each part sorted by name. Because putIfAbsent
        // keeps the first entry, a smart group held both directly and through a group stays not
        // inherited.
        Map<Long, Scope> scopes = new LinkedHashMap<>();
        for (Object[] row : rows("select f.id, f.name from savedfilter f join appuser_scope s on s.savedfilter_id = f.id"
                + " where s.appuser_id = ?1 order by f.name", userId)) {
            scopes.put(id(row), new Scope(id(row), (String) row[1], false));
        }
        // distinct is needed because several enabled groups of the user can give the same smart
        // group. Disabled groups give none.
        for (Object[] row : rows("select distinct f.id, f.name from savedfilter f join ldapgroup_scope s on s.savedfilter_id = f.id"
                + " join appuser_ldapgroup m on m.ldapgroup_id = s.ldapgroup_id join ldapgroup g on g.id = s.ldapgroup_id"
                + " where m.appuser_id = ?1 and g.enabled order by f.name", userId)) {
            scopes.putIfAbsent(id(row), new Scope(id(row), (String) row[1], true));
        }
        return new ArrayList<>(scopes.values());
    }

    /**
     * The group's scopes, by name.
     */
    @Transactional(readOnly = true)
    public Collection<Scope> readByGroupId(long groupId) {
        List<Scope> scopes = new ArrayList<>();
        for (Object[] row : rows("select f.id, f.name from savedfilter f join ldapgroup_scope s on s.savedfilter_id = f.id"
                + " where s.ldapgroup_id = ?1 order by f.name", groupId)) {
            // A group's own scopes are never inherited.
            scopes.add(new Scope(id(row), (String) row[1], false));
        }
        return scopes;
    }

    /**
     * Gives the user the smart groups of these names (those it has already are kept).
     *
     * @throws IllegalArgumentException when there is no smart group of one of the names
     */
    @Transactional
    public void addOnUser(long userId, String[] smartGroupNames) {
        add(USER_SCOPE_TABLE, "appuser_id", userId, smartGroupNames);
    }

    @Transactional
    public void deleteFromUser(long userId, String[] smartGroupNames) {
        delete(USER_SCOPE_TABLE, "appuser_id", userId, smartGroupNames);
    }

    /**
     * Gives the group the smart groups of these names (those it has already are kept).
     *
     * @throws IllegalArgumentException when there is no smart group of one of the names
     */
    @Transactional
    public void addOnGroup(long groupId, String[] smartGroupNames) {
        add(GROUP_SCOPE_TABLE, "ldapgroup_id", groupId, smartGroupNames);
    }

    @Transactional
    public void deleteFromGroup(long groupId, String[] smartGroupNames) {
        delete(GROUP_SCOPE_TABLE, "ldapgroup_id", groupId, smartGroupNames);
    }

    private void add(String table, String ownerColumn, long ownerId, String[] smartGroupNames) {
        // Each name is looked up before its insert. An unknown name throws
        // IllegalArgumentException, which rolls back the inserts made earlier in the call.
        for (String name : smartGroupNames) {
            SavedFilter savedFilter = readSavedFilter(name);
            // The not-exists guard turns an existing pair into a no-op, so adding twice keeps one
            // row.
            update("insert into " + table + " (" + ownerColumn + ", savedfilter_id) select ?1, ?2 where not exists"
                    + " (select 1 from " + table + " where " + ownerColumn + " = ?1 and savedfilter_id = ?2)", table, ownerId, savedFilter.getId());
        }
    }

    private void delete(String table, String ownerColumn, long ownerId, String[] smartGroupNames) {
        for (String name : smartGroupNames) {
            // Unknown names and pairs the owner lacks delete nothing and raise no error.
            update("delete from " + table + " where " + ownerColumn + " = ?1 and savedfilter_id in (select id from savedfilter where name = ?2)",
                    table, ownerId, name);
        }
    }

    private SavedFilter readSavedFilter(String name) {
        List<SavedFilter> savedFilters = entityManager.createQuery("select f from SavedFilter f where f.name = :name", SavedFilter.class)
                .setParameter("name", name).getResultList();
        if (savedFilters.isEmpty()) {
            throw new IllegalArgumentException(Messages.message("service_smart_group_not_found", name));
        }
        return savedFilters.get(0);
    }

    /**
     * Each row is {id, name}. The id arrives as whatever Number type the database returns.
     */
    @SuppressWarnings("unchecked")
    private List<Object[]> rows(String sql, long ownerId) {
        return entityManager.createNativeQuery(sql).setParameter(1, ownerId).getResultList();
    }

    /**
     * A change of one scope table; only the cached data of that table is dropped.
     */
    private void update(String sql, String table, Object first, Object second) {
        Query query = entityManager.createNativeQuery(sql).setParameter(1, first).setParameter(2, second);
        // Without a query space, Hibernate assumes a native update may touch any table and drops
        // the whole second-level cache.
        query.unwrap(NativeQuery.class).addSynchronizedQuerySpace(table);
        query.executeUpdate();
    }

    private static Long id(Object[] row) {
        // Ids come back as different Number types depending on the database. longValue makes them
        // equal as map keys.
        return ((Number) row[0]).longValue();
    }
}
