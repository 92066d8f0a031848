/*
 * Serves the /rest-api REST endpoints for managed servers: server details, tag and credential
 * updates, custom properties, connector install/upgrade/removal, script runs, task polling, log
 * paging, the caller's access flags and a debug log archive. Most actions that change a server
 * create an activity over a one-id filter and answer with a task the client polls through
 * /tasks/{taskId}. Connector data packages take two calls: request-data-package asks for a fresh
 * package and download-data-package answers 204 until it is ready. Connector logs are fetched
 * inside one request by polling the file listing and every file retrieval every three seconds,
 * then zipping, streaming and deleting the archive.
 */
package com.branovia.vmanage.server.rest;

import ch.lambdaj.Lambda;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.tags.dtos.OldTagDto;
import com.branovia.core.tags.services.TagService;
import com.branovia.dtos.PageDto;
import com.branovia.es.cache.CacheHelper;
import com.branovia.es.server.service.ManifestUtils;
import com.branovia.es.sm.BaseVlinkState;
import com.branovia.management.credentials.services.CredentialsReaderService;
import com.branovia.management.entities.VerificationScript;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.Tag;
import com.branovia.model.VerificationActivityCommand;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.FilesStatus;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.TagSource;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.rest.dtos.PageRequestDto;
import com.branovia.vmanage.server.client.model.CFile;
import com.branovia.vmanage.server.client.model.CFiles;
import com.branovia.vmanage.server.client.model.CLogEntry;
import com.branovia.vmanage.server.client.model.GWTPageConverter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.service.TargetFilesService;
import com.branovia.vmanage.server.service.VControllerManager;
import com.branovia.vmanage.server.shared.CFileDownloadUtils;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/rest-api")
public class ServerRestService extends RESTCommons {

    public static final String URL_SERVER_CONNECTOR = "/servers/{targetVm}/connector";
    public static final String URL_SERVER_CONNECTOR_LOGS = "/servers/{targetVm}/connector/logs";
    public static final String URL_SERVER_CONNECTOR_DATA_PACKAGE_REQUEST = "/servers/{targetVm}/connector/request-data-package";
    public static final String URL_SERVER_CONNECTOR_DATA_PACKAGE_DOWNLOAD = "/servers/{targetVm}/connector/download-data-package";
    public static final String URL_SERVER_CONNECTOR_COMMAND = "/servers/{targetVm}/connector/command";
    /**
     * Command output is addressed by the stored script id, not by server, so it sits outside the
     * /servers tree.
     */
    public static final String URL_SERVER_CONNECTOR_COMMAND_OUTPUT = "/command/{commandId}";
    public static final String URL_CORE_LOGS = "/debug/archive";
    public static final String URL_SETTINGS_ADVANCE_INSTALLPATH = "/conf/vlink-install-path";
    public static final String URL_SINGLE_SERVERS = "/servers/{targetVm}";
    /**
     * Built from URL_SINGLE_SERVERS, so the properties path is /servers/{targetVm}/properties and
     * the GET, PUT and DELETE mappings share it.
     */
    public static final String URL_SERVER_PROPERTIES = URL_SINGLE_SERVERS + "/properties";
    public static final String URL_LOGS_AND_ALERTS = "/logs-and-alerts";


    /**
     * Used only after a credentials change, to pass the affected servers on to the core server.
     */
    @Autowired
    private VControllerManager vControllerManager;

    /**
     * Handles connector data packages, the agent file listing and single agent file retrieval that
     * the log collection polls.
     */
    @Autowired
    private TargetFilesService targetFilesService;

    /**
     * Resolves tag names from a request body into stored tags before they are assigned.
     */
    @Autowired
    private TagService tagService;

    /**
     * Writes tag and credential changes for all servers matched by a Filter.
     */
    @Autowired
    private EndpointServerService endpointServerService;

    /**
     * Builds the "id in" criterion used to target one server in credential updates.
     */
    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    /**
     * Supplies the manifest stream passed to the debug archive file listing.
     */
    @Autowired
    private ManifestUtils manifestUtils;

    /**
     * Reads the logged-in user and decides admin status for the access and archive endpoints.
     */
    @Autowired
    private AuthorizationService authorizationService;

    /**
     * Reads pages of log entries for the logs-and-alerts endpoint.
     */
    @Autowired
    private GwtService gwtService;

    /**
     * Turns the paging DTO and query strings into a PageQuery, and a PageResult back into a
     * PageDto.
     */
    @Autowired
    private GWTPageConverter gwtPageConverter;

    /**
     * Maps each log entry of a page to a LogEntryDto.
     */
    @Autowired
    private LogEntryConverter logEntryConverter;
    /**
     * Checks that a credentials id from a request exists before it is assigned.
     */
    @Autowired
    private CredentialsReaderService credentialsReaderService;

    /**
     * Root entry point: each top-level resource URL is kept both as a field and as a named link,
     * so clients can follow links rather than hard-code paths.
     */
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public
    @ResponseBody
    Services availableServices() {
        Services s = new Services();

        s.setUrl(RestUrls.getBaseUrl());

        s.servers = RestUrls.addBaseUrl("/servers");
        s.addLink("servers", s.servers);

        s.vagents = RestUrls.addBaseUrl("/vagents");
        s.addLink("vagents", s.vagents);

        s.credentials = RestUrls.addBaseUrl("/credentials");
        s.addLink("credentials", s.credentials);

        s.healthScripts = RestUrls.addBaseUrl("/health-scripts");
        s.addLink("health-scripts", s.healthScripts);

        s.discoveryResource = RestUrls.addBaseUrl("/discovery-resources");
        s.addLink("discovery-resource", s.discoveryResource);

        return s;
    }

