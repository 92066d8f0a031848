/*
 * Replaces the agent discovery file and pushes it to the core server. The caller must be an
 * administrator, and the content must parse as JSON. The file is then stored through
 * AgentDiscoveryFileService as the next version, and the stored content and version are copied
 * into the system settings handed to SettingsService. Both checks run before anything is stored,
 * so a rejected upload adds no version.
 */
package com.branovia.management.agents.discovery.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.agents.discovery.dto.AgentDiscoveryFileDto;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.service.SettingsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

/**
 * Takes a new agent discovery file: stores it as the next version and hands it to the execution
 * server, as the start-up does with the stored one.
 */
@Component
public class AgentDiscoveryComponent {

    private static final Logger logger = LoggerFactory.getLogger(AgentDiscoveryComponent.class);

    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private AgentDiscoveryFileService agentDiscoveryFileService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private SettingsService settingsService;

    /**
     * Only an administrator may replace the discovery file.
     *
     * @throws IllegalArgumentException the content is not JSON
     */
    public void updateDiscoveryFile(String content, String fileName, long size) {
        if (!authorizationService.isAdmin()) {
            throw new AccessDeniedException(Messages.message("gwtrpc_access_denied_error"));
        }
        try {
            // The content is parsed only to validate it; the tree is discarded and the original
            // string is what gets stored.
            objectMapper.readTree(content);
        } catch (JsonProcessingException e) {
            // The file name prefix shows which upload failed. getOriginalMessage gives Jackson's
            // message without the location suffix.
            throw new IllegalArgumentException(fileName + ": " + e.getOriginalMessage(), e);
        }
        AgentDiscoveryFileDto dto = agentDiscoveryFileService.create(content, fileName, size);
        logger.info("Agent discovery file {} stored as version {}", fileName, dto.getVersion());
        // The settings take the version just assigned by create, so the core server receives the
        // same content and version as the new row.
        SystemSettings settings = settingsService.getSProperties();
        settings.setDiscoveryContent(dto.getLongTextContent());
        settings.setDiscoveryVersion(dto.getVersion());
        settingsService.configureCoreServer(settings);
    }
}
