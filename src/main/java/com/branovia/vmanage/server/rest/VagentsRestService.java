package com.branovia.vmanage.server.rest;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.model.AgentPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Manages REST operations perform on Virtual Agents (aka vais).
 */
@Controller
@RequestMapping("/rest-api")
public class VagentsRestService extends VAgentRESTCommons {

    public static final String URL_VAGENTS = "/vagents";

    /**
     * The ".+" pattern keeps dots in the id, which Spring would otherwise cut off as a file
     * extension.
     */
    public static final String URL_SINGLE_VAGENT = "/vagents/{agentId:.+}";

    /**
     * Retrieves all vAgents in the system.
     * 
     * @return all of the vAgent entries in the system. Note that they are in brief form,
     *         if details are needed, please fetch the complete vAgent entry using {@link #getElement(String)}.
     */
    @RequestMapping(value = URL_VAGENTS, method = RequestMethod.GET)
    public ResponseEntity<List<VAgent>> findAll() {
        List<VAgent> agents = new ArrayList<>();
        for (Agent agent : agentService.read()) {
            VAgent e = modelToDto(agent);
            agents.add(e);
        }
        return returnWithType(agents, "vnd.branovia.vmanager.Vais+json"); 
    }

    /**
     * Retrieves vAgent entries filtered by name and version.
     * 
     * @param name filter by name
     * @param version filter by version.
     * @return all vAgents with the provided filters. Note that they are in brief form,
     *         if details are needed, please fetch the complete vAgent entry using {@link #getElement(String)}.
     * @throws RestApiException 
     */
    @RequestMapping(value = URL_VAGENTS, method = RequestMethod.GET, params = {"name", "version"})
    public ResponseEntity<List<VAgent>> find(@RequestParam(defaultValue = "") final String name,
            @RequestParam(defaultValue = "") final String version) throws RestApiException {
        List<VAgent> matches = findByNameAndVersion(name, version);
        return returnWithType(matches, "vnd.branovia.vmanager.Vais+json"); 
    }

    private List<VAgent> findByNameAndVersion(final String name, final String version) {
        List<VAgent> matches = new ArrayList<>();
        for (Agent candidate : agentService.read()) {
            // An empty name matches only agents whose name is the empty string. Version is never
            // null when called from find because of the empty default, so an empty version also
            // needs an exact match.
            if (name.equals(candidate.getName()) && (version == null || version.equals(candidate.getVersion()))) {
                matches.add(modelToDto(candidate));
            }
        }
        return matches;
    }

    /**
     * Retrieves a single vAgent entry, based on the agent id.
     * The complete vAgent entry will have all details such as available configuration packages.
     * 
     * @param agentId id of the vAgent.
     * @return details about that vAgent
     * @throws NotFoundRestException in case no vAgent with {@code agentId} exists
     */
    @RequestMapping(value = "/vagents/{agentId:.+(?<!.vai)$}", method = RequestMethod.GET)
    public ResponseEntity<VAgent> getElement(@PathVariable String agentId) throws NotFoundRestException {
        Agent agent = getVagent(agentId);
        return returnWithType(modelToDto(agent), "vnd.branovia.vmanager.Vai+json"); 
    }

    private VAgent modelToDto(Agent agent) {
        VAgent e = new VAgent();
        e.setUrl(RestUrls.getAgentResourceUrl(agent));
        e.setName(agent.getName()); 
        e.setVersion(agent.getVersion());

        // Tool version data is optional; when it is missing, the stoppable and OS-family fields
        // stay at their defaults.
        ToolVersionBo toolVersionBo = toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion());
        if (toolVersionBo != null) {
            e.setStoppable(toolVersionBo.isStoppable());
            e.setSupportedOsFamily(toolVersionBo.getSupportedOSFamilies());
        }

        String packagesUrl = RestUrls.getVagentPackagesUrl(agent);
        e.addLink("configPackages", packagesUrl);
        // One link is added per package at its highest revision, next to the link for the full
        // packages collection.
        Collection<AgentPackage> configPackages =  oldAgentPackageService.getPackagesWithMaxRevision(agent);
        for (AgentPackage pkg : configPackages) {
           e.addLink("configPackage", RestUrls.getVagentPackageUrl(agent, pkg.getNameAsRestId()));
        }
        return e;
    }
}