    /**
     * Streams a zip archive of the server's log files.
     *
     * Sets response content type to application/zip
     *
     * Allowed for admins and for users with VIEW_LOGS_AND_ALERTS
     * @param includeHeapdump - set this query parameter if you want to include heapdump as well, by default false
     */
    @RequestMapping(value = URL_CORE_LOGS, method = RequestMethod.GET)
    public @ResponseBody
    void archiveFiles(@RequestParam(value = "includeHeapdump",defaultValue = "false")
                         boolean includeHeapdump,
                      HttpServletRequest request,
                      HttpServletResponse response
    ) throws IOException {
        String serverHostUrl = getSelfHostUrl(request);

        AppUser appUser = authorizationService.readLoggedInUser();
        // Admins skip the authority check; anyone else needs VIEW_LOGS_AND_ALERTS, otherwise only
        // a 403 is sent and no archive is built.
        if(!authorizationService.isAdmin(appUser) && !authorizedToViewLogs(appUser)) {
            // user doesn't have correct permission return with 403
            response.sendError(HttpStatus.FORBIDDEN.value());
        } else {
            OutputStream outputStream = null;
            InputStream inputStream = null;
            // The manifest stream closes through try-with-resources, while the archive input
            // stream and the response stream are closed in the finally block.
            try (InputStream manifestStream = manifestUtils.getManifestInputStream()) {
                // Yields two file lists, which go to the archiver in the same index order,
                // together with the fixed archive name prefix.
                List<File>[] filesToArchive = esService.getFilesToArchive(includeHeapdump, manifestStream, serverHostUrl);
                File archiveFiles = filesArchiveService.archiveFiles(filesToArchive[0],
                        false, filesToArchive[1], "JetPatch-logs");
                inputStream = new FileInputStream(archiveFiles);
                outputStream = response.getOutputStream();
                // Content type and attachment name are set before any bytes are copied, since
                // headers cannot change once the response is committed.
                response.setContentType("application/zip");
                response.addHeader("Content-Disposition", "attachment;filename=" + archiveFiles.getName());
                IOUtils.copy(inputStream, outputStream);
            } finally {
                // closeQuietly swallows close errors, so an exception thrown by the copy is the
                // one that propagates.
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
        }



    }

    private String getSelfHostUrl(HttpServletRequest request) {
        return String.format("%s://%s:%s", request.getScheme(), request.getServerName(), request.getServerPort());
    }

    /**
     * Each authority is upper-cased first, so "view_logs_and_alerts" also passes.
     */
    private boolean authorizedToViewLogs(UserDetails userDetails) {
        return userDetails.getAuthorities().stream()
                .map(grantedAuthority -> grantedAuthority.getAuthority().toUpperCase())
                .anyMatch(a -> a.equals("VIEW_LOGS_AND_ALERTS"));
    }

    /**
     * The name is prefix plus the current time, e.g.
     * "Branovia-vlink-debug-<yyyy-MM-dd-hh-mm>.zip"; "hh" is the 12-hour field, so 2 pm and 2 am
     * both give "02".
     */
    private void setContentTypeAndFileName(HttpServletResponse response, String prefix) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm");
        String fileNameFormat = simpleDateFormat.format(new Date());
        String fileName = prefix + "-" + fileNameFormat;
        response.setContentType("text/csv");
        response.addHeader("Content-Disposition", "attachment;filename=" + fileName + ".zip");
    }

    /**
     * Starts a new package request and removes any stored package for the server, so the download
     * endpoint has nothing to return from the earlier request and answers 204 until the new file
     * is retrieved.
     */
    @RequestMapping(value = URL_SERVER_CONNECTOR_DATA_PACKAGE_REQUEST, method = RequestMethod.GET)
    public ResponseEntity<String> requestConnectorDataPackage(@PathVariable long targetVm) throws URISyntaxException {
        targetFilesService.requestConnectorDataPackage(targetVm);
        // Delete old file (if any)
        targetFilesService.deleteExistingConnectorDataPackage(targetVm);
        // For targetVm 42 the location is "/servers/42/connector/download-data-package"; it is
        // filled from the template alone, without the base URL.
        URI location = new URI(URL_SERVER_CONNECTOR_DATA_PACKAGE_DOWNLOAD.replace("{targetVm}", String.valueOf(targetVm)));
        // Answers 201 with the location both as the body and as the Location header.
        return new ResponseEntity<String>(location.toString(), createHeadersWithLocation(location), HttpStatus.CREATED);
    }


