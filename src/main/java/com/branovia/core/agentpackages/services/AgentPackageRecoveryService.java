/*
 * Recovers lost agent data from files that servers upload. storeVaiFile looks up the agent version
 * in the catalogue and, only when it is absent, uploads the file as the system user. storeConfig
 * finds the server's installation of the agent version and, if it has no package, builds an
 * AGENT_FULL package from the file's properties. It takes property types from the catalogue's
 * variables, encrypts password values, persists the package and links it to the installation. Both
 * methods delete the input file in a finally block, whatever the outcome.
 */
package com.branovia.core.agentpackages.services;

import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.entities.Vai;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.dao.AgentPackageDao;
import com.branovia.event.AsyncContext;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.EndpointVagent;
import com.branovia.model.FileTaskKeys;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.model.shared.exceptions.VaiUploadNotSupportedException;
import com.branovia.packaging.Variable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Takes back what the agents on the servers hold when this server lost it: the package (.vai) of
 * an agent version missing from the catalogue, and the configuration of an installation whose
 * management package is gone. The files come from the servers' connectors and are deleted once
 * read.
 */
@Service
public class AgentPackageRecoveryService {

    private static final Logger logger = LoggerFactory.getLogger(AgentPackageRecoveryService.class);

    /**
     * Type given to a configuration key that no variable of the agent version declares; such a
     * property is also marked custom.
     */
    private static final String DEFAULT_PROPERTY_TYPE = "TEXT";

    @Autowired
    private ToolService toolService;

    @Autowired
    private ToolVersionService toolVersionService;

    @Autowired
    private AgentPackageRevisionService agentPackageRevisionService;

    @Autowired
    private AgentPackageDao packageDao;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private AsyncContext asyncContext;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Adds the agent's package to the catalogue, unless the catalogue has the agent version.
     */
    public void storeVaiFile(File vaiFile, FileTaskKeys.VAgentPackageKey key) {
        // The finally block deletes the file even on the early return for a known version.
        try {
            if (toolVersionService.readByNameAndVersion(key.getAgentName(), key.getAgentVersion()) != null) {
                return;
            }
            // The upload runs through asyncContext as the system user, not as the caller.
            asyncContext.runAsSystemUser(() -> {
                try (InputStream in = Files.newInputStream(vaiFile.toPath())) {
                    toolService.createOrAdd(vaiFile.getName(), in);
                    logger.info("Package of {} {} recovered from server {}", key.getAgentName(), key.getAgentVersion(),
                            key.getEndpointServerId());
                } catch (EntityExistsException | VaiUploadNotSupportedException | IOException e) {
                    logger.warn("Package of {} {} from server {} not recovered: {}", key.getAgentName(),
                            key.getAgentVersion(), key.getEndpointServerId(), e.getMessage());
                }
            });
        } finally {
            deleteFile(vaiFile);
        }
    }

