package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The agents (tool versions) of the catalogue.
 */
@Service
public class AgentService {

    @Autowired
    private ToolVersionService toolVersionService;

    /**
     * The agents the logged-in user may manage (all of them for an administrator).
     */
    @Transactional(readOnly = true)
    public Collection<Agent> read() {
        List<Agent> agents = new ArrayList<>();
        // Uses the same permission filter and version-id order as ToolVersionService.read. There
        // is one agent per tool version, so a tool with two versions gives two agents.
        for (ToolVersionBo toolVersionBo : toolVersionService.read()) {
            agents.add(new Agent(toolVersionBo.getName(), toolVersionBo.getVersion()));
        }
        return agents;
    }
}