    /**
     * query and subQuery default to "{}" and are passed as JSON strings to the converter with the
     * paging parameters; each log entry of the resulting page is converted one by one into a
     * LogEntryDto.
     */
    @RequestMapping(value = URL_LOGS_AND_ALERTS, method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity<PageDto<LogEntryDto>> getLogsAndAlerts(PageRequestDto pageRequestDto,
                                                                 @RequestParam(defaultValue = "{}",required = false) String query,
                                                                 @RequestParam(defaultValue = "{}",required = false) String subQuery
    ) {
        PageQuery<CLogEntry> pageQuery = gwtPageConverter.convert(pageRequestDto, query, subQuery);

        PageResult<CLogEntry> pageResult = gwtService.getLogEntriesPage(pageQuery);
        return new ResponseEntity<PageDto<LogEntryDto>>(gwtPageConverter.toDto(pageResult, e -> logEntryConverter.convert(e)), HttpStatus.OK);
    }

    @RequestMapping(value = {"access"}, method = {RequestMethod.GET}, produces = {"application/json"})
    public @ResponseBody
    BasicAccessDto access() throws RestApiException, URISyntaxException {
        // read what the user has access to
        BasicAccessDto access = new BasicAccessDto();
        // Admins get a single "all" flag; for everyone else each authority name is mapped to its
        // own flag.
        AppUser appUser = authorizationService.readLoggedInUser();
        if (authorizationService.isAdmin(appUser)) {
            // admin gets them all, no regard for authorizations
            access.setAll(true);
        } else {
            // non admin, we will go through the authorizations and reflect it
            Collection<? extends GrantedAuthority> authorities = appUser.getAuthorities();
            // A null authority collection leaves every flag at its default.
            if (authorities != null) {
                for (GrantedAuthority grantedAuthority : authorities) {
                    // Matching ignores case because the name is upper-cased. Names not listed fall
                    // through the switch with no default and are ignored, and a repeated authority
                    // just sets the same flag again. Some flags are named differently from their
                    // authority, e.g. ACCESS_LOGS sets accessEpLogs and RUN_TASK sets runTasks.
                    switch (grantedAuthority.getAuthority().toUpperCase()) {
                        case "VIEW_ACTIVITIES":
                            access.setViewActivities(true);
                            break;
                        case "VIEW_LOGS_AND_ALERTS":
                            access.setViewLogsAndAlerts(true);
                            break;
                        case "MANAGE_SETTINGS":
                            access.setManageSettings(true);
                            break;
                        case "MANAGE_USERS":
                            access.setManageUsers(true);
                            break;
                        case "MANAGE_LIBRARY":
                            access.setManageLibrary(true);
                            break;
                        case "MANAGE_DISCOVERY_SOURCE":
                            access.setManageDiscoverySource(true);
                            break;
                        case "CREATE_EDIT_RULES":
                            access.setEditRules(true);
                            break;
                        case "EDIT_ALL_RULES":
                            access.setEditAllRules(true);
                            break;
                        case "MANAGE_TAGS":
                            access.setManageTags(true);
                            break;
                        case "ASSIGN_TAGS":
                            access.setAssignTags(true);
                            break;
                        case "MANAGE_GLOBAL_ACCOUNTS":
                            access.setManageGlobalAccounts(true);
                            break;
                        case "ASSIGN_GLOBAL_ACCOUNTS":
                            access.setAssignGlobalAccounts(true);
                            break;
                        case "MANAGE_GLOBAL_SMART_GROUPS":
                            access.setManageGlobalSmartGroups(true);
                            break;
                        case "ACCESS_LOGS":
                            access.setAccessEpLogs(true);
                            break;
                        case "APPLY_SERVICE":
                            access.setApplyService(true);
                            break;
                        case "START_AND_STOP_SERVICE":
                            access.setStartAndStopService(true);
                            break;
                        case "RUN_TASK":
                            access.setRunTasks(true);
                            break;


                    }
                }
            }


        }


        return access;
    }

    @RequestMapping(value = URL_SERVER_CONNECTOR_DATA_PACKAGE_DOWNLOAD, method = RequestMethod.GET)
    public ResponseEntity<Void> downloadConnectorDataPackage(@PathVariable long targetVm, final HttpServletResponse response) throws IOException {
        // Null means the package has not been retrieved yet; the client is expected to keep
        // polling this URL after calling request-data-package.
        File dataPackage = targetFilesService.getRetrievedConnectorDataPackageIfAvailable(targetVm);
        // 204 while the data package is not available yet
        if (dataPackage != null) {
            // Headers go first because the body is written straight to the servlet response before
            // the ResponseEntity is returned.
            setFileAttachmentHeaders(response, targetVm);
            writeFileResponse(response, dataPackage);
            return new ResponseEntity<Void>(HttpStatus.OK);
        } else {
            return new ResponseEntity<Void>(HttpStatus.NO_CONTENT);
        }
    }

    @RequestMapping(value = URL_SERVER_CONNECTOR_LOGS, method = RequestMethod.GET)

    public ResponseEntity<Task> getVlinkLogs2(final HttpServletResponse response, @PathVariable long targetVm) throws RestApiException, InterruptedException, IOException {
        // Both paths return null: with no connected connector nothing is written, otherwise the
        // archive has already been streamed into the servlet response.
        EndpointServer vm = getEndpointById(targetVm);
        if (!isVlinkConnected(vm)) {
            return null;
        }

        // Blocks this request thread until the file listing and every file retrieval have
        // finished, polling every three seconds.
        File archivedFiles = getVlinkLogs2(vm);
        setFileInResponse(response, archivedFiles, "Branovia-vlink-debug");

        return null;
    }

    /**
     * The archive is deleted in finally whether or not the copy succeeded; when delete fails the
     * file is marked for deletion on JVM exit instead.
     */
    private void setFileInResponse(HttpServletResponse response, File archivedFiles, String fileName) throws IOException {
        try {
            setContentTypeAndFileName(response, fileName);
            FileUtils.copyFile(archivedFiles, response.getOutputStream());
        } finally {
            if (!archivedFiles.delete()) {
                archivedFiles.deleteOnExit();
            }
        }
    }

    private boolean isVlinkConnected(EndpointServer vm) {
        // The constant is the receiver of equals, so a null connector state reads as not
        // connected.
        return VLinkState.CONNECTED.equals(vm.getVlinkState());
    }

    private File getVlinkLogs2(EndpointServer vm) throws InterruptedException, IOException {
        List<File> filesToArchive = collectVLinkLogFiles(vm);
        // The same list is passed for both file-list arguments, with no archive name.
        File fileArchiveService = filesArchiveService.archiveFiles(filesToArchive, false, filesToArchive, null);
        return fileArchiveService;
    }

    /**
     * Returns an empty list when the listing did not load or held no files, so an empty archive is
     * produced in those cases.
     */
    private List<File> collectVLinkLogFiles(EndpointServer vm) throws InterruptedException {
        List<File> result = new ArrayList<>();
        CFiles filesList = getFilesList(vm);
        if (filesList != null) {
            List<String[]> filePaths = new ArrayList<>();
            collectFilePaths(filesList.getFiles(), new ArrayList<String>(), filePaths);
            if (!filePaths.isEmpty()) {
                for (String[] path : filePaths) {
                    // All file requests are issued before any waiting, so waitForFiles can track
                    // them together in one polling loop.
                    targetFilesService.queryFile(vm, null, path, false);
                }
                result = waitForFiles(vm, filePaths);
            }
        }
        return result;
    }

    private CFiles getFilesList(EndpointServer vm) throws InterruptedException {
        // Starts the listing task, then polls its status every three seconds: LOADED returns the
        // list, and any other status than LOADING, including null, ends with null. The loop keeps
        // going for as long as the status stays LOADING.
        targetFilesService.queryFiles(vm, null);
        while (true) {
            FilesStatus status = targetFilesService.getFilesListTaskStatus(vm, null);
            if (FilesStatus.LOADED.equals(status)) {
                return targetFilesService.getFilesListIfAvailable(vm, null);
            }
            // the task came back without a list
            if (!FilesStatus.LOADING.equals(status)) {
                return null;
            }
            Thread.sleep(TimeUnit.SECONDS.toMillis(3));
        }
    }

    /**
     * Depth-first walk that turns the tree into name paths from the root; a folder "logs" holding
     * "a.log" gives ["logs", "a.log"]. position is copied for every entry so siblings never share
     * a list. Folders with null children add nothing.
     */
    private void collectFilePaths(List<CFile> files, List<String> position, List<String[]> filePaths) {
        for (CFile cFile : files) {
            List<String> currPath = new ArrayList<>(position);
            currPath.add(cFile.getName());
            if (!cFile.isFolder()) {
                filePaths.add(currPath.toArray(new String[0]));
            } else if (cFile.getChildren() != null) {
                collectFilePaths(cFile.getChildren(), currPath, filePaths);
            }
        }
    }

    /**
     * Removes entries from the caller's filePaths as they finish and returns the files in the
     * order they arrived.
     */
    private List<File> waitForFiles(EndpointServer vm, List<String[]> filePaths) throws InterruptedException {
        List<File> result = new ArrayList<>();
        while (!filePaths.isEmpty()) {
            Iterator<String[]> it = filePaths.iterator();
            while (it.hasNext()) {
                String[] filePath = it.next();
                // The running state is read before the file, so a file that finishes between the
                // two calls is still picked up instead of being dropped as ended.
                boolean taskEnded = !targetFilesService.isFileTaskRunning(vm, null, filePath);
                File file = targetFilesService.getRetrievedAgentFileIfAvailable(vm, null, filePath);
                if (file != null) {
                    result.add(file);
                    it.remove();
                } else if (taskEnded) {
                    // the file did not come back; the logs are sent without it
                    it.remove();
                }
            }
            // The sleep also runs after the pass that empties the list, adding one more
            // three-second wait before returning.
            Thread.sleep(TimeUnit.SECONDS.toMillis(3));
        }
        return result;
    }

    @RequestMapping(value = URL_SINGLE_SERVERS, method = RequestMethod.GET)
    public ResponseEntity<Server> getServerInfo(@PathVariable long targetVm) throws RestApiException {
        EndpointServer vm = getEndpointById(targetVm);
        Server s = convertVmToServer(vm);
        // Answers with the vendor media type for a Server.
        return returnWithType(s, "vnd.branovia.vmanager.Server+json");
    }

    /**
     * Updates the server's tags and credentials from a JSON body of the Server schema.
     * Tags are given as a list of {@link OldTagDto}'s.
     *
     * @param targetVm
     * @return 204 (no content) when the update was successful
     * @throws RestApiException
     */
    @RequestMapping(value = URL_SINGLE_SERVERS, method = {RequestMethod.PUT})
    public ResponseEntity<Server> updateServer(HttpServletRequest request, @PathVariable long targetVm) throws RestApiException, IOException {
        EndpointServer vm = getEndpointById(targetVm);
        // The body is read once into a string because it may be parsed up to three times: as a
        // Server, as a tags map, and as a plain map for credentials.
        String requestBodyJson = CharStreams.toString(request.getReader());

        Server newServer = getObjFromString(requestBodyJson, Server.class, false);
        // Tags are only touched when the body has a tags field; without one the server keeps its
        // tags.
        if(newServer.tags != null) {
            try {
                // The strongly typed OldTagDto list is preferred; when that parse yields null the
                // tags from the Server object are used instead.
                List<OldTagDto> tags = extractTagsList(requestBodyJson);
                if(tags != null) {
                    updateTagsIfPresent(vm, tags);
                } else {
                    updateTagsIfPresent(vm, newServer.tags);
                }
            } catch (ClassCastException e) {
                // A ClassCastException from extracting tag names out of elements of the wrong type
                // becomes a bad-request error carrying the message.
                throw new BadRestRequestException("Error while deserializing json: " + e.getMessage());
            }
        }

        // Three outcomes: null leaves credentials as they are, absent clears them, and a value
        // assigns that id.
        Optional<Long> credId = getCredentialsIdFromRequest(requestBodyJson, newServer);
        // The return value is ignored: a null credId just leaves the credentials unchanged
        updateCredentialsIfPresent(vm, credId);
        // 204 with no body once tags and credentials are handled.
        return new ResponseEntity<Server>(HttpStatus.NO_CONTENT);
    }

    private List<OldTagDto> extractTagsList(String requestBodyJson) {
        // A fresh mapper that ignores unknown tag fields. Every top-level value of the body must
        // still read as a list of OldTagDto, otherwise readValue throws and this returns null.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            @SuppressWarnings("unchecked")
            Map<String, List<OldTagDto>> tagsMap = objectMapper.readValue(requestBodyJson, new TypeReference<Map<String, List<OldTagDto>>>() {});
            // A body with no "tags" key also gives null.
            return tagsMap.get("tags");
        } catch (IOException e1) {
        }
        return null;
    }

