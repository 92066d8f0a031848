package com.branovia.core.filters.services;

import com.branovia.model.SavedFilter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.annotation.Transactional;

/**
 * The smart groups: named JSON filters over the servers. The built-in ones can be neither
 * deleted nor renamed.
 */
@Service
public class SavedFilterService {

    private static final Logger log = LoggerFactory.getLogger(SavedFilterService.class);

    /** The smart groups that come with the product. */
    static final List<String> OUT_OF_THE_BOX_NAMES = Arrays.asList("All Servers", "Default for Patching",
            "WSUS Server", "WSUS Replicas");

    /**
     * Also used as a plain text check before parsing, so filters whose text lacks it are never
     * parsed.
     */
    private static final String TAG_NAME_KEY = "tagName";

    /**
     * Shared by all calls. An ObjectMapper that is never reconfigured may be used from several
     * threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The smart groups, by name.
     */
    @Transactional(readOnly = true)
    public Collection<SavedFilter> read() {
        return entityManager.createQuery("select f from SavedFilter f order by f.name", SavedFilter.class)
                .getResultList();
    }

    /**
     * The smart groups every user may apply rules to, by name.
     */
    @Transactional(readOnly = true)
    public Collection<SavedFilter> readGlobal() {
        // Every smart group is returned here, so this is the same list as read().
        return read();
    }

    /**
     * The smart group with this id, or null.
     */
    @Transactional(readOnly = true)
    public SavedFilter readByIdNotSecured(long id) {
        // find gives null, not an exception, when no row has the id.
        return entityManager.find(SavedFilter.class, id);
    }