    /**
     * Makes the agent's configuration (the properties of its management package, one key=value
     * a line) a management package of the agent again, and gives it to the server's
     * installation of the agent, when that installation has lost its package.
     */
    @Transactional
    public void storeConfig(File configFile, FileTaskKeys.VAgentConfigKey key) {
        try {
            // Matches installations by server id, agent name and agent version together.
            List<EndpointVagent> installations = entityManager.createQuery(
                            "select i from EndpointVagent i where i.endpointServer.id = :serverId"
                                    + " and i.name = :name and i.version = :version", EndpointVagent.class)
                    .setParameter("serverId", key.getEndpointServerId())
                    .setParameter("name", key.getAgentName())
                    .setParameter("version", key.getAgentVersion())
                    .getResultList();
            // Only the first match is used; nothing is done when there is no installation or it
            // still has a package.
            if (installations.isEmpty() || installations.get(0).getAgentPackage() != null) {
                return;
            }
            EndpointVagent installation = installations.get(0);
            Properties config = new Properties();
            // Properties.load uses the UTF-8 reader; a read failure goes to the IOException
            // handler below, and no package is created.
            try (Reader reader = Files.newBufferedReader(configFile.toPath(), StandardCharsets.UTF_8)) {
                config.load(reader);
            }
            AgentPackage agentPackage = new AgentPackage();
            agentPackage.setName(packageName(installation.getAgentPackageFullName(), key.getAgentName()));
            agentPackage.setAgentName(key.getAgentName());
            agentPackage.setAgentVersion(key.getAgentVersion());
            agentPackage.setType(AgentPackage.Type.AGENT_FULL);
            agentPackage.setCustomConfigType(CustomConfigType.PROPERTIES);
            // A null current revision means the result follows the newest stored revision of this
            // name and agent, e.g. 0.3 after 0.1 and 0.2, or is 0.1 when none is stored.
            agentPackage.setRevision(agentPackageRevisionService.generateRevisionForNewPackage(agentPackage, null));
            Date now = new Date();
            agentPackage.setCreateDate(now);
            agentPackage.setUpdateDate(now);
            Map<String, String> types = variableTypes(key.getAgentName(), key.getAgentVersion());
            // The TreeSet sorts the keys, so properties are added in alphabetical key order.
            for (String propertyKey : new TreeSet<>(config.stringPropertyNames())) {
                AgentPackageProperty property = new AgentPackageProperty();
                property.setKey(propertyKey);
                // A key with a variable type gets that type and is not custom; any other key gets
                // TEXT and is custom.
                property.setType(types.getOrDefault(propertyKey, DEFAULT_PROPERTY_TYPE));
                property.setValue(secureIfPassword(property.getType(), config.getProperty(propertyKey)));
                property.setCustom(!types.containsKey(propertyKey));
                agentPackage.getProperties().add(property);
            }
            // The package is persisted before the installation points at it; the installation came
            // from the query in this transaction, so its new link is saved at commit.
            packageDao.persist(agentPackage);
            installation.setAgentPackage(agentPackage);
            installation.setAgentPackageFullName(agentPackage.getFullName());
            logger.info("Package {} of {} {} recovered from server {}", agentPackage.getFullName(), key.getAgentName(),
                    key.getAgentVersion(), key.getEndpointServerId());
        } catch (IOException e) {
            logger.warn("Configuration of {} {} from server {} not recovered: {}", key.getAgentName(),
                    key.getAgentVersion(), key.getEndpointServerId(), e.getMessage());
        } finally {
            deleteFile(configFile);
        }
    }

    /**
     * The installed package's full name without its revision (e.g. "web 0.3" gives "web"), else
     * the agent name.
     */
    private static String packageName(String fullName, String agentName) {
        // A null or blank full name falls back to the agent name.
        if (fullName == null || fullName.trim().isEmpty()) {
            return agentName;
        }
        String name = fullName.trim();
        int lastSpace = name.lastIndexOf(' ');
        // The last word is dropped only if it is made of digits and dots and something comes
        // before it. "web 0.3" gives "web", "my web" stays "my web", and "0.3" alone has no space,
        // so it is returned as is.
        if (lastSpace > 0 && name.substring(lastSpace + 1).matches("[0-9.]+")) {
            return name.substring(0, lastSpace);
        }
        return name;
    }

    /**
     * The types of the variables of the agent version's packages, by variable id.
     */
    private Map<String, String> variableTypes(String agentName, String agentVersion) {
        Map<String, String> types = new HashMap<>();
        ToolVersionBo toolVersionBo = toolVersionService.readByNameAndVersion(agentName, agentVersion);
        if (toolVersionBo != null) {
            // putIfAbsent keeps the type from the first vai that declares a variable id; variables
            // without a type are skipped.
            for (Vai vai : toolVersionBo.getToolVersion().getVais()) {
                for (Variable variable : vai.getVariables()) {
                    if (variable.getType() != null) {
                        types.putIfAbsent(variable.getId(), variable.getType().name());
                    }
                }
            }
        }
        return types;
    }

    /**
     * Password values are stored encrypted, as when a package is saved; ENCRYPTED_PASSWORD values
     * with the constant key first.
     */
    private String secureIfPassword(String type, String value) {
        // The check ignores case, so any type containing PASSWORD matches; "TEXT" returns the
        // value unchanged.
        if (!type.toUpperCase().contains("PASSWORD")) {
            return value;
        }
        String toSecure = value;
        if ("ENCRYPTED_PASSWORD".equalsIgnoreCase(type)) {
            // An ENCRYPTED_PASSWORD value is encrypted twice: first with the constant key, then
            // that result is secured again like any other password.
            toSecure = secureStringService.secureUsingConstantKey(value).getEncryptedContent();
        }
        return secureStringService.secure(toSecure).getEncryptedContent();
    }

    private static void deleteFile(File file) {
        try {
            // A file that is already gone is not an error; a failed delete is only logged, so
            // callers never see it.
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            logger.warn("Cannot delete {}: {}", file, e.getMessage());
        }
    }
}
