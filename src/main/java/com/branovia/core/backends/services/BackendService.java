/*
 * Creates, changes, searches and removes backends inside transactions. Create, update and delete
 * need the MANAGE_LIBRARY authority. Create and update both go through set, which checks the name,
 * plugin and server. Set also splits the given JSON values into plain arguments and secrets, using
 * the plugin's variable definitions, and stores both as secured JSON. Update hands set the secrets
 * already stored, so a masked value keeps its secret. Update and delete flush before asking the
 * plugin service to drop a plugin that no backend uses any more.
 */
package com.branovia.core.backends.services;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.entities.BackendPlugin;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.packaging.CustomConfig;
import com.branovia.packaging.Variable;
import com.branovia.packaging.VariableType;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.entities.SearchResult;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.vmanage.server.gwtrpc.CConvertor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The backends: instances of backend plugins on servers, with the values of the plugins'
 * configuration variables. The values are given and stored as JSON maps of variable id to value.
 * The values of the secret variables (PASSWORD, ENCRYPTED_PASSWORD) are kept apart from the
 * others; the arguments hold the password mask in their place, and a mask given back for one
 * keeps its stored value.
 */
@Service
public class BackendService {

    private static final Logger logger = LoggerFactory.getLogger(BackendService.class);

    /**
     * Shared for parsing plugin variable definitions and for reading and writing value maps; an
     * ObjectMapper may be shared across threads once configured, and this one is never
     * reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Keeps the generic type Map<String, String> at run time, so Jackson builds a map of strings
     * rather than a raw map.
     */
    private static final TypeReference<Map<String, String>> VALUES = new TypeReference<Map<String, String>>() {
    };

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @Autowired
    private BackendPluginService backendPluginService;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private AuthorizationService authorizationService;

    /**
     * Runs once after injection, when mongoStyleQueryUtil is already set, so the aliases are in
     * place before any search.
     */
    @PostConstruct
    public void registerFieldAliases() {
        // the keys of the backends grid's columns
        Map<String, String> aliases = new HashMap<>();
        // Each key maps to a property path on Backend: for example, tool reaches through the
        // plugin to its descriptor's tool, and createdBy reaches the creating user's username.
        aliases.put("tool", "plugin.descriptor.tool");
        aliases.put("pluginName", "plugin.name");
        aliases.put("endPointServerName", "endpointServer.name");
        aliases.put("endpointServerId", "endpointServer.id");
        aliases.put("createdBy", "createdBy.username");
        aliases.put("lastDiscoveryRunDate", "discoveryDate");
        mongoStyleQueryUtil.registerFieldAliases(Backend.class, aliases);
    }

    /**
     * The page of backends matching the query and their number.
     */
    @Transactional(readOnly = true)
    public SearchResult<Backend> search(JsonQuery query) {
        return mongoStyleQueryUtil.search(Backend.class, query);
    }

    /**
     * The backend with this id, or null.
     */
    @Transactional(readOnly = true)
    public Backend readById(Long id) {
        // JPA's find rejects a null key with IllegalArgumentException, so a null id is answered
        // with null before find is called.
        return id == null ? null : entityManager.find(Backend.class, id);
    }