    protected Optional<Long> getCredentialsIdFromRequest(String requestBodyJson, Server newServer) throws RestApiException {
        // A credentials link in the Server object takes precedence. Only when it gives null is the
        // raw body checked for credentialsId or credentialsUrl; an absent result from the link
        // does not trigger that fallback.
        Optional<Long> credId = getCredId(newServer);
        if (credId == null) {
            HashMap<String, Object> result = getObjFromString(requestBodyJson, HashMap.class, true);
            credId = getCredId(result);
        }
        return credId;
    }

    private void updateTagsIfPresent(EndpointServer vm, Object tagsFromRequestIterable) throws BadRestRequestException {

        try {
            // Collects the requested names and resolves them to stored tags from the BRANOVIA
            // source.
            List<String> tagsNames = Lambda.extract(tagsFromRequestIterable, Lambda.on(OldTagDto.class).getName());
            Set<Tag> tags = tagService.readByNamesAndVerifyExistence(TagSource.BRANOVIA, tagsNames.toArray(new String[0]));

            List<Long> tagsToAdd = Lambda.extract(tags, Lambda.on(Tag.class).getId());

            // Every current BRANOVIA tag is passed for removal and the requested ones for
            // addition, so the BRANOVIA tag set is replaced and tags from other sources stay. An
            // empty list removes all BRANOVIA tags.
            Set<Tag> currentTags = vm.getTags();
            endpointServerService.updateTags(getFilterByIds(vm.getId()), false, tagsToAdd.toArray(new Long[0]),
                    currentTags.stream().filter(tag -> tag.getSource() == TagSource.BRANOVIA).map(Tag::getId).toArray(Long[]::new));

            // Sends a refresh event for this one server after the change is written.
            eventGenerator.modelChanged(new EndpointServerRefreshDetailsEvent(RefreshEventDetails.RefreshDetailsEventType.CHANGED, new long[]{vm.getId()}));

        } catch (IllegalArgumentException e) {
            // IllegalArgumentException from the lookup or update is rethrown as a REST error with
            // the same message.
            throw new IllegalArgumentRestException(e.getMessage());
        }
    }

