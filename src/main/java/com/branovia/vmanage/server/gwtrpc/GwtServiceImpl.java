/*
 * Serves the GWT RPC calls of the management web client from a Spring controller that is also a
 * GWT RemoteServiceServlet. Each call converts client DTOs to domain entities or back and
 * delegates to injected services. After most writes it publishes a refresh event through
 * ModelChangeInformer so open clients reload the affected data. Paged queries go from a PageQuery
 * to a JsonQuery, are optionally scoped by servers or personalized, then read, converted row by
 * row, and paired with separate total-count and facet queries. Several reads run inside
 * TransactionalExecutor read-only blocks so that conversion walks associations in the same
 * transaction as the read. Activity creation is handed to a small thread pool, and unexpected
 * failures become GWT error responses, with a plain-text 403 for access denials.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.google.gwt.user.server.rpc.RPCServletUtils;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branovia.adminmsg.entities.AdminMessage;
import com.branovia.adminmsg.services.AdminMessagesService;
import com.branovia.annotations.performance.Measure;
import com.branovia.automation.tasks.services.ScopeByServersUtil;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.activities.services.BranoviaDeploymentService;
import com.branovia.core.agentpackages.controllers.ManagementServiceConverter;
import com.branovia.core.agentpackages.services.BranoviaAgentPackageService;
import com.branovia.core.agentpackages.services.ManagementServicePersonalizationUtil;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.AgentService;
import com.branovia.core.agents.services.ToolService;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendService;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.installations.services.VirtualInstallationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.policy.services.PolicyRuleService;
import com.branovia.core.tableconfiguration.services.TableConfigurationService;
import com.branovia.core.tags.services.TagReaderService;
import com.branovia.core.tags.services.TagService;
import com.branovia.core.time.services.TimeService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.es.ExecutionServerService;
import com.branovia.es.server.service.ManifestUtils;
import com.branovia.licence.management.service.LicenceManagementService;
import com.branovia.management.credentials.services.CredentialsService;
import com.branovia.management.entities.OrchestrationScript;
import com.branovia.management.services.OrchestrationScriptService;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentPackage;
import com.branovia.model.AgentPackageHealthScript;
import com.branovia.model.AgentPackageProperty;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.AgentTaskStatusCounter;
import com.branovia.model.AppUser;
import com.branovia.model.ColumnConfiguration;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HealthScript;
import com.branovia.model.Library;
import com.branovia.model.LogEntry;
import com.branovia.model.LogPortion;
import com.branovia.model.PolicyRule;
import com.branovia.model.PropertyFile;
import com.branovia.model.SavedFilter;
import com.branovia.model.TableConfiguration;
import com.branovia.model.Tag;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.FilesStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.model.shared.SystemSettings;
import com.branovia.model.shared.TagColor;
import com.branovia.model.shared.TagSource;
import com.branovia.model.shared.UIStrategyType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.GwtServerException;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.properties.BranoviaProperties;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.client.model.BadDnsNameException;
import com.branovia.vmanage.server.client.model.BadGuestOSNameException;
import com.branovia.vmanage.server.client.model.BadIpStringException;
import com.branovia.vmanage.server.client.model.BadNodeNameException;
import com.branovia.vmanage.server.client.model.BadSNMPPropertiesException;
import com.branovia.vmanage.server.client.model.CActivityCommand;
import com.branovia.vmanage.server.client.model.CAdminMessage;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CAgentTaskActivities;
import com.branovia.vmanage.server.client.model.CAgentTaskElement;
import com.branovia.vmanage.server.client.model.CAgentTaskLogEntry;
import com.branovia.vmanage.server.client.model.CAgentTaskProgress;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.model.CCustomConfig.CVariableType;
import com.branovia.vmanage.server.client.model.CFiles;
import com.branovia.vmanage.server.client.model.CHealthTestScript;
import com.branovia.vmanage.server.client.model.CBranoviaInfo;
import com.branovia.vmanage.server.client.model.CBranoviaPackage;
import com.branovia.vmanage.server.client.model.CLibrary;
import com.branovia.vmanage.server.client.model.CLogEntry;
import com.branovia.vmanage.server.client.model.CLogPortion;
import com.branovia.vmanage.server.client.model.COrchestrationScript;
import com.branovia.vmanage.server.client.model.CPackageHealthTestScript;
import com.branovia.vmanage.server.client.model.CPropertyFile;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CStandaloneServer;
import com.branovia.vmanage.server.client.model.CTableConfiguration;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.model.CToolPermission;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.CantDeleteException;
import com.branovia.vmanage.server.client.model.CantReadLogException;
import com.branovia.vmanage.server.client.model.ColumnConfigurationDto;
import com.branovia.vmanage.server.client.model.DeleteElementException;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.NameBusyException;
import com.branovia.vmanage.server.client.model.NeedCoreServerUrlException;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.SendMailException;
import com.branovia.vmanage.server.client.model.ServerPageResult;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.client.model.TooLongStringException;
import com.branovia.vmanage.server.client.model.commons.CProperty;
import com.branovia.vmanage.server.client.model.queryengine.JsonQueryFilterUtil;
import com.branovia.vmanage.server.client.model.queryengine.PageQueryUtil;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.daemons.VControllerWorker;
import com.branovia.vmanage.server.service.AgentGwtService;
import com.branovia.vmanage.server.service.AgentPackageService;
import com.branovia.vmanage.server.service.CredentialsChangeHelper;
import com.branovia.vmanage.server.service.EmailAlertsManager;
import com.branovia.vmanage.server.service.EndpointServerGwtService;
import com.branovia.vmanage.server.service.FilesArchiveService;
import com.branovia.vmanage.server.service.HealthTestScriptService;
import com.branovia.vmanage.server.service.LibraryService;
import com.branovia.vmanage.server.service.MailManager;
import com.branovia.vmanage.server.service.SavedFilterGwtService;
import com.branovia.vmanage.server.service.ScriptService;
import com.branovia.vmanage.server.service.SettingsService;
import com.branovia.vmanage.server.service.SnmpManager;
import com.branovia.vmanage.server.service.SyslogManager;
import com.branovia.vmanage.server.service.TargetFilesService;
import com.branovia.vmanage.server.service.UserGwtConverter;
import com.branovia.vmanage.server.service.UserGwtServiceTransactional;
import com.branovia.vmanage.server.service.VControllerManager;
import com.branovia.vmanage.server.service.VmService;
import com.branovia.vmanage.server.shared.AgentConverter;
import com.branovia.vmanage.server.shared.DefaultRefreshDetailsEvent;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;
import com.branovia.vmanage.server.shared.Tool;
import com.branovia.vmanage.server.shared.UnexpectedGwtServiceFailureFollowedByResponseResetException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.persistence.EntityExistsException;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaSystemException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;

/**
 * One bean instance serves every RPC request, so the only per-instance mutable state, the thread
 * pool, is shared by all callers. Per-request data comes from the servlet's thread-local request
 * and response.
 */
@Controller
public class GwtServiceImpl extends RemoteServiceServlet implements GwtService {

    private static final long serialVersionUID = 7767754049952229008L;
    /**
     * Number of most recent agent task items that getAgentTaskItems requests; the tool-name filter
     * applied afterwards can return fewer than this.
     */
    private static final int AGENT_TASK_ITEMS_COUNT = 100;
	
	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Sixty thousand milliseconds. isSessionAlive compares it against the time since the session
	 * was last accessed, and getUserSessionTimeout returns the same number to the client.
	 */
	private static final int timeout= 60000;

	@Autowired private AgentService agentService;
	@Autowired private ToolVersionService toolVersionService;
	@Autowired private ToolService toolService;
	@Autowired private VmService vmService;
        @Autowired private SettingsService settingsService;
	@Autowired private ActivityService activityService;
	/**
	 * Same type as modelChangeInformer; this field publishes the ACTIVITY_CREATED events and is
	 * handed to the activity runnable, while modelChangeInformer publishes the other refresh
	 * events.
	 */
	@Autowired private ModelChangeInformer eventGenerator;
	@Autowired private ScriptService scriptService;
	@Autowired private LibraryService libraryService;
        @Autowired private CredentialsService credentialsService;
        @Autowired private MailManager mailService;
	@Autowired private VControllerWorker vControllerWorker;
	@Autowired private VControllerManager vControllerManager;
	@Autowired private ModelChangeInformer modelChangeInformer;
	@Autowired private LogService logService;
	@Autowired private TableConfigurationService tableConfigurationService;
	
        /**
         * Handles package properties, property files, saving, copying and attaching or detaching
         * health scripts, while agentPackageService below is used for reads and deletes.
         */
        @Autowired private AgentPackageService oldAgentPackageService;
        @Autowired private NewAgentPackageService agentPackageService;
        @Autowired private TagService tagService;
        @Autowired private TagReaderService tagReaderService;
	@Autowired private TargetFilesService targetFilesService;
	@Autowired private BranoviaProperties branoviaProperties;
	
	@Autowired private SnmpManager snmpManager;
	@Autowired private SyslogManager syslogManager;
	@Autowired private EmailAlertsManager emailAlertsManager;
	@Autowired private PolicyRuleService policyRuleService;
	@Autowired private OrchestrationScriptService orchestrationScriptService;
	@Autowired private HealthTestScriptService healthTestScriptService;
	@Autowired private SavedFilterGwtService savedFilterGwtService;
	@Autowired private EndpointServerGwtService endpointServerGwtService;
	@Autowired private SavedFilterService savedFilterService;
	@Autowired private BranoviaDeploymentService branoviaDeploymentService;
	@Autowired private BackendService backendService;
	@Autowired private VirtualInstallationService virtualInstallationService;
	@Autowired private AgentTaskItemService agentTaskItemService;
	
