package com.branovia.core.agentpackages.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.model.AppUser;
import com.branovia.model.LdapGroup;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fits queries to the tools the logged-in user may manage.
 */
@Component
public class ManagementServicePersonalizationUtil {

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    /**
     * The query restricted to entities whose agentField names one of the user's tools or no tool:
     * the query itself for an administrator, and a query without a filter for a user who may
     * manage no tool (the caller decides what such a user sees).
     */
    @Transactional(readOnly = true)
    public JsonQuery personalize(JsonQuery query, String agentField) {
        AppUser user = currentUser();
        // Administrators get the caller's query object itself, unchanged.
        if (user != null && authorizationService.isAdmin(user)) {
            return query;
        }
        Set<String> tools = new LinkedHashSet<>();
        // The system user has no id, so it collects no tools and gets a query without a filter.
        if (user != null && user.getId() != null) {
            tools.addAll(authorizationService.readToolNamesOfUser(user.getId()));
            if (user.getGroups() != null) {
                for (LdapGroup group : user.getGroups()) {
                    // Tools granted through a disabled group do not count.
                    if (group.isEnabled()) {
                        tools.addAll(authorizationService.readToolNamesOfLdapGroup(group.getId()));
                    }
                }
            }
        }
        Filter filter = null;
        if (!tools.isEmpty()) {
            Filter original = query.getFilter();
            // A new Filter copies the original, so the caller's query keeps its filter; a query
            // with no filter starts from "{}".
            filter = new Filter(original == null ? "{}" : original.getQuery(),
                    original == null ? new String[0] : original.getSubQueries().toArray(new String[0]));
            // The null branch keeps entities of no tool visible, e.g. {"$or":[<agentField in
            // tools>,{"agentName":null}]}.
            filter.addSubQueries("{\"$or\":[" + mongoStyleQueryUtil.in(agentField, tools.toArray()) + ",{\""
                    + agentField + "\":null}]}");
        }
        // The filter is still null when the user has no tools; paging, sort, facets and fetch
        // fields are copied either way.
        JsonQuery personalized = new JsonQuery(filter, query.getOffset(), query.getLimit(), query.getSort());
        personalized.setFacetFields(query.getFacetFields());
        query.getFetchFields().forEach(personalized::addFetchField);
        return personalized;
    }

    /**
     * The signed-in user as stored, or else the system user that unattended work runs as
     * (AsyncContext), which is not stored.
     */
    private AppUser currentUser() {
        AppUser user = authorizationService.readLoggedInUser();
        if (user == null) {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication != null && authentication.getPrincipal() instanceof AppUser
                    && ((AppUser) authentication.getPrincipal()).getId() == null) {
                user = (AppUser) authentication.getPrincipal();
            }
        }
        return user;
    }
}
