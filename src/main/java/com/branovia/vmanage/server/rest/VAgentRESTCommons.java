package com.branovia.vmanage.server.rest;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.AgentService;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.model.AgentPackage;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.NoSuchElementException;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Contains common REST business logic for methods that accesses Virtual Agent and its data (configuration packages).
 */
public class VAgentRESTCommons extends RESTCommons {
    
    @Autowired
    protected AgentService agentService;

    @Autowired
    protected ToolVersionService toolVersionService;
    
    /**
     * The id is turned into an Agent and matched by equality against all known agents, so the
     * lookup relies on Agent.equals agreeing for a built instance and a stored one.
     */
    protected Agent getVagent(String agentId) throws NotFoundRestException {
        Agent agent = Agent.builder().fromId(agentId);
        Collection<Agent> allAgents = agentService.read();
        if (allAgents.contains(agent)) {
            return agent;
        }
        throw new NotFoundRestException(Error.ErrorCodes.VAgentNotFound, "vAgent not found - invalid id.");
    }
    
    /**
     * Retrieves the vAgent package with latest revision up on the given agent and package name.
     * @param agent target vAgent
     * @param agentConfigName name of the package requested
     * @return the max revisioned agent package associated with the given agent and name 
     * @throws RestApiException in case that no package was found.
     */
    protected AgentPackage getMaxConfigPackage(Agent agent, String agentConfigName) throws RestApiException {
        Collection<AgentPackage> agentsAgentPackages = getPackagesByName(agent, agentConfigName);
        try {
            // Collections.max throws NoSuchElementException on an empty collection, which is what
            // signals that no package has the requested name.
            return getMaxVersion(agentsAgentPackages);
        } catch (NoSuchElementException e) {
            throw new NotFoundRestException(Error.ErrorCodes.VAgentPackageNotFound, "The virtual agent package requested was not found");
        }
    }

    private AgentPackage getMaxVersion(Collection<AgentPackage> agentsAgentPackages) throws NoSuchElementException {
        // Revisions are compared as floats, so "1.10" and "1.1" count as equal and "1.9" ranks
        // above "1.10"; a revision that is not numeric makes parseFloat throw
        // NumberFormatException.
        return Collections.max(agentsAgentPackages, new Comparator<AgentPackage>() {
            @Override 
            public int compare(AgentPackage o1, AgentPackage o2) {
                float f1 = Float.parseFloat(o1.getRevision());
                float f2 = Float.parseFloat(o2.getRevision());
                return (f1 < f2) ? -1 : (f1 > f2) ? 1 : 0;
            }
        }); 
    }


    /**
     * The result is a live filtered view from Guava, so each iteration re-applies the predicate to
     * the underlying collection.
     */
    protected Collection<AgentPackage> getPackagesByName(final Agent agent, final String agentConfigName) {
        return Collections2.filter(
                        oldAgentPackageService.getPackages(agent),
                        new Predicate<AgentPackage>() {
                            @Override
                            public boolean apply(@Nullable AgentPackage input) {
                                // Null entries are skipped; a package with a null name would throw
                                // NullPointerException.
                                return input != null && input.getName().equals(agentConfigName); 
                            }
                        });
    }


}
