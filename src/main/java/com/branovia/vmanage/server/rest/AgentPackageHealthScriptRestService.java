/*
 * REST endpoints that attach health scripts to one revision of an agent's configuration package,
 * list the scripts attached, and detach them all. Each handler resolves the agent from the path,
 * then the package revision through the package service, and works on that revision's
 * health-script links. DTOs refer to the script and the package by URL: dtoToModel turns the
 * script link back into an entity, and modelToDto builds those links and the self URL for replies.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.HealthScript;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/rest-api")
public class AgentPackageHealthScriptRestService extends VAgentRESTCommons {

	// *****************************************************************************
	// REST API Urls
	// *****************************************************************************

	public static final String URL_PACKAGE_HEALTH_SCRIPTS = 
			"/vagents/{vagentId}/config-packages/{configPackageName}/revisions/{configPackageRevision:.+}/health-scripts";

	/**
	 * Address of one attachment under the list, identified by scriptInstanceId.
	 */
	public static final String URL_PACKAGE_SINGLE_HEALTH_SCRIPT = 
			"/vagents/{vagentId}/config-packages/{configPackageName}/revisions/{configPackageRevision:.+}/health-scripts/{scriptInstanceId}";
	

	// *****************************************************************************
	// Requests Handlers - JSON
	// *****************************************************************************

	@RequestMapping(value = URL_PACKAGE_HEALTH_SCRIPTS, method = RequestMethod.POST)
	public ResponseEntity<HealthScriptInConfigPackageDto> add(HttpServletRequest request,
			@PathVariable String vagentId, @PathVariable String configPackageName,
			@PathVariable String configPackageRevision)
			throws RestApiException {
		HealthScriptInConfigPackageDto dto = getObjFromRequest(request, HealthScriptInConfigPackageDto.class);
		Agent agent = getVagent(vagentId);
		AgentPackage agentPackageModel = oldAgentPackageService.getPackage(agent, configPackageName, configPackageRevision);
		// The package found from the path is passed in, so dtoToModel uses it and does not read
		// the configPackage link from the body.
		AgentPackageHealthScript model = dtoToModel(dto, agentPackageModel);
		// The reply is built from the link the service returns, so it shows what was stored.
		model = oldAgentPackageService.addHealthScript(agentPackageModel, model);
		dto = modelToDto(model);
		// Replies with status 201 and the vendor media type, handing along the self URL that
		// modelToDto set.
		return returnWithTypeAndStatus(dto, "vnd.branovia.vmanager.HealthScriptInConfigPackage+json", HttpStatus.CREATED,
				dto.getUrl());
	}

	@RequestMapping(value = URL_PACKAGE_HEALTH_SCRIPTS, method = RequestMethod.GET)
	public ResponseEntity<List<HealthScriptInConfigPackageDto>> findAll(HttpServletRequest request,
			@PathVariable String vagentId, @PathVariable String configPackageName,
			@PathVariable String configPackageRevision)
			throws RestApiException {
		Agent agent = getVagent(vagentId);
		AgentPackage agentPackage = oldAgentPackageService.getPackage(agent, configPackageName, configPackageRevision);
		// Each attached link becomes one DTO, in the package's order; a revision with no scripts
		// yields an empty list.
		List<AgentPackageHealthScript> modelList = agentPackage.getAgentPackageHealthTestScripts();
		List<HealthScriptInConfigPackageDto> result = new ArrayList<>();
		for(AgentPackageHealthScript model : modelList) {
			 result.add(modelToDto(model));
		}
		return returnWithType(result, "vnd.branovia.vmanager.HealthScriptInConfigPackageList+json");
	}

	@RequestMapping(value = URL_PACKAGE_HEALTH_SCRIPTS, method = RequestMethod.DELETE)
	public void deleteAll(HttpServletRequest request, HttpServletResponse response, @PathVariable String vagentId,
			@PathVariable String configPackageName, @PathVariable String configPackageRevision)
			throws RestApiException {
		Agent agent = getVagent(vagentId);
		AgentPackage agentPackage = oldAgentPackageService.getPackage(agent, configPackageName, configPackageRevision);
		// Removes every script link from this revision and answers 204 without writing a body.
		oldAgentPackageService.detachAllRelatedHealthTestScriptsFromAgentPackage(agentPackage);
		response.setStatus(HttpStatus.NO_CONTENT.value());
	}
	
	
	/**
	 * Builds a link that has not been saved yet. When no package is given, the id taken from the
	 * DTO's configPackage link is loaded with readNotSecured.
	 */
	private AgentPackageHealthScript dtoToModel(HealthScriptInConfigPackageDto dto, 
			AgentPackage agentPackage) {
		if(agentPackage == null) {
			Long packageId = dto.extractLinkId("configPackage");
			agentPackage = agentPackageService.readNotSecured(packageId);
		}
		AgentPackageHealthScript model = new AgentPackageHealthScript();
		model.setAgentPackage(agentPackage);
		model.setHealthTestScriptInterval(dto.getInterval());
		// The script always comes from the DTO's script link, whichever way the package was found.
		Long  healthScriptId = dto.extractLinkId("script");
		HealthScript healthScript = healthScriptService.get(healthScriptId);
		model.setHealthTestScript(healthScript);
		return model;
	}
	
	private HealthScriptInConfigPackageDto modelToDto(AgentPackageHealthScript model) {
		// The DTO is constructed with the script's URL, and the package URL is stored under
		// configPackage, the same link name that dtoToModel reads back.
		String scripUrl = RestUrls.getHealthScriptUrl(model.getHealthTestScript());
		HealthScriptInConfigPackageDto dto = new HealthScriptInConfigPackageDto(scripUrl);
		dto.setInterval(model.getHealthTestScriptInterval());
		String packageUrl = RestUrls.getVagentPackageRevisionUrl(model.getAgentPackage());
		dto.addLink("configPackage", packageUrl);
		// Self URL of the link itself, used as the location in the reply from add.
		dto.setUrl(RestUrls.getHealthScriptInConfigPackageUrl(model));
	    return dto;
	}
}
