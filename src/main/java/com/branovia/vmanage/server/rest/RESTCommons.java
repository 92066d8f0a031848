/*
 * Shared base for the REST layer. It holds the injected services, exception handlers that turn
 * RestApiException, authentication and permission failures, and NotImplementedException into HTTP
 * statuses with vendor JSON error bodies, and helpers that read JSON requests, compute ETags and
 * build responses with media type, ETag and Location headers. It also converts between the REST
 * Server DTO and the EndpointServer model, including OS normalization and custom-property JSON. It
 * builds Task views of an Activity by picking the most severe agent task item across all of the
 * activity's tasks. Lookup helpers such as getEndpointById and convertTaskIdToActivity throw
 * RestApiException subtypes, which the handlers here render.
 */
package com.branovia.vmanage.server.rest;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.tags.dtos.OldTagDto;
import com.branovia.core.users.services.NewUserService;
import com.branovia.es.ExecutionServerService;
import com.branovia.management.credentials.services.CredentialsReaderService;
import com.branovia.management.credentials.services.CredentialsService;
import com.branovia.management.services.VerificationScriptService;
import com.branovia.model.Activity;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.os.OsProperties;
import com.branovia.os.OsPropertiesImpl;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.service.ModelChangeInformer;
import com.branovia.utils.CustomPropertiesJsonUtils;
import com.branovia.vmanage.server.service.AgentPackageService;
import com.branovia.vmanage.server.service.FilesArchiveService;
import com.branovia.vmanage.server.service.HealthTestScriptService;
import com.branovia.vmanage.server.service.SettingsService;
import com.branovia.vmanage.server.service.VmService;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

public class RESTCommons {
    private static final Logger log = LoggerFactory.getLogger(RESTCommons.class);

    @Autowired protected ActivityService activityService;
    @Autowired protected AgentPackageService oldAgentPackageService;
    @Autowired protected NewAgentPackageService agentPackageService;
    @Autowired protected VmService vmService;
    @Autowired protected ModelChangeInformer eventGenerator;
    @Autowired protected ExecutionServerService esService;
    @Autowired protected FilesArchiveService filesArchiveService;
    @Autowired protected BranoviaProperties branoviaProperties;
    @Autowired protected CredentialsService credentialsService;
    @Autowired protected CredentialsReaderService credentialsReaderService;
    @Autowired protected HealthTestScriptService healthScriptService;
    @Autowired protected NewUserService userService;
    @Autowired protected VerificationScriptService verificationScriptService;
    @Autowired protected SettingsService settingsService;
    @Autowired CustomPropertiesJsonUtils customPropertiesJsonUtils;
    /**
     * Consulted in list order by getOsProperties, where an earlier normalizer's known answer for a
     * property is kept over later ones.
     */
    @Autowired protected List<OsPropertiesNormalizer> osPropertiesNormalizers;

    /**
     * A null result from vmService becomes a NotFoundRestException with the ServerNotFound code,
     * so callers never receive null.
     */
    protected EndpointServer getEndpointById(long vmId) throws RestApiException {
        EndpointServer endpoint = vmService.getVm(vmId);
        if(endpoint == null) {
            throw new NotFoundRestException(Error.ErrorCodes.ServerNotFound, "The server requested was not found");
        }
        return endpoint;
    }

    @ExceptionHandler(NotImplementedException.class)
    public void exceptionHandlerNotImpl(NotImplementedException e,
            HttpServletResponse response) {
        // Only the 501 status is set and no body is written.
        response.setStatus(HttpStatus.NOT_IMPLEMENTED.value());
    }

    @ExceptionHandler(RestApiException.class)
    @ResponseBody
    public String exceptionHandler(RestApiException e,
            HttpServletResponse response) {
        // The status comes from the exception first. The generic vendor content type is then
        // replaced by the Error type only when there is an Error to serialize.
        response.setStatus(e.getStatusCode());
        response.setContentType("application/vnd.branovia.vmanager+json");
        ObjectMapper objm = new ObjectMapper();
        try {
            Error error = e.getError();
            if(error == null) {
                // A missing Error gives an empty body with the generic vendor type, which is how
                // the 412 thrown by checkIfMatch is sent.
                return null;
            }
            response.setContentType("application/vnd.branovia.vmanager.Error+json");
            return objm.writeValueAsString(error);
        }
        catch (IOException e1) {
            throw new RuntimeException("Error while serializing json", e1);
        }
    }