    @RequestMapping(value = URL_SINGLE_SERVERS, method = RequestMethod.DELETE)
    public ResponseEntity<Task> deleteServer(@PathVariable long targetVm) throws RestApiException, PermissionException, BranoviaException {
        EndpointServer vm = getEndpointById(targetVm);
        if (vm != null) {
            // Removal runs as a REMOVE_SERVER activity, and the response describes the task
            // created for it.
            Activity activity = activityService.createActivity(new ActivityCommand(getFilterByIds(vm.getId()), AgentTaskAction.REMOVE_SERVER));
            return createTaskResponse(targetVm, activity);
        } else {
            throw new NotFoundRestException(Error.ErrorCodes.ServerNotFound, "Server with id '" + targetVm + "' not found");
        }
    }

    @RequestMapping(value = "/coffee", method = {RequestMethod.GET, RequestMethod.POST})
    public @ResponseBody
    String getTeapot(HttpServletResponse response) {
        // Sets status 418 and answers with a plain string.
        response.setStatus(HttpStatus.I_AM_A_TEAPOT.value());
        return "I'm a teapot - I can't make coffee";
    }

    @RequestMapping(value = URL_SERVER_PROPERTIES, method = {RequestMethod.GET})
    public ResponseEntity<List<CustomPropertyDto>> getServerProperties(HttpServletResponse response, @PathVariable long targetVm) throws RestApiException {
        EndpointServer vm;
        try {
            vm = getEndpointById(targetVm);
        } catch(Exception e) {
            // A failure whose message contains "Access is denied" becomes a 403 with no body; any
            // other exception is rethrown as IllegalStateException with its message.
            if(e.getMessage().contains("Access is denied")) {
                response.setStatus(HttpStatus.FORBIDDEN.value());
                return null;
            }
            throw new IllegalStateException(e.getMessage());
        }

        // Converts the server's stored properties to a list of DTOs.
        List<CustomPropertyDto> properties = toCustomPropertyList(vm.getProperties());
        return returnWithType(properties, "vnd.branovia.vmanager.CustomPropertyDtoList+json");
    }

