/*
 * Serves the /rest-api/servers resource: creating standalone servers, a deprecated merge of two
 * servers, and two search modes chosen by whether a q parameter is present. Request JSON becomes
 * EndpointServer models, and models become Server DTOs, through helpers inherited from
 * RESTCommons. Free-text search loads every server and matches in memory, while field search
 * builds a JSON filter for the query engine. Creation checks the OS family and publishes a refresh
 * event with the new server's id only after the store call succeeds.
 */
package com.branovia.vmanage.server.rest;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.es.vlink.EndpointMergeHelper;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.os.OsFamily;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.vmanage.server.client.model.BadDnsNameException;
import com.branovia.vmanage.server.client.model.BadGuestOSNameException;
import com.branovia.vmanage.server.client.model.BadIpStringException;
import com.branovia.vmanage.server.client.model.BadNodeNameException;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/rest-api")
public class SearchRestService extends RESTCommons {

	static final String URL_SERVERS = "/servers";
	public static final String TAGS_INPUT_DELIMETER = ",";
	private static final String TAG_SEARCH_PARAM = "tagName";
	public static final String VCENTER_SEARCH_PARAM = "discoverySource";
	public static final String UUID_SEARCH_PARAM = "uuid";
	public static final String IP_SEARCH_PARAM = "ip";
	public static final String HOSTNAME_SEARCH_PARAM = "dnsname";
	public static final String NAME_SEARCH_PARAM = "name";
	
	/**
	 * These are the query-string names that field search accepts. They differ from the filter keys
	 * the values are stored under: hostname becomes dnsname, vcenter becomes discoverySource and
	 * tags becomes tagName.
	 */
	private final static List<String> allowdParams = Arrays.asList(new String[] {
		"vcenter", "uuid", "name", "hostname", "ip", "tags"
	});
	
	@Autowired
	private EndpointServerService serverService;
	
	@Autowired
	private EndpointMergeHelper merger;

	@RequestMapping(value = URL_SERVERS, method = RequestMethod.POST)
	public ResponseEntity<Server> addServer(final HttpServletRequest request) throws RestApiException {
		EndpointServerRefreshDetailsEvent endpointServerRefreshDetailsEvent = new EndpointServerRefreshDetailsEvent();

		Server server = getObjFromRequest(request, Server.class);
		EndpointServer vm = convertServerToVm(server);
		vm.setStatus(EndpointServerStatus.UNKNOWN);

		// Power ON and type STANDALONE are filled in only when the request left them null, so a
		// caller-supplied non-standalone type survives until the check below rejects it.
		if (vm.getPowerState() == null) {
			vm.setPowerState(EndpointServerPowerState.ON);
		}
		if (vm.getType() == null) {
			vm.setType(MachineType.STANDALONE);
		}

		try {
			validateOsName(vm);
			if (!MachineType.STANDALONE.equals(vm.getType())) {
				throw new IllegalArgumentRestException("Can only add standalone machines");
			}

			// The returned model replaces the local one, so the id placed in the event and the DTO
			// built below come from the stored server.
			vm = vmService.addOrUpdateStandaloneServer(vm);

			endpointServerRefreshDetailsEvent.getChanged().add(vm.getId());
		} catch (BadIpStringException e) {
			throw new BadRestRequestException(Error.ErrorCodes.BadIp, "bad ip string");
		} catch (BadNodeNameException e) {
			throw new BadRestRequestException(Error.ErrorCodes.BadName, "name must not be empty");
		} catch (BadDnsNameException e) {
			throw new BadRestRequestException(Error.ErrorCodes.BadDNS, "dns must not be empty");
		} catch (BadGuestOSNameException e) {
			throw new BadRestRequestException(Error.ErrorCodes.BadGuestOS, e.getMessage());
		}

		// This line runs only when nothing left the try block, so a failed add publishes no event.
		eventGenerator.modelChanged(new RefreshEventDetails[] { endpointServerRefreshDetailsEvent });

		server = convertVmToServer(vm);
		// Answers 201 Created, with the new server's URL passed alongside the body.
		return returnWithTypeAndStatus(server, "vnd.branovia.vmanager.Server+json", HttpStatus.CREATED, server.getUrl());
	}