    @ExceptionHandler({ AuthenticationException.class, PermissionException.class })
    @ResponseBody
    public String handleAccessDenied(Exception e, HttpServletResponse response) {
        // Both AuthenticationException and PermissionException map to 403 with the
        // PermissionDenied code and the exception's own message.
        response.setStatus(403);
        response.setContentType("application/vnd.branovia.vmanager+json");
        ObjectMapper objm = new ObjectMapper();
        try {
            Error error = new Error();
            error.code = Error.ErrorCodes.PermissionDenied.toString();
            error.message = e.getMessage();
            return objm.writeValueAsString(error);
        }
        catch (IOException e1) {
            throw new RuntimeException("Error while serializing json", e1);
        }
    }

    /**
     * With no If-Match header the check is skipped. Otherwise the header must equal the quoted
     * reflection-hash ETag of the current vagent, or a 412 with no error body is thrown.
     */
    protected void checkIfMatch(HttpServletRequest request, EndpointVAgentDto vagent) throws RestApiException {
        String requestedEtag = request.getHeader("If-Match");
        if(requestedEtag == null) {
            return;
        }
        if(!Objects.equal(requestedEtag, getETagForObj(vagent))) {
            throw new RestApiException(HttpStatus.PRECONDITION_FAILED, null);
        }
    }

    protected static <T> T getObjFromRequest(HttpServletRequest request, Class<T> type) throws RestApiException {
        // Strict by default: unknown JSON properties make the request fail as a bad request.
        return getObjFromRequest(request, type, true);
    }