	/**
	 * Five fixed threads with a queue of fifteen; with the default abort policy a submission that
	 * arrives while all five threads are busy and fifteen tasks wait fails with
	 * RejectedExecutionException on the calling thread. Since the core and maximum sizes are
	 * equal, the thirty-second keep-alive applies only if core threads are allowed to time out.
	 */
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, 5, 30, TimeUnit.SECONDS,new ArrayBlockingQueue(15)); 

	@Autowired private ExecutionServerService esService;
	@Autowired private FilesArchiveService filesArchiveService;
	@Autowired private BranoviaAgentPackageService branoviaAgentPackageService;
	@Autowired private AgentGwtService agentGwtService;
	@Autowired private AuthorizationService authorizationService;
	@Autowired private JsonQueryFilterUtil jsonQueryFilterUtil;
	@Autowired private PageQueryUtil pageQueryUtil;
	@Autowired
	UserGwtServiceTransactional userGwtServiceTransactional;
	@Autowired private EndpointServerService endpointServerService;
	@Autowired private MongoStyleQueryUtil mongoStyleQueryUtil;
	@Autowired private UserGwtConverter userGwtConverter;
	@Autowired private CredentialsChangeHelper credentialsChangeHelper;
	@Autowired private ManagementServicePersonalizationUtil managementServicePersonalizationUtil;
	@Autowired private AdminMessagesService adminMessagesService;
	@Autowired private TimeService timeService;
	@Autowired private ManagementServiceConverter managementServiceConverter;
    @Autowired private ManifestUtils manifestUtils;
    @Autowired private TransactionalExecutor txExec;
	
	@Autowired private LicenceManagementService licenceManagementService;
	@Autowired private NewUserService userService;
	
	private ScopeByServersUtil scopeByServersUtil;

	
	/**
	 * Setter injection returning this so calls can be chained; the utility is used to scope
	 * log-entry and agent-task queries to the servers the caller may see.
	 */
	@Autowired
    GwtServiceImpl setScopeByServersUtil(ScopeByServersUtil scopeByServersUtil) {
        this.scopeByServersUtil = scopeByServersUtil;
        return this;
    }

    
    /**
     * Builds a bare Agent from the client DTO's name and version only; other DTO fields are not
     * carried over.
     */
    private Agent toModel(CVAgent cvAgent) {
        return new Agent(cvAgent.getName(), cvAgent.getVersion());
    }
	
    @Override
    public List<CVAgent> getAgents() {
    	return agentGwtService.readAgents();
    }

    @Override
    public Collection<CToolPermission> getToolsPermission() {
        return agentGwtService.readTools();
    }

    @Override
    public List<CVAgent> getNonBranoviaAgents() throws ServersideWrapperException {
    	return agentGwtService.readNonBranoviaAgents();
    }

    /**
     * Maps a stored property type string to the client enum by exact, case-sensitive match. A
     * blank or null string yields null, so the CProperty gets no type; for example "NUMBER" yields
     * NUMBER while "number" falls to the default branch.
     */
    private CVariableType convert(String type) {
        CVariableType result = null;
        if (StringUtils.isNotBlank(type))
            switch(type) {
                case "IP_ADDRESS":
                    result = CVariableType.IP_ADDRESS;
                    break;
                case "NUMBER":
                    result = CVariableType.NUMBER;
                    break;
                case "PASSWORD":
                    result = CVariableType.PASSWORD;
                    break;
                case "ENCRYPTED_PASSWORD":
                    result = CVariableType.ENCRYPTED_PASSWORD;
                    break;
                case "STRING":
                    result = CVariableType.STRING;
                    break;
                case "TEXT":
                    result = CVariableType.TEXT;
                    break;
                case "BOOLEAN":
                    result = CVariableType.BOOLEAN;
                    break;
                case "URL":
                    result = CVariableType.URL;
                    break;
                case "ARRAY_TEXT":
                    result = CVariableType.ARRAY_TEXT;
                    break;
                default:
                    // Any non-blank string outside the nine known names is logged and rejected
                    // with a localized internal-error message, which aborts the conversion of the
                    // whole package.
                    log.error("Cannot convert "+type+" to a VariableType since no value suites it.");
                    throw new IllegalStateException(Messages.message("service_internal_server_error"));
            }
        return result;
    }

    
    /**
     * Returns one page of agent tasks for the activity grid. The tool map is read once up front so
     * each row's action name can be resolved without another lookup per task.
     */
    private List<CAgentTaskActivities> getAgentTasksWithPaginationBy(PageQuery<CAgentTaskActivities> pageQuery) {
        final JsonQuery jsonQueryWithOffsetLimitAndSort = pageQueryUtil.toJsonQuery(pageQuery);
        
        //this is in order to get the toolBo
		Map<Agent, ToolVersionBo> agentToolBoMap = toolVersionService.mapAllPermittedToolsByAgent();
        
        // Personalization, the task read and every per-task conversion run in one read-only
        // transaction, because conversion walks each task's items, servers and activity.
        List<CAgentTaskActivities> cAgentTasks = txExec.invokeReadOnly(() -> {
            JsonQuery personalize = managementServicePersonalizationUtil.personalize(jsonQueryWithOffsetLimitAndSort, "agentName");
            
            // When personalization yields no filter, the unpersonalized query is used with a
            // sub-query restricting results to tasks whose agentName is null.
            if (personalize.getFilter() == null) {
                personalize = jsonQueryWithOffsetLimitAndSort;
                personalize.getFilter().addSubQueries("{\"agentName\":null}");
            }
            List<AgentTask> agentTasks = activityService.getAgentTasksByFilter(personalize);

            List<CAgentTaskActivities> cAgentTasksPage = new ArrayList<>();
    		// Each task triggers its own status-counter query, so the number of queries grows with
    		// the page size.
    		for (AgentTask currentAgentTask : agentTasks) {
    			//for each agenttask we want to get the items and their statuses
    			List<AgentTaskStatusCounter> agentTaskStatusCounter = getAgentStatusCounter(currentAgentTask);
    			cAgentTasksPage.add(convertToCAgentTaskActivities(currentAgentTask, agentTaskStatusCounter, agentToolBoMap));
    		}            
            return cAgentTasksPage;
        });
		return cAgentTasks;
    }

    /**
     * Converts one page of agent task items; unlike the task page it applies no personalization or
     * server scoping to the query.
     */
    private List<CAgentTaskElement> getAgentTaskElementsWithPagination(PageQuery<CAgentTaskElement> pageQuery) {
        final JsonQuery jsonQuery = pageQueryUtil.toJsonQuery(pageQuery);
        List<AgentTaskItem> agentTaskItems = activityService.getAgentTaskItemsByFilter(jsonQuery);
        List<CAgentTaskElement> cAgentTasksPage = convertToAgentTaskElements(agentTaskItems);
        return cAgentTasksPage;
       
    }

	/**
	 * Returns one counter row per item status for the given task, as aggregated by the item
	 * service.
	 */
	private List<AgentTaskStatusCounter> getAgentStatusCounter(AgentTask currentAgentTask) {
		
		List<AgentTaskStatusCounter> agentItemsStatuses = agentTaskItemService.getAgentTaskStatusCounterByAgentTask(currentAgentTask);
		
		return agentItemsStatuses;
	}

	/**
	 * Builds one grid row for a task: action name, up to two server descriptions and names, item
	 * progress by status, initiator and dates.
	 */
	private CAgentTaskActivities convertToCAgentTaskActivities(AgentTask currentAgentTask, List<AgentTaskStatusCounter> agentTaskStatusCounter, Map<Agent, ToolVersionBo> agentToolBoMap) {
		CAgentTaskActivities cAgentTaskActivities = new CAgentTaskActivities();
		
		cAgentTaskActivities.setId(currentAgentTask.getId());
		
		AgentTaskAction action = currentAgentTask.getAction();
		
		// The action name is derived from the first item only, using that item's agent and the
		// tool entry mapped to it; a task without items leaves the action name unset.
		if (!currentAgentTask.getItems().isEmpty()) {
			AgentTaskItem item = currentAgentTask.getItems().get(0);
			Agent agent = item.getAgent();
			String actionName = getActionName(action, item, agent, agentToolBoMap.get(agent));
			cAgentTaskActivities.setActionName(actionName);
		}
		
		// The helper returns descriptions at index zero and names at index one, and also sets the
		// server count and deletion flag on the row it is given.
		String[] serversDetails = getServersDetails(currentAgentTask, cAgentTaskActivities);
		cAgentTaskActivities.setServersDetails(serversDetails[0]);
		cAgentTaskActivities.setServersNamesDetails(serversDetails[1]);
		
		cAgentTaskActivities.setAgentTaskProgress(convertToCAgentTaskProgress(agentTaskStatusCounter));
		
		// An activity without a create user, or a task without an activity, leaves initiatedBy
		// unset.
		Activity activity = currentAgentTask.getActivity();
		AppUser appUser = null;
		if (activity != null) {
			appUser = activity.getCreateUser();
		}
		if (appUser != null) {
			cAgentTaskActivities.setInitiatedBy(appUser.getFullName());
		}
		cAgentTaskActivities.setCreateDate(currentAgentTask.getCreateDate());
		cAgentTaskActivities.setEndDate(currentAgentTask.getEndDate());
		
		return cAgentTaskActivities;
		
	}

	/**
	 * Shows at most two distinct existing servers and counts the rest. Example: items on servers
	 * A, B, C, a deleted server and C again give descriptions "A; B", ids {C} and one deleted, so
	 * the row gets numberOfServers 2. When only one name was found and some servers are deleted,
	 * the row is flagged allOthersWereDeleted with the deleted count instead.
	 */
	private String[] getServersDetails(AgentTask currentAgentTask, CAgentTaskActivities cAgentTaskActivities) {
		StringBuilder serverDetails = new StringBuilder();
		StringBuilder serverDetailsNames = new StringBuilder();
		
		Set<Long> exitingServersSet = new HashSet<>();
		int deletedServersCount = 0;
		
		List<String> serversNameList = new ArrayList<>();
		for (AgentTaskItem currentAgentTaskItem : currentAgentTask.getItems()) {
			// Null items are skipped entirely and count neither as existing nor as deleted.
			if (currentAgentTaskItem == null) {
				continue;
			}
			EndpointServer endpointServer = currentAgentTaskItem.getEndpointServer();
			// A null endpoint server counts as deleted for every item, whether it is met before or
			// after two names are collected, and the same deleted server on several items is
			// counted each time.
			if (isDeleted(endpointServer)) {
				deletedServersCount++;
			}
			aggregateServer(exitingServersSet, serversNameList, endpointServer, serverDetails, serverDetailsNames);
		}
		
		// exist servers count determined by existing IDs
		int exitingServersCount = exitingServersSet.size();
		// Counts ids met only after the first two names were found, so this is effectively the
		// number of other servers beyond the two shown, plus deleted ones.
		int totalInvolvedServers = exitingServersCount + deletedServersCount;

		// With two names shown, a zero total leaves numberOfServers unset, so the client shows
		// only the two names.
		if (serversNameList.size() == 2) {
			if (totalInvolvedServers > 0) {
				cAgentTaskActivities.setNumberOfServers(totalInvolvedServers);
			}
		} else if (serversNameList.size() == 1) {
			if (deletedServersCount > 0) {
				cAgentTaskActivities.setAllOthersWereDeleted(true);
				cAgentTaskActivities.setNumberOfServers(deletedServersCount);
			}
		}
		
		// If no existing server was found at all, both strings fall back to the same fixed text.
		String serversDetails = serverDetails.toString();
		if (serversDetails.isEmpty()) {
			serversDetails = "Removed server(s)";
		}
		String serversNamesDetails = serverDetailsNames.toString();
		if (serversNamesDetails.isEmpty()) {
			serversNamesDetails = "Removed server(s)";
		}
		return new String[] { serversDetails, serversNamesDetails };
	}
	
	/**
	 * The method collects all information about servers related to the activity. <br>
	 * Since we don't want to fetch all servers' data we will collect all information differently.<br>
	 * 1. We will collect id's of servers for counting<br>
	 * 2. The first two existing servers will be collected with their name and description<br>
	 * @param exitingServersSet this set will collect the ids of the existing servers
	 * @param serversNameList used as a flag in order to determine if we need to collect the server names or not
	 * @param endpointServer the server we handle in the method
	 * @param serverDetails builder holding the descriptions of the first two existing servers
	 * @param serverNamesDetails builder holding the names of the two first existing servers
	 */
	private void aggregateServer(Set<Long> exitingServersSet, List<String> serversNameList,
			EndpointServer endpointServer, StringBuilder serverDetails, StringBuilder serverNamesDetails) {

		// While fewer than two names are collected, servers go to the name builders and their ids
		// are not counted; afterwards only ids are collected.
		if (serversNameList.size() < 2) {
			aggregateFirstTwoExistingServers(serversNameList, endpointServer, serverDetails, serverNamesDetails);
		} else {
			aggregateIdsOfExistingServers(exitingServersSet, endpointServer);
		}
	}

	/**
	 * Null servers are skipped here because deleted servers are counted separately by the caller.
	 */
	private void aggregateIdsOfExistingServers(Set<Long> existingServersSet, EndpointServer endpointServer) {
		// the servers ids will be collected for counting the servers
		if (endpointServer != null) {
			Long serverId = endpointServer.getId();
			existingServersSet.add(serverId);
		}
	}

	/**
	 * Deduplication uses the object description, not the id, so two servers sharing a description
	 * appear once.
	 */
	private void aggregateFirstTwoExistingServers(List<String> serversNameList, EndpointServer endpointServer,
			StringBuilder serverDetails, StringBuilder serverNamesDetails) {
		
		// data from servers will be collected here
		// we will collect the names and the descriptions
		String serverObjectDescription = getServerObjectDescription(endpointServer);
		String serverName = getServerName(endpointServer);
		// A deleted server never fills one of the two slots, so a later existing server can still
		// be shown.
		if (!isDeleted(endpointServer) && !serversNameList.contains(serverObjectDescription)) {
			// The separator goes before the second entry only, giving "first; second" in both
			// builders.
			if (serversNameList.size() == 1) {
				serverDetails.append("; ");
				serverNamesDetails.append("; ");
			}
			serversNameList.add(serverObjectDescription);
			serverDetails.append(serverObjectDescription);
			serverNamesDetails.append(serverName);
		}
	}
	
	/**
	 * Deletion is inferred only from a missing endpoint server reference on the item.
	 */
	private boolean isDeleted(EndpointServer endpointServer) {
		return endpointServer == null;
	}

	/**
	 * Checks the fixed actions first, then falls back in order to the tool display name, the
	 * agent, the task's command id and finally the generic message, so the first matching branch
	 * decides the name.
	 */
	private String getActionName(AgentTaskAction action, AgentTaskItem item, Agent agent,
			ToolVersionBo toolVersionBo) {
		String actionName;
		if (AgentTaskAction.INSTALL_VLINK.equals(action)) {
			actionName = Messages.message("gwtrpc_install_vlink");
		} else if (AgentTaskAction.UPGRADE_VLINK.equals(action)) {
			actionName = Messages.message("gwtrpc_upgrade_vlink");
		} else if (AgentTaskAction.RECONFIGURE_VLINK.equals(action)) {
			actionName = Messages.message("gwtrpc_reconfigure_vlink");
		} else if (AgentTaskAction.REMOVE_VLINK.equals(action)) {
			actionName = Messages.message("gwtrpc_remove_vlink");
		} else if (AgentTaskAction.UPGRADE_LOADER.equals(action)) {
			actionName = Messages.message("gwtrpc_upgrade_loader");
		} else if (AgentTaskAction.UPDATE_STATE.equals(action)) {
			actionName = Messages.message("gwtrpc_update_state");
		} else if (AgentTaskAction.REMOVE_SERVER.equals(action)) {
			actionName = Messages.message("gwtrpc_remove_server");
		} else if (AgentTaskAction.TAKEOVER.equals(action)) {
			actionName = Messages.message("gwtrpc_takeover_package");
		} else if (AgentTaskAction.RUN_AUTOMATION_TASK.equals(action)) {
			actionName = Messages.message("gwtrpc_run_automation_task");
		} else if (AgentTaskAction.NOTIFY_REBOOT.equals(action)) {
			actionName = Messages.message("gwtrpc_notify_reboot");
		} else if (AgentTaskAction.PRE_PATCHING_NOTIFICATION.equals(action)) {
			actionName = Messages.message("gwtrpc_prepatch_notification");
		} else if (AgentTaskAction.UPDATE_VAGENT_CONFIG_ID.equals(action)) {
			actionName = Messages.message("gwtrpc_update_service_name");
		} else if (AgentTaskAction.SET_GROUPS.equals(action)) {
			actionName = Messages.message("gwtrpc_set_groups");
		} else if (AgentTaskAction.INVOKE_RUNNABLE == action) {
			Backend backend = backendService.readById(item.getBackendId());
			String backendName = backend != null ? backend.getName() : "REMOVED";
			actionName = Messages.message("gwtrpc_run_backend_discovery", backendName);
		} else if (toolVersionBo != null && !Strings.isNullOrEmpty(toolVersionBo.getDisplayName())) {
			actionName = Messages.message("gwtrpc_action_to_agent", getLabel(action));
		} else if (agent != null) {
			actionName = getLabel(action);
		} else if (item.getTask().getCommandId() != null) {
			actionName = Messages.message("gwtrpc_run_command", item.getTask().getCommandId());
		} else {
			actionName = Messages.message("gwtrpc_action_to_agent", getLabel(action));
		}
		return actionName;
	}

	/**
	 * Sets one progress field per status row; a status appearing twice keeps the last counter, and
	 * statuses without a case leave the progress unchanged.
	 */
	private CAgentTaskProgress convertToCAgentTaskProgress(List<AgentTaskStatusCounter> agentTaskStatusCounterList) {
		
		CAgentTaskProgress cAgentTaskProgress = new CAgentTaskProgress();
		
		for (AgentTaskStatusCounter agentTaskStatusCounter : agentTaskStatusCounterList) {
			// The long counter is narrowed to int, so values above Integer.MAX_VALUE would wrap.
			int statusCounter = (int)agentTaskStatusCounter.getCounter();
			switch (agentTaskStatusCounter.getAgentTaskItemStatus()) {
			case CANCELLED:
				cAgentTaskProgress.setCanceledTasks(statusCounter);
				break;
			case DONE:
				cAgentTaskProgress.setCompletedTasks(statusCounter);
				break;
			case FAILED:
				cAgentTaskProgress.setFailedTasks(statusCounter);
				break;
			case QUEUED:
				cAgentTaskProgress.setInProgressTasks(statusCounter);
				break;
			case UNKNOWN:
				cAgentTaskProgress.setUnknownTasks(statusCounter);
				break;
			}
		}
		
		return cAgentTaskProgress;
	}

    @Override
    @Measure(logLevel = Measure.LogLevel.INFO)
    public List<CAgentTaskElement> getAgentTaskItems() {
    	// Returns the latest AGENT_TASK_ITEMS_COUNT items after the tool filter, without paging or
    	// scoping.
    	return collectAgentTasksElements(AGENT_TASK_ITEMS_COUNT);
    }

    private List<CAgentTaskElement> collectAgentTasksElements(int elementsCount) {
        List<String> toolNames = toolService.readNames();
        // Keeps items with no agent, or whose agent name is one of the known tool names; items for
        // agents missing from the tool list are dropped.
        List<AgentTaskItem> items = activityService.getAgentTaskItems(elementsCount).stream()
		        .filter(item -> (item.getItemAgent() == null || toolNames.contains(item.getItemAgent().getName())))
                .collect(Collectors.toList());
        return convertToAgentTaskElements(items);
    }

	/**
	 * The permitted-tool map is read once per call and looked up per item by its agent, so items
	 * whose agent has no permitted tool get a null tool entry.
	 */
	private List<CAgentTaskElement> convertToAgentTaskElements(List<AgentTaskItem> items) {
		List<CAgentTaskElement> result = new ArrayList<CAgentTaskElement>(items.size());
		Map<Agent, ToolVersionBo> agentToToolBo = toolVersionService.mapAllPermittedToolsByAgent();
		for (AgentTaskItem item : items) {
			ToolVersionBo toolVersionBo = agentToToolBo.get(item.getAgent());
			CAgentTaskElement element = convertSingleCagentTaskElement(item, toolVersionBo); 
			result.add(element);
		}
		return result;
	}
	
    /**
     * Returns a fixed placeholder for a missing server so the grid still shows a value.
     */
    private String getServerObjectDescription(EndpointServer vm) {
		if (vm != null) {
			return vm.getObjectDescription();
		}
		return "Removed endpoint";
	}
    
    private String getServerName(EndpointServer vm) {
		if (vm != null) {
			return vm.getName();
		}
		return "Removed endpoint";
	}
    
    
	/**
	 * Fills one item row. The task-dependent fields, including the action name, tool and package,
	 * are set only when the item has a task.
	 */
	private CAgentTaskElement convertSingleCagentTaskElement(AgentTaskItem item, ToolVersionBo toolVersionBo) {
		CAgentTaskElement element = new CAgentTaskElement();
		
		EndpointServer vm = item.getEndpointServer();
        String serverDescription = getServerObjectDescription(vm);
		String target = getVmDetailedName(vm);
		if (vm != null) {
		    // Turns a list string such as "[a, b]" into "a, b" by stripping the brackets; a null
		    // ip list leaves the ip null.
		    String multipleIpString =  (vm.getIps() == null)? null : vm.getIps().toString().replace("[", "").replace("]", ""); 
			element.setIp(multipleIpString);
		}
		element.setServerDescription(serverDescription);
		element.setServerName(getServerName(vm));
		element.setId(item.getId());
		
		AgentTask task = item.getTask();
		if (task != null) {
			Activity activity = task.getActivity();
			if (activity != null) {
				element.setTicketId(activity.getTicketId());
				AppUser appUser = activity.getCreateUser();
				if (appUser != null) {
					element.setInitiatedBy(appUser.getFullName());
				}
			}
			element.setJobId(task.getId());
			AgentTaskAction action = task.getAction();
			Agent agent = item.getItemAgent();
			// Uses getItemAgent here, whereas the task row conversion uses getAgent of the first
			// item.
			element.setName(getActionName(action, item, agent, toolVersionBo));
			// The tool and package name are set only when the agent has a name; a missing package
			// gives an empty package name.
			if (agent != null) {
				if (agent.getName() != null) {
					element.setTool(AgentConverter.toDto(agent, toolVersionBo != null ? toolVersionBo.getDisplayName() : ""));
					element.setPackageName(item.getAgentPackage() != null ? item.getAgentPackage().getName() : "");
				}
			}
		}
		
		element.setTarget(target);
		if (vm != null) {
			element.setTargetMachineId(vm.getMachineId());
		}
		element.setStatus(item.getStatus());
		element.setCreateDate(item.getCreateDate());
		element.setStartDate(item.getStartDate());
		element.setEndDate(item.getEndDate());
		element.setErrorData(item.getErrorData());
		
		return element;
	}

	/**
	 * Returns "description (name)" when the server has a name, just the description when it has
	 * none, and the removed placeholder for a missing server.
	 */
	private String getVmDetailedName(EndpointServer vm) {
		if (vm == null) {
			return getServerObjectDescription(null);
		}
		String name = vm.getObjectDescription();
		if (vm.getName() != null) {
			return name + " " +  makeInBrakets(vm.getName());
		} else {
			return name;
		}
	}

	private String makeInBrakets(String text) {
		return "(" + text + ")";
	}

	/**
	 * Humanizes an action constant by lowercasing it and capitalizing the first letter only.
	 * Example: UPDATE_STATE becomes "Update_state", keeping the underscore.
	 */
	private String getLabel(AgentTaskAction action) {
		String lowerName = action.toString().toLowerCase();
		return  Character.toUpperCase(lowerName.charAt(0)) + lowerName.substring(1);
	}

	@Override
	public CAdminMessage getCurrentAdminMessage() {
		AdminMessage currentMessage = adminMessagesService.getCurrentMessage();
		return convert(currentMessage);
	}

	@Override
	public CUser getCurrentUser() {
		// Converts the logged-in user with its roles, then appends a tool permission for every
		// agent returned by the agent service.
		AppUser user = authorizationService.readLoggedInUser();
		CUser cUser = userGwtConverter.convert(user, userGwtServiceTransactional.getUserRoles(user));
		Collection<Agent> agents = agentService.read();
		// An empty or null agent collection leaves the converter's permissions as they are.
		if (CollectionUtils.isNotEmpty(agents)) {
			cUser.getToolPermissions().addAll(AgentConverter.toCToolPermission(agents));
		}
		return cUser;
	}
		
    /**
     * Reads the server-side settings and converts them to the shared SystemSettings form.
     */
    @Override
    public SystemSettings getSettingProperties() {
		return CConvertor.serverToClientSettings(settingsService.getSProperties());
    }

    @Override
    public void saveSettingProperties(SystemSettings properties) throws GwtServerException {
        try {
            settingsService.saveSettingProperties(properties);
        } catch (IllegalArgumentException e) {
            throw new GwtServerException(e.getMessage());
        }
        // Reconfiguration uses the freshly stored settings, not the submitted object, so values
        // that were not submitted keep their stored state.
        if (this.isCoreServerPropertyChanged(properties)) {
        	settingsService.configureCoreServer(settingsService.getSProperties());        	
        }
        updateBranoviaThrottlingParams(properties);
        
        // The event is published only after both the core server and package updates have
        // completed.
        modelChangeInformer.modelChanged(new DefaultRefreshDetailsEvent(RefreshEventType.SETTINGS), 1);
    }
      
    /**
     * Copies each of three CPU-throttling settings, when present in the submitted map, into the
     * matching default property on every Branovia package. Keys absent from the map leave the
     * packages untouched.
     */
    private void updateBranoviaThrottlingParams(SystemSettings properties){
        Map<SettingsKeys, String> map = properties.map();

        if (map.containsKey(SettingsKeys.engageTotalCpuMachinePrecentage)){
            branoviaAgentPackageService.updatePropertyOnAllBranoviaPackages(
                    "DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERCENTAGE", map.get(SettingsKeys.engageTotalCpuMachinePrecentage));
        }
        if (map.containsKey(SettingsKeys.engageTotalCpuMachinePeriod)){
            branoviaAgentPackageService.updatePropertyOnAllBranoviaPackages(
                    "DEFAULT_ENGAGE_TOTAL_CPU_MACHINE_PERIOD", map.get(SettingsKeys.engageTotalCpuMachinePeriod));
        }
        if (map.containsKey(SettingsKeys.disengageTotalCpuMachinePeriod)){
            branoviaAgentPackageService.updatePropertyOnAllBranoviaPackages(
                    "DEFAULT_DISENGAGE_TOTAL_CPU_MACHINE_PERIOD", map.get(SettingsKeys.disengageTotalCpuMachinePeriod));
        }
    }
		
	/**
	 * Presence of any listed key in the submitted map counts as a change, even if the value equals
	 * the stored one.
	 */
	private boolean isCoreServerPropertyChanged(SystemSettings properties){
		Map<SettingsKeys, String> map = properties.map();
		return map.containsKey(SettingsKeys.vmsUpdateInterval) 
				|| map.containsKey(SettingsKeys.vmsDisconnectionTimeMinutes) 
				|| map.containsKey(SettingsKeys.csConcurrentOpsPerHost)
				|| map.containsKey(SettingsKeys.csConsumerSize) 
				|| map.containsKey(SettingsKeys.restoreStandaloneAgent) 
				|| map.containsKey(SettingsKeys.vhostConstraint) 
				|| map.containsKey(SettingsKeys.concurrentWebConnectionsConstraint)
				|| map.containsKey(SettingsKeys.connectorCommunication)
				|| map.containsKey(SettingsKeys.heavyLoadConstraint);
	}

    /**
     * Returns as soon as the work is queued, so failures during activity creation happen on a pool
     * thread and do not reach this caller as exceptions; only a rejected submission does.
     */
    @Override
    public void createActivity(final String ticketId, final CActivityCommand[] cCommands) throws BranoviaException, PermissionException, NeedCoreServerUrlException {
    	// The caller's SecurityContext is captured on the request thread and handed to the
    	// runnable, because Spring's context holder is thread-local by default and the pool thread
    	// would not otherwise carry the caller's identity.
    	final ActivitiesRunnable activitiesThreadPool = new ActivitiesRunnable(SecurityContextHolder.getContext(), settingsService, ticketId, cCommands, activityService, eventGenerator);
    	executor.execute(activitiesThreadPool);
		
    }
    /**
     * Shared code.
     */
    private void supplyCredentials(Long vmId, Long credentialsId) {
    	// Does nothing when either id is null. Credentials are set on the one server matched by id
    	// and the core server is told, but no refresh event is fired here; addStandaloneServer
    	// fires its own.
    	if (vmId != null && credentialsId != null) {
	    	List<EndpointServer> endpointServers = endpointServerService.updateCredentialsOnAll(new Filter(mongoStyleQueryUtil.in("id",vmId), new String[0]), credentialsId);
	        vControllerManager.informCoreServerAboutCredentials(endpointServers);
    	}
    }
    /**
     * Assigns the credentials to all servers matching the filter.
     */
    @Override
    public void supplyCredentialsForAssignAccountCommand(
			JSONQueryFilter queryFilter, Long credentialsId) {
    	// Passes true, so credentials are overwritten on every server matching the filter.
    	supplyCredentials(jsonQueryFilterUtil.toFilter(queryFilter), credentialsId, true);
	}
    /**
     * Assigns the credentials only to matching servers that have none.
     */
    @Override
    public void supplyCredentialsForActionCommand(JSONQueryFilter queryFilter,Long credentialsId) 		
    {
        // Passes false, so only matching servers without credentials are updated.
        supplyCredentials(jsonQueryFilterUtil.toFilter(queryFilter), credentialsId, false);
    }

    @Override
    public void clearCredentials(JSONQueryFilter queryFilter) {
        // Clears credentials on all servers matching the filter, then announces the changed ids
        // and informs the core server about the same servers.
        List<EndpointServer> updatedVms = endpointServerService.clearCredentials(jsonQueryFilterUtil.toFilter(queryFilter));
        EndpointServerRefreshDetailsEvent endpointServerRefreshDetailsEvent = new EndpointServerRefreshDetailsEvent();
        for (EndpointServer e : updatedVms) {
            endpointServerRefreshDetailsEvent.getChanged().add(e.getId());
        }

        modelChangeInformer.modelChanged(endpointServerRefreshDetailsEvent);
        vControllerManager.informCoreServerAboutCredentials(updatedVms);
    }

    @Override
	public List<CLogEntry> getLogEntries(MachineId machineId) {
		List<LogEntry> entries = logService.readAllByMachineId(machineId);
		List<CLogEntry> result = new ArrayList<CLogEntry>(entries.size());
		for (LogEntry entry : entries) {
			result.add(convert(entry));
		}
		return result;
	}



    /**
     * Refreshes clients with the ids of the servers actually updated before telling the core
     * server, so an empty result still fires an event with no ids.
     */
    private void supplyCredentials(Filter queryFilter, Long credentialsId, boolean supplyForAll) {
        List<EndpointServer> updatedVms = supplyForAll ? 
        endpointServerService.updateCredentialsOnAll(queryFilter, credentialsId) : endpointServerService.updateCredentialsOnAbsence(queryFilter, credentialsId);
        EndpointServerRefreshDetailsEvent endpointServerRefreshDetailsEvent = new EndpointServerRefreshDetailsEvent();
        for (EndpointServer e : updatedVms) {
        	endpointServerRefreshDetailsEvent.getChanged().add(e.getId());
        }
        
        modelChangeInformer.modelChanged(endpointServerRefreshDetailsEvent);
		vControllerManager.informCoreServerAboutCredentials(updatedVms);		
    }
	

	/**
	 * Agent task entries become CAgentTaskLogEntry with ref id, action, targets, ticket and tool;
	 * every other entry becomes a plain CLogEntry. The common fields are copied afterwards in both
	 * cases.
	 */
	private CLogEntry convert(LogEntry entry) {
		CLogEntry converted = null;

		if (entry instanceof AgentTaskLogEntry) {
			AgentTaskLogEntry atEntry = (AgentTaskLogEntry) entry;
			CAgentTaskLogEntry catEntry = new CAgentTaskLogEntry();

			catEntry.setRefId(atEntry.getRefId());
			catEntry.setAction(atEntry.getAction());
			catEntry.setRefId(atEntry.getRefId());
			catEntry.setTargets(atEntry.getTargets());
			catEntry.setTicketId(atEntry.getTicketId());

			Agent agent = atEntry.getAgent();
			if (agent != null) {
			    // Looks up the tool version per entry by agent name and version; when none is
			    // found the entry's tool is set to null rather than left out.
			    ToolVersionBo toolVersionBo = toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion());
			    Tool tool = null;
			    if(toolVersionBo != null) {
			        tool = AgentConverter.toDto(agent, toolVersionBo.getDisplayName());
			    }
				catEntry.setTool(tool);
			}
			converted = catEntry;
		} else {
			converted = new CLogEntry();
		}

		converted.setId(entry.getId());
		converted.setLevel(entry.getLevel());
		converted.setVmName(entry.getVmName());
		converted.setMachineId(entry.getMachineId());
		converted.setMessage(entry.getMessage());
		converted.setDetails(entry.getDetails());
		converted.setCreateDate(entry.getCreateDate());
		converted.setTimestamp(entry.getTimestamp());
		converted.setUser(entry.getUser());
		return converted;
	}

	@Override
	public UIStrategyType getUIStrategyType() {
		return UIStrategyType.USUAL_UI;
	}

	@Override
	public void saveScript(String name, String text, CLibrary cLibrary,
			String comment) {
		// The client library is reduced to its id and name before the script is saved.
		scriptService.saveScript(name, text, convert(cLibrary), comment); 
	}

	@Override
	public List<CLibrary> getAllLibraries() {
		List<Library> libraries = libraryService.getAll();
		return convertLibraries(libraries);
	}
	private List<CLibrary> convertLibraries(List<Library> libraries) {
		List<CLibrary> cLibraries = new ArrayList<CLibrary>(); 
		for (Library e : libraries) {
			cLibraries.add(convert(e));
		}
		return cLibraries;
	}
	
	private CLibrary convert(Library library) {
		CLibrary cLibrary = new CLibrary();
		cLibrary.setId(library.getId());
		cLibrary.setName(library.getName());
		return cLibrary;
	}
	/**
	 * Copies only id and name, so a library DTO acts as a reference to an existing library.
	 */
	private Library convert(CLibrary cLibrary) {
		Library library = new Library();
		library.setId(cLibrary.getId());
		library.setName(cLibrary.getName());
		return library;
	}

	@Override
	public void createCredentials(CCredentials cCredentials)
			throws PermissionException, BranoviaException {
		try {
			// Access denials become PermissionException and argument errors go through
			// throwIllegalArgumentException; the refresh event is sent only when creation
			// succeeded, since both paths throw.
			credentialsService.create(CConvertor.convert(cCredentials));
		} catch (AccessDeniedException e) {
			throw new PermissionException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throwIllegalArgumentException(e);
		}		
		modelChangeInformer.modelChanged(RefreshEventType.CREDENTIALS);		
	}
	
	@Override
	public void updateCredentials(CCredentials cCredentials)
			throws PermissionException,BranoviaException{
		try {
			// The change helper runs only after a successful update; unlike create, no CREDENTIALS
			// refresh event is published here.
			credentialsService.update(CConvertor.convert(cCredentials));
			credentialsChangeHelper.informOnCredentialsChange(cCredentials.getId());
		} catch (AccessDeniedException e) {
			throw new PermissionException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throwIllegalArgumentException(e);
		}
	}

	private void throwIllegalArgumentException(IllegalArgumentException e) throws
			BranoviaException {
		Class<? extends IllegalArgumentException> exceptionType = e.getClass();
		// The check matches the exact class only. A plain IllegalArgumentException is rethrown as
		// is, and any subclass is converted to BranoviaException carrying the same message, because
		// the variable name states the GWT client supports only the base type.
		boolean gwtClientSupportsExceptionType = IllegalArgumentException.class.equals(exceptionType);
		if (gwtClientSupportsExceptionType) {
			throw e;
		}
		// Callers cannot assume this method returns: it always throws, either the original
		// exception or an BranoviaException.
		throw new BranoviaException(e.getMessage());
	}

	@Override
	public void removeCredentials(Long id){	
		credentialsService.delete(id);
		credentialsChangeHelper.informOnCredentialsChange(id);
	}

	@Override
	public List<CCredentials> getAllCredentials() {
		return CConvertor.convertCredentials(credentialsService.read());
	}
	
    @Override
    public List<String> getAllPublicLinuxCredentialsNames() {
        return resolveCredentialsNames(PushAccountType.LINUX);
    }
    @Override
    public List<String> getAllPublicSolarisCredentialsNames() {
        return resolveCredentialsNames(PushAccountType.SOLARIS);
    }   
    @Override
    public List<String> getAllPublicWindowsCredentialsNames() {
        return resolveCredentialsNames(PushAccountType.WINDOWS);
    }
    @Override
    public List<String> getAllPublicAixCredentialsNames() {
        return resolveCredentialsNames(PushAccountType.AIX);
    }
    @Override
    public List<String> getAllPublicMacCredentialsNames() {
        return resolveCredentialsNames(PushAccountType.MAC);
    }
    @Override
    public List<String> getAllPublicAwsWindowsAdminCredentialsNames() {
        return resolveCredentialsNames(PushAccountType.AWS_WINDOWS_ADMIN);
    }
    
	/**
	 * Filters the public credentials by exact account type and returns their account names in
	 * service order; duplicate names are kept.
	 */
	List<String> resolveCredentialsNames(PushAccountType accountType) {
        List<String> names = new ArrayList<String>();
        for (Credentials credentials : credentialsService.readPublic()) {
            if (credentials.getAccountType() == accountType)
                names.add(credentials.getAccountName());
        }
        return names;
    }
	
    @Override
    public void terminateRunningByUserActivities() {
        // Termination runs in a transaction and the refresh event is published only after that
        // transaction block returns.
        txExec.execute(() -> vControllerWorker.terminateRunningByUserActivities());
        modelChangeInformer.modelChanged(RefreshEventType.ACTIVITY_TERMINATED);
    }
	
    @Override
    public void terminateAllActivities() throws PermissionException {
        txExec.execute(() -> vControllerWorker.terminateAllActivities());
        modelChangeInformer.modelChanged(RefreshEventType.ACTIVITY_TERMINATED);
    }
    
	@Override
	public List<CAgentService> getAgentPackages() {
	    // Every package and its installed server names are read and converted inside one read-only
	    // transaction.
	    return txExec.invokeReadOnly(() -> {
	        List<CAgentService> result = new ArrayList<>();
	        List<AgentPackage> packages = agentPackageService.read();

	        for (AgentPackage p : packages) {
	            // The names are read without security checks, so installation counts reflect all
	            // servers, not only those visible to the caller.
	            List<String> endpointServersNames = virtualInstallationService.readEndpointServerNamesByAgentPackageNotSecured(p);
	            result.add(convert(p, endpointServersNames, p.getOrchestrationScript()));
	        }

	        return result;
	    });
	}
	
	/**
	 * Non-copy conversion, which includes installation counts and names.
	 */
	private CAgentService convertAgentPackage(AgentPackage p){
		return convertAgentPackage(p, false);
	}
		
	/**
	 * A copy skips reading installations, leaving the DTO's installation count and installed
	 * server names unset.
	 */
	private CAgentService convertAgentPackage(AgentPackage agentPackage, boolean isCopyAction){
	    List<String> endpointServersNames = null;
		if(!isCopyAction){
		    endpointServersNames = virtualInstallationService.readEndpointServerNamesByAgentPackageNotSecured(agentPackage);
		}
		return convert(agentPackage, endpointServersNames, agentPackage.getOrchestrationScript());
	}

    @Override
    public void removeAgentPackages(CAgentService[] agentPackages) throws ElementNotFoundException, DeleteElementException {
        DefaultRefreshDetailsEvent details = new DefaultRefreshDetailsEvent(RefreshEventType.LIBRARY);
        for (CAgentService e : agentPackages) {
            agentPackageService.delete(e.getId(), true);
            details.getDeleted().add(e.getId());
        }
        modelChangeInformer.modelChanged(details, 1);
    }    
    
    /**
     * Builds the package DTO from base properties, typed properties, installation summary,
     * orchestration script, backend and health scripts.
     */
    private CAgentService convert(AgentPackage p, List<String> serverNames, OrchestrationScript orchestrationScript) {
        CAgentService cPackage = CConvertor.convertBaseProperties(p, toolVersionService);
        Map<String, CProperty> propMap = new HashMap<String, CProperty>();        
        for (AgentPackageProperty property : oldAgentPackageService.getProperties(p.getId())) {
            boolean custom = false;
            // A null custom flag is treated as not custom.
            if (property.getCustom() != null) {
                custom = property.getCustom();
            }
            String value = property.getValue();
            // Password properties are sent masked through CConvertor.getPasswordMock instead of
            // their stored value.
            if (oldAgentPackageService.isPassword(property)) {
                value = CConvertor.getPasswordMock(value);
            }
            CProperty cProperty = new CProperty(value, custom, convert(property.getType()));
            cProperty.setId(property.getId());
            // Properties are keyed by their key, so two properties with the same key leave only
            // the last one read.
            propMap.put(property.getKey(), cProperty);
        }
        cPackage.setProperties(propMap);
        // The installation count uses all names, while only the first ten are listed. Example:
        // twenty-five servers give installations 25 and ten names.
        if (CollectionUtils.isNotEmpty(serverNames)) {
            cPackage.setInstallations(serverNames.size());
            List<String> someVms = new ArrayList<String>();
            final int countToShow = Math.min(10, serverNames.size());
            for (int i = 0; i < countToShow; i++) {
                someVms.add(serverNames.get(i));
            }
            cPackage.setInstalledVms(someVms.toArray(new String[0]));
        }
        if (orchestrationScript != null) {
        	COrchestrationScript cScript = new COrchestrationScript();
        	cScript.setFileName(orchestrationScript.getFileName());
        	cScript.setId(orchestrationScript.getId());
        	cPackage.setOrchestrationScript(cScript);
        }
        if (p.getBackend() != null && p.getBackend().getId() != null) {
        	 cPackage.setBackendId(p.getBackend().getId());
        }
        
        cPackage.setBackendPolicyGroup(p.getBackendPolicyGroup());
        // Every attached health script is reported as enabled, since only enabled scripts are
        // stored by saveRelatedHealthScripts.
        if (!p.getAgentPackageHealthTestScripts().isEmpty()) {
        	for (AgentPackageHealthScript packageHealthScript : p.getAgentPackageHealthTestScripts()) {
        		CPackageHealthTestScript script = new CPackageHealthTestScript();
        		script.setEnabled(true);
        		script.setTestInterval(packageHealthScript.getHealthTestScriptInterval());
        		script.setHealthTestStartDelayInSecs(packageHealthScript.getHealthScriptStartDelay());
        		script = fillFromScriptModel(script, packageHealthScript.getHealthTestScript());
        		cPackage.addHealthTestScripts(script);
        	}
        }
        return cPackage;
    }

    @Override
    public void saveAgentPackage(List<CAgentService> cPackages) throws NameBusyException {
        DefaultRefreshDetailsEvent details = new DefaultRefreshDetailsEvent(RefreshEventType.LIBRARY);
        for (CAgentService cPackage : cPackages) {
            AgentPackage aPackage = convertCAgentPackageToAgentPackage(cPackage);
            // The service receives the uuid and run files alongside the converted package, so
            // uploaded files are tied to the package by that uuid.
            AgentPackage savedAgentPackage = oldAgentPackageService.savePackageAndCopyProperties(cPackage.getUuid(),
                    cPackage.getRunFiles(), aPackage.getAgent(), aPackage);

            // Uses the saved package so the attachments reference its stored id, which matters for
            // new packages whose DTO had none.
            saveRelatedHealthScripts(cPackage.getHealthTestScripts(), savedAgentPackage);
            details.getChanged().add(savedAgentPackage.getId());
        }
        modelChangeInformer.modelChanged(details, 1);
    }

    /**
     * Converts a client package back to an entity, resolving the orchestration script and backend
     * by id from their services.
     */
    private AgentPackage convertCAgentPackageToAgentPackage(CAgentService cPackage) {
        AgentPackage aPackage = new AgentPackage();
        aPackage.setId(cPackage.getId());
        aPackage.setName(cPackage.getName());
        // The entity type is chosen by the client enum's constant name, so both enums must share
        // constant names or valueOf throws IllegalArgumentException.
        aPackage.setType(AgentPackage.Type.valueOf(cPackage.getType().name()));
        aPackage.setRevision(cPackage.getRevision());
        aPackage.setCustomConfigType(cPackage.getCustomConfigType());
        aPackage.setComment(cPackage.getComment());
        if (cPackage.getBackendId() != null) {
            // The backend entity is loaded through the VM service using the backend id.
            aPackage.setBackend(vmService.getVm(cPackage.getBackendId()));
        }
        aPackage.setBackendPolicyGroup(cPackage.getBackendPolicyGroup());
        aPackage.setOrchestrationDelayInSecs(cPackage.getOrchestrationDelayInSecs());
        aPackage.setOrchestrationDescription(cPackage.getOrchestrationDescription());
        if (cPackage.getOrchestrationScript() != null) {
        	OrchestrationScript os = orchestrationScriptService.read(cPackage.getOrchestrationScript().getId());
        	aPackage.setOrchestrationScript(os);
        }
        if (cPackage.getAgent() != null) {
            aPackage.setAgent(toModel(cPackage.getAgent()));
        }
        List<AgentPackageProperty> properties = new ArrayList<AgentPackageProperty>();
        // Each property keeps its client id, so existing properties can be matched on save; a null
        // type leaves the stored type unset.
        for (Map.Entry<String, CProperty> entry : cPackage.getProperties().entrySet()) {
        	AgentPackageProperty property = new AgentPackageProperty();
        	property.setId(entry.getValue().getId());
        	property.setKey(entry.getKey());
        	CProperty value = entry.getValue();
        	property.setValue(value.getValue());
        	property.setCustom(value.isCustom());
        	CVariableType type = value.getType();
        	if (type != null) {        	    
        	    property.setType(type.name());
        	}
        	properties.add(property);
        }
        aPackage.setProperties(properties);
        return aPackage;
    }

    /**
     * Replaces a package's health-script attachments with its enabled scripts. A null or empty
     * list leaves existing attachments unchanged, while a non-empty list whose scripts are all
     * disabled attaches an empty list.
     */
    private void saveRelatedHealthScripts(List<CPackageHealthTestScript> healthTestScripts,
            AgentPackage savedAgentPackage) {
        if (CollectionUtils.isNotEmpty(healthTestScripts)) {
            List<AgentPackageHealthScript> updatedAgentPackageHealthScripts = new ArrayList<AgentPackageHealthScript>();
            for (CPackageHealthTestScript dto : healthTestScripts) {
                // only enabled scripts stay attached to the package
                if (dto.isEnabled()) {
                    AgentPackageHealthScript currentAgentPackageHealthScript = new AgentPackageHealthScript();
                    currentAgentPackageHealthScript.setId(dto.getId());
                    currentAgentPackageHealthScript.setHealthTestScript(healthTestScriptService.get(dto.getHealthTestScriptId()));
                    currentAgentPackageHealthScript.setAgentPackage(savedAgentPackage);
                    currentAgentPackageHealthScript.setHealthTestScriptInterval(dto.getTestInterval());
                    currentAgentPackageHealthScript.setHealthScriptStartDelay(dto.getHealthTestStartDelayInSecs());
                    updatedAgentPackageHealthScripts.add(currentAgentPackageHealthScript);
                }
            }
            // Called once per package with the full enabled list, after the loop has built it.
            oldAgentPackageService.attachHealthScriptsToAgentPackage(savedAgentPackage.getId(),
                    updatedAgentPackageHealthScripts);
        }
    }
        
	@Override
	public void submitError(String to, String description, String comment) throws SendMailException {
		mailService.sendMail(to, description, comment);
	}

    @Override
    public <T> CTableConfiguration<T> getTableConfig(ClientTable clientTable) {
        // Returns null when the current user has no stored configuration for that table.
        return txExec.invokeReadOnly(() -> convert(tableConfigurationService.readForCurrentUser(clientTable)));
    }    
	@Override
	public <T> void updateTableConfig(CTableConfiguration<T> tableConfig) {
		List<ColumnConfiguration> columns = convertConfigs(tableConfig.getColumnConfigurations());
		// A JPA system failure is logged and swallowed, so the client gets a normal return even
		// when nothing was stored.
		try {
		    tableConfigurationService.createOrUpdateForCurrentUser(tableConfig.getClientTable(), tableConfig.getPageSize(), columns.toArray(new ColumnConfiguration[0]));
		} catch(JpaSystemException ex) {
		    log.warn(String.format("Failed to create/update configuration table %s", tableConfig.getClientTable()), ex);
		}
	}


    /**
     * Converts the stored configuration and its column set to the client form; the list order
     * follows the set's iteration order.
     */
    private <T> CTableConfiguration<T> convert(TableConfiguration tableConfig) {
        if (tableConfig == null) {
            return null;
        }
        CTableConfiguration<T> cTableConfig = new CTableConfiguration<T>();
        cTableConfig.setPageSize(tableConfig.getPageSize());
        cTableConfig.setClientTable(tableConfig.getClientTable());
         
        cTableConfig.setColumnConfigurations(convertConfigsDto(tableConfig.getColumnConfigurations()));
        return cTableConfig;
    }
   
   /**
    * Converts each stored column configuration to its DTO, keeping key, state, position, width,
    * filters and matchers.
    */
   private <T> List<ColumnConfigurationDto<T>> convertConfigsDto(Set<ColumnConfiguration> columnConfigList) {
       List<ColumnConfigurationDto<T>> res = new ArrayList<ColumnConfigurationDto<T>>();
       for (ColumnConfiguration e : columnConfigList) {
           res.add(convert(e));
       }
       return res;
   }


   /**
    * Converts the client's column list back to entities in the same order.
    */
   private <T> List<ColumnConfiguration> convertConfigs(List<ColumnConfigurationDto<T>> columnConfigList) {
        List<ColumnConfiguration> res = new ArrayList<ColumnConfiguration>();
        for (ColumnConfigurationDto<T> e : columnConfigList) {
            res.add(convert(e));
        }
        return res;
    }

    private <T> ColumnConfigurationDto<T> convert(ColumnConfiguration columnConfig) {
        return new ColumnConfigurationDto<T>(columnConfig.getKey(), columnConfig.getState(), columnConfig.getPosition(),
                columnConfig.getWidth(), columnConfig.getFilterString(), columnConfig.getFilterValues(),
                columnConfig.getSingleValueMatcher(), columnConfig.getMultiValueMatcher());
    }

    /**
     * The matchers are set after construction because the constructor takes only the other six
     * fields.
     */
    private <T> ColumnConfiguration convert(ColumnConfigurationDto<T> columnConfig) {
        ColumnConfiguration columnConfiguration = new ColumnConfiguration(columnConfig.getKey(), columnConfig.getState(),
                columnConfig.getPosition(), columnConfig.getWidth(), columnConfig.getFilterString(),
                columnConfig.getFilterValues());
        columnConfiguration.setSingleValueMatcher(columnConfig.getSingleValueMatcher());
        columnConfiguration.setMultiValueMatcher(columnConfig.getMultiValueMatcher());
        return columnConfiguration;
    }
	
	@Override
	public List<CPropertyFile> getPropertyFiles(Long packageId, String uuid) {
		List<PropertyFile> files;
		// A package id takes precedence; the uuid is used only for packages not yet saved. A null
		// file list yields an empty result.
		if (packageId != null) {
		    files = oldAgentPackageService.getPropertyFiles(packageId);
		} else {
		    files = oldAgentPackageService.getPropertyFiles(uuid);
		}
		List<CPropertyFile> result = new ArrayList<CPropertyFile>();
		if (files != null) {
			for (PropertyFile file : files) {
				result.add(convert(file));
			}
		}
		return result;
	}
	
	@Override
	public void removePropertyFile(Long fileId) {
	    oldAgentPackageService.removePropertyFile(fileId);
	}

	private CPropertyFile convert(PropertyFile file) {
		CPropertyFile pFile = new CPropertyFile();
		pFile.setId(file.getId());
		pFile.setName(file.getName());
		pFile.setRun(file.getRun());
		return pFile;
	}

    @Override
    public String getAppVersion() {
        return manifestUtils.getAppVersion();
    }

	@Override
	public List<CTag> getBranoviaTags() {
		// Returns only tags whose source is Branovia, copied into a new list.
		return new ArrayList<CTag>(CConvertor.convertTags(tagReaderService.readBySource(TagSource.BRANOVIA)));
	}

	
	@Override
	public void saveTag(CTag tag) throws NameBusyException,	TooLongStringException {
		try {
			// A tag without a color gets the service default before creation.
			final TagColor tagColor = (tag.getTagColor() == null) ? TagService.TAG_COLOR_DEFAULT : tag.getTagColor();
			tagService.create(tag.getName(), tagColor, TagSource.BRANOVIA);
		} catch (IllegalArgumentException e) {
			throw new TooLongStringException();
		} catch (EntityExistsException e) {
			throw new NameBusyException();
		}
	}

    @Override
    public void updateVmsTags(JSONQueryFilter filterQuery, Long[] idsToAdd, Long[] idsToRemove) {
        endpointServerGwtService.updateVmsTags(filterQuery, idsToAdd, idsToRemove);
    }

	
	@Override
	public void updateTag(CTag tag) {
		tagService.updateColor(tag.getId(), tag.getTagColor());
	}

	@Override
	public String removeTag(CTag cTag, boolean force) throws GwtServerException {
	    Tag tag = convert(cTag);
	    // A tag referenced by name in any saved filter cannot be removed, regardless of the force
	    // flag.
	    if (savedFilterService.existsWithTagNameInFilter(tag.getName())) {
            throw new GwtServerException(Messages.message("tag.used.in.smart.group.error"));
        }
		return tagService.delete(tag, force);
	}

	private Tag convert(CTag cTag) {
		if (cTag == null) {
			return null;
		}
		Tag tag = new Tag();
		tag.setId(cTag.getId());
		tag.setName(cTag.getName());
		tag.setColor(cTag.getTagColor());
		tag.setSource(cTag.getSource());
		return tag;
	}

	@Override
	public void removeConnector(JSONQueryFilter filterQuery) throws PermissionException {
		branoviaDeploymentService.removeConnectors(jsonQueryFilterUtil.toFilter(filterQuery));
		eventGenerator.modelChanged(RefreshEventType.ACTIVITY_CREATED);		
	}

	@Override
	public void queryFiles(Long vmId, Tool tool, Long packageId) {
		EndpointServer vm = null;
		if (tool != null) {
			EndpointVagent installation = getAgentInstallation(vmId,tool);
			if (installation != null) {
				vm = installation.getEndpointServer();
			}	
		} else {
			vm = vmService.getVm(vmId);
		}
		if (vm != null) {
			targetFilesService.queryFiles(vm,AgentConverter.toModel(tool));
		}
	}

	@Override
	public void queryFile(Long vmId, Tool tool, Long packageId, String[] path, boolean recursiveDownload) {
		EndpointServer endpointServer = null;
		if (tool != null) {
			EndpointVagent installation = getAgentInstallation(vmId,tool);
			if (installation != null) {
				endpointServer = installation.getEndpointServer();
			}	
		} else {
			endpointServer = vmService.getVm(vmId);
		}
		if (endpointServer != null) {
			targetFilesService.queryFile(endpointServer,AgentConverter.toModel(tool),path,recursiveDownload);
		}
	}

    @Override
    public void queryConnectorDataPackage(Long endpointId) throws ServersideWrapperException {        
        targetFilesService.requestConnectorDataPackage(endpointId);
    }
	
	@Override
	public CFiles getFiles(Long vmId, Tool tool, Long packageId) {
		EndpointServer endpointServer = null;
		if (tool != null) {
			EndpointVagent installation = getAgentInstallation(vmId,tool);
			if (installation != null) {
				endpointServer = installation.getEndpointServer();
			}	
		} else {
			endpointServer = vmService.getVm(vmId);
		}
		if (endpointServer != null) {
			return targetFilesService.getFilesListIfAvailable(endpointServer,AgentConverter.toModel(tool));
		} else {
			return null;
		}
	}

	@Override
	public Map<Tool,FilesStatus> getFilesStatus(Long vmId) {
		Map<Tool,FilesStatus> result = new HashMap<Tool,FilesStatus>();
		List<EndpointVagent> installations = vmService.getAgentInstallations(vmId);
		for (EndpointVagent installation : installations) {
			Agent modelAgent = installation.getAgent();
			FilesStatus status = targetFilesService.getFilesListTaskStatus(installation.getEndpointServer(), modelAgent );
            if (status != null) {
                ToolVersionBo toolVersionBo = toolVersionService.readByNameAndVersion(modelAgent.getName(), modelAgent.getVersion());
                String displayName = toolVersionBo != null ? toolVersionBo.getDisplayName() : "";
                result.put(AgentConverter.toDto(modelAgent, displayName), status);
            }
		}
		return result;
	}

	@Override
	public FilesStatus getLogFilesStatus(Long vmId) {
	    FilesStatus result = null;
	    EndpointServer vm = vmService.getVm(vmId);
	    if (vm != null) {
	        result = targetFilesService.getFilesListTaskStatus(vm, null);
	    }
	    return result;
	}

	@Override
	public List<CAgentService> getAllBranoviaPackages() {
		// Converts each package through the non-copy path, so every Branovia package also gets its
		// installation count and names.
		return FluentIterable.from(branoviaAgentPackageService.readAll())
				.transform(new Function<AgentPackage, CAgentService>() {
					@Override
					@Nullable
					public CAgentService apply(@Nullable AgentPackage input) {
						// The copy flag is false, so installation names are read for every Branovia
						// package.
						return convertAgentPackage(input);
					}
				}).copyInto(new ArrayList<CAgentService>());
	}
	
	@Override
	protected void doUnexpectedFailure(Throwable e) {
		// Once headers are committed nothing can be written back, so the failure is logged locally
		// instead.
		boolean responseAlreadyCommitted = getThreadLocalResponse().isCommitted();
		if (responseAlreadyCommitted) {
			locallyLogUnexpectedFailure(e);
			return;
		}

		// The reset clears any partial output so the error body is the only content.
		resetResponseForWritingAnError(e);

		ServletContext servletContext = getServletContext();
		// Only an AccessDeniedException as the direct cause becomes a 403; other failures use
		// GWT's generic unexpected-failure response.
		if (e.getCause() instanceof AccessDeniedException) {
			write403ForbiddenToClient(servletContext, e.getCause().getMessage());
		} else {
			RPCServletUtils.writeResponseForUnexpectedFailure(servletContext, this.getThreadLocalResponse(), e);
		}
	}

	private void locallyLogUnexpectedFailure(Throwable e) {
		if (e == null) {
			log.error("Unexpected failure, but no Throwable was provided.");
		} else if (e instanceof IOException) {
			log.warn("Unexpected {} in GWT service, client may have disconnected: {}", e.getClass().getSimpleName(), e.getMessage());
		} else {
			log.error("Unexpected failure in GWT service", e);
		}
	}

	private void resetResponseForWritingAnError(Throwable e) {
		try {
			getThreadLocalResponse().reset();
		} catch (IllegalStateException ex) {
			// reset throws IllegalStateException when the response is already committed; the
			// original failure is wrapped so it is not lost.
			throw new UnexpectedGwtServiceFailureFollowedByResponseResetException(e);
		}
	}

	/**
	 * Writes a plain-text 403 with the denial message, or the localized access-denied text when
	 * the message is null or empty.
	 */
	private void write403ForbiddenToClient(ServletContext servletContext, String errorMessage) {
		try {
			getThreadLocalResponse().setContentType("text/plain");
			getThreadLocalResponse().setStatus(403);
			try {
				ServletOutputStream outputStream = getThreadLocalResponse().getOutputStream();
				String message = errorMessage;
				if (Strings.isNullOrEmpty(errorMessage)) {
					message = Messages.message("gwtrpc_access_denied_error");
				}
				// Encodes the message as UTF-8 bytes on the output stream.
				outputStream.write(message.getBytes(StandardCharsets.UTF_8));
			} catch (IllegalStateException stateException) {
				// thrown by getOutputStream() when the output stream is not available, use the Writer instead
				getThreadLocalResponse().getWriter().write(Messages.message("gwtrpc_access_denied_error"));
			}
		} catch (IOException ex) {
			// Any IO error while writing the 403 is recorded in the servlet context log and not
			// rethrown.
			servletContext.log("respondWithUnexpectedFailure failed while sending the previous failure to the client", ex);
		}
	}

	@Override
	public CLogPortion getManagerLog(long startByte) throws CantReadLogException{
		try {
			return convert(logService.readManagerLog(startByte));
		} catch (IOException e) {
			throw new CantReadLogException(e.getMessage());
		}
	}
	
	/**
	 * A null portion stays null; otherwise positions, size, paging flags and text are copied.
	 */
	private CLogPortion convert(LogPortion portion) {
		CLogPortion result = null;
		if (portion != null) {
			result = new CLogPortion(portion.getStartPosition(), portion.getEndPosition(), portion.getPortionSize(),
					portion.hasNext(), portion.hasPrev(), portion.getLog());
		}
		return result;
	}

	@Override
	public String prepareLogPackage() {
		// The manifest stream is closed by try-with-resources once the file list is built.
		try (InputStream manifestStream = manifestUtils.getManifestInputStream()) {
			// Index zero of the returned array is passed as the files to archive and index one as
			// the second file list the archive service takes.
			List[] filesToArchive = esService.getFilesToArchive(false, manifestStream, null);
			return filesArchiveService.
			archiveFiles(filesToArchive[0], false, 
					filesToArchive[1],/*nameProperty*/ "JetPatch-logs").getName();

		} catch (IOException e) {
			// Failure is logged and null is returned, so the client gets no archive name.
			log.error("Failed preparing log packages", e);
			return null;
		}
	}

	@Override
	public void createSmartGroup(CSmartGroup group) throws NameBusyException {
		savedFilterGwtService.create(group);
		modelChangeInformer.modelChanged(RefreshEventType.SMART_GROUPS);
	}

	@Override
	public void deleteSmartGroup(long id) throws ElementNotFoundException, PermissionException, CantDeleteException {
		savedFilterGwtService.delete(getSavedFilter(id));
		modelChangeInformer.modelChanged(RefreshEventType.SMART_GROUPS, 1);
	}

	/**
	 * Throws ElementNotFoundException when no saved filter has this id.
	 */
	private SavedFilter getSavedFilter(long id) throws ElementNotFoundException {
		SavedFilter savedFilter = savedFilterService.readByIdNotSecured(id);
		if (savedFilter == null) {
			throw new ElementNotFoundException();
		}
		return savedFilter;
	}

	@Override
	public List<CSmartGroup> getAllSmartGroups() {
		return savedFilterGwtService.readSavedFilters();
	}

	@Override
	public List<String> getAllSmartGroupsNamesForAccountRules() {	
		return savedFilterGwtService.readAllGlobalSavedFiltersNames();
	}

	@Override
	public void renameSmartGroup(long id, String newName) throws ElementNotFoundException, PermissionException, NameBusyException {
		savedFilterGwtService.rename(getSavedFilter(id), newName);
		modelChangeInformer.modelChanged(RefreshEventType.SMART_GROUPS, 1);
		modelChangeInformer.modelChanged(RefreshEventType.POLICY_RULE, 1);
	}

	@Override
	public ServerPageResult<CVm> getVmsData(PageQuery<CVm> pageQuery) {
		if (log.isDebugEnabled()) {
			log.debug("getVmsData method was invoked, request id is {}, query is {}", pageQuery.getRequestQueryId(), pageQuery.getJsonQueryFilter());
		}

		ServerPageResult<CVm> pageResult;
		try {
			pageResult = endpointServerGwtService.getPageResult(pageQuery);
		} catch (RuntimeException e) {
			log.error("Exception was thrown", e);
			// A RuntimeException whose message contains "unsupported search field:", compared in
			// lower case, reaches the client as HTTP 500 with that message; any other is logged
			// and rethrown unchanged.
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("unsupported search field:")) {
				throw new StatusCodeException(500, e.getMessage());
			}
			throw e;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("getVmsData method returned value, request id is {} total size is {}", pageQuery.getRequestQueryId(), pageResult.getTotalCount());
		}
		
		return pageResult;
	}	

	@Override
	public void refreshServers(JSONQueryFilter filterQuery) throws PermissionException, BranoviaException {
		activityService.createActivity(new ActivityCommand(
		        jsonQueryFilterUtil.toFilter(filterQuery),
				AgentTaskAction.UPDATE_STATE));
		eventGenerator.modelChanged(RefreshEventType.ACTIVITY_CREATED);

	}

	@Override
	public void removeServers(JSONQueryFilter filterQuery)
	        throws PermissionException, BranoviaException {
	    activityService.createActivity(new ActivityCommand(jsonQueryFilterUtil.toFilter(filterQuery), AgentTaskAction.REMOVE_SERVER));
	    eventGenerator.modelChanged(RefreshEventType.ACTIVITY_CREATED);
	}
	
	@Override
	public ConnectionStatus sendTestSnmpTrap(SystemSettings properties) throws BranoviaException, BadSNMPPropertiesException{
			return snmpManager.testSnmp(properties);
	}

	@Override
	public ConnectionStatus testSyslog(String ip, Integer port) {
        return syslogManager.testSyslog(ip, port);
	}

	@Override
	public ConnectionStatus testEmail(String email) {
		return emailAlertsManager.testEmail(email);
	}

	@Override
	public List<CPackageHealthTestScript> getPackageHealthTestScripts(
			CAgentService cAgentService) throws ServersideWrapperException {			
		// Builds the merged script list, sorts it and also stores it on the given package DTO, so
		// the argument is changed as a side effect.
		List<CPackageHealthTestScript> scriptsSortedList = createScriptsList(cAgentService);
		sortScriptsandConnectToPackage(cAgentService,scriptsSortedList);
		return scriptsSortedList;
	}

	/**
	 * Merges attached scripts with the agent's other scripts, keyed by health script id.
	 */
	private List<CPackageHealthTestScript> createScriptsList(CAgentService cAgentService) {
		// The TreeMap orders entries by script id and lets attached scripts win. Example: a
		// package with script 7 attached and an agent offering scripts 3 and 7 yields script 3 as
		// a new entry with interval ten and script 7 as the enabled attached entry.
		Map<Long,CPackageHealthTestScript> scriptsByScriptId = new TreeMap<Long,CPackageHealthTestScript>();
		addRelatedHealthTestScripts(scriptsByScriptId, cAgentService);
		// Without an agent only the attached scripts are returned.
		if (cAgentService.getAgent() != null) {
			addNonRelatedHealthTestScripts(scriptsByScriptId, cAgentService.getAgent());
		}			
		List<CPackageHealthTestScript> scriptsSortedList = new ArrayList<CPackageHealthTestScript>(scriptsByScriptId.values());
		return scriptsSortedList;
	}
	
	private void addNonRelatedHealthTestScripts(Map<Long,CPackageHealthTestScript> scripts, CVAgent cVagent) {
		List<HealthScript> healthTestScripts = getHealthTestByAgent(cVagent);	
		for (HealthScript healthTestScript: healthTestScripts) {
			// Scripts already attached keep their package settings; only missing ones are added,
			// with interval ten and without setting enabled.
			if (scripts.get(healthTestScript.getId()) == null) {
				final CPackageHealthTestScript script = fillFromScriptModel(new CPackageHealthTestScript(), healthTestScript);
				script.setTestInterval(10);
				addToMapByScriptId(scripts, script);
			}
		}
		

	}

	private List<HealthScript> getHealthTestByAgent(CVAgent cVagent) {
		Agent agent = new Agent();
		agent.setName(cVagent.getName());
		agent.setVersion(cVagent.getVersion());
		return healthTestScriptService.findHealthTestScriptsForSpecifiedAgent(agent);
	}

	private void addRelatedHealthTestScripts(Map<Long,CPackageHealthTestScript> scripts, CAgentService cAgentService) {
		if (cAgentService.getId() == null) {
			return; // a new package has no attached scripts
		}

		// Read without security checks; a missing package adds nothing.
		AgentPackage agentPackage = agentPackageService.readNotSecured(cAgentService.getId());
		if (agentPackage != null) {
			List<AgentPackageHealthScript> agentPackageHealthTestScripts = agentPackage
					.getAgentPackageHealthTestScripts();

			for (AgentPackageHealthScript agentPackageHealthTestScript : agentPackageHealthTestScripts) {
				final CPackageHealthTestScript script = new CPackageHealthTestScript();
				script.setId(agentPackageHealthTestScript.getId());
				script.setEnabled(true);
				int interval = agentPackageHealthTestScript.getHealthTestScriptInterval();
				// A stored interval of zero is shown as ten.
				if (interval == 0) {
					interval = 10;
				}
				script.setTestInterval(interval);
				script.setHealthTestStartDelayInSecs(agentPackageHealthTestScript.getHealthScriptStartDelay());
				fillFromScriptModel(script, agentPackageHealthTestScript.getHealthTestScript());
				addToMapByScriptId(scripts, script);				
			}				
		}
	}

	/**
	 * Fills the script id, name and OS, always sets AUDIT as log level, and returns the same
	 * object for chaining.
	 */
	private CPackageHealthTestScript fillFromScriptModel(
			final CPackageHealthTestScript script, HealthScript healthTestScript) {
		script.setHealthTestScriptId(healthTestScript.getId());
		script.setName(healthTestScript.getName());
		script.setOs(healthTestScript.getOs());
		script.setLogLevel(LogLevel.AUDIT);
		return script;
	}

	/**
	 * Keyed by health script id, so a later put with the same id replaces the earlier one.
	 */
	private void addToMapByScriptId(Map<Long, CPackageHealthTestScript> scripts, final CPackageHealthTestScript script) {
		scripts.put(script.getHealthTestScriptId(), script);
	}

	private void sortScriptsandConnectToPackage(CAgentService cAgentService,
			List<CPackageHealthTestScript> scriptsSortedList) {
		// Uses the DTO's natural ordering, which replaces the id order produced by the TreeMap.
		Collections.sort(scriptsSortedList);
		cAgentService.setHealthTestScripts(scriptsSortedList);
	}

	@Override
	public List<CHealthTestScript> getHealthTestScripts() throws ServersideWrapperException {
		// Reads every package, including installed server names, only to map package ids to their
		// agents.
		List<CAgentService> agentPackages = getAgentPackages();			
		Map<Long,CAgentService> agentMap = convertAgentsListToMap(agentPackages);
		List<HealthScript> healthTestScripts = healthTestScriptService.getAllHealthTestScripts();		
		List<CHealthTestScript> scripts = new ArrayList<CHealthTestScript>();
		
		for (HealthScript currentHealthTestScript : healthTestScripts) {
			CHealthTestScript script = new CHealthTestScript();
			script.setId(currentHealthTestScript.getId());
			script.setScriptName(currentHealthTestScript.getName());
			script.setOs(currentHealthTestScript.getOs());
			Agent agent = currentHealthTestScript.getAgent();
			// The tool display name comes from the tool version matching the script's agent name
			// and version.
			String displayName = toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion()).getDisplayName();
			script.setTool(AgentConverter.toDto(agent, displayName));
			// Related agents are found through the package map; links to packages missing from the
			// map are skipped.
			script.setRelatedAgentPackages(getCVAgents(currentHealthTestScript.getAgentPackageHealthScripts(), agentMap));
			script.setComment(currentHealthTestScript.getComment());
			script.setCreationDate(currentHealthTestScript.getUpdateDate());
			script.setCreator(currentHealthTestScript.getUser().getUsername());
			
			scripts.add(script);
		}		
		return scripts;
	}

	private Map<Long, CAgentService> convertAgentsListToMap(List<CAgentService> agentPackages) {
		Map<Long, CAgentService> agentsMap = new HashMap<Long, CAgentService>();
		for (CAgentService agentPackage : agentPackages) {
			agentsMap.put(agentPackage.getId(), agentPackage);
		}
		return agentsMap;
	}

	private List<CVAgent> getCVAgents(List<AgentPackageHealthScript> agentPackageHealthScripts, Map<Long,CAgentService> agentMap) {
		List<CVAgent> cvAgents = new ArrayList<CVAgent>();
		for (AgentPackageHealthScript agentPackageHealthScript : agentPackageHealthScripts) {
			// Looks up the linked package's DTO by id; each found link adds that package's agent,
			// so two links to packages of the same agent add it twice.
			CAgentService agentPackage = agentMap.get(agentPackageHealthScript.getAgentPackage().getId());			
			if (agentPackage != null) {
				cvAgents.add(agentPackage.getAgent());
			}			
		}
		return cvAgents;
	}

	@Override
	public void removeHealthTestScript(CHealthTestScript cHealthTestScript) throws ServersideWrapperException {		
		HealthScript sourceHealthTestScript = healthTestScriptService.get(cHealthTestScript.getId());
		if (sourceHealthTestScript == null) {
			String msg = String.format("Health test script '%s' does not exist.",cHealthTestScript.getScriptName());
			throw new IllegalArgumentException(msg);
		}
		// Detaching comes before deletion so no package attachment still points at the script when
		// it is deleted.
		removeHealthScriptFromAgentPackages(sourceHealthTestScript);	
		healthTestScriptService.deleteHealthTestScript(sourceHealthTestScript);
		modelChangeInformer.modelChanged(RefreshEventType.HEALTH_TESTS, 1);
	}

	private void removeHealthScriptFromAgentPackages(
			HealthScript sourceHealthTestScript) {
		// Only packages of the script's own agent are searched for attachments.
		List<AgentPackage> allAgentPackages = oldAgentPackageService.getPackages(sourceHealthTestScript.getAgent());
		Long scriptIdToRemove = sourceHealthTestScript.getId();
		for (AgentPackage testedAgentPackage : allAgentPackages) {
			List<AgentPackageHealthScript> testedPackageExistingScripts = testedAgentPackage.getAgentPackageHealthTestScripts();
			if (testedPackageExistingScripts == null) {
				continue;
			}
			List<AgentPackageHealthScript> scriptsToDetach = new ArrayList<AgentPackageHealthScript>();
			for (AgentPackageHealthScript testsPackageExisitingScript : testedPackageExistingScripts) {				
				Long existingScriptId = testsPackageExisitingScript.getHealthTestScript().getId();
				// Every attachment pointing at the script is collected, so duplicates on one
				// package are all detached.
				if (scriptIdToRemove.equals(existingScriptId)) {
					scriptsToDetach.add(testsPackageExisitingScript);
				}
			}
			// Packages without matching attachments are not touched.
			if (!scriptsToDetach.isEmpty()) {
				oldAgentPackageService.detachSpecifiedHealthTestScriptsFromAgentPackage(testedAgentPackage,scriptsToDetach);
			}
		}
	}

	@Override
	public void saveHealthTestScript(CHealthTestScript cHealthTestScript) {
		HealthScript healthScript = new HealthScript();
		healthScript.setName(cHealthTestScript.getScriptName());
		healthScript.setAgent(AgentConverter.toModel(cHealthTestScript.getTool()));
		healthScript.setComment(cHealthTestScript.getComment());
		healthScript.setContent(cHealthTestScript.getFileContent());
		healthScript.setFileName(cHealthTestScript.getFileName());
		healthScript.setOs(cHealthTestScript.getOs());
		// The creator is always the logged-in user, whatever the DTO carries.
		healthScript.setUser(authorizationService.readLoggedInUser());
		healthTestScriptService.saveHealthTestScripts(healthScript);
		modelChangeInformer.modelChanged(RefreshEventType.HEALTH_TESTS, 1);
	}

	@Override
	public boolean havePackageHealthTestScripts(CVAgent cVAgent) throws ServersideWrapperException {
		return CollectionUtils.isNotEmpty(getHealthTestByAgent(cVAgent));		
	}

	@Override
	public void addStandaloneServer(CStandaloneServer cStandaloneServer) throws ServersideWrapperException {
		EndpointServer vm = convertStandaloneServerToVm(cStandaloneServer);
		EndpointServerRefreshDetailsEvent endpointServerRefreshDetailsEvent = new EndpointServerRefreshDetailsEvent();
		try {
			// The four validation errors are reported as a ServersideWrapperException without
			// their detail.
			vm = vmService.addOrUpdateStandaloneServer(vm);
		} catch (BadIpStringException | BadNodeNameException | BadDnsNameException | BadGuestOSNameException e) {
			throw new ServersideWrapperException();
		}
		// Credentials are assigned after saving because the server id is needed for the update.
		CCredentials cCredentials = cStandaloneServer.getCredentials();
		if (cCredentials != null) {
			supplyCredentials(vm.getId(), cCredentials.getId());
		}
		// The event carries the saved id, which for a new server exists only after the save.
		endpointServerRefreshDetailsEvent.getAdded().add(vm.getId());
		modelChangeInformer.modelChanged(endpointServerRefreshDetailsEvent);
	}

	private EndpointServer convertStandaloneServerToVm(CStandaloneServer cStandaloneServer) {
		// The host name is checked by the XSS validator before anything is built from it.
		Validator.validateXSS(cStandaloneServer.getHostName());
		EndpointServer vm = new EndpointServer();
		vm.setName(cStandaloneServer.getHostName());
		vm.setIp(cStandaloneServer.getIpAddress());
		vm.setGuestOSFullName(cStandaloneServer.getOsFullName());
		vm.setOsFamily(CConvertor.convert(cStandaloneServer.getOsInfo().getFamily()));
		vm.setOsArchitecture(CConvertor.convert(cStandaloneServer.getOsInfo().getArchitecture()));
		vm.setOsName(CConvertor.convert(cStandaloneServer.getOsInfo().getName()));
		vm.setHostName(cStandaloneServer.getHostName());
		// The host name doubles as the server name, host name and DNS name.
		vm.setDnsName(cStandaloneServer.getHostName());
		vm.setType(MachineType.STANDALONE);
		vm.setPowerState(EndpointServerPowerState.ON);
		vm.setStatus(EndpointServerStatus.UNKNOWN);
		// A new standalone server starts powered on, with unknown status and its tools overview
		// timestamp set to now.
		vm.setToolsOverviewLastUpdated(timeService.readCurrentTimeMs());
		return vm;
	}

	@Override
	public Integer getUserIdleTimeout(){
		return branoviaProperties.getUiServiceUserIdleTimeoutMinutes();
	}

  @Override
  public String getProductType() {
    return branoviaProperties.getProductType();
  }

  @Override
  public Boolean isLegacyJetAgentEnabled() throws ServersideWrapperException {
    return branoviaProperties.isLegacyJetAgentEnabled();
  }

  @Override
  public Boolean getShowLibraryTab() {
    return branoviaProperties.getShowLibraryTab();
  }

	@Override
	public Integer getUserSessionTimeout(){
		log.debug("Get timeout from the server");
		return timeout;
	}

	@Override
	public Boolean isSessionAlive(){
		log.debug("isSessionAlive()");
		// getSession creates a session when none exists, whose last access time is about now, so
		// that case reports alive. Example: last access 59,000 ms ago gives true, 60,000 ms gives
		// false.
		return (System.currentTimeMillis() - getThreadLocalRequest().getSession().getLastAccessedTime()) < timeout;
	}

	@Override
	public Boolean isLicenseTrialExpired() {
		log.debug("isLicenseTrialExpired()");
		return licenceManagementService.checkIfTrialExpired();
	}

	@Override
	public Boolean isPackageAttachedToRule(Long packageId) {
		// The package is read without security checks; any policy rule referring to it makes the
		// result true.
		List<PolicyRule> rules = policyRuleService.readByAgentPackage(agentPackageService.readNotSecured(packageId));
		return CollectionUtils.isNotEmpty(rules);
	}

	@Override
	public List<CAgentService> getAgentPackagesForRefreshEventDetails(RefreshEventDetails details) {
	    return txExec.invokeReadOnly(() -> {
	        List<CAgentService> result = new ArrayList<>();
	        List<AgentPackage> packages = agentPackageService.read();
	        for (AgentPackage p : packages) {
	            if (p != null) {
	                result.add(convertAgentPackage(p));
	            }
	        } 
	        return result;
	    });
	}
	
	@Override
	public PageResult<CLogEntry> getLogEntriesPage(PageQuery<CLogEntry> pageQuery) throws ServersideWrapperException {
		PageResult<CLogEntry> pageResult = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug("getLogEntriesPage method was invoked, request id is {}, query is {}", pageQuery.getRequestQueryId(), pageQuery.getJsonQueryFilter());
			}

			pageResult = getPageResultEntriesBaseOnRequest(pageQuery);

			if (log.isDebugEnabled()) {
				log.debug("getLogEntriesPage method returned value, request id is {} total size is {}", pageQuery.getRequestQueryId(),pageResult.getTotalCount());
			}
		} catch (IllegalArgumentException e) {
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("unsupported search field:")) {
				throw new StatusCodeException(500, e.getMessage());
			}
		}
		return pageResult;
	}

	/**
	 * Combines scoped entries with facets and a total that are computed from the client's filter
	 * alone, without the server scoping applied to the entries.
	 */
	private PageResult<CLogEntry> getPageResultEntriesBaseOnRequest(PageQuery<CLogEntry> pageQuery) {

		List<CLogEntry> clientModelEntries = fetchEntitiesAndConvertToClientModel(pageQuery);
		// Facets are requested for the agent task log entry class, which routes to the log
		// service.
		List<ColumnFacet> columnFacets = calcColumnFacets(pageQuery, AgentTaskLogEntry.class);
		long requestQueryId = getRequestId(pageQuery);
		int totalCount = calcTotal(pageQuery);

		PageResult<CLogEntry> pageResult = createPageResult(requestQueryId, clientModelEntries,columnFacets, totalCount);
		return pageResult;
	}
	
	/**
	 * Scopes the query to permitted core servers; when scoping leaves nothing visible, an empty
	 * list is returned without reading.
	 */
	private List<CLogEntry> fetchEntitiesAndConvertToClientModel(PageQuery<CLogEntry> pageQuery) {
		JsonQuery jsonQueryForEntities = pageQueryUtil.toJsonQuery(pageQuery);
		// The scope utility receives the query, an empty JSON object and the field names
		// coreServerId and coreid used to add the server restriction.
		jsonQueryForEntities=scopeByServersUtil.scopeByServers(jsonQueryForEntities,"{}","coreServerId","coreid");
		if (JsonQuery.none().equals(jsonQueryForEntities)) {
			return Collections.emptyList();
		}
		List<AgentTaskLogEntry> entries = logService.readByPageQuery(jsonQueryForEntities);
		List<String> toolNames = toolService.readNames();
		// Drops entries whose agent is not a known tool; collecting an ordered parallel stream
		// keeps the original order.
		entries =  entries.parallelStream()
				.filter(agentTaskLogEntry -> 
						((agentTaskLogEntry.getAgent() == null) ||  toolNames.contains(agentTaskLogEntry.getAgent().getName()))) 
				.collect(Collectors.toList());
		return convert(entries);
	}
	
	/**
	 * Converts each entry through the single-entry converter, so agent task entries keep their
	 * tool data.
	 */
	protected List<CLogEntry> convert(List<AgentTaskLogEntry> entries) {
		List<CLogEntry> clientModelList =  new ArrayList<CLogEntry>();
		for (LogEntry logEntry : entries) {
			final CLogEntry converted = convert(logEntry);
			clientModelList.add(converted);
		}
		return clientModelList;
	}

	private long getRequestId(PageQuery<CLogEntry> pageQuery) {
		return pageQuery.getRequestQueryId();
	}

	private PageResult<CLogEntry> createPageResult(long requestQueryId, List<CLogEntry> clientModelEntries, List<ColumnFacet> columnFacets, int totalCount) {
		PageResult<CLogEntry> pageResult = new PageResult<CLogEntry>();
		pageResult.setRequestQueryId(requestQueryId);
		pageResult.setColumnFacets(columnFacets);

		pageResult.setEntries(clientModelEntries);
		pageResult.setTotalCount(totalCount);
		return pageResult;
	}

	/**
	 * Facets are computed only when the query names facet columns, from the client filter without
	 * paging, and only for agent tasks, agent task items and agent task log entries; any other
	 * class gets an empty list.
	 */
	private List<ColumnFacet> calcColumnFacets(PageQuery<?> pageQuery, Class<?> entityClass) {
		final JsonQuery jsonQueryForFacets = new JsonQuery(jsonQueryFilterUtil.toFilter(pageQuery.getJsonQueryFilter()));
		List<String> columnKeysForFacets = pageQuery.getColumnKeysForFacets();
		List<ColumnFacet> facetsList = new ArrayList<ColumnFacet>();

		if (columnKeysForFacets != null) {
			if (AgentTask.class.equals(entityClass) || AgentTaskItem.class.equals(entityClass)) {
				facetsList = activityService.getColumnFacetList(jsonQueryForFacets, columnKeysForFacets, entityClass);
			}	
			else if(AgentTaskLogEntry.class.equals(entityClass)){				
				facetsList = logService.readColumnFacetList(jsonQueryForFacets, columnKeysForFacets);
			}
		}
		return facetsList;
	}

	private int calcTotal(PageQuery<CLogEntry> pageQuery) {
		final JsonQuery jsonQuery = new JsonQuery(jsonQueryFilterUtil.toFilter(pageQuery.getJsonQueryFilter()));
		Long totalCountbyFilter = logService.readTotalCountByFilter(jsonQuery);

		// The long total is narrowed to int, so counts above Integer.MAX_VALUE would wrap.
		return totalCountbyFilter.intValue();
	}

    
	@Override
	public PageResult<CAgentTaskActivities> getAgentTasksByQuery(PageQuery<CAgentTaskActivities> pageQuery) throws GwtServerException {

		// The client filter is scoped by vmId before anything is read.
		JsonQuery jsonFilter = new JsonQuery(jsonQueryFilterUtil.toFilter(pageQuery.getJsonQueryFilter()));
		jsonFilter = scopeByServersUtil.scopeByServers(jsonFilter, "{}", "vmId");
		// Writes the scoped filter back into the page query so the paged read and the facets use
		// the same scope as the total.
		pageQuery.setJsonQueryFilter(jsonQueryFilterUtil.toFilter(jsonFilter.getFilter()));

		PageResult<CAgentTaskActivities>  pageResult = new PageResult<CAgentTaskActivities>();
		if (log.isDebugEnabled()) {
			log.debug("getAgentTasksByQuery method was invoked, request id is {}, query is {}", pageQuery.getRequestQueryId(), pageQuery.getJsonQueryFilter());
		}
		try {
			pageResult.setRequestQueryId(pageQuery.getRequestQueryId());

			// Reads the page before the total; an IllegalArgumentException from either becomes
			// GwtServerException with the same message.
			List<CAgentTaskActivities> fullResults = getAgentTasksWithPaginationBy(pageQuery);
            // The total counts all tasks matching the scoped filter, not only those on the page.
            pageResult.setTotalCount(activityService.getTotalCountByFilter(jsonFilter, AgentTask.class).intValue());
            
            pageResult.setEntries(fullResults);
            pageResult.setColumnFacets(calcColumnFacets(pageQuery, AgentTask.class));
        } catch (IllegalArgumentException e) {
			throw new GwtServerException(e.getMessage());
		}

		if (log.isDebugEnabled()) {
			log.debug("getAgentTasksByQuery method returned value, request id is {} total size is {}", pageQuery.getRequestQueryId(),pageResult.getTotalCount());
		}
		return pageResult;
    }


	 @Override
	 public PageResult<CAgentTaskElement> getAgentTaskItemsByQuery(PageQuery<CAgentTaskElement> pageQuery) throws GwtServerException {
	     PageResult<CAgentTaskElement>  pageResult = new PageResult<CAgentTaskElement>();
	     if (log.isDebugEnabled()) {
	         log.debug("getAgentTaskItemsByQuery method was invoked, request id is {}, query is {}", pageQuery.getRequestQueryId(), pageQuery.getJsonQueryFilter());
	     }
	     try {
	         pageResult.setRequestQueryId(pageQuery.getRequestQueryId());
	         List<CAgentTaskElement> fullResults = getAgentTaskElementsWithPagination(pageQuery);
	         final JsonQuery jsonFilter = new JsonQuery(jsonQueryFilterUtil.toFilter(pageQuery.getJsonQueryFilter()));
	         pageResult.setTotalCount(activityService.getTotalCountByFilter(jsonFilter, AgentTaskItem.class).intValue());
	         pageResult.setEntries(fullResults);
	         pageResult.setColumnFacets(this.calcColumnFacets(pageQuery, AgentTaskItem.class));
	     } catch (IllegalArgumentException e) {
             throw new GwtServerException(e.getMessage());
         }

	     if (log.isDebugEnabled()) {
	         log.debug("getAgentTaskItemsByQuery method returned value, request id is {} total size is {}", pageQuery.getRequestQueryId(),pageResult.getTotalCount());
	     }
	     return pageResult;
	 }

	 @Override
	 public void copyAgentServices(List<Long> sourceIds) {
	     DefaultRefreshDetailsEvent details = new DefaultRefreshDetailsEvent(RefreshEventType.LIBRARY);

	     for(Long currentSourcePackageId : sourceIds){
	         AgentPackage packageToCopy = agentPackageService.readNotSecured(currentSourcePackageId);

	         if(packageToCopy != null){
	             // Converts with the copy flag so installation data is not read for a package that
	             // is about to be duplicated.
	             CAgentService cAgentService = convertAgentPackage(packageToCopy, true);
	             // Round-trips through the DTO, so the copy keeps the masked password values
	             // produced by the conversion.
	             packageToCopy = convertCAgentPackageToAgentPackage(cAgentService);

	             //set id to null in order to create a new AgentPackage from model
	             packageToCopy.setId(null);
	             //keep the name and clear the revision for the copy
	             packageToCopy.setName(packageToCopy.getName());
	             // A null revision lets the save assign the copy its own revision.
	             packageToCopy.setRevision(null);

	             // The source id is passed so the service can copy the source's stored data for
	             // the new package.
	             AgentPackage savedAgentPackage = oldAgentPackageService.copyPackages(currentSourcePackageId, packageToCopy, cAgentService.getUuid(), cAgentService.getRunFiles());
	             //save the relevant package health scripts
	             saveRelatedHealthScripts(cAgentService.getHealthTestScripts(), savedAgentPackage);

	             details.getChanged().add(savedAgentPackage.getId());
	         }
	         else{
	             // A missing source aborts with HTTP 500; copies already saved earlier in the loop
	             // remain, but no refresh event is sent.
	             throw new StatusCodeException(500, "Requested package for copy doesn't exist");
	         }
	     }
	     modelChangeInformer.modelChanged(details, 1);
	 }


	/**
	 * This method returns the value (if exists) for a given key or empty string if not found.
	 * @param specifiedPackage source package
	 * @param key key for his package property value
	 * @return String value
	 */
	private String getValue(AgentPackage specifiedPackage, String key){
		// Keys match ignoring case and the first matching property wins.
		for(AgentPackageProperty agentPackageProperty: specifiedPackage.getProperties()){
			if(key.equalsIgnoreCase(agentPackageProperty.getKey())){
				return agentPackageProperty.getValue();
			}
		}
		return "";
	}

	@Override
	public Boolean isPackageContradictsDeployedPackagesUrl(JSONQueryFilter filterQuery, long packageId) {
	    return (Boolean) txExec.invokeReadOnly(() -> {
    		AgentPackage specifiedPackage = branoviaAgentPackageService.readById(packageId);
    		// A missing property yields an empty string, which becomes the empty list for
    		// comparison.
    		String coreServerUrl = getValue(specifiedPackage, "CORE_SERVER_URL");
    		String fallbackUrl = getValue(specifiedPackage, "FALLBACK_SERVER_URL");
    
    		List<String> primaryServerUrls = managementServiceConverter.arrayTextToStringList(coreServerUrl);
    		List<String> seconderyServerUrls = managementServiceConverter.arrayTextToStringList(fallbackUrl);
    
    		// Ids of Branovia packages installed on the servers matching the filter.
    		List<Long> installedBranoviaPackagesIds = getInstalledBranoviaPackagesIds(filterQuery);
    		for(Long id : installedBranoviaPackagesIds){
    			AgentPackage installedBranoviaPackage = branoviaAgentPackageService.readById(id);
    
    			if(installedBranoviaPackage != null){
    				List<AgentPackageProperty> properties = installedBranoviaPackage.getProperties();
    				for(AgentPackageProperty property : properties){
    				    // Property keys are matched ignoring case, so differently cased keys are
    				    // still compared.
    				    if("CORE_SERVER_URL".equalsIgnoreCase(property.getKey())){
    						List<String> otherPrimaryServerUrls = managementServiceConverter.arrayTextToStringList(property.getValue());
    
    						// Returns at the first mismatch. Example: chosen primary list [x, y]
    						// against installed [x] matches, while against [z] it returns true.
    						if(!isFirstUrlMatch(primaryServerUrls, otherPrimaryServerUrls)){
    							return true;
    						}
    					}
    					else if("FALLBACK_SERVER_URL".equalsIgnoreCase(property.getKey())){
    						List<String> otherSeconderyServerUrls = managementServiceConverter.arrayTextToStringList(property.getValue());
    
    						if(!isFirstUrlMatch(seconderyServerUrls, otherSeconderyServerUrls)){
    							return true;
    						}
    					}
    				}
    			}
    		}
    		return false;
	    });
	}

	/**
	 * Returns true if both url lists are empty or their first urls are equal.
	 */
	private boolean isFirstUrlMatch(List<String> urlList, List<String> otherUrlList) {
		if (urlList.isEmpty() && otherUrlList.isEmpty()) {
			return true;
		} else if (urlList.isEmpty() || otherUrlList.isEmpty()) {
		    return false;
		}
		return urlList.get(0).equals(otherUrlList.get(0));
	}

	@Override
	public void addOrUpdateConnector(JSONQueryFilter filterQuery,
	        long packageId) throws PermissionException {
	    // Access denials from the deployment service become PermissionException without a message,
	    // and the ACTIVITY_CREATED event is sent only on success.
	    Filter filter = jsonQueryFilterUtil.toFilter(filterQuery);
	    try {
	        branoviaDeploymentService.addOrUpdateConnector(filter, packageId);
	        eventGenerator.modelChanged(RefreshEventType.ACTIVITY_CREATED);
	    } catch(AccessDeniedException  e) {
	        throw new PermissionException();
	    }
	}

    @Override
    public CBranoviaInfo getBranoviaPackages(JSONQueryFilter filterQuery) {
        // Packages are ordered by update date, most recent first because the comparator is
        // reversed, before conversion.
        List<AgentPackage> branoviaPackages = branoviaAgentPackageService.readAll();
        //sort package list by each package update date
        branoviaPackages.sort(Comparator.comparing(AgentPackage::getUpdateDate).reversed());
        List<CBranoviaPackage> ans = convertToCBranoviaPackages(branoviaPackages);

        CBranoviaInfo branoviaInfo = new CBranoviaInfo();
        branoviaInfo.setBranoviaPackageList(ans);

        //getting the branovia packages that are installed for the managedVms
        branoviaInfo.setInstalledPackages(getInstalledBranoviaPackagesNames(filterQuery));
        return branoviaInfo;
    }

    /**
     * Resolves the server ids matching the filter, then the full names of Branovia packages
     * installed on them.
     */
    private List<String> getInstalledBranoviaPackagesNames(JSONQueryFilter filterQuery){
        List<Long> endpointServerIds =
                endpointServerGwtService.readIds(new JsonQuery(jsonQueryFilterUtil.toFilter(filterQuery)));
        return vmService.getInstalledBranoviaPackageFullNamesByVMFilter(endpointServerIds);
    }
    /**
     * Same server resolution as above, returning package ids instead of names.
     */
    private List<Long> getInstalledBranoviaPackagesIds(JSONQueryFilter filterQuery){
        List<Long> endpointServerIds =
                endpointServerGwtService.readIds(new JsonQuery(jsonQueryFilterUtil.toFilter(filterQuery)));
        return vmService.getInstalledBranoviaPackageIdsByVMFilter(endpointServerIds);
    }

    /**
     * Converts each package to a display entry whose label is name, revision and tool display
     * name, keeping the package id.
     */
    private List<CBranoviaPackage> convertToCBranoviaPackages(List<AgentPackage> branoviaPackages) {
        //convert the list of branovia packages to CBranoviaPackages
        List<CBranoviaPackage> ans = new ArrayList<CBranoviaPackage>(branoviaPackages.size());
        //setting a CBranoviaPackage object with fullName (name + revision + tool) and package Id
        for (AgentPackage branoviaPackage : branoviaPackages) {
            Agent agent = branoviaPackage.getAgent();
            // The tool version is looked up per package by its agent name and version.
            ToolVersionBo toolVersionBo = toolVersionService.readByNameAndVersion(agent.getName(), agent.getVersion());
            CBranoviaPackage cBranoviaPackage =
                    new CBranoviaPackage(constructFullName(branoviaPackage.getName(),
                            branoviaPackage.getRevision(), toolVersionBo), branoviaPackage.getId());

            // A package whose tool version cannot be found is marked invalid so the client can
            // flag it.
            if (toolVersionBo == null) {
                cBranoviaPackage.setValid(false);
            }

            ans.add(cBranoviaPackage);
        }
        return ans;
    }

    /**
     * Formats "name revision [tool]". Example: name pkg, revision 3 and display name T give "pkg 3
     * [T]"; without a tool version the localized missing-files text fills the brackets.
     */
    private String constructFullName(String name, String revision, ToolVersionBo toolVersionBo){
        return String.format("%s %s [%s]", name, revision,
                toolVersionBo != null ? toolVersionBo.getDisplayName() : Messages.message("gwtrpc_missing_files"));
    }

    /**
     * Finds the server's installation of the given tool after converting the tool DTO to the model
     * agent.
     */
    private EndpointVagent getAgentInstallation(Long vmId, Tool tool) {
	    return vmService.getAgentInstallation(AgentConverter.toModel(tool), vmId);
	}
    
    /**
     * Returns null for no current message; only the message text is copied.
     */
    private CAdminMessage convert(AdminMessage currentMessage) {
		if(currentMessage == null){
			return null;
		}
		CAdminMessage result = new CAdminMessage();
		result.setMessage(currentMessage.getMessage());
		return result;
	}

}
