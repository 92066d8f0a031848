/*
 * Serves REST endpoints under /rest-api/health-scripts to create a script, fetch one by id and
 * search by name, with persistence done by the inherited healthScriptService. dtoToModel and
 * modelToDto translate between HealthScriptDto and the HealthScript model. Agent name and version
 * go through Tool and AgentConverter, the OS type is matched by enum constant name, and the user
 * is looked up by user name through userService.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.model.HealthScript;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.shared.AgentConverter;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/rest-api")
public class HealthScriptsRestService extends RESTCommons {

	public static final String URL_HEALTH_SCRIPTS = "/health-scripts";
	public static final String URL_SINGLE_HEALTH_SCRIPTS = URL_HEALTH_SCRIPTS + "/{healthScriptId}";

	@RequestMapping(value = URL_HEALTH_SCRIPTS, method = RequestMethod.POST)
	public ResponseEntity<HealthScriptDto> add(HttpServletRequest request) throws RestApiException {
		HealthScriptDto scriptDto = getObjFromRequest(request, HealthScriptDto.class);
		// The saved model returned by the service is converted back, so the response URL reflects
		// the stored record.
		HealthScript scriptModel = dtoToModel(scriptDto);
		scriptModel = healthScriptService.saveHealthTestScripts(scriptModel);
		scriptDto = modelToDto(scriptModel);
		return returnWithTypeAndStatus(scriptDto, "vnd.branovia.vmanager.HealthScript+json", HttpStatus.CREATED, scriptDto.getUrl());
	}


	@RequestMapping(value = URL_SINGLE_HEALTH_SCRIPTS, method = RequestMethod.GET)
	public ResponseEntity<HealthScriptDto> getOne(@PathVariable String healthScriptId) throws RestApiException {
		HealthScript model = healthScriptService.get(Long.parseLong(healthScriptId));
		HealthScriptDto result = modelToDto(model);
		return returnWithType(result, "vnd.branovia.vmanager.HealthScript+json");
	}

	/**
	 * params = "name" routes a GET here only when a name query parameter is present; each match
	 * becomes one DTO.
	 */
	@RequestMapping(value = URL_HEALTH_SCRIPTS, method = RequestMethod.GET, params = "name")
	public ResponseEntity<List<HealthScriptDto>> find(@RequestParam(value = "name") final String scriptName) throws RestApiException {
		List<HealthScriptDto> matches = new ArrayList<HealthScriptDto>();
		for (HealthScript model: healthScriptService.getAllHealthTestScriptsByName(scriptName)) {
			matches.add(modelToDto(model));
		}
		return returnWithType(matches, "vnd.branovia.vmanager.HealthScript+json");
	}

    private HealthScript dtoToModel(HealthScriptDto dto) {
		HealthScript model = new HealthScript();
		model.setComment(dto.getComment());
		Tool tool = new Tool(dto.getVagentName(), dto.getVagentVersion());
		model.setAgent(AgentConverter.toModel(tool));
		model.setOs(toModel(dto.getOsType()));
		model.setFileName(dto.getFileName());
		model.setContent(dto.getContent());
		model.setName(dto.getName());
		// The user is resolved by user name; the model receives whatever readByUserName returns.
		model.setUser(userService.readByUserName(dto.getUser()));
		return model;
	}

    /**
     * A missing user maps to a null user name, but getAgent() is read without a check, so the
     * model must have an agent.
     */
    private HealthScriptDto modelToDto(HealthScript model) {
		HealthScriptDto dto = new HealthScriptDto();
		dto.setName(model.getName());
		dto.setFileName(model.getFileName());
		dto.setContent(model.getContent());
		dto.setUser(model.getUser() == null ? null : model.getUser().getUsername());
		dto.setComment(model.getComment());
		dto.setVagentName(model.getAgent().getName());
		dto.setVagentVersion(model.getAgent().getVersion());
		dto.setOsType(toDto(model.getOs()));
		dto.setUrl(RestUrls.getHealthScriptUrl(model));
		return dto;
	}

    /**
     * Converts by constant name; null passes through, and a name with no matching VariableOsType
     * makes valueOf throw IllegalArgumentException.
     */
    private VariableOsType toModel(OsTypeDto dto) {
    	if (dto == null) return null;
    	return VariableOsType.valueOf(dto.name());
	}

	private OsTypeDto toDto(VariableOsType model) {
		if (model == null) return null;
		// Reverse of toModel: same name match and null handling, with valueOf throwing
		// IllegalArgumentException when OsTypeDto has no such name.
		return OsTypeDto.valueOf(model.name());
	}
}