    protected static <T> T getObjFromRequest(HttpServletRequest request, Class<T> type,
            boolean failOnUnknown) throws RestApiException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknown);
        try {
            // Try-with-resources closes the request reader once parsing finishes, whether or not
            // it succeeds.
            try(Reader reader = request.getReader()) {
                return objectMapper.readValue(reader, type);
            }
        }
        catch (IOException e1) {
            // Any read or parse failure, including the strict unknown-property check, becomes a
            // BadRestRequestException carrying the parser's message.
            throw new BadRestRequestException("Error while deserializing json: " + e1.getMessage());
        }
    }

    protected static <T> T getObjFromString(String json, Class<T> type, boolean failOnUnknown) throws RestApiException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknown);
        try {
            return objectMapper.readValue(json, type);
        }
        catch (IOException e1) {
            throw new BadRestRequestException("Error while deserializing json: " + e1.getMessage());
        }
    }

    /**
     * Hashes all fields by reflection and renders the hash as quoted hex, for example a hash of
     * 255 gives "ff" in double quotes. The quotes let it compare directly with If-Match and
     * If-None-Match values in checkIfMatch and wasNotModified.
     */
    protected static String getETagForObj(Object t) {
        return "\"" + Integer.toHexString(HashCodeBuilder.reflectionHashCode(t)) + "\"";
    }

    /**
     * The URL comes from the activity itself. State, dates and, for failed items only, error data
     * come from the most severe item across all tasks, and the resource URL comes from the task
     * that owns that item.
     */
    protected Task getTaskObject(Activity activity) {
        Task result = new Task();

        //set ID
        result.setUrl(RestUrls.createTaskUrl(activity));

        // Throws IllegalArgumentException when the activity has no tasks, or when any of its tasks
        // has no items.
        final AgentTaskItem agentTaskItem = getMostSevereAgentTaskItemByAgentTasks(activity.getTasks());
        result.setState(convertStatus(agentTaskItem.getStatus()));
        if (agentTaskItem.getStatus() == AgentTaskItemStatus.FAILED)
            result.setErrorData(agentTaskItem.getErrorData());
        result.setStartDate(agentTaskItem.getStartDate());
        result.setEndDate(agentTaskItem.getEndDate());

        //set the resource
        result.setResourceUrl(createTaskResourceUrl(agentTaskItem.getTask()));

        return result;
    }

    /**
     * Two-level reduction: the most severe item of each task, then the most severe among those
     * winners. For example tasks with [completed, failed] and [inprogress] give winners [failed,
     * inprogress], and the result is the failed item.
     */
    private AgentTaskItem getMostSevereAgentTaskItemByAgentTasks(List<AgentTask> agentTasks) {
        if (agentTasks == null || agentTasks.isEmpty())
            throw new IllegalArgumentException("No agent task was provided");
        final List<AgentTaskItem> mostSevereItems = new ArrayList<AgentTaskItem>(agentTasks.size());
        for (final AgentTask agentTask : agentTasks) {
            mostSevereItems.add(getMostSevereAgentTaskItem(agentTask.getItems()));
        }
        return getMostSevereAgentTaskItem(mostSevereItems);
    }

    /**
     * Returns the first item whose converted status equals the given state string, or null when
     * none does. A null or empty list throws instead.
     */
    private AgentTaskItem getAgentTaskItemByTaskStatus(List<AgentTaskItem> agentTaskItems, String status) {
        if (agentTaskItems == null || agentTaskItems.isEmpty())
            throw new IllegalArgumentException("No agent task items were provided");
        AgentTaskItem result = null;
        for (final AgentTaskItem agentTaskItem : agentTaskItems) {
            if (convertStatus(agentTaskItem.getStatus()).equals(status)) {
                result = agentTaskItem;
                break;
            }
        }
        return result;
    }

    /**
     * Tries each state from most to least severe and returns the first match. A null list, or a
     * list with no matching state, yields null.
     */
    private AgentTaskItem getMostSevereAgentTaskItem(List<AgentTaskItem> agentTaskItems) {
        AgentTaskItem result = null;
        if (agentTaskItems != null) {
            for (final String status : getAgentTaskStatusBySeverity()) {
                result = getAgentTaskItemByTaskStatus(agentTaskItems, status);
                if (result != null)
                    break;
            }
        }
        return result;
    }

    private List<String> getAgentTaskStatusBySeverity() {
        // Most severe first. These strings must match what convertStatus produces, or no item will
        // ever be selected for that state.
        return Arrays.asList("failed", "canceled", "inprogress", "completed");
    }

    /**
     * The agent comes from the item, falling back to the agent of the item's package, and an agent
     * without a name counts as absent. The action and that agent then choose among verification
     * script, connector, agent package and plain server URLs.
     */
    private String createTaskResourceUrl(AgentTask agentTask) {
        final List<AgentTaskItem> vagentsList = agentTask.getItems();
        if(vagentsList.size() != 1) {
            throw new IllegalArgumentException("Not a single resource task!");
        }
        AgentTaskItem item = vagentsList.get(0);
        Agent agent = item.getAgent();
        if (agent == null || agent.getName() == null) {
            final AgentPackage agentPackage = item.getAgentPackage();
            if (agentPackage != null) {
                agent = agentPackage.getAgent();
                if (agent == null || agent.getName() == null)
                    agent = null;
            }
        }

        // Checked after agent resolution but wins over it: script tasks always point at the
        // verification script.
        if(agentTask.getAction() == AgentTaskAction.RUN_SCRIPT) {
            return RestUrls.getVerificationScriptUrl(item.getVerificationScript());
        }
        // Without an agent, vLink install and remove tasks point at the connector URL, and
        // everything else points at the server.
        if(agent == null) {
            if(agentTask.getAction() == AgentTaskAction.INSTALL_VLINK || agentTask.getAction() == AgentTaskAction.REMOVE_VLINK) {
                return RestUrls.getServerConnectorUrl(item.getEndpointServer());
            }
            else {
                return RestUrls.getServerUrl(item.getEndpointServer());
            }
        }
        else {
            // Looks up the server's current agent installations. A null URL means no matching
            // package resource was found, so the server URL is used instead.
            String vAgentResourceURL = RestUrls.getServerPackagesForAgent(item.getEndpointServer(), vmService.getAgentInstallations(item.getEndpointServer().getId()), agent);
            if(vAgentResourceURL != null) {
                return vAgentResourceURL;
            }
            return RestUrls.getServerUrl(item.getEndpointServer());
        }
    }

    /**
     * Maps model statuses to REST state strings. UNKNOWN and QUEUED both appear as inprogress, and
     * any other status yields null.
     */
    private String convertStatus(AgentTaskItemStatus status) {
        switch (status) {
            case DONE:
                return "completed";
            case FAILED:
                return "failed";
            case UNKNOWN:
            case QUEUED:
                return "inprogress";
            case CANCELLED:
                return "canceled";
            default:
                return null;
        }
    }

    /**
     * Task ids look like "activity_42": the prefix length is cut off and the rest is parsed,
     * giving 42. A null, short or non-numeric id is logged and reported as TaskNotFound, the same
     * as an unknown activity.
     */
    protected Activity convertTaskIdToActivity(String taskId) throws RestApiException {
        Long activityId = null;
        try {
            activityId = Long.valueOf(taskId.substring("activity_".length()));
        }
        catch(Exception e) {
            log.error("Can't extract activity id from task id '" + taskId + "'", e);
        }
        Activity activity = null;
        if(activityId != null) {
            activity = activityService.getActivity(activityId);
        }
        if(activity == null) {
            throw new NotFoundRestException(Error.ErrorCodes.TaskNotFound, "The task was not found");
        }
        return activity;
    }

    /**
     * Query response: 200 with the Task media type and an ETag. Location points at the resource
     * only once the task is completed and has a non-empty resource URL.
     */
    protected ResponseEntity<Task> returnQueryTaskWithHeaders(Task t) {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("application", "vnd.branovia.vmanager.Task+json"));
        responseHeaders.set("ETag", getETagForObj(t));

        HttpStatus code = HttpStatus.OK;
        String resourceUrl = t.getResourceUrl();
        if("completed".equals(t.getState()) && !Strings.isNullOrEmpty(resourceUrl)) {
            responseHeaders.set("Location", resourceUrl);
        }

        return new ResponseEntity<Task>(t, responseHeaders, code);
    }

    /**
     * Create response: 202 Accepted, with Location set to the task's own URL rather than the
     * resource it acts on.
     */
    protected ResponseEntity<Task> returnCreateTaskWithHeaders(Task t) {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("application", "vnd.branovia.vmanager.Task+json"));
        responseHeaders.set("ETag", getETagForObj(t));
        responseHeaders.set("Location", t.getUrl());
        return new ResponseEntity<Task>(t, responseHeaders, HttpStatus.ACCEPTED);
    }

    /**
     * General builder for application/<subtype>. The ETag is added only on request and Location
     * only when non-null. The overloads below default to 200, no ETag and no Location.
     */
    protected <T> ResponseEntity<T> returnWithType(T t, String subtype, HttpStatus st, boolean withETag, String location) {
        HttpHeaders responseHeaders = new HttpHeaders();
        responseHeaders.setContentType(new MediaType("application", subtype));
        if(withETag) {
            responseHeaders.set("ETag", getETagForObj(t));
        }
        if(location != null) {
            responseHeaders.set("Location", location);
        }
        return new ResponseEntity<T>(t, responseHeaders, st);
    }

    protected <T> ResponseEntity<T> returnWithType(T t, String subtype) {
        return returnWithType(t, subtype, HttpStatus.OK, false, null);
    }

    protected <T> ResponseEntity<T> returnWithType(T t, String subtype, boolean withETag) {
        return returnWithType(t, subtype, HttpStatus.OK, withETag, null);
    }

    protected <T> ResponseEntity<T> returnWithTypeAndStatus(T t, String subtype, HttpStatus st) {
        return returnWithType(t, subtype, st, false, null);
    }

    protected <T> ResponseEntity<T> returnWithTypeAndStatus(T t, String subtype, HttpStatus st, String location) {
        return returnWithType(t, subtype, st, false, location);
    }

    /**
     * New tasks start as inprogress with no resource URL. createTask adds the resource URL
     * afterwards.
     */
    protected Task createTaskForActivity(Activity activity) {
        Task t = new Task();
        t.setUrl(RestUrls.createTaskUrl(activity));
        t.setState("inprogress");
        return t;
    }

    /**
     * OS architecture, family and name are derived from the OS full name through the normalizers.
     * Custom properties are stored as a JSON string, and fields such as IPs, tags and credentials
     * are not set here.
     */
    protected EndpointServer convertServerToVm(Server server) {
        EndpointServer vm = new EndpointServer();

        OsProperties osProperties = getOsProperties(server.getOsFullName());

        vm.setOsArchitecture(osProperties.getOsArchitecture());
        vm.setOsFamily(osProperties.getOsFamily());
        vm.setOsName(osProperties.getOsName());

        vm.setIp(server.getIp());
        vm.setName(server.getName());
        vm.setHostName(server.getHostname());
        vm.setDnsName(server.getDnsname());
        vm.setGuestOS(server.getOs());
        vm.setGuestOSFullName(server.getOsFullName());
        vm.setInstanceUuid(server.getUuid());
        vm.setVmxPath(server.getVmxPath());
        vm.setProperties(toJsonString(server.getProperties()));
        vm.setClusterName(server.getClusterName());
        vm.setDataCenterName(server.getDataCenterName());
        return vm;
    }

    /**
     * A null list serializes as an empty map. With duplicate keys, the last value wins.
     */
    protected String toJsonString(List<CustomPropertyDto> properties){
        Map<String, String> propertiesMap = Collections.<String, String> emptyMap();
        if (properties != null) {
            propertiesMap = new HashMap<String, String>(properties.size());

            for (CustomPropertyDto propertyDto : properties)
                propertiesMap.put(propertyDto.getKey(), propertyDto.getValue());
        }
        return customPropertiesJsonUtils.mapToJsonString(propertiesMap);
    }

    /**
     * Builds the connector, vagents and verificationScript links, plus a credentials link only
     * when credentials exist. The first IP becomes the primary ip, or null when the list is empty.
     * vm.getIps() must not be null.
     */
    protected Server convertVmToServer(EndpointServer vm) {
        Server s = new Server();
        s.connectorUrl = RestUrls.getServerConnectorUrl(vm);
        s.addLink("connector", s.connectorUrl);
        s.vagentsUrl = RestUrls.getServerPackagesListUrl(vm);
        s.addLink("vagents", s.vagentsUrl);
        s.setUrl(RestUrls.getServerUrl(vm));


        s.verificationScriptUrl = RestUrls.getServerVerificationUrl(vm);
        s.addLink("verificationScript", s.verificationScriptUrl);
        if(vm.getCredentials() != null) {
            s.addLink("credentials", RestUrls.getCredentialsUrl(vm.getCredentials()));
        }
        s.coreid = vm.getCoreServerId();
        s.setIp(vm.getIps().isEmpty() ? null : vm.getIps().get(0));
        s.setIps(vm.getIps());
        s.os = vm.getGuestOSFullName();
        s.uuid = vm.getInstanceUuid();
        if(vm.getDiscoverySource() != null) {
            s.vcenter = vm.getDiscoverySource().getName();
        }
        s.hostname = vm.getHostName();
        s.dnsname = vm.getDnsName();
        // Overwrites the full-name value set a few lines above, so os ends up holding the short
        // guest OS name.
        s.os = vm.getGuestOS();
        s.osFullName = vm.getGuestOSFullName();
        s.vmxPath = vm.getVmxPath();
        s.esxHostname = vm.getEsxHostName();
        s.name = vm.getName();
        s.coreid = vm.getCoreServerId();
        s.status = vm.getStatus();
        s.tags = convertTags(vm.getTags());
        s.setLastStatusCollected(vm.getLastStatusCollected());
        s.setProperties(toCustomPropertyList(vm.getProperties()));
        s.setMachineType(vm.getType());
        s.setClusterName(vm.getClusterName());
        s.setDataCenterName(vm.getDataCenterName());

        return s;
    }

    /**
     * Parses the stored JSON into a map and emits one DTO per entry in the map's iteration order.
     */
    protected List<CustomPropertyDto> toCustomPropertyList(String propertiesJson){
        Map<String, String> propertiesMap = customPropertiesJsonUtils.toMap(propertiesJson);
        List<CustomPropertyDto> customPropertyDtoList = new ArrayList<CustomPropertyDto>(propertiesMap.size());

        Set<Map.Entry<String, String>> entrySet = propertiesMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet)
            customPropertyDtoList.add(new CustomPropertyDto(entry.getKey(), entry.getValue()));
        return customPropertyDtoList;
    }

    protected ResponseEntity<Task> createTaskResponse(long serverId, Activity activity) throws RestApiException{
        return returnCreateTaskWithHeaders(createTask(serverId, activity));
    }

    /**
     * getEndpointById throws NotFound for an unknown server before any task is built. The resource
     * URL is that server's connector URL.
     */
    protected Task createTask(long serverId, Activity activity) throws RestApiException{
        Task task = createTaskForActivity(activity);
        task.setResourceUrl(RestUrls.getServerConnectorUrl(getEndpointById(serverId)));
        return task;
    }

    /**
     * A null set gives an empty set. Lists.transform is a lazy view, so copyOf runs the conversion
     * once, and DTOs that compare equal collapse into one. Each tag URL is built from the tag's
     * id.
     */
    private ImmutableSet<OldTagDto> convertTags(Set<Tag> tags) {
        if(tags == null) {
            return ImmutableSet.of();
        }
        List<OldTagDto> view = Lists.transform(new ArrayList<Tag>(tags), new Function<Tag, OldTagDto>() {
            @Override
            public OldTagDto apply(@Nullable Tag input) {
                OldTagDto t = null;
                if(input != null) {
                    t = new OldTagDto();
                    t.setName(input.getName());
                    t.setId(input.getId());
                    t.setTagColor(input.getColor());
                    t.setUrl("/vmanage-server/rest/rest-api/tags/"+input.getId());
                }
                return t;
            }

        });
        return ImmutableSet.copyOf(view);
    }

    /**
     * True only when the header is present and exactly equals the object's current quoted ETag. A
     * list of tags or a weak W/ prefix never matches.
     */
    protected boolean wasNotModified(String ifNoneMatchValue, Object obj) throws RestApiException {
        return ifNoneMatchValue != null && ifNoneMatchValue.equals(getETagForObj(obj));
    }

    /**
     * Parses the text after the last slash, so "/tags/17" gives 17 and a string with no slash is
     * parsed whole. A trailing slash leaves an empty string, and Long.parseLong then throws
     * NumberFormatException, which is an IllegalArgumentException.
     */
    public static long getIdFromUrl(String idUrl) throws IllegalArgumentException {
        int lastIndexOfSlash = idUrl.lastIndexOf('/');
        if(lastIndexOfSlash + 1 > idUrl.length()) {
            throw new IllegalArgumentException();
        }
        String idStr = idUrl.substring(lastIndexOfSlash + 1);
        return Long.parseLong(idStr);
    }

    /**
     * Builds a query like {"id":{"$in":[1,2,3]}} from the ids joined with commas. No ids give an
     * empty $in list.
     */
    protected Filter getFilterByIds(Long... ids) {
        return new Filter("{\"id\":{\"$in\":["
                + StringUtils.join(ids, ',')
                + "]}}",
                new String[0]);
    }

    /**
     * Each normalizer in order fills only the properties still UNKNOWN, and all stay UNKNOWN if
     * the list is empty. While the name is unknown, each normalizer's name result also re-infers
     * the family, overwriting a family set by an earlier normalizer. The same normalizer's
     * normalizeFamily gets a turn if that inference is still UNKNOWN.
     */
    private OsProperties getOsProperties(String guestOsName) {
        OsName osName = OsName.UNKNOWN;
        OsFamily osFamily = OsFamily.UNKNOWN;
        OsArchitecture osArchitecture = OsArchitecture.UNKNOWN;
        for (OsPropertiesNormalizer osPropertiesNormalizer : osPropertiesNormalizers) {
            if (osName == OsName.UNKNOWN) {
                osName = osPropertiesNormalizer.normalizeName(guestOsName);
                osFamily = OsFamily.inferOsFamilyFromOsName(osName);
            }
            if (osFamily == OsFamily.UNKNOWN) {
                osFamily = osPropertiesNormalizer.normalizeFamily(guestOsName);
            }
            if (osArchitecture == OsArchitecture.UNKNOWN) {
                osArchitecture = osPropertiesNormalizer.normalizeArchitecture(guestOsName);
            }
        }
        return new OsPropertiesImpl(osFamily, osArchitecture, osName);
    }
}