    @RequestMapping(value = URL_SERVER_PROPERTIES, method = {RequestMethod.PUT})
    public ResponseEntity<List<CustomPropertyDto>> setServerProperties(HttpServletResponse response, HttpServletRequest request, @PathVariable long targetVm) throws RestApiException {
        // The whole body array is serialized back to JSON and replaces all custom properties of
        // the server; the response echoes the request array.
        CustomPropertyDto[] properties = getObjFromRequest(request, CustomPropertyDto[].class);
        try {
            vmService.updateCustomEndpointProperties(targetVm, toJsonString(Arrays.asList(properties)));
        } catch(Exception e) {
            if(e.getMessage().contains("Access is denied")) {
                response.setStatus(HttpStatus.FORBIDDEN.value());
                return null;
            }
            throw new IllegalStateException(e.getMessage());
        }
        return returnWithType(Arrays.asList(properties), "vnd.branovia.vmanager.CustomPropertyDtoList+json");
    }

    @RequestMapping(value = URL_SERVER_PROPERTIES, method = {RequestMethod.DELETE})
    public void deleteServerProperties(HttpServletResponse response, @PathVariable long targetVm){
        try {
            // Writing "{}" replaces the properties with an empty object; access errors give 403
            // and success gives 204.
            vmService.updateCustomEndpointProperties(targetVm, "{}");
        } catch(Exception e) {
            if(e.getMessage().contains("Access is denied")) {
                response.setStatus(HttpStatus.FORBIDDEN.value());
                return;
            }
            throw new IllegalStateException(e.getMessage());
        }
        response.setStatus(HttpStatus.NO_CONTENT.value());
    }


    @RequestMapping(value = URL_SERVER_CONNECTOR, method = RequestMethod.GET)
    public ResponseEntity<Connector> getConnectorInfo(@PathVariable long targetVm) throws RestApiException {
        EndpointServer vm = getEndpointById(targetVm);

        // A null connector status counts as not installed, the same as NOT_INSTALLED.
        if (!isVlinkInstalled(vm)) {
            throw new NotFoundRestException(Error.ErrorCodes.ConnectorNotDeployed, "Please deploy connector to this machine.");
        }
        Connector conn = new Connector();
        conn.serverUrl = RestUrls.getServerUrl(vm);
        conn.addLink("server", conn.serverUrl);

        conn.setUrl(RestUrls.getServerConnectorUrl(vm));

        conn.connectorVersion = vm.getVlinkVersion();
        conn.loaderVersion = vm.getVlinkLoaderVersion();
        // The state is sent as its enum name, or null when none is set.
        conn.connectorState = vm.getVlinkState() == null ? null : vm.getVlinkState().toString();
        return returnWithType(conn, "vnd.branovia.vmanager.Connector+json");
    }

    @RequestMapping(value = URL_SERVER_CONNECTOR, method = RequestMethod.DELETE)
    public ResponseEntity<Task> removeConnectorInfo(@PathVariable long targetVm) throws RestApiException, PermissionException, BranoviaException {
        EndpointServer vm = getEndpointById(targetVm);
        // Removing the connector is a REMOVE_VLINK activity for this server only.
        Activity createdActivity = activityService.createActivity(new ActivityCommand(getFilterByIds(vm.getId()), AgentTaskAction.REMOVE_VLINK));

        return createTaskResponse(targetVm, createdActivity);
    }

    @RequestMapping(value = URL_SERVER_CONNECTOR, method = RequestMethod.POST)
    public ResponseEntity<Task> connectMachine(@PathVariable long targetVm) throws RestApiException, PermissionException, BranoviaException {
        // Installing is an INSTALL_VLINK activity, answered with the created task and its headers.
        Task t = sendVlinkAction(targetVm, AgentTaskAction.INSTALL_VLINK);

        return returnCreateTaskWithHeaders(t);
    }


    /**
     * Modifies a deployed connector according to the "op" field of the request body:
     * "upgrade-connector", "upgrade-loader" and "update-state" start the matching task,
     * "force-clean" clears the cached connector state without starting a task.
     *
     * @param targetVm
     * @return the created task, or 204 for "force-clean"
     */
    @RequestMapping(value = URL_SERVER_CONNECTOR, method = RequestMethod.PUT)
    public ResponseEntity<Task> modifyConnector(HttpServletRequest request, @PathVariable long targetVm) throws RestApiException, PermissionException, BranoviaException {

        // force-clean is checked before the switch because the switch has no case for it. A body
        // without "op" makes the switch throw NullPointerException rather than the REST error.
        String op = getConnectorOp(request);
        if ("force-clean".equals(op)) {
            return forceCleanConnector(targetVm);
        }
        AgentTaskAction action = getActionFromBody(op);
        Task t = sendVlinkAction(targetVm, action);
        return returnCreateTaskWithHeaders(t);
    }

    /**
     * Has no request mapping of its own; here it is reached from modifyConnector. It changes only
     * the cached connector state, found by core server id, and starts no activity.
     */
    public ResponseEntity<Task> forceCleanConnector(long targetVm) throws RestApiException {
        EndpointServer vm = getEndpointById(targetVm);
        BaseVlinkState bvs = CacheHelper.getInstance().getServerCacheMap().getServerByCoreServerId(vm.getCoreServerId());
        bvs.setVlinkNotDetectedOnServer(null); // clears the not-detected mark on the cached server state
        return new ResponseEntity<Task>(null, null, HttpStatus.NO_CONTENT);
    }