    /**
     * Stores a new smart group. A name already in use fails with a TransactionSystemException that
     * says the name must be unique; a blank name fails with IllegalArgumentException.
     */
    @Transactional
    public SavedFilter create(String name, String filter) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("A smart group needs a name");
        }
        // The name is checked before persisting so that a duplicate fails with a message naming
        // the rule.
        if (readByName(name) != null) {
            throw new TransactionSystemException("The smart group name " + name + " is in use: names must be unique");
        }
        SavedFilter savedFilter = new SavedFilter();
        savedFilter.setName(name);
        savedFilter.setFilter(filter);
        entityManager.persist(savedFilter);
        return savedFilter;
    }

    /**
     * Deletes the named smart groups with their column filters. A built-in group, one that is the
     * scope of users or LDAP groups, or one a policy or account rule applies to, is refused with
     * AccessDeniedException, whose message says why ("out of the box", "scope", "policy").
     */
    @Transactional
    public void deleteByNames(String[] names) {
        // Names are handled in order. Each refusal is a runtime exception that rolls back the
        // transaction, so one refused name keeps every group in the call, including those handled
        // earlier.
        for (String name : names) {
            SavedFilter savedFilter = readByName(name);
            if (savedFilter == null) {
                throw new EntityNotFoundException("No smart group named " + name);
            }
            // Tested after the lookup, so a built-in name with no row fails with
            // EntityNotFoundException, not AccessDeniedException.
            if (OUT_OF_THE_BOX_NAMES.contains(name)) {
                throw new AccessDeniedException("The smart group " + name + " is out of the box");
            }
            // Both checks always run so the message can give both reasons at once.
            boolean scopes = isScoping(savedFilter);
            boolean rules = isUsedByRule(savedFilter);
            if (scopes && rules) {
                throw new AccessDeniedException("The smart group " + name + " is the scope of users and used by a policy rule");
            } else if (scopes) {
                throw new AccessDeniedException("The smart group " + name + " is the scope of users");
            } else if (rules) {
                throw new AccessDeniedException("The smart group " + name + " is used by a policy rule");
            }
            // The column filters go first because they refer to the smart group through
            // f.savedFilter. This is a bulk delete, so it runs directly against the database.
            entityManager.createQuery("delete from GwtColumnFilter f where f.savedFilter = :savedFilter")
                    .setParameter("savedFilter", savedFilter)
                    .executeUpdate();
            entityManager.remove(savedFilter);
        }
    }

    /**
     * Renames a smart group. A missing group fails with EntityNotFoundException, a name in use by
     * another group with EntityExistsException.
     */
    @Transactional
    public SavedFilter updateName(String name, String newName) {
        SavedFilter savedFilter = readByName(name);
        if (savedFilter == null) {
            throw new EntityNotFoundException("No smart group named " + name);
        }
        // A built-in group may be given its own name, which changes nothing. Any other new name is
        // refused.
        if (OUT_OF_THE_BOX_NAMES.contains(name) && !name.equals(newName)) {
            throw new AccessDeniedException("The smart group " + name + " is out of the box");
        }
        // This runs after the built-in check, so a blank new name for a built-in group reports
        // access denied.
        if (StringUtils.isBlank(newName)) {
            throw new IllegalArgumentException("A smart group needs a name");
        }
        SavedFilter other = readByName(newName);
        // Finding the same group under the new name (an unchanged name) is not a conflict.
        if (other != null && !other.getId().equals(savedFilter.getId())) {
            throw new EntityExistsException("The smart group name " + newName + " is in use");
        }
        // There is no explicit save: the entity is managed, so the new name is written at commit.
        savedFilter.setName(newName);
        return savedFilter;
    }

    /**
     * Whether any smart group filters the servers by this tag name.
     */
    @Transactional(readOnly = true)
    public boolean existsWithTagNameInFilter(String tagName) {
        for (SavedFilter savedFilter : read()) {
            String filter = savedFilter.getFilter();
            // The text check only skips filters that cannot name a tag. A match, such as the word
            // inside a value, is settled by the JSON walk.
            if (filter == null || !filter.contains(TAG_NAME_KEY)) {
                continue;
            }
            try {
                if (refersToTag(MAPPER.readTree(filter), tagName)) {
                    return true;
                }
            } catch (JsonProcessingException e) {
                // A filter that is not JSON is logged and skipped, so one bad group does not stop
                // the search.
                log.warn("The filter of smart group {} is not JSON: {}", savedFilter.getName(), filter);
            }
        }
        return false;
    }

    /**
     * Walks arrays and objects at any depth; scalars never match. A tagName field counts when its
     * value holds the text. Otherwise its value is searched further, so a nested tagName is found
     * too.
     */
    private boolean refersToTag(JsonNode node, String tagName) {
        if (node.isArray()) {
            for (JsonNode element : node) {
                if (refersToTag(element, tagName)) {
                    return true;
                }
            }
        } else if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (TAG_NAME_KEY.equals(field.getKey()) && holdsValue(field.getValue(), tagName)) {
                    return true;
                }
                if (refersToTag(field.getValue(), tagName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a condition's value (a value, an array, or an operator object) holds the text. */
    private boolean holdsValue(JsonNode value, String text) {
        if (value.isTextual()) {
            return value.asText().equals(text);
        }
        if (value.isArray() || value.isObject()) {
            for (JsonNode element : value) {
                if (holdsValue(element, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isScoping(SavedFilter savedFilter) {
        // One native query adds both counts. The numeric type it returns depends on the database,
        // hence the cast to Number.
        Number scopes = (Number) entityManager.createNativeQuery(
                "select (select count(*) from appuser_scope where savedfilter_id = ?1)"
                        + " + (select count(*) from ldapgroup_scope where savedfilter_id = ?1)")
                .setParameter(1, savedFilter.getId())
                .getSingleResult();
        return scopes.longValue() > 0;
    }

    /**
     * A rule of either kind blocks deletion.
     */
    private boolean isUsedByRule(SavedFilter savedFilter) {
        long policyRules = entityManager.createQuery(
                "select count(r) from PolicyRule r where r.savedFilter = :savedFilter", Long.class)
                .setParameter("savedFilter", savedFilter)
                .getSingleResult();
        long accountRules = entityManager.createQuery(
                "select count(r) from AccountPolicyRule r where r.savedFilter = :savedFilter", Long.class)
                .setParameter("savedFilter", savedFilter)
                .getSingleResult();
        return policyRules + accountRules > 0;
    }

    /**
     * getResultList is used instead of getSingleResult so that no match gives null rather than an
     * exception. If several rows share the name, the first returned is used.
     */
    private SavedFilter readByName(String name) {
        List<SavedFilter> savedFilters = entityManager
                .createQuery("select f from SavedFilter f where f.name = :name", SavedFilter.class)
                .setParameter("name", name)
                .getResultList();
        return savedFilters.isEmpty() ? null : savedFilters.get(0);
    }
}
