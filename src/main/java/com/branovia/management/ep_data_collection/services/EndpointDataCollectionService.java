package com.branovia.management.ep_data_collection.services;

import com.branovia.model.EndpointServer;
import com.branovia.utils.CustomPropertiesJsonUtils;
import com.branovia.vmanage.server.service.VmService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Merges the data collected on a server into the server's record.
 */
@Service
public class EndpointDataCollectionService {

    private static final Logger logger = LoggerFactory.getLogger(EndpointDataCollectionService.class);

    @Autowired
    private VmService vmService;

    @Autowired
    private CustomPropertiesJsonUtils customPropertiesJsonUtils;

    /**
     * Merges the collected data, a JSON object of names to values, into the server's custom
     * properties: a collected value replaces the property of the same name, the other properties
     * stay. The file is deleted afterwards; a server that is gone takes nothing.
     */
    @Transactional
    public void mergeFileForEndpoint(File dataFile, long endpointServerId) {
        try {
            EndpointServer server = vmService.getVm(endpointServerId);
            if (server == null) {
                logger.warn("Data collected on server {} is dropped: the server no longer exists", endpointServerId);
                return;
            }
            Map<String, String> collected = customPropertiesJsonUtils.toMap(
                    new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            Map<String, String> properties = customPropertiesJsonUtils.toMap(server.getProperties());
            properties.putAll(collected);
            vmService.updateCustomEndpointProperties(endpointServerId, customPropertiesJsonUtils.mapToJsonString(properties));
        } catch (IOException e) {
            logger.error("Cannot read the data collected on server {}", endpointServerId, e);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            dataFile.delete();
        }
    }
}
