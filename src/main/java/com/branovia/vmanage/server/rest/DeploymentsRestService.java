/*
 * Spring MVC controller for the agent deployments ("vagents") on one endpoint server: listing and
 * reading them, deploying a new one, changing the state or config package of one, deleting it, and
 * registering or deregistering it. Most write endpoints follow one path: resolve the server and
 * the deployment, build a Filter on the server id, a set holding one Agent and a map from that
 * agent to a package id, then pass one AgentActivityCommand to activityService.createActivity. The
 * resulting Activity is wrapped in a Task whose resource URL is built from the server, its
 * installations and the agent. Reads turn EndpointVagent models into EndpointVAgentDto objects
 * with links. Deploy requests whose name branoviaToolUtil recognises go to
 * branoviaDeploymentService instead.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.core.activities.services.BranoviaDeploymentService;
import com.branovia.core.agentpackages.services.NewAgentPackageService;
import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.services.BranoviaToolUtil;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentActivityCommand;
import com.branovia.model.AgentPackage;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.queryengine.entities.Filter;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.queryengine.JsonQueryFilterUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping(value = "/rest-api")
public class DeploymentsRestService extends VAgentRESTCommons {
  /**
   * Shared by all instances and used only for the info lines that record each incoming command.
   */
  private static Logger log = LoggerFactory
      .getLogger(DeploymentsRestService.class);
  /**
   * The server id is bound to long parameters, so a non-numeric {serverId} fails Spring's type
   * conversion before any handler body runs.
   */
  public static final String URL_SERVER_AGENT_DEPLOYMENTS = "/servers/{serverId}/deployments";
  /**
   * The {vagentId} segment is bound as a String and parsed later by getAgentInstallation, e.g.
   * "/servers/7/deployments/42" selects installation 42 on server 7.
   */
  public static final String URL_SERVER_SINGLE_AGENT_DEPLOYMENT = URL_SERVER_AGENT_DEPLOYMENTS
      + "/{vagentId}";
  /**
   * Registration sub-resource: POST registers, PUT sets groups, DELETE deregisters and GET waits
   * and then verifies registration.
   */
  public static final String URL_SERVER_AGENT_DEPLOYMENT_REGISTRATION = URL_SERVER_AGENT_DEPLOYMENTS
      + "/{vagentId}/registration";

  /**
   * Used only by deployBranovia to add or update a connector instead of starting an ordinary
   * activity.
   */
  @Autowired
  private BranoviaDeploymentService branoviaDeploymentService;
  /**
   * Builds the id-based query filter that deployBranovia passes to the deployment service.
   */
  @Autowired
  private JsonQueryFilterUtil jsonQueryFilterUtil;
  /**
   * Looks up packages by package name, tool name and version. Ordinary package lookups use
   * oldAgentPackageService instead.
   */
  @Autowired
  private NewAgentPackageService agentPackageService;
  /**
   * Decides from the requested agent name which of the two deploy paths deployAgent takes.
   */
  @Autowired
  private BranoviaToolUtil branoviaToolUtil;

  /**
   * Neither the request body nor any package from the request is used. The REGISTER command is
   * built entirely from the installation that is already stored for this server, and
   * getAgentInstallation throws NotFoundRestException when the id is not numeric or not found on
   * the server.
   */
  @RequestMapping(value = URL_SERVER_AGENT_DEPLOYMENT_REGISTRATION, method = RequestMethod.POST)
  public ResponseEntity<Task> registerVagent(@PathVariable long serverId,
      @PathVariable String vagentId) throws RestApiException,
      PermissionException, BranoviaException {

    EndpointServer vm = getEndpointById(serverId);

    EndpointVagent ai = getAgentInstallation(vm.getId(), vagentId);

    // The discovery source may be null, and it is only used in the log line below.
    String vCenter = vm.getDiscoverySource() == null ? null : vm
        .getDiscoverySource().toString();
    String agentName = ai.getAgent().getName();
    String agentVersion = ai.getAgent().getVersion();
    String agentConfigName = ai.getAgentPackage().getName();
    String agentConfigVersion = ai.getAgentPackage().getRevision();

    // Built from the installed agent's name and version. This same object is the only member of
    // the agent set and the key of the package map.
    Agent agent = new Agent(agentName, agentVersion);
    log.info(
        "registerVagent rest command: targetVm='{}' vCenter='{}' agentName='{}' "
            + "agentVersion='{}' agentConfigName='{}' agentConfigVersion='{}'",
        new Object[] { serverId, vCenter, agentName, agentVersion,
            agentConfigName, agentConfigVersion });

    Filter vmFilter = getFilterByIds(vm.getId());

    Set<Agent> agents = getAgents(agent);

    Map<Agent, Long> agentToPackage = new HashMap<Agent, Long>();
    // Ties the command to the package revision the installation already has.
    agentToPackage.put(agent, ai.getAgentPackage().getId());

    // Exactly one command goes into the activity, and it is scoped to this server through
    // vmFilter.
    Activity activity = activityService
        .createActivity(new ActivityCommand[] { new AgentActivityCommand(AgentTaskAction.REGISTER,
            vmFilter, agents, agentToPackage) });
    return convertToResponseWithTask(vm, agent, activity);
  }

  /**
   * Uses the same inputs as registerVagent but with the SET_GROUPS action. It takes no request
   * body, so there is nothing to merge or validate.
   */
  @RequestMapping(value = URL_SERVER_AGENT_DEPLOYMENT_REGISTRATION, method = RequestMethod.PUT)
  public ResponseEntity<Task> setGroupsAssignemtVagent(
      @PathVariable long serverId, @PathVariable String vagentId)
      throws RestApiException, PermissionException, BranoviaException {

    EndpointServer vm = getEndpointById(serverId);

    EndpointVagent ai = getAgentInstallation(vm.getId(), vagentId);

    String vCenter = vm.getDiscoverySource() == null ? null : vm
        .getDiscoverySource().toString();
    String agentName = ai.getAgent().getName();
    String agentVersion = ai.getAgent().getVersion();
    String agentConfigName = ai.getAgentPackage().getName();
    String agentConfigVersion = ai.getAgentPackage().getRevision();

    Agent agent = new Agent(agentName, agentVersion);
    log.info(
        "setGroupsAssignemt rest command: targetVm='{}' vCenter='{}' agentName='{}' "
            + "agentVersion='{}' agentConfigName='{}' agentConfigVersion='{}'",
        new Object[] { serverId, vCenter, agentName, agentVersion,
            agentConfigName, agentConfigVersion });

    Filter vmFilter = getFilterByIds(vm.getId());

    Set<Agent> agents = getAgents(agent);

    Map<Agent, Long> agentToPackage = new HashMap<Agent, Long>();
    agentToPackage.put(agent, ai.getAgentPackage().getId());

    Activity activity = activityService
        .createActivity(new ActivityCommand[] { new AgentActivityCommand(AgentTaskAction.SET_GROUPS,
            vmFilter, agents, agentToPackage) });
    return convertToResponseWithTask(vm, agent, activity);
  }

  /**
   * Builds a DEREGISTER command from the stored installation, in the same way as registerVagent.
   */
  @RequestMapping(value = URL_SERVER_AGENT_DEPLOYMENT_REGISTRATION, method = RequestMethod.DELETE)
  public ResponseEntity<Task> deRegisterVagent(@PathVariable long serverId,
      @PathVariable String vagentId) throws RestApiException,
      PermissionException, BranoviaException {

    EndpointServer vm = getEndpointById(serverId);

    EndpointVagent ai = getAgentInstallation(vm.getId(), vagentId);

    String vCenter = vm.getDiscoverySource() == null ? null : vm
        .getDiscoverySource().toString();
    String agentName = ai.getAgent().getName();
    String agentVersion = ai.getAgent().getVersion();
    String agentConfigName = ai.getAgentPackage().getName();
    String agentConfigVersion = ai.getAgentPackage().getRevision();

    Agent agent = new Agent(agentName, agentVersion);
    log.info(
        "registerVagent rest command: targetVm='{}' vCenter='{}' agentName='{}' "
            + "agentVersion='{}' agentConfigName='{}' agentConfigVersion='{}'",
        new Object[] { serverId, vCenter, agentName, agentVersion,
            agentConfigName, agentConfigVersion });

    Filter vmFilter = getFilterByIds(vm.getId());

    // The set receives a second Agent with the same name and version, while the map below is keyed
    // by agent.
    Set<Agent> agents = getAgents(new Agent(agentName, agentVersion));

    Map<Agent, Long> agentToPackage = new HashMap<Agent, Long>();
    agentToPackage.put(agent, ai.getAgentPackage().getId());

    Activity activity = activityService
        .createActivity(new ActivityCommand[] { new AgentActivityCommand(AgentTaskAction.DEREGISTER,
            vmFilter, agents, agentToPackage) });
    return convertToResponseWithTask(vm, agent, activity);
  }

  @RequestMapping(value = URL_SERVER_AGENT_DEPLOYMENT_REGISTRATION, method = RequestMethod.GET)
  public ResponseEntity<EndpointVAgentDto> verifyAgentRegistration(
      @PathVariable long serverId, @PathVariable String vagentId)
      throws RestApiException, InterruptedException,
      ElementNotFoundException {
    // Blocks the request thread for the package's delay plus one extra second. For example, a 30 s
    // delay gives 30 * 1000 + 1000 = 31000 ms, and the 1000L keeps the product in long arithmetic.
    // An interrupt during the wait leaves the method as InterruptedException.
    EndpointVagent agentInstallation = getAgentInstallation(serverId, vagentId);
    // wait for the package's orchestration delay before verifying registration
    Thread.sleep(agentInstallation.getAgentPackage()
        .getOrchestrationDelayInSecs() * 1000L + 1000);
    // The installation's status is set from the verification result, either RUNNING or ERROR, so
    // the DTO built below reports the outcome of this check rather than the earlier status.
    if (this.activityService
        .verifyAgentRegistration(agentInstallation)) {
      agentInstallation.setStatus(EndpointVagentStatus.RUNNING);
    } else {
      agentInstallation.setStatus(EndpointVagentStatus.ERROR);
    }

    EndpointVAgentDto res = convertToVAgentInstance(agentInstallation);
    return returnWithType(res, "vnd.branovia.vmanager.VAgentInstance+json");
  }

  /**
   * Unlike the other endpoints, this one does not resolve the server through getEndpointById
   * first. It returns one DTO per installation, in the order the service gives them.
   */
  @RequestMapping(value = URL_SERVER_AGENT_DEPLOYMENTS, method = RequestMethod.GET)
  public ResponseEntity<List<EndpointVAgentDto>> getServerVagentsInfo(
      @PathVariable long serverId) {
    List<EndpointVAgentDto> vagents = new ArrayList<EndpointVAgentDto>();

    List<EndpointVagent> agentInstallations = vmService
        .getAgentInstallations(serverId);

    for (EndpointVagent ai : agentInstallations) {
      vagents.add(convertToVAgentInstance(ai));
    }

    return returnWithType(vagents,
        "vnd.branovia.vmanager.VAgentInstances+json");
  }

  /**
   * The body is parsed into an EndpointVAgentDto whose name, version, configpackage and
   * configpackageversion select what to deploy.
   */
  @RequestMapping(value = URL_SERVER_AGENT_DEPLOYMENTS, method = RequestMethod.POST)
  public ResponseEntity<Task> deployAgent(@PathVariable long serverId,
      HttpServletRequest request) throws RestApiException,
      PermissionException, BranoviaException {
    final EndpointVAgentDto agentDetailsDto = getObjFromRequest(request,
        EndpointVAgentDto.class);

    ResponseEntity<Task> response;

    // Tool names recognised by branoviaToolUtil take a separate path through the deployment
    // service. All other names start an ordinary START activity on this server.
    if (branoviaToolUtil.isBranovia(agentDetailsDto.getName())){
      // This path filters on the server id only and never loads the EndpointServer.
      response = deployBranovia(serverId, agentDetailsDto);
    } else{
      EndpointServer vm = getEndpointById(serverId);
      // allowNullVersion is true, so a request without configpackageversion resolves to the
      // highest revision of the named package.
      AgentPackage agentPackage = getAgentPackage(agentDetailsDto, true);
      // Rejects the request when no package matched, before any activity is created.
      validateAgentPackage(agentPackage);

      // Starts the package on this server with a START command.
      Activity activity = createStartVagentActivity(vm, agentPackage);
      Agent agent = agentPackage.getAgent();
      response = convertToResponseWithTask(vm, agent, activity);
    }

    return response;
  }

  /**
   * A null package is the only failing case, and it is reported with the IllegalArgument error
   * code.
   */
  protected void validateAgentPackage(AgentPackage agentPackage)
      throws BadRestRequestException {
    if (agentPackage == null) {
      throw new BadRestRequestException(Error.ErrorCodes.IllegalArgument,
          "Agent package not found");
    }
  }

  /**
   * Wraps the activity in a Task, points the Task at the agent's package resource on this server
   * and returns it with the response headers for a created task.
   */
  protected ResponseEntity<Task> convertToResponseWithTask(EndpointServer vm,
      Agent agent, Activity activity) {
    Task t = createTargetForAgent(vm, agent, activity);
    return returnCreateTaskWithHeaders(t);
  }

  /**
   * Builds the START command for a package that has already been resolved, mapping the package's
   * own agent to the package id.
   */
  protected Activity createStartVagentActivity(EndpointServer vm,
      AgentPackage agentPackage) throws PermissionException,
      BranoviaException {
    Agent agent = agentPackage.getAgent();

    String vCenter = vm.getDiscoverySource() == null ? null : vm
        .getDiscoverySource().toString();
    log.info(
        "applyAgent rest command: targetVm='{}' vCenter='{}' agentName='{}' "
            + "agentVersion='{}' agentConfigName='{}' agentConfigVersion='{}'",
        new Object[] { vm.getId(), vCenter, agent.getName(),
            agent.getVersion(), agentPackage.getName(),
            agentPackage.getRevision() });

    Filter vmFilter = getFilterByIds(vm.getId());

    Set<Agent> agents = getAgents(agent);

    Map<Agent, Long> agentToPackage = new HashMap<Agent, Long>();
    agentToPackage.put(agent, agentPackage.getId());
    return activityService
        .createActivity(new ActivityCommand[] { new AgentActivityCommand(AgentTaskAction.START, vmFilter,
            agents, agentToPackage) });
  }

  /**
   * Tries two lookups, depending on whether a version was given. With a version, it scans the
   * agent's packages of that name for a revision string exactly equal to it, so "3" matches
   * revision "3" only. Without one, it scans the max-revision packages of the agent for a matching
   * name. It returns null when nothing matches, including when configpackage is null.
   */
  protected AgentPackage getPackageFromEntity(EndpointVAgentDto vagent)
      throws BadRestRequestException, NotFoundRestException {
    Agent agent = new Agent();
    agent.setName(vagent.getName());
    agent.setVersion(vagent.getVersion());

    String configpackageversion = vagent
        .getConfigpackageversion();
    String configpackageName = vagent.getConfigpackage();
    if (configpackageversion != null) {
      Collection<AgentPackage> pkgs = getPackagesByName(agent, configpackageName);
      for (AgentPackage pkg : pkgs) {
        if (pkg.getRevision().equals(configpackageversion)) {
          return pkg;
        }
      }
    } else {
      // Only the newest revision of each package is considered here, so an older revision can
      // never be picked without an explicit version.
      Collection<AgentPackage> pkgs = oldAgentPackageService
          .getPackagesWithMaxRevision(agent);
      for (AgentPackage pkg : pkgs) {
        if (pkg.getName().equals(configpackageName)) {
          return pkg;
        }
      }
    }
    return null;
  }

  /**
   * Falls back to direct lookups when getPackageFromEntity finds nothing. A missing configpackage
   * yields null. A given version asks for that exact revision. A missing version either throws or,
   * when allowNullVersion is true, takes the max revision. For example, {configpackage "p",
   * version null} with allowNullVersion false throws "package version not specified".
   */
  protected AgentPackage getAgentPackage(EndpointVAgentDto vagent,
      boolean allowNullVersion) throws RestApiException {
    AgentPackage agentPackage = getPackageFromEntity(vagent);
    if (agentPackage == null) {
      String agentName = vagent.getName();
      String agentVersion = vagent.getVersion();
      Agent agent = new Agent(agentName, agentVersion);
      String agentConfigName = vagent.getConfigpackage();
      // Having no package name is not an error here: callers treat null as "no package requested".
      if (agentConfigName == null) {
        return null;
      }

      String agentConfigVersion = vagent
          .getConfigpackageversion();
      if (agentConfigVersion != null) {
        agentPackage = oldAgentPackageService.getPackage(agent, agentConfigName,
            agentConfigVersion);
      } else {
        if (!allowNullVersion) {
          throw new IllegalArgumentRestException(
              "package version not specified");
        }
        agentPackage = getMaxConfigPackage(agent, agentConfigName);
      }
    }
    return agentPackage;
  }

  /**
   * Supports conditional GET: when the If-None-Match header matches the current DTO, a bodiless
   * 304 is returned. Otherwise the DTO is returned with its media type.
   */
  @RequestMapping(value = URL_SERVER_SINGLE_AGENT_DEPLOYMENT, method = RequestMethod.GET)
  public ResponseEntity<EndpointVAgentDto> getVagentState(
      @PathVariable long serverId, @PathVariable String vagentId,
      @RequestHeader(value = "If-None-Match", required = false) String ifNoneMatchHeader)
      throws RestApiException {
    EndpointVagent curAgent = getAgentInstallation(serverId, vagentId);

    EndpointVAgentDto agentInfo = convertToVAgentInstance(curAgent);
    if (wasNotModified(ifNoneMatchHeader, agentInfo)) {
      return new ResponseEntity<EndpointVAgentDto>(HttpStatus.NOT_MODIFIED);
    }
    return returnWithType(agentInfo,
        "vnd.branovia.vmanager.VAgentInstance+json", true);
  }

  /**
   * The order of steps matters. The If-Match check runs against the stored DTO before the body is
   * read, and mergeName copies the stored name and version into the received DTO before
   * validation. As a result, the plain name and version checks always pass, and only the
   * package-based checks can reject the request.
   */
  @RequestMapping(value = URL_SERVER_SINGLE_AGENT_DEPLOYMENT, method = RequestMethod.PUT)
  public ResponseEntity<Task> manageVagentState(HttpServletRequest request,
      @PathVariable long serverId, @PathVariable String vagentId)
      throws RestApiException, PermissionException, BranoviaException {

    EndpointServer vm = getEndpointById(serverId);

    EndpointVagent model = getAgentInstallation(vm.getId(), vagentId);

    EndpointVAgentDto storedDto = convertToVAgentInstance(model);
    checkIfMatch(request, storedDto);

    EndpointVAgentDto receivedDto = getObjFromRequest(request,
        EndpointVAgentDto.class);

    mergeName(storedDto, receivedDto);
    validateStateCanBeChanged(storedDto, receivedDto);

    // A null activity means neither state nor config differs, and the request is answered with 204
    // and no Task.
    Activity activity = changeVagentState(model, storedDto, receivedDto);
    if (activity == null) {
      return new ResponseEntity<Task>(HttpStatus.NO_CONTENT);
    }
    return convertToResponseWithTask(model.getEndpointServer(),
        model.getAgent(), activity);
  }

  /**
   * Creates a REMOVE activity for the stored installation. The Task URL comes from the
   * installation's own server and agent.
   */
  @RequestMapping(value = URL_SERVER_SINGLE_AGENT_DEPLOYMENT, method = RequestMethod.DELETE)
  public ResponseEntity<Task> deleteVagentInstance(
      @PathVariable long serverId, @PathVariable String vagentId)
      throws RestApiException, PermissionException, BranoviaException {

    EndpointServer vm = getEndpointById(serverId);

    EndpointVagent curAgent = getAgentInstallation(
        vm.getId(), vagentId);

    Activity activity = removeVagentState(curAgent);
    return convertToResponseWithTask(curAgent.getEndpointServer(),
        curAgent.getAgent(), activity);
  }

  /**
   * Overwrites the received name and version, so a client cannot switch agent type or version
   * through this DTO.
   */
  protected void mergeName(EndpointVAgentDto currentVAgent,
      EndpointVAgentDto vagent) {
    vagent.setName(currentVAgent.getName());
    vagent.setVersion(currentVAgent.getVersion());
  }

  /**
   * The resource URL is derived from the server, the server's current installations and the agent,
   * so it is read after the activity has been created.
   */
  protected Task createTargetForAgent(EndpointServer vm, Agent agent,
      Activity activity) {
    Task t = createTaskForActivity(activity);
    t.setResourceUrl(RestUrls.getServerPackagesForAgent(vm,
        vmService.getAgentInstallations(vm.getId()), agent));
    return t;
  }

  /**
   * RESTART wins over everything else and ignores any state or package in the request. Otherwise,
   * a state change counts only when a new state is given and differs from the stored one. For
   * example, stored RUNNING, new STOPPED and the same package yields a STOP activity. If both
   * state and package changed, the request is rejected. If neither changed, the result is null.
   */
  public Activity changeVagentState(EndpointVagent curAgent,
      EndpointVAgentDto currentVAgent,
      EndpointVAgentDto newVagent) throws RestApiException,
      PermissionException, BranoviaException {
    if (AgentTaskAction.RESTART.equals(newVagent.getAction())) {
      return createActivity(curAgent,
          AgentTaskAction.RESTART);
    }

    boolean stateChanged = false;
    if (newVagent.getState() != null) {
      stateChanged = !currentVAgent.getState().equals(newVagent.getState());
    }
    boolean configChanged = wasVAgentConfigChanged(newVagent,
        currentVAgent);

    // Runs before any activity is created, so a rejected request leaves nothing started.
    validateThatOnlyOneThingChanged(stateChanged, configChanged);

    if (!stateChanged && !configChanged)
      return null;

    Activity activity = null;
    // After the check above, at most one of these two branches runs.
    if (stateChanged) {
      activity = changeAgentState(curAgent, newVagent);
    }
    if (configChanged) {
      activity = changeAgentConfig(curAgent, newVagent);
    }

    return activity;
  }

  /**
   * Filters on the "id" field with this single server id. Packages come back in descending
   * revision order, so get(0) is the newest matching revision.
   */
  private ResponseEntity<Task> deployBranovia(long serverId,
                                                    EndpointVAgentDto agentDetailsDto) throws RestApiException {
    JSONQueryFilter query =
        jsonQueryFilterUtil.createJsonQueryFilterByField("id", new Long[] { serverId });
    Filter filter = jsonQueryFilterUtil.toFilter(query);
    // validate that the requested package exists in the DB
    List<AgentPackage> branoviaAgentPackages = agentPackageService
        .readByNameAndToolInDescRevisionOrder(agentDetailsDto.getConfigpackage(), agentDetailsDto.getName(),
            agentDetailsDto.getVersion());

      // An empty result rejects the request before the deployment service is called.
      if(branoviaAgentPackages.isEmpty())
          throw new BadRestRequestException(Error.ErrorCodes.IllegalArgument,
              "Requested Branovia was not found.");

    Activity createdActivity = branoviaDeploymentService.addOrUpdateConnector(filter,
        branoviaAgentPackages.get(0).getId());

    // The response Task is built from the server id alone, without the agent-based resource URL
    // that other endpoints use.
    return createTaskResponse(serverId, createdActivity);
  }

  /**
   * Rejects a name or version that differs from the stored one, either given directly or implied
   * by the package the DTO resolves to. Null values are skipped, so omitted fields never fail.
   */
  private void validateStateCanBeChanged(EndpointVAgentDto currentVAgent,
      EndpointVAgentDto newVagent) throws RestApiException {
    if (newVagent.getName() != null && !newVagent.getName().equals(currentVAgent.getName())) {
      throw new IllegalArgumentRestException(
          "Can't change the agent type in this request.");
    }
    if (newVagent.getVersion() != null && !newVagent.getVersion().equals(currentVAgent.getVersion())) {
      throw new IllegalArgumentRestException(
          "Can't change the agent version in this request.");
    }
    // The package's own agent is checked too, since the package is what the config change will
    // start.
    AgentPackage agentPackage = getPackageFromEntity(newVagent);
    if (agentPackage != null) {
      Agent newAgentObj = agentPackage.getAgent();
      if (newAgentObj.getName() != null && !newAgentObj.getName().equals(currentVAgent.getName())) {
        throw new IllegalArgumentRestException(
            "Can't change the agent type in this request.");
      }
      if (newAgentObj.getVersion() != null && !newAgentObj.getVersion().equals(currentVAgent.getVersion())) {
        throw new IllegalArgumentRestException(
            "Can't change the agent version in this request.");
      }
    }
  }

  protected void validateThatOnlyOneThingChanged(boolean stateChanged,
      boolean configChanged) throws RestApiException {
    if (stateChanged && configChanged)
      throw new IllegalArgumentRestException(
          "Can't change both state and configpackage. please choose one");
  }

  /**
   * The stored DTO is resolved with allowNullVersion false. That never throws for a stored DTO
   * without a package, because its null configpackage makes getAgentPackage return null. Config
   * counts as changed when the new package resolves and either there was none or its id differs. A
   * request without configpackage resolves to null and so never counts as a config change.
   */
  protected boolean wasVAgentConfigChanged(EndpointVAgentDto newVagent,
      EndpointVAgentDto currentVAgent) throws RestApiException {
    AgentPackage currentConfigPackage = getAgentPackage(currentVAgent, false);
    AgentPackage newConfigPackage = getAgentPackage(newVagent, true);
    return newConfigPackage != null
        && (currentConfigPackage == null || !newConfigPackage.getId().equals(
            currentConfigPackage.getId()));
  }

  /**
   * Re-resolves the requested package and starts it with START on the installation's server,
   * replacing the running config.
   */
  private Activity changeAgentConfig(EndpointVagent curAgent,
      EndpointVAgentDto newVagent) throws RestApiException,
      PermissionException, BranoviaException {
    AgentPackage agentPackage = getAgentPackage(newVagent, true);
    validateAgentPackage(agentPackage);
    Agent agent = agentPackage.getAgent();
    Filter vmFilter = getFilterByIds(curAgent.getEndpointServer().getId());

    Set<Agent> agents = getAgents(agent);

    Map<Agent, Long> agentToPackage = new HashMap<Agent, Long>();
    agentToPackage.put(agent, agentPackage.getId());
    return activityService
        .createActivity(new ActivityCommand[] { new AgentActivityCommand(AgentTaskAction.START, vmFilter,
            agents, agentToPackage) });

  }

  /**
   * Reuses the installation's stored package id and maps the agent to null when the installation
   * has no package.
   */
  private Activity createActivity(EndpointVagent ai,
      AgentTaskAction action) throws PermissionException,
      BranoviaException {
    Filter vmFilter = getFilterByIds(ai.getEndpointServer().getId());
    Set<Agent> agents = getAgents(ai);
    Map<Agent, Long> agentToPackage = new HashMap<Agent, Long>();
    agentToPackage.put(ai.getAgent(),
        ai.getAgentPackage() != null ? ai.getAgentPackage().getId() : null);
    return activityService.createActivity(new ActivityCommand[] { new AgentActivityCommand(action, vmFilter,
        agents, agentToPackage) });
  }

  private Activity changeAgentState(EndpointVagent ai,
      EndpointVAgentDto newVagent) throws RestApiException,
      PermissionException, BranoviaException {
    AgentTaskAction action = convertVagentState(newVagent
        .getState());

    return createActivity(ai, action);
  }

  /**
   * Only RUNNING and STOPPED can be requested, mapping to START and STOP. Any other state, such as
   * ERROR, is rejected.
   */
  protected AgentTaskAction convertVagentState(
      AgentInstallationStatus state) throws RestApiException {
    switch (state) {
    case RUNNING:
      return AgentTaskAction.START;
    case STOPPED:
      return AgentTaskAction.STOP;
    default:
      throw new IllegalArgumentRestException("Can't change vagent to this state");
    }
  }

  /**
   * Package name, revision and the "configpackage" link are filled in only when the installation
   * has a package. The "registration" and "server" links are always added, and the "server" link
   * reuses the server URL set just before it.
   */
  private EndpointVAgentDto convertToVAgentInstance(EndpointVagent curAgent) {
    EndpointVAgentDto va = new EndpointVAgentDto();
    AgentPackage agentPackage = curAgent.getAgentPackage();
    if (agentPackage != null) {
      va.setConfigpackage(agentPackage.getName());
      va.setConfigpackageversion(agentPackage.getRevision());
      va.addLink("configpackage",
          RestUrls.getVagentPackageRevisionUrl(agentPackage));
    }
    va.setName(curAgent.getAgent().getName());
    va.setVersion(curAgent.getAgent().getVersion());
    String vagentResourceUrl = RestUrls.getServerPackageUrl(
        curAgent.getEndpointServer(), curAgent);
    va.setUrl(vagentResourceUrl);
    va.setPackageUniqueName(curAgent.getAgentPackageUniqueName());
    va.setState(transformStatusForRest(curAgent.getStatus()));
    va.setServerUrl(RestUrls.getServerUrl(curAgent.getEndpointServer()));
    va.addLink("registration",
        RestUrls.getServerPackageRegistrationUrl(curAgent.getEndpointServer(), curAgent));
    va.addLink("server", va.getServerUrl());
    return va;
  }

  /**
   * Maps each model status to the REST status of the same name. Any other value throws an
   * unchecked IllegalArgumentException rather than a RestApiException.
   */
  private AgentInstallationStatus transformStatusForRest(EndpointVagentStatus status) {
    switch (status) {
      case ERROR:
        return AgentInstallationStatus.ERROR;
      case RUNNING:
        return AgentInstallationStatus.RUNNING;
      case ALERTED:
        return AgentInstallationStatus.ALERTED;
      case STOPPED:
        return AgentInstallationStatus.STOPPED;
      case INITIALIZING:
        return AgentInstallationStatus.INITIALIZING;
      case AS_PACKAGE:
        return AgentInstallationStatus.AS_PACKAGE;
      default:
        throw new IllegalArgumentException();
    }
}

  /**
   * The REMOVE command carries a null package map, since removal needs no package id.
   */
  private Activity removeVagentState(EndpointVagent curAgent)
      throws PermissionException, BranoviaException {
    Filter vmFilter = getFilterByIds(curAgent.getEndpointServer().getId());

    Set<Agent> agents = getAgents(curAgent);

    return activityService.createActivity(new ActivityCommand[] { new AgentActivityCommand(AgentTaskAction.REMOVE,
        vmFilter, agents, null) });
  }

  /**
   * Copies the installation's agent into a new Agent before building the set.
   */
  private Set<Agent> getAgents(EndpointVagent modelEndpointVagent) {
    Agent agent = createAgentFrom(modelEndpointVagent);
    return getAgents(agent);
  }

  /**
   * A null varargs array yields an empty set. Duplicate agents collapse according to Agent's
   * equality, because a HashSet is used.
   */
  private Set<Agent> getAgents(Agent... agents) {
    Set<Agent> agentSet = new HashSet<Agent>();

    if (agents != null) {
      Collections.addAll(agentSet, agents);
    }

    return agentSet;
  }

  /**
   * Builds a new Agent carrying only the name and version, not the installation's own agent
   * object.
   */
  private Agent createAgentFrom(EndpointVagent modelEndpointVagent) {
    return new Agent(modelEndpointVagent.getAgent().getName(),
        modelEndpointVagent.getAgent().getVersion());
  }

  /**
   * A non-numeric id such as "abc" fails parsing and is reported as not found with the
   * IllegalArgument code. Otherwise, the server's installations are scanned linearly and the first
   * one with an equal id is returned. If none matches, the result is a VAgentNotFound error naming
   * both ids.
   */
  protected EndpointVagent getAgentInstallation(long vmId,
      String vagentId) throws RestApiException {
    EndpointVagent curAgent = null;

    Long id;
    try {
      id = Long.parseLong(vagentId);
    } catch (NumberFormatException e) {
      throw new NotFoundRestException(Error.ErrorCodes.IllegalArgument,
          "The id provided is not valid");
    }

    for (EndpointVagent ai : vmService.getAgentInstallations(vmId)) {
      if (ai.getId().equals(id)) {
        curAgent = ai;
        break;
      }
    }

    if (curAgent == null) {
      throw new NotFoundRestException(Error.ErrorCodes.VAgentNotFound,
              "Failed to find vAgent id " + vagentId + " on server id " + vmId + ". The virtual agent is not deployed on the server");
    }
    return curAgent;
  }

}