    /**
     * Makes a backend of the logged-in user.
     *
     * @param configuration the values of the plugin's variables, a JSON map; null for none
     * @throws IllegalArgumentException the name is missing or taken, there is no such plugin or
     *                                  server, or a required variable has no value
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public Backend create(String name, Long pluginId, Long endpointServerId, String configuration) {
        Backend backend = new Backend();
        // The creator is fixed once here; update never changes it.
        backend.setCreatedBy(createdBy());
        set(backend, name, pluginId, endpointServerId, configuration, new HashMap<>());
        // Persisted only after set has passed every check, so a rejected name, server or variable
        // leaves nothing in the persistence context.
        entityManager.persist(backend);
        logger.info("Backend {} of plugin {} created on server {}", backend.getName(), backend.getPlugin().getName(),
                backend.getEndpointServer().getObjectDescription());
        return backend;
    }

    /**
     * Changes the backend; a secret variable given the password mask keeps its value.
     *
     * @throws IllegalArgumentException there is no such backend, plugin or server, the name is
     *                                  missing or taken, or a required variable has no value
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public Backend update(Long backendId, String name, Long pluginId, Long endpointServerId, String configuration) {
        Backend backend = readById(backendId);
        if (backend == null) {
            throw new IllegalArgumentException(Messages.message("backend_not_found", backendId));
        }
        BackendPlugin previousPlugin = backend.getPlugin();
        // Stored secrets are reused only when the plugin stays the same. With another plugin the
        // map is empty, so a masked secret resolves to nothing, and a required secret variable
        // must then be given again.
        Map<String, String> storedSecrets = previousPlugin.getId().equals(pluginId)
                ? readValues(backend.getSecretArguments()) : new HashMap<>();
        set(backend, name, pluginId, endpointServerId, configuration, storedSecrets);
        if (!previousPlugin.getId().equals(backend.getPlugin().getId())) {
            // The flush writes this backend's new plugin reference before deleteIfUnused looks at
            // the previous plugin, so a query it runs no longer counts this backend as a user.
            entityManager.flush();
            backendPluginService.deleteIfUnused(previousPlugin);
        }
        logger.info("Backend {} changed", backend.getName());
        return backend;
    }

    /**
     * Removes the backend, and its plugin when no other backend is made from it.
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public void delete(Long id) {
        Backend backend = readById(id);
        if (backend == null) {
            // A missing or null id does nothing rather than throw.
            return;
        }
        BackendPlugin plugin = backend.getPlugin();
        // The plugin is read before removal; remove and flush come before deleteIfUnused so this
        // backend no longer counts as a user of it.
        entityManager.remove(backend);
        entityManager.flush();
        backendPluginService.deleteIfUnused(plugin);
        logger.info("Backend {} removed", backend.getName());
    }

    private AppUser createdBy() {
        AppUser user = authorizationService.readLoggedInUser();
        // getReference gives a reference by id without loading the user. With no logged-in user,
        // or one without an id, the creator is left null.
        return user == null || user.getId() == null ? null : entityManager.getReference(AppUser.class, user.getId());
    }

    private void set(Backend backend, String name, Long pluginId, Long endpointServerId, String configuration,
            Map<String, String> storedSecrets) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException(Messages.message("backend_name_missing"));
        }
        String trimmed = name.trim();
        // Finds every backend with the trimmed name; the result is copied into an ArrayList so the
        // backend's own id can be taken out.
        List<Long> sameName = new ArrayList<>(entityManager.createQuery("select b.id from Backend b where b.name = :name",
                Long.class).setParameter("name", trimmed).getResultList());
        // getId() returns a Long, so List.remove(Object) runs. An update keeps its own name this
        // way; on create the id is null and nothing is removed, so any match means the name is
        // taken.
        sameName.remove(backend.getId());
        if (!sameName.isEmpty()) {
            throw new IllegalArgumentException(Messages.message("backend_name_exists", trimmed));
        }
        BackendPlugin plugin = backendPluginService.read(pluginId);
        EndpointServer server = endpointServerId == null ? null : entityManager.find(EndpointServer.class, endpointServerId);
        if (server == null) {
            throw new IllegalArgumentException(Messages.message("backend_server_not_found", endpointServerId));
        }

        Map<String, String> given = parse(configuration);
        // Arguments start as every given value, including keys that match no variable; only the
        // secret variables are taken out and replaced.
        Map<String, String> arguments = new LinkedHashMap<>(given);
        Map<String, String> secrets = new LinkedHashMap<>();
        for (Variable variable : variables(plugin)) {
            String id = variable.getId();
            String value = given.get(id);
            if (isSecret(variable)) {
                arguments.remove(id);
                // A masked value stands for the stored secret. storedSecrets is empty on create,
                // so a mask there yields no value.
                if (CConvertor.isPasswordMock(value)) {
                    value = storedSecrets.get(id);
                }
                // Only a non-empty secret is kept, and its plain argument becomes the mask, so
                // arguments never hold the secret. Example: given user=a and pw=s, with pw a
                // PASSWORD variable, arguments become user=a and pw=mask, and secrets become pw=s.
                if (StringUtils.isNotEmpty(value)) {
                    secrets.put(id, value);
                    arguments.put(id, CConvertor.getPasswordMock(value));
                }
            }
            // Checked after the mask is resolved, so a mask with no stored secret fails a required
            // variable. A blank plain value fails too, and the message names the variable's title,
            // or its id when the title is blank.
            if (Boolean.TRUE.equals(variable.getRequired()) && StringUtils.isBlank(value)) {
                throw new IllegalArgumentException(Messages.message("backend_variable_required",
                        StringUtils.defaultIfBlank(variable.getTitle(), id)));
            }
        }

        // The backend itself is changed only after every check above has passed.
        backend.setName(trimmed);
        backend.setPlugin(plugin);
        backend.setEndpointServer(server);
        backend.setArguments(secureStringService.secure(write(arguments)));
        // With no secrets the secret column is set to null, so no secret values are stored.
        backend.setSecretArguments(secrets.isEmpty() ? null : secureStringService.secure(write(secrets)));
    }

    private static boolean isSecret(Variable variable) {
        return VariableType.PASSWORD.equals(variable.getType()) || VariableType.ENCRYPTED_PASSWORD.equals(variable.getType());
    }

    /**
     * A plugin without a definition is checked against a new CustomConfig's variables. A
     * definition that cannot be parsed is stored data, not caller input, so it is reported as
     * IllegalStateException.
     */
    private static Iterable<Variable> variables(BackendPlugin plugin) {
        if (plugin.getArgumentsDefinition() == null) {
            return new CustomConfig().getVariables();
        }
        try {
            return MAPPER.readValue(plugin.getArgumentsDefinition(), CustomConfig.class).getVariables();
        } catch (IOException e) {
            throw new IllegalStateException("The configuration variables of plugin " + plugin.getName() + " cannot be read", e);
        }
    }

    private Map<String, String> readValues(SecureString stored) {
        String json = secureStringService.read(stored);
        // A null read counts as no stored secrets.
        return json == null ? new HashMap<>() : parse(json);
    }

    private static Map<String, String> parse(String json) {
        // Blank text and the JSON literal null both mean no values. A null result from Jackson is
        // guarded as well, so callers always get a modifiable map.
        if (StringUtils.isBlank(json) || "null".equals(json.trim())) {
            return new HashMap<>();
        }
        try {
            Map<String, String> values = MAPPER.readValue(json, VALUES);
            return values == null ? new HashMap<>() : values;
        } catch (IOException e) {
            // Malformed JSON, or a value Jackson cannot read as a string, is treated as the
            // caller's error and reported with the parser's message.
            throw new IllegalArgumentException(Messages.message("backend_configuration_invalid", e.getMessage()));
        }
    }

    private static String write(Map<String, String> values) {
        try {
            return MAPPER.writeValueAsString(values);
        } catch (IOException e) {
            // A write failure does not come from the caller's input, so it is reported as
            // IllegalStateException.
            throw new IllegalStateException("The backend configuration cannot be written", e);
        }
    }
}
