package com.branovia.core.activities.services;

import com.branovia.core.agentpackages.services.BranoviaAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.AgentPackage;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.queryengine.entities.Filter;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deploys the connector to servers with a Branovia package (its configuration: the core server
 * URLs, throttling ...) and removes it.
 */
@Service
public class BranoviaDeploymentService {

    @Autowired
    private ActivityService activityService;

    @Autowired
    private BranoviaAgentPackageService branoviaAgentPackageService;

    /**
     * Starts installing the connector with the package on the servers the filter selects (or
     * updating it where it is installed).
     *
     * @throws IllegalArgumentException when there is no Branovia package with the id
     */
    @PreAuthorize("hasAuthority('APPLY_SERVICE')")
    @Transactional(rollbackFor = Exception.class)
    public Activity addOrUpdateConnector(Filter filter, long packageId) {
        // readById answers only Branovia packages, so the id of another agent's package also ends
        // in the exception below.
        AgentPackage agentPackage = branoviaAgentPackageService.readById(packageId);
        if (agentPackage == null) {
            throw new IllegalArgumentException(Messages.message("activity_package_not_found", packageId));
        }
        // The map ties the agent to this package's id, so the install uses this package's
        // configuration for that agent.
        Agent agent = new Agent(agentPackage.getAgentName(), agentPackage.getAgentVersion());
        try {
            return activityService.createActivity(new AgentActivityCommand(AgentTaskAction.INSTALL_VLINK, filter,
                    Collections.singleton(agent), Collections.singletonMap(agent, agentPackage.getId())));
        } catch (BranoviaException e) {
            // The checked BranoviaException becomes an IllegalArgumentException; with rollbackFor
            // = Exception.class the transaction rolls back either way.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Starts removing the connector from the servers the filter selects.
     */
    @PreAuthorize("hasAuthority('APPLY_SERVICE')")
    @Transactional(rollbackFor = Exception.class)
    public Activity removeConnectors(Filter filter) {
        try {
            // Removal needs no package or agent; the filter alone selects the servers.
            return activityService.createActivity(new ActivityCommand(filter, AgentTaskAction.REMOVE_VLINK));
        } catch (BranoviaException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