	@Deprecated
	@SuppressWarnings("unchecked")
	@RequestMapping(value = URL_SERVERS, method = RequestMethod.PUT)
	public ResponseEntity<Server> mergeServers(final HttpServletRequest request) throws RestApiException {
		// The body is read as a plain map. A missing key gives null, which also fails the
		// instanceof checks below, so absent and non-string URLs are rejected alike.
		HashMap<String, Object> params = getObjFromRequest(request, HashMap.class);

		Object toUrl = params.get("toUrl");
		Object fromUrl = params.get("fromUrl");

		if (!(toUrl instanceof String)) {
			throw new IllegalArgumentRestException("toUrl is not a String");
		}
		if (!(fromUrl instanceof String)) {
			throw new IllegalArgumentRestException("fromUrl is not a String");
		}

		long idTo = getIdFromUrl((String) toUrl);
		long idFrom = getIdFromUrl((String) fromUrl);

		// Both servers are read by the numeric ids parsed from the URLs. Their cached link states
		// are then looked up by core server id and merged, with from as the first argument and to
		// as the second.
		EndpointServer fromEndpointServer = this.serverService.readNotSecured(idFrom);
		EndpointServer toEndpointServer = this.serverService.readNotSecured(idTo);

		BaseVlinkState from = CacheHelper.getInstance().getServerCacheMap().getServerByCoreServerId(fromEndpointServer.getCoreServerId());
		BaseVlinkState to = CacheHelper.getInstance().getServerCacheMap().getServerByCoreServerId(toEndpointServer.getCoreServerId());

		BaseVlinkState merged = merger.merge(from, to);

		// The merged state's vlink id is used as a core server id to read back the resulting
		// server for the 200 response.
		Server server = convertVmToServer(serverService.readByCoreServerIdNotSecured(merged.getVlinkId()));
		return returnWithTypeAndStatus(server, "vnd.branovia.vmanager.Server+json", HttpStatus.OK, server.getUrl());
	}

	/**
	 * Rejects a blank guestOS, then asks each normalizer in turn to classify guestOSFullName,
	 * stopping at the first answer other than UNKNOWN. If no normalizer recognises it, or the list
	 * is empty, the family stays UNKNOWN and the server is refused. A recognised family is still
	 * refused unless it is Windows, Linux, Solaris or AIX.
	 */
	private void validateOsName(final EndpointServer vm) throws BadGuestOSNameException {
		if (StringUtils.isBlank(vm.getGuestOS())) {
			throw new BadGuestOSNameException("guest OS must not be empty");
		}
		OsFamily osFamily = OsFamily.UNKNOWN;

		for (OsPropertiesNormalizer osPropertiesNormalizer : osPropertiesNormalizers) {
			osFamily = osPropertiesNormalizer.normalizeFamily(vm.getGuestOSFullName());

			if (!OsFamily.UNKNOWN.equals(osFamily)) {
				break;
			}
		}

		if (OsFamily.UNKNOWN.equals(osFamily)) {
			throw new BadGuestOSNameException(vm.getGuestOS() + " is an unknown OS name");
		}
		if (!OsFamily.WINDOWS.equals(osFamily) && !OsFamily.LINUX.equals(osFamily) && !OsFamily.SOLARIS.equals(osFamily)
				&& !OsFamily.AIX.equals(osFamily)) {
			throw new BadGuestOSNameException("OS is not valid for REST API");
		}
	}

	@RequestMapping(value = URL_SERVERS, method = RequestMethod.GET, params = { "q" })
	public ResponseEntity<Iterable<Server>> genericSearch(@RequestParam final String q) {

		List<EndpointServer> allVms = serverService.search(new JsonQuery(new Filter("{}")))
				.getResults();
		Iterable<Server> servers = allVms
				.stream()
				.filter((input) -> {
					boolean result = false;
					if (input != null) {
						List<String> stringsToQuery = new ArrayList<String>();

						if (CollectionUtils.isNotEmpty(input.getIps())) {
							stringsToQuery.addAll(input.getIps());
						}
						stringsToQuery.add(input.getInstanceUuid());
						stringsToQuery.add(input.getName());
						stringsToQuery.add(input.getEsxHostName());
						stringsToQuery.add(input.getDnsName());
						stringsToQuery.add(input.getGuestOS());
						stringsToQuery.add(input.getGuestOSFullName());
						stringsToQuery.add(input.getVmxPath());
						stringsToQuery.add(input.getCoreServerId());

						result = multiContains(q, stringsToQuery.toArray(new String[0]));
					}
					return result;
				})
				.map(this::createServerForSearch)
				.collect(Collectors.toList());

		return returnWithType(servers, "vnd.branovia.vmanager.Servers+json");
	}

	/**
	 * Both search modes build each DTO through this protected hook.
	 */
	protected Server createServerForSearch(EndpointServer input) {
		return convertVmToServer(input);
	}