    private String getConnectorOp(HttpServletRequest request) throws RestApiException {
        HashMap<String,Object> result = getObjFromRequest(request, HashMap.class);
        // The cast fails with ClassCastException when "op" is not a JSON string.
        String op = (String)result.get("op");
        return op;
    }

    private AgentTaskAction getActionFromBody(String op) throws RestApiException {
        // Maps each accepted op string to its task action; any other value is rejected.
        switch (op) {
            case "upgrade-connector":
                return AgentTaskAction.UPGRADE_VLINK;
            case "upgrade-loader":
                return AgentTaskAction.UPGRADE_LOADER;
            case "update-state":
                return AgentTaskAction.UPDATE_STATE;
            default:
                throw new IllegalArgumentRestException("No valid value for connector op.");
        }
    }

    /**
     * Runs the script given in the request body on the server through a RUN_SCRIPT task.
     *
     * @param targetVm -  endpoint serverid
     * @return the created task
     */
    @RequestMapping(value = URL_SERVER_CONNECTOR_COMMAND, method = RequestMethod.POST)
    public ResponseEntity<Task> runScriptOnVm(HttpServletRequest request,@PathVariable long targetVm)
            throws RestApiException, PermissionException, BranoviaException {

        VerificationScriptDto script = getObjFromRequest(request, VerificationScriptDto.class);
        // The script is stored first, so the saved instance exists before the RUN_SCRIPT activity
        // refers to it.
        Task t = sendVerificationScriptAction(targetVm, AgentTaskAction.RUN_SCRIPT, createVerificationScript(script));
        return returnCreateTaskWithHeaders(t);
    }
    /**
     * Reads a script created by {@link #runScriptOnVm}, with its exit code and output message.
     *
     * @param commandId - id of the stored script
     * @return {@link VerificationScriptDto} represents the script
     */

    @RequestMapping(value = URL_SERVER_CONNECTOR_COMMAND_OUTPUT, method = RequestMethod.GET)
    public ResponseEntity<VerificationScriptDto> getVerificationScript(@PathVariable long commandId) {
        // The stored script is read by id and returned with its exit code and output message.
        VerificationScriptDto script = convertToDto(verificationScriptService.read(commandId));
        return returnWithType(script, "vnd.branovia.vmanager+json");
    }

    private VerificationScriptDto convertToDto(VerificationScript verificationScript){
        VerificationScriptDto scriptDto = new VerificationScriptDto();
        scriptDto.setId(verificationScript.getId());
        scriptDto.setNmae(verificationScript.getScriptName());
        scriptDto.setContent(verificationScript.getContent());
        scriptDto.setCommandArg(verificationScript.getCommandArg());
        scriptDto.setEnvVars(verificationScript.getEnvVarsMap());
        scriptDto.setExitCode(verificationScript.getExitCode());
        scriptDto.setOutputMessage(verificationScript.getOutputMessage());
        return scriptDto;
    }

    /**
     * Copies every DTO field, including exit code and output message, and returns the instance
     * that verificationScriptService.create gives back.
     */
    private VerificationScript createVerificationScript(VerificationScriptDto dto){
        VerificationScript toCreate = new VerificationScript();
        toCreate.setScriptName(dto.getName());
        toCreate.setContent(dto.getContent());
        toCreate.setEnvVars(dto.getEnvVars());
        toCreate.setCommandArg(dto.getCommandArg());
        toCreate.setExitCode(dto.getExitCode());
        toCreate.setOutputMessage(dto.getOutputMessage());
        return  verificationScriptService.create(toCreate);
    }

    /**
     *
     * @param vm
     * @param credId // null means do not change credentials, if value is not present the credentials will be set to null
     * @return true if credentials have been updated successfully, otherwise false
     */
    protected boolean updateCredentialsIfPresent(EndpointServer vm, Optional<Long> credId) throws RestApiException {
        if (credId == null) {
            return false;
        }

        if (credId.isPresent()) {
            com.branovia.model.Credentials creds = credentialsReaderService.readById(credId.get());
            if (creds == null) {
                throw new NotFoundRestException(Error.ErrorCodes.CredentialsNotFound, "The provided Credentials were not found");
            }
            // The filter targets only this server's id; the core server is then told about this
            // one server.
            endpointServerService.updateCredentialsOnAll(new Filter(mongoStyleQueryUtil.in("id", vm.getId()), new String[0]), creds.getId());
            vControllerManager.informCoreServerAboutCredentials(Lists.newArrayList(vm));
        } else {
            // The in-memory object is cleared too, and the servers returned by clearCredentials
            // are the ones passed on to the core server.
            vm.setCredentials(null);
            vControllerManager.informCoreServerAboutCredentials(
                    endpointServerService.clearCredentials(new Filter(mongoStyleQueryUtil.in("id", vm.getId()), new String[0])));
        }
        return true;
    }

