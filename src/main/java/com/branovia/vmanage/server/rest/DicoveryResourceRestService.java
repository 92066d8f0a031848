/*
 * Serves REST endpoints under /rest-api/discovery-resources for vCenter discovery sources.
 * Listing, reading and creating go through OldVCenterDiscoverySourceService. Deletion looks the
 * source up by id there, then removes it by name through DiscoverySourceService. Every response
 * object is built by convertModeToDto, which copies name, host, user name and mapped type and adds
 * the URL from RestUrls. POST hands off to addOrEditDiscoveryResource, which parses the body and
 * creates a new source.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.management.discovery.services.DiscoverySourceService;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.vcenter.services.OldVCenterDiscoverySourceService;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.vmanage.server.client.model.CantRemoveLinkedVcenterException;
import com.branovia.vmanage.server.client.model.CantRemoveVcenterWithActiveTasksException;
import com.branovia.vmanage.server.client.model.EndpointExistsException;
import com.branovia.vmanage.server.client.model.HostMandatoryException;
import com.branovia.vmanage.server.client.model.IPBusyException;
import com.branovia.vmanage.server.client.model.NameBusyException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/rest-api")
public class DicoveryResourceRestService extends RESTCommons {

	public static final String URL_DISCOVERY_RESOURCES = "/discovery-resources";
	public static final String URL_SINGLE_DISCOVERY_RESOURCE = URL_DISCOVERY_RESOURCES+ "/{discoveryResourcesId}";

	@Autowired
	private DiscoverySourceService discoverySourceService;

	@Autowired
	private OldVCenterDiscoverySourceService vCenterService;

	@RequestMapping(value = URL_DISCOVERY_RESOURCES, method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<List<DiscoveryResourceDto>> getAllDiscoveryResources() {
		List<DiscoveryResourceDto> ans = new ArrayList<>();
		// Each stored vCenter source becomes one DTO in the order readAll returns them.
		for (VCenterDiscoverySource model : vCenterService.readAll()) {
			ans.add(convertModeToDto(model));
		}
		return returnWithType(ans, "vnd.branovia.vmanager.DiscoveryResourcesType+json", true);
	}

	@RequestMapping(value = URL_DISCOVERY_RESOURCES, method = RequestMethod.POST)
	public @ResponseBody ResponseEntity<DiscoveryResourceDto> addDiscoveryResources(
			HttpServletRequest request) throws NameBusyException, IPBusyException, HostMandatoryException, EndpointExistsException, RestApiException {

		return addOrEditDiscoveryResource(request);
	}

	@RequestMapping(value = URL_SINGLE_DISCOVERY_RESOURCE, method = RequestMethod.GET)
	public @ResponseBody
	ResponseEntity<DiscoveryResourceDto> getDiscoveryResources(
			@PathVariable long discoveryResourcesId){

		VCenterDiscoverySource model = vCenterService.readById(discoveryResourcesId);
		return returnWithType(convertModeToDto(model), "vnd.branovia.vmanager.DiscoveryResourcesType+json", true);
	}


	@RequestMapping(value = URL_SINGLE_DISCOVERY_RESOURCE, method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<DiscoveryResourceDto> deleteDiscoveryResources(
			@PathVariable long discoveryResourcesId) throws CantRemoveLinkedVcenterException, CantRemoveVcenterWithActiveTasksException {


		// The record is read first because DiscoverySourceService deletes by source name, not by
		// id.
		VCenterDiscoverySource model = vCenterService.readById(discoveryResourcesId);
		discoverySourceService.delete(model.getName());
		return null;
	}

	private ResponseEntity<DiscoveryResourceDto> addOrEditDiscoveryResource(HttpServletRequest request)
			throws RestApiException, NameBusyException, IPBusyException, HostMandatoryException, EndpointExistsException {

		DiscoveryResourceDto discoveryResourceDto = getDiscoveryResourceModelFromRequest(request);

		// Arguments are passed by position: source name, server name, user name and password from
		// the body, then null for the last parameter.
		VCenterDiscoverySource discoverySource = vCenterService.create(discoveryResourceDto.getSourceName(),
				discoveryResourceDto.getServerName(), discoveryResourceDto.getUsername(),
				discoveryResourceDto.getPassword(), null);

		DiscoveryResourceDto result = convertModeToDto(discoverySource);

		// Answers 201 with the created DTO and its URL.
		return returnWithTypeAndStatus(result, "vnd.branovia.vmanager.DiscoveryResourceType+json", HttpStatus.CREATED, result.getUrl());
	}

	private DiscoveryResourceDto getDiscoveryResourceModelFromRequest(HttpServletRequest request) throws RestApiException{
		return getObjFromRequest(request, DiscoveryResourceDto.class);
	}

	/**
	 * The password is not passed to the DTO, so responses carry only name, host, user name, type
	 * and URL.
	 */
	private DiscoveryResourceDto convertModeToDto(VCenterDiscoverySource model){

		DiscoveryResourceDto ans = new DiscoveryResourceDto(model.getName(), model.getHost(), model.getUserName(), covertModelEnumToDtoEnum(model.getType()));

		String discoverySourceUrl=RestUrls.getDiscoveryResourceUrl(model);
		ans.setUrl(discoverySourceUrl);
		return ans;
	}

	/**
	 * Scans the DTO constants and returns the one whose name() equals the model constant's name,
	 * or null when none match; a null modelType throws NullPointerException on name().
	 */
	private DiscoveryResourceDto.DiscoverySourceDtoType covertModelEnumToDtoEnum(DiscoverySourceType modelType) {

		for(DiscoveryResourceDto.DiscoverySourceDtoType dtoSourceType: DiscoveryResourceDto.DiscoverySourceDtoType.values()){
			if(dtoSourceType.name().equals(modelType.name())){
				return dtoSourceType;
			}

		}

		return null;
	}



}
