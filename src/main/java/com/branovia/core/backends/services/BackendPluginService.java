package com.branovia.core.backends.services;

import com.branovia.core.backends.entities.BackendPlugin;
import com.branovia.core.backends.entities.BackendPluginContent;
import com.branovia.core.backends.entities.BackendPluginDescriptor;
import com.branovia.core.localization.services.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The uploaded backend plugins (zip files, see {@link BackendPluginArchive}); each backend is
 * made from one.
 */
@Service
public class BackendPluginService {

    private static final Logger logger = LoggerFactory.getLogger(BackendPluginService.class);

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Stores the uploaded plugin.
     *
     * @return the id of the new plugin
     * @throws IllegalArgumentException the file is not a backend plugin
     */
    @Transactional
    @PreAuthorize("hasAuthority('MANAGE_LIBRARY')")
    public Long create(String fileName, InputStream inputStream) throws IOException {
        // The whole upload is held in memory, since it is both parsed and stored.
        byte[] content = IOUtils.toByteArray(inputStream);
        // An empty file gets its own message before any zip parsing.
        if (content.length == 0) {
            throw new IllegalArgumentException(Messages.message("service_backend_file_empty"));
        }
        // Throws before anything is persisted, so a bad file stores nothing.
        BackendPluginArchive archive = BackendPluginArchive.read(fileName, content);
        BackendPlugin plugin = new BackendPlugin();
        plugin.setName(fileName);
        plugin.setDescriptor(new BackendPluginDescriptor(archive.getTool()));
        plugin.setArgumentsDefinition(archive.getArgumentsDefinition());
        plugin.setImage(archive.getImage());
        plugin.setUploadDate(new Date());
        // The plugin goes first, since its content row refers to it.
        entityManager.persist(plugin);
        entityManager.persist(new BackendPluginContent(plugin, content));
        logger.info("Backend plugin {} of tool {} uploaded", fileName, archive.getTool());
        // With IDENTITY ids the row is inserted at persist, so the id is already set here.
        return plugin.getId();
    }

    /**
     * The plugin's configuration variables, as the JSON of a packaging.CustomConfig; null when it
     * has none.
     *
     * @throws IllegalArgumentException there is no plugin with this id
     */
    @Transactional(readOnly = true)
    public String readArgumentsDefinitionById(Long pluginId) {
        return read(pluginId).getArgumentsDefinition();
    }

    /**
     * The plugin's zip file, as uploaded.
     *
     * @throws IllegalArgumentException there is no plugin with this id
     */
    @Transactional(readOnly = true)
    public byte[] readPluginById(Long pluginId) {
        // Only the bytes are selected, so the plugin entity is not loaded. A plugin without a
        // content row reads as not found.
        List<byte[]> content = entityManager.createQuery("select c.content from BackendPluginContent c"
                + " where c.plugin.id = :plugin", byte[].class)
                .setParameter("plugin", pluginId)
                .getResultList();
        if (content.isEmpty()) {
            throw new IllegalArgumentException(Messages.message("backend_plugin_not_found", pluginId));
        }
        return content.get(0);
    }

    /**
     * @throws IllegalArgumentException there is no plugin with this id
     */
    BackendPlugin read(Long pluginId) {
        // A null id reads as not found, with the same message as an unknown one.
        BackendPlugin plugin = pluginId == null ? null : entityManager.find(BackendPlugin.class, pluginId);
        if (plugin == null) {
            throw new IllegalArgumentException(Messages.message("backend_plugin_not_found", pluginId));
        }
        return plugin;
    }

    /**
     * Removes the plugin unless a backend is made from it.
     */
    void deleteIfUnused(BackendPlugin plugin) {
        Long users = entityManager.createQuery("select count(b) from Backend b where b.plugin = :plugin", Long.class)
                .setParameter("plugin", plugin)
                .getSingleResult();
        // The plugin stays while any backend uses it.
        if (users == 0) {
            // The content row refers to the plugin, so it is deleted first. This bulk delete does
            // not go through the entities already loaded.
            entityManager.createQuery("delete from BackendPluginContent c where c.plugin = :plugin")
                    .setParameter("plugin", plugin)
                    .executeUpdate();
            entityManager.remove(plugin);
        }
    }
}
