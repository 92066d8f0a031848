package com.branovia.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Converts a server's custom properties between the JSON object it is stored as and a map of
 * names to values.
 */
@Component
public class CustomPropertiesJsonUtils {

    private static final Logger log = LoggerFactory.getLogger(CustomPropertiesJsonUtils.class);

    /**
     * A LinkedHashMap keeps the properties in the order they are stored.
     */
    private static final TypeReference<LinkedHashMap<String, String>> MAP_TYPE = new TypeReference<LinkedHashMap<String, String>>() {
    };

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The properties in the order they are stored; empty for null, blank or unreadable JSON.
     */
    public Map<String, String> toMap(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            Map<String, String> map = objectMapper.readValue(json, MAP_TYPE);
            // The JSON text "null" reads as a null map; callers always get a map.
            return map == null ? new LinkedHashMap<>() : map;
        } catch (JsonProcessingException e) {
            // Bad JSON is logged with its text and read as no properties, so a caller never fails
            // on it.
            log.warn("Custom properties are not a JSON object of strings: {}", json, e);
            return new LinkedHashMap<>();
        }
    }

    /**
     * The JSON object of the properties; "{}" for null.
     */
    public String mapToJsonString(Map<String, String> properties) {
        if (properties == null) {
            return "{}";
        }
        try {
            return objectMapper.writeValueAsString(properties);
        } catch (JsonProcessingException e) {
            // Unchecked, so callers need no catch clause of their own.
            throw new IllegalArgumentException("Custom properties cannot be written as JSON", e);
        }
    }
}
