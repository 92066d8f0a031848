package com.branovia.management.agents.discovery.repositories.projection;

import com.branovia.model.shared.EndpointVagentStatus;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;

/**
 * A native agent of a server as the servers grid reads it.
 */
public interface EpNativeAgentProjection {

    /**
     * Only the server's id is read, not the whole server.
     */
    EndpointServerProjection getEndpointServer();

    /** The agent's name and version. */
    @Value("#{target}")
    AgentProjection getAgent();

    EndpointVagentStatus getStatus();

    Date getLastDiscovered();

    /**
     * Each observed property is read as a key and value pair through the nested projection.
     */
    List<ObservedPropertiesProjection> getObservedProperties();

    interface EndpointServerProjection {
        Long getId();
    }

    /**
     * This is filled from the agent row itself through the #{target} expression, so name and
     * version are that row's own properties.
     */
    interface AgentProjection {
        String getName();

        String getVersion();
    }

    interface ObservedPropertiesProjection {
        String getKey();

        String getValue();
    }
}
