/*
 * Connects the core server's stored endpoint servers with the execution server (ES). At startup,
 * syncServers registers every stored server with the change listener and counts its progress,
 * which syncServerPercentageProgress reports as a localized percentage. handleEvents pulls the ES
 * status and writes each event to the log, adding the server name and remediation plan details.
 * For some event codes it also publishes reboot or PowerShell DELETE events. process sends
 * server-removal items to a local removal, while other task items are marked QUEUED and passed to
 * the ES as detached copies.
 */
package com.branovia.vmanage.server.service;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.activities.services.AgentTaskItemService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.es.EsMachine;
import com.branovia.es.EventData;
import com.branovia.es.ExecutionServerService;
import com.branovia.es.StatusData;
import com.branovia.es.config.SystemConfig;
import com.branovia.es.server.AgentTaskItemDetacher;
import com.branovia.es.utils.EsModelHelper;
import com.branovia.event.EndpointRebootEvent;
import com.branovia.event.EventType;
import com.branovia.event.PowerShellSupportEvent;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.patchgovernance.entities.RemediationPlan;
import com.branovia.patchgovernance.services.RemediationService;
import com.branovia.service.EndpointServerChangeListener;
import com.branovia.vlink.VlinkProtocol;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VControllerManager  {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ActivityService activityService;

    @Autowired
    private AgentTaskItemService agentTaskItemService;
    @Autowired
    private VmService vmService;
    @Autowired
    private LogService logService;
    @Autowired
    private ExecutionServerService esService;

    /**
     * This component is optional, and when it is absent syncServers returns at once without
     * loading anything.
     */
    @Autowired(required = false)
    private EndpointServerChangeListener endpointServerChangeListener;

    @Autowired
    private RemediationService remediationService;

    @Autowired
    private EsModelHelper esModelHelper;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * The executor is injected through the setter, and executeTask uses it to run the QUEUED
     * status update in a transaction of its own.
     */
    private TransactionalExecutor txExec;
    @Autowired
    public void setTxExec(TransactionalExecutor txExec) {
        this.txExec = txExec;
    }

    /**
     * These progress counters are shared: syncServers sets and increments them, and calcPercentage
     * reads them to build the startup progress message.
     */
    private int numberOfEndpointsToLoad=0;
    private int loadedServers=0;

    public void informCoreServerAboutCredentials(Collection<EndpointServer> serversWithUpdatedCredentials) {
        for(EndpointServer aVm : serversWithUpdatedCredentials){
            // Each server is reloaded by id, so the credentials sent to the ES are the ones
            // vmService returns, not the ones on the object passed in.
            EndpointServer vm = vmService.getVm(aVm.getId());
            EsMachine esMachine = esModelHelper.convert(vm, vm.getCredentials());
            esService.setCredentialsOnMachine(esMachine);
        }
    }

    public String  syncServerPercentageProgress(){
        String loadedPercentage = calcPercentage();
        return Messages.message("system_not_ready_yet", loadedPercentage);
    }

    private String calcPercentage() {
        double percentage = 0.0;
        NumberFormat defaultFormat = NumberFormat.getPercentInstance();
        defaultFormat.setMinimumFractionDigits(1);
        // The guard keeps the ratio at 0 before loading starts and avoids dividing by zero when no
        // servers exist. For example, 250 of 1000 loaded gives 0.25, which is formatted with one
        // decimal as "25.0%" in an English locale.
        if(numberOfEndpointsToLoad>0) {
            percentage = (double)loadedServers / numberOfEndpointsToLoad;
        }
        return defaultFormat.format(percentage);
    }
    /**
     * read all servers from db and register them to the core server ES.
     * This should occur only when system is starting up.
     */
    @Transactional(readOnly=true)
    public void syncServers() {
        if (endpointServerChangeListener == null) {
            // optional component for systems with no ES
            return;
        }
        logger.info("Loading all servers into core cache");
        List<EndpointServer> endpointServers = vmService._getAllVms();

        // set for future use
        int printToLogEvery = 100;
        numberOfEndpointsToLoad = endpointServers.size();


        // The flag is read with a default of true when no value is configured.
        boolean shouldSuspendAllButWebOnStartup = SystemConfig.getInstance().shouldSuspendAllButWebOnStartup(true);

        for(EndpointServer endpointServer : endpointServers){
            endpointServerChangeListener.onEndpointServerAddedOrChanged(endpointServer);

            // WEB-protocol servers are registered first and then marked not available by core
            // server id, so while the flag is set the listener knows about them but treats them as
            // down.
            if(shouldSuspendAllButWebOnStartup && "WEB".equals(endpointServer.getProtocolInUse())){
                endpointServerChangeListener.onMarkingEndpointServerNotAvailable(endpointServer.getCoreServerId());
            }
            // The counter rises after each server so that calcPercentage shows progress while the
            // loop is still running. With printToLogEvery at 100, a debug line is written at 100,
            // 200 and so on.
            loadedServers++;
            if(logger.isDebugEnabled() && loadedServers%printToLogEvery == 0){
                logger.debug("Done loading {} servers to memory, {} more to go",loadedServers ,(numberOfEndpointsToLoad-loadedServers) );
            }
        }
        logger.info("Done loading all {} servers",numberOfEndpointsToLoad);

    }




    /**
     * Nothing is logged when the ES returns no status or a status with no events.
     */
    public void handleEvents() {
        StatusData statusData = esService.getStatus();

        if(statusData == null || statusData.getEvents() == null){
            return;
        }

        handleEvents(statusData.getEvents());

    }

	/**
	 * Two per-call maps keyed by machine id mean each machine is looked up through vmService at
	 * most once per batch. A cache hit is decided by the name, which is never null after a miss.
	 * So a machine that was not found keeps a null vm and its id string as its name for the rest
	 * of the batch.
	 */
	private void handleEvents(List<EventData> events) {
		Map<MachineId, String> namesByUuid = new HashMap<>();
		Map<MachineId, EndpointServer> vmsByUuid = new HashMap<>();
        for(EventData eventData : events){
            LogLevel level = convert(eventData.getLogLevel());
            MachineId machineId = null;
            String vmName = null;
            EndpointServer vm = null;
            // Events without a machine are logged with a null name and id, and any event published
            // for them carries a null vm.
            if (eventData.getMachine() != null) {
                machineId = esModelHelper.getMachineId(eventData.getMachine());
                vmName = namesByUuid.get(machineId);
                vm = vmsByUuid.get(machineId);
                if (vmName == null) {
                    // vm is looked up on a cache miss and cached with the name, so later events for
                    // the same machine pass the same vm to the reboot and PowerShell events.
                    vm = vmService.getVm(machineId);
                    if (vm != null) {
                        vmName = vm.getObjectDescription();
                    } else {
                        // can be the case when handling events of a server which was just removed
                        vmName = machineId.toString();
                    }
                    namesByUuid.put(machineId, vmName);
                    vmsByUuid.put(machineId, vm);
                }
            }

            String details = eventData.getDetails();
            Long planId = eventData.getRemediationPlanId();
            // When an event has a plan id, the plan id and name are added to the details. If the
            // plan is missing or a PermissionException is thrown, an error is logged and the event
            // is still written without the plan details.
            if (planId != null) {
    			try {
    				RemediationPlan rp = remediationService.read(planId);
    				if (rp != null) {
    					String name = rp.getName();
    					details += "\n\nRemediation Plan ID: " + planId + "\nRemediation Plan Name: " + (name == null ? "" : name);
    				} else {
    					logger.error("Cannot find remediation plan with ID: {}", planId);
    				}
    			} catch (PermissionException e) {
    				logger.error(e.getMessage());
    			}
            }

            VlinkProtocol.EventMessage.EventCode eventCode = eventData.getEventCode();
            if (eventCode != null) {
                // These three codes publish a DELETE reboot event for the machine. The PowerShell
                // version code publishes a DELETE PowerShell-support event, and any other code is
                // only logged. The vm passed here may be null.
                if (VlinkProtocol.EventMessage.EventCode.NR_CANCEL_REBOOT == eventCode ||
                        VlinkProtocol.EventMessage.EventCode.NR_NO_REBOOT_PENDING == eventCode ||
                        VlinkProtocol.EventMessage.EventCode.NR_OS_NOT_SUPPORTED_NO_REBOOT == eventCode){
                    eventPublisher.publishEvent(new EndpointRebootEvent(this).setObject(vm).setType(EventType.DELETE));
                }else if (VlinkProtocol.EventMessage.EventCode.UNSUPPORTED_POWERSHELL_VER == eventCode ){
                    eventPublisher.publishEvent(new PowerShellSupportEvent(this).setObject(vm).setType(EventType.DELETE));
                }
            }


            // Every event in the list is logged, whatever its code and whatever the machine or
            // plan lookup found.
            logService.logEventFromConnector(level, vmName, machineId, eventData.getMessage(), details, eventData.getDate(), eventData.getCategory());
        }
	}

	/**
	 * Info maps to INFO, Warn to WARN, and both Error and Fatal to ERROR, while anything else
	 * falls back to INFO. A null level throws NullPointerException from the switch.
	 */
	private LogLevel convert(com.branovia.es.LogLevel logLevel) {
        switch(logLevel){
            case Info: return LogLevel.INFO;
            case Warn: return LogLevel.WARN;
            case Error:
            case Fatal:
                return LogLevel.ERROR;
            default: return LogLevel.INFO;
        }
    }

    /**
     * Items are handled one at a time in list order: REMOVE_SERVER items go to removeServer and
     * every other action goes to executeTask.
     */
    public void process(List<AgentTaskItem> items) {
    	if(items.isEmpty()){
    		return;
    	}
        // The item dump is built only when both debug and trace are enabled, because
        // agentTaskItemsToString walks every item.
        if(logger.isDebugEnabled()) {
            if(logger.isTraceEnabled()){
                logger.trace("Agent task items: {}", agentTaskItemsToString(items));
            }
        }
        for(AgentTaskItem item : items){
            if(AgentTaskAction.REMOVE_SERVER.equals(item.getTask().getAction())){
                removeServer(item);
            }
            else{
                executeTask(item);
            }
        }
    }

    private void removeServer(AgentTaskItem item) {
        EndpointServer endpointServer = item.getEndpointServer();
        AgentTaskItemStatus status = AgentTaskItemStatus.DONE;
        String msg = "";
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("About to execute task {} on {} (vAgent: {})", item.getTask().getAction().toString(), endpointServer.toString(), (item.getAgent() != null ? item.getAgent().toString() : "no vAgent"));
            }

            // Only servers with no discovery source are removed, first from the ES and then
            // through vmService. Discovered servers are left in place, and their item is recorded
            // as FAILED with a localized message.
            if(endpointServer.getDiscoverySource() == null) {
            	esService.removeEndpointServer(endpointServer.getId());
                vmService.delete(endpointServer);
            } else {
            	// Server was discovered within agent manager, we cannot remove it
            	status = AgentTaskItemStatus.FAILED;
            	msg = Messages.message("system_fail_remove_virtual_machine");
            }
            // In both branches the item is marked queued first and then given its final status,
            // DONE or FAILED.
            agentTaskItemService.markAgentTaskItemAsQueued(item);
            activityService.updateAgentTaskItemStatus(item.getId(), endpointServer, status, msg);
        } catch (RuntimeException e){
            activityService.updateAgentTaskItemStatus(item.getId(), endpointServer, AgentTaskItemStatus.FAILED, e.getLocalizedMessage());
        }

    }

	private void executeTask(AgentTaskItem item) {
	    if(logger.isDebugEnabled()) {
	        logger.debug("About to execute task {} on {} (vAgent: {})", item.getTask().getAction(), item.getEndpointServer(), (item.getAgent() != null ? item.getAgent() : "no vAgent") );
	    }

	    Date now = new Date();
	    // startUntil acts as a deadline: the task fails when now equals or passes it. For example,
	    // a deadline of 10:00:00 with now at 10:00:00 fails. A null deadline never expires.
	    if(item.getStartUntil() != null && !now.before(item.getStartUntil())) {
	        activityService.updateAgentTaskItemStatus(item.getId(), item.getEndpointServer(), AgentTaskItemStatus.FAILED, Messages.message("system_fail_start_task_late", now.toString()));
	        return;
	    }

	    // Change status to QUEUED in its own transaction and send a detached copy of the item to ES.

	    AgentTaskItem detached = txExec.invoke(() -> {
	        AgentTaskItem queuedItem = agentTaskItemService.markAgentTaskItemAsQueued(item);
            return AgentTaskItemDetacher.createDetached(queuedItem);
        });

	    // The item is sent only after txExec.invoke has returned, and the ES receives the detached
	    // copy rather than the item passed in.
	    esService.execute(detached);
	}

	/**
	 * Builds comma-separated entries such as agent 'A' on Server [name='web1', uuid='...',
	 * account='admin', package='P']. The account is empty when the server has no credentials, and
	 * the package part is left out when there is no package.
	 */
	private String agentTaskItemsToString(List<AgentTaskItem> items){
        StringBuilder sb = new StringBuilder();
        for(AgentTaskItem item : items){
            if(sb.length() != 0){
                sb.append(", ");
            }
            sb.append("agent '").append(item.getItemAgent().getName()).append("'");
            sb.append(" on ");

            String account="";
            if(item.getEndpointServer().getCredentials()!= null){
                account = item.getEndpointServer().getCredentials().getAccountName();
            }
            sb.append("Server [name='").append(item.getEndpointServer().getObjectDescription()).append("', uuid='").append(item.getEndpointServer().getMachineId()).append("', account='").append(account).append("'");
            if(item.getAgentPackage() != null) {
                sb.append(", package='").append(item.getAgentPackage().getFullName()).append("'");
            }
            sb.append("]");

        }
        return sb.toString();
    }

}
