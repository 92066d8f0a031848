package com.branovia.core.agents.services;

import org.springframework.stereotype.Component;

/**
 * Tells the Branovia tools (the connector's packages) from the other tools: their names start
 * with "branovia", in any case.
 */
@Component
public class BranoviaToolUtil {

    static final String BRANOVIA_TOOL_NAME_PREFIX = "branovia";

    public boolean isBranovia(String toolName) {
        // The name is lower-cased before the test, so "BRANOVIA-x" matches. Null is never a
        // Branovia tool.
        return toolName != null && toolName.toLowerCase().startsWith(BRANOVIA_TOOL_NAME_PREFIX);
    }
}