	/**
	 * This handler is chosen when q is absent. Unknown parameter names are rejected before any
	 * query is built. An empty parameter adds no condition, so with none set the filter is {}, the
	 * same one free-text search uses. vcenter and uuid must match exactly; hostname, name and ip
	 * use a case-insensitive like condition; tags become a list condition.
	 */
	@RequestMapping(value = URL_SERVERS, method = RequestMethod.GET, params = { "!q" })
	public ResponseEntity<Iterable<Server>> specificSearchTemp(final HttpServletRequest request,
			@RequestParam(defaultValue = "") final String vcenter, @RequestParam(defaultValue = "") final String uuid,
			@RequestParam(defaultValue = "") final String name, @RequestParam(defaultValue = "") final String hostname,
			@RequestParam(defaultValue = "") final String ip, @RequestParam(defaultValue = "") final String tags) throws RestApiException {

		assertOnlyAllowedParams(request);
		
		try {
			JSONObject res = new JSONObject();

			setEqualsFilter(res, VCENTER_SEARCH_PARAM, vcenter);
			setEqualsFilter(res, UUID_SEARCH_PARAM, uuid);
			setContainsFilter(res, HOSTNAME_SEARCH_PARAM, hostname);
			setContainsFilter(res, NAME_SEARCH_PARAM, name);
			setContainsFilter(res, IP_SEARCH_PARAM, ip);
			setInListFilter(res, TAG_SEARCH_PARAM, convertTagsInputToList(tags));
	
			JsonQuery jsonQuery = new JsonQuery(new Filter(res.toString()));
			Iterable<EndpointServer> vms = serverService.search(jsonQuery).getResults();
			return returnWithType(convertModelToDto(vms), "vnd.branovia.vmanager.Servers+json");
		}
		catch(JSONException | NullPointerException e) {
			throw new IllegalArgumentRestException("Error while handling filter params : " + e.getMessage());
		}
	}

	/**
	 * A null list adds an {"$eq": null} condition, a non-empty list adds an {"$in": [...]}
	 * condition, and an empty list adds nothing. The two checks exclude each other, so at most one
	 * condition is set for the key.
	 */
	private void setInListFilter(JSONObject query, String key, Collection<String> values) throws JSONException {

		if(values == null) {
			query.put(key, new JSONObject().putOpt("$eq", JSONObject.NULL));
		}
		if (CollectionUtils.isNotEmpty(values)) {
			query.put(key, new JSONObject().put("$in", values));
		}
	}

	private void setContainsFilter(JSONObject query, String key, String param) throws JSONException {

		if (!Strings.isNullOrEmpty(param)) {
			query.put(key, new JSONObject().put("$like_nocase", param));
		}
	}

	private void setEqualsFilter(JSONObject query, String key, String param) throws JSONException {

		if (!Strings.isNullOrEmpty(param)) {
			query.put(key, param);
		}
	}

	/**
	 * Only tags go through the "null" conversion, so a name of "null" is searched as that literal
	 * text. The split keeps whitespace: "a, b" gives "a" and " b". An empty string gives an empty
	 * list and hence no tag condition.
	 */
	private List<String> convertTagsInputToList(String tags) {

		tags = convertNullQueryParamToNull(tags);
		if (tags == null) {
			return null;
		}
		if (Strings.isNullOrEmpty(tags)) {
			return Collections.emptyList();
		}

		return Arrays.asList(tags.split(TAGS_INPUT_DELIMETER));
	}

	private String convertNullQueryParamToNull(String param) {

		// query params might set to null via ?param=null
		if (param != null && param.equalsIgnoreCase("null")) {
			return null;
		}
		return param;

	}

	private void assertOnlyAllowedParams(final HttpServletRequest request) throws BadRestRequestException {
		// The key set is copied because the servlet parameter map is immutable. Removing the
		// allowed names leaves only unknown ones: ?name=x&foo=1 fails and lists [foo].
		Set<String> givenParams = new HashSet<String>(request.getParameterMap().keySet());
		givenParams.removeAll(allowdParams);
		
		if (!givenParams.isEmpty()) {
			throw new BadRestRequestException(Error.ErrorCodes.IllegalArgument, "Unknown parameters were used : " + givenParams);
		}
	}

	/**
	 * Streams any Iterable sequentially, passes each model through createServerForSearch and
	 * collects the results into a list.
	 */
	protected Iterable<Server> convertModelToDto(Iterable<EndpointServer> vms) {
		return StreamSupport.stream(vms.spliterator(), false)
				.map(new Function<EndpointServer, Server>() {
					@Override
					@Nullable
					public Server apply(@Nullable EndpointServer input) {
							return createServerForSearch(input);
					}
				}).collect(Collectors.toList());
	}

	/**
	 * Returns true at the first candidate that contains q, ignoring case. Null candidates are
	 * skipped, and an empty q matches any non-null candidate.
	 */
	private static boolean multiContains(String q, String... strings) {

		for (String candidate : strings) {
			if (candidate != null && candidate.toLowerCase().contains(q.toLowerCase())) {
				return true;
			}
		}

		return false;
	}
}