    /**
     * @param result
     * @return null when no credentials link is given, Optional.absent() when the credentials should be set to null,
     * otherwise the credentials id
     * @throws RestApiException
     */
    protected Optional<Long> getCredId(Server result) throws RestApiException {
        Link credentialsLink = result.getLink("credentials");
        if (credentialsLink == null) {
            return null;
        }
        String credIdUrl = credentialsLink.getHref();
        if (credIdUrl == null) {
            return Optional.absent();
        }
        try {
            // NumberFormatException is caught before IllegalArgumentException because it is a
            // subclass; the opposite order would not compile.
            Long credId = getIdFromUrl(credIdUrl);
            return Optional.of(credId);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentRestException("Credentials id is not valid.");
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentRestException("Credentials url is not valid.");
        }
    }

    /**
     * Null counts as not installed, so only a status other than NOT_INSTALLED reads as installed.
     */
    protected boolean isVlinkInstalled(EndpointServer vm) {
        VLinkStatus vlinkStatus = vm.getVlinkStatus();
        return !(vlinkStatus == null || vlinkStatus.equals(VLinkStatus.NOT_INSTALLED));
    }

    protected Optional<Long> getCredId(HashMap<String, Object> result) throws RestApiException {

        String credIdStr;
        // credentialsId wins over credentialsUrl; a key with a null value clears credentials, and
        // a body with neither key gives null, meaning no change.
        if (result.containsKey("credentialsId")) {
            // Values are cast to String, so a numeric JSON credentialsId throws
            // ClassCastException.
            credIdStr = (String)result.get("credentialsId");
            if(credIdStr == null){
                return Optional.absent();
            }
        } else if (result.containsKey("credentialsUrl")) {
            String credIdUrl = (String)result.get("credentialsUrl");
            if (credIdUrl == null) {
                return Optional.absent();
            }
            int lastIndexOfSlash = credIdUrl.lastIndexOf('/');
            if (lastIndexOfSlash + 1 > credIdUrl.length()) {
                throw new IllegalArgumentRestException("Credentials url is not valid.");
            }
            // Takes the text after the last slash: ".../credentials/17" gives "17", a value with
            // no slash is used whole, and a trailing slash leaves "" which fails parsing below.
            credIdStr = credIdUrl.substring(lastIndexOfSlash + 1);
        } else {
            return null;
        }
        long credId;
        try {
            credId = Long.parseLong(credIdStr);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentRestException("Credentials id is not valid.");
        }
        return Optional.of(credId);
    }



    protected Task sendVlinkAction(long serverId, final AgentTaskAction action) throws PermissionException, RestApiException, BranoviaException {
        // The activity targets only the given server id and is turned into a task for the
        // response.
        final Activity activity = activityService.createActivity(new ActivityCommand(getFilterByIds(serverId), action));
        return createTask(serverId, activity);
    }

    protected Task sendVerificationScriptAction(long serverId, final AgentTaskAction action, final VerificationScript script ) throws PermissionException, RestApiException, BranoviaException {
        // Same as sendVlinkAction, but the command carries the stored script for the agent to run.
        Activity activity = activityService.createActivity(new VerificationActivityCommand(getFilterByIds(serverId), action, script));
        return createTask(serverId, activity);
    }

    @RequestMapping(value = "/tasks/{taskId}", method = RequestMethod.GET)
    public ResponseEntity<Task> queryTask(@PathVariable String taskId, @RequestHeader(value = HttpHeaders.IF_NONE_MATCH, required = false) String ifNoneMatchHeader) throws RestApiException {
        Task t = null;
        // Unknown ids, and activities that give no task, both end in IllegalArgumentException.
        Activity activity = convertTaskIdToActivity(taskId);
        if (activity != null) {
            t = getTaskObject(activity);
        }

        if (t == null) {
            throw new IllegalArgumentException("Invalid task");
        }

        // When the If-None-Match header matches the task, 304 is returned with no body.
        if (wasNotModified(ifNoneMatchHeader, t)) {
            return new ResponseEntity<Task>(HttpStatus.NOT_MODIFIED);
        } else {
            return returnQueryTaskWithHeaders(t);
        }
    }
    @RequestMapping(value = URL_SETTINGS_ADVANCE_INSTALLPATH, method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Map<String, String>> getInstallPaths() {
        // Always has the keys "linux" and "windows", holding the configured standalone connector
        // paths.
        Map<String, String> ans = new HashMap<>();
        SystemSettings settings = settingsService.getSProperties();
        ans.put("linux", settings.getStandaloneLinuxConnectorPath());
        ans.put("windows", settings.getStandaloneWindowsConnectorPath());
        return returnWithType(ans, "vnd.branovia.vmanager+json");
    }

    //--------------------------------------------------- Support methods ---------------------------------------------------\\
    private void writeFileResponse(HttpServletResponse response, File dataPackage) throws IOException {
        // Both streams close through try-with-resources, even when the copy fails.
        try (FileInputStream source = FileUtils.openInputStream(dataPackage);
             OutputStream destination = response.getOutputStream()) {
            IOUtils.copy(source, destination);
        }
    }

    private void setFileAttachmentHeaders(final HttpServletResponse response, final long endpointId) {
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        // The file name is derived from the endpoint id plus ".zip" and quoted in the header.
        String filename = CFileDownloadUtils.prettifyConnectorDataFileName(String.valueOf(endpointId)) + ".zip";
        response.setHeader(
                HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"");
    }

    /**
     * Used by requestConnectorDataPackage to send the download path as the Location header.
     */
    private HttpHeaders createHeadersWithLocation(URI uri) {
        HttpHeaders curr = new HttpHeaders();
        curr.setLocation(uri);
        return curr;
    }
}
