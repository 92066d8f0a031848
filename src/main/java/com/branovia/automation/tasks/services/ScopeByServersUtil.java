package com.branovia.automation.tasks.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.filters.entities.Scope;
import com.branovia.core.filters.services.ScopeService;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.SavedFilter;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Restricts queries to the servers the logged-in user may see. An administrator, and a user
 * without a servers scope, sees every server; a user with a scope sees the servers of its scope's
 * smart groups.
 */
@Component
public class ScopeByServersUtil {

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private ScopeService scopeService;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The query restricted to entities whose entityField holds the id of a server the user may
     * see among the servers matching serversFilter.
     */
    @Transactional(readOnly = true)
    public JsonQuery scopeByServers(JsonQuery query, String serversFilter, String entityField) {
        // Matches the entity field against the servers' ids.
        return scopeByServers(query, serversFilter, entityField, "id");
    }

    /**
     * The query restricted to entities whose entityField holds the serverField (a server field or
     * alias, e.g. "coreid") of a server the user may see among the servers matching
     * serversFilter: the query itself when the user is not restricted, {@link JsonQuery#none()}
     * when the user may see none of them.
     */
    @Transactional(readOnly = true)
    public JsonQuery scopeByServers(JsonQuery query, String serversFilter, String entityField, String serverField) {
        AppUser user = currentUser();
        // With no user at all, nothing is visible.
        if (user == null) {
            return JsonQuery.none();
        }
        // A user without an id is the system user that unattended work runs as. Like an
        // administrator, it is not restricted.
        if (authorizationService.isAdmin(user) || user.getId() == null) {
            return query;
        }
        Collection<Scope> scopes = scopeService.readByUserId(user.getId());
        // No scope means no restriction, not an empty view.
        if (scopes.isEmpty()) {
            return query;
        }
        List<String> smartGroupFilters = new ArrayList<>();
        for (Scope scope : scopes) {
            // A scope's id is looked up as a smart group id. Scopes whose smart group no longer
            // exists are skipped.
            SavedFilter smartGroup = entityManager.find(SavedFilter.class, scope.getId());
            if (smartGroup != null) {
                String filter = smartGroup.getFilter();
                // A blank smart group filter becomes {}, which matches every server.
                smartGroupFilters.add(filter == null || filter.trim().isEmpty() ? "{}" : filter);
            }
        }
        if (smartGroupFilters.isEmpty()) {
            // Every scope pointed at a missing smart group, so the user sees nothing.
            return JsonQuery.none();
        }
        // A server must match serversFilter and at least one smart group. For example, groups with
        // filters A and B give the subquery {"$or":[A,B]}.
        Filter servers = new Filter(serversFilter, new String[] {"{\"$or\":[" + String.join(",", smartGroupFilters) + "]}"});
        List<Object> values = mongoStyleQueryUtil.distinct(EndpointServer.class, new JsonQuery(servers), serverField, Object.class);
        // Servers with no value in serverField cannot match an entity, so they are dropped.
        values.removeIf(Objects::isNull);
        if (values.isEmpty()) {
            return JsonQuery.none();
        }
        Filter filter = query.getFilter();
        // A new filter is built from the query's filter text and subqueries, so the subquery is
        // added to the copy and not to the caller's filter.
        Filter scoped = new Filter(filter == null ? "{}" : filter.getQuery(),
                filter == null ? new String[0] : filter.getSubQueries().toArray(new String[0]));
        scoped.addSubQueries(mongoStyleQueryUtil.in(entityField, values.toArray()));
        // The query's paging, sort, facet fields and fetch fields are kept; only the filter
        // changes.
        JsonQuery result = new JsonQuery(scoped, query.getOffset(), query.getLimit(), query.getSort());
        result.setFacetFields(query.getFacetFields());
        query.getFetchFields().forEach(result::addFetchField);
        return result;
    }

    /**
     * The signed-in user as stored, or else the system user that unattended work runs as
     * (AsyncContext), which is not stored.
     */
    private AppUser currentUser() {
        AppUser user = authorizationService.readLoggedInUser();
        if (user == null) {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // Only an AppUser principal without an id is taken, which is the system user that is
            // not stored.
            if (authentication != null && authentication.getPrincipal() instanceof AppUser
                    && ((AppUser) authentication.getPrincipal()).getId() == null) {
                user = (AppUser) authentication.getPrincipal();
            }
        }
        return user;
    }
}
