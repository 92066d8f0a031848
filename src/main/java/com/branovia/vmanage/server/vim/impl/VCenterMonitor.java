/*
 * Keeps the stored VM records for one vCenter discovery source in step with vCenter by reacting to
 * property-change events from the inherited vSphere update loop. init builds the connection
 * settings, timer and metrics source. startMonitor connects and purges records whose VMs vanished,
 * and each doMonitor call waits for a round of updates and then refreshes datacenter and cluster
 * data. Events reach valuesUpdated and objectRemoved, which route VM, host and inventory-container
 * changes to handlers that map vCenter property names onto an EndpointServer and persist it
 * through VmService. The ref-value-to-instance-UUID mapping, the host label cache and the deferred
 * property queue are shared across these handlers.
 */
package com.branovia.vmanage.server.vim.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.metrics.BranoviaMetrics;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.VmToolsRunningStatus;
import com.branovia.model.shared.VmToolsStatus;
import com.branovia.os.OsArchitecture;
import com.branovia.os.OsFamily;
import com.branovia.os.OsName;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.properties.BranoviaProperties;
import com.branovia.vmanage.server.service.VmService;
import com.branovia.vsphere.VSphereServer;
import com.branovia.worker.drivers.vsphere.ManagedObjectReferenceWrapper;
import com.branovia.worker.drivers.vsphere.VSphereInfo;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;
import com.branovia.worker.drivers.vsphere.client.impl.VmwareVirtualMachineUtil;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.VirtualMachineToolsStatus;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a fresh instance per lookup, so the host label cache, deferred props,
 * timer and connection held in fields belong to that one instance.
 */
@Component
@Scope(value = "prototype")
public class VCenterMonitor extends VSphereInfo implements DiscoverySourceMonitor<VCenterDiscoverySource> {

    /**
     * Delay before a timer-run IP refresh for an already persisted VM: 60000 ms, one minute.
     */
    private static final long IPS_UPDATE_DELAY_MS = 60000;
    private static final Logger logger = LoggerFactory.getLogger(VCenterMonitor.class);

    /**
     * Built once per class. For each managed object type it lists the property names the update
     * loop is asked to watch, and valuesUpdated dispatches on the same type names.
     */
    private static final Map<String, String[]> PROPERTIES_TO_QUERY_FOR = createPropertiesMap();

    @Autowired
    private VmService vmService;

    @Autowired
    private VmwareVirtualMachineUtil vmwareVirtualMachineUtil;

    @Autowired
    private VSphereClientFactory clientFactory;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    @Qualifier("vsphereOsPropertiesNormalizer")
    private OsPropertiesNormalizer osPropertiesNormalizer;

    @Autowired
    @Qualifier("pgComputerOsPropertiesNormalizer")
    private OsPropertiesNormalizer pgComputerOsPropertiesNormalizer;

    /**
     * Holds the datacenter and cluster for each VM ref value. This class initialises it at the
     * initial load, schedules refreshes on inventory changes, and receives per-VM results through
     * dcAndClusterUpdater.
     */
    @Autowired
    private DcAndClusterCache dcAndClusterCache;

    @Autowired
    private VmProperties vmProperties;

    @Autowired
    private BranoviaMetrics branoviaMetrics;

    @Autowired
    private BranoviaProperties branoviaProperties;

    /**
     * Must be set before init, since init, the metrics calls and every VmService lookup read it.
     */
    private VCenterDiscoverySource discoverySource;
    /**
     * Maps a host ref value to its display name. It is filled from HostSystem "name" updates and
     * read when a VM reports its runtime.host.
     */
    private final Map<String, String> hostsMap = new HashMap<>();
    /**
     * When false, valuesUpdated and the VM branch of objectRemoved drop incoming events.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);

    /**
     * A java.util.Timer runs the delayed IP refreshes on its single background thread; it is
     * created in init and cancelled in close.
     */
    private Timer timer;
    private VSphereServer vSphereServer;
    /**
     * Holds VM updates that arrived before the VM's instance UUID was known, keyed by ref value.
     * Each key's list keeps arrival order, so the replay in updateVm applies them oldest first.
     */
    private final ListMultimap<String, Props> propsSavedForLater = ArrayListMultimap.create();

    @Override
    public VCenterDiscoverySource getDiscoverySource() {
        return discoverySource;
    }

    @Override
    public void setDiscoverySource(VCenterDiscoverySource discoverySource) {
        this.discoverySource = discoverySource;
    }

    /**
     * Must run before startMonitor or doMonitor, because both rely on vSphereServer and the IP
     * path relies on timer. The password is read through SecureStringService before being handed
     * to VSphereServer. Registering dcAndClusterUpdater lets the cache push datacenter and cluster
     * changes to stored VMs. Calling init again, as the reconnect path in doMonitor does, replaces
     * the timer and the server with new ones.
     */
    public void init(Runnable notifier) {
        timer = new Timer(discoverySource.getObjectDescription() +
                "Timer");
        vSphereServer = VSphereServer.create(discoverySource.getHost(), null,
                discoverySource.getUserName(),
                secureStringService.read(discoverySource.getPassword()));
        dcAndClusterCache.setUpdater(dcAndClusterUpdater);
        branoviaMetrics.addSource(getDiscoverySource().getName());
    }

    /**
     * Connects using the query map and client factory defined in this class, then deletes stored
     * VMs whose instance UUIDs vCenter no longer lists. A failure in that purge propagates out of
     * here.
     */
    public void startMonitor() {
        initAndConnect(this.vSphereServer, PROPERTIES_TO_QUERY_FOR, createClientFunc);
        handleDeletedEndpoints();
    }

    /**
     * One monitoring pass, timed under this source's metric. The order matters: initAndConnect
     * runs first, then waitForUpdates feeds events into valuesUpdated and objectRemoved, and only
     * then does the cache apply any refresh those events scheduled.
     */
    public void doMonitor() {
        final com.codahale.metrics.Timer.Context context = branoviaMetrics
                .getTimer(getDiscoverySource().getClass(), getDiscoverySource()
                        .getName()).time();
        try {
            initAndConnect(vSphereServer, PROPERTIES_TO_QUERY_FOR, createClientFunc);
            waitForUpdates();
            dcAndClusterCache.doUpdate();
        } catch (RuntimeException ex) {
            if (ex.getCause() instanceof NotAuthenticated) {
                logger.warn("Got NotAuthenticated exception, reconnecting");
                close();
                init(null);
                startMonitor();
                waitForUpdates();
            } else {
                throw ex;
            }
        } finally {
            // Runs on success and on failure, so every pass records its duration.
            context.stop();
        }
    }

    @Override
    public void close() {
        // Timer.cancel also discards IP refreshes still waiting to run, so refreshes scheduled
        // just before close are dropped.
        super.close();
        if (timer != null) {
            timer.cancel();
        }
        branoviaMetrics.deleteSource(getDiscoverySource().getName());
    }

    public long getSleepTimeForSuccess() {
        //after successful monitorings, wait for 'X' milliseconds before next monitoring
        final long sleepTimeMillis = branoviaProperties.getVcSleepTimeMillisForSuccess();
        // The property is already in milliseconds, so this conversion returns it unchanged; for
        // example, 5000 stays 5000.
        return TimeUnit.MILLISECONDS.toMillis(sleepTimeMillis);
    }

    public long getSleepTimeForError() {
        //after failures, wait for 'X' minutes before next monitoring
        final long sleepTimeMinutes = branoviaProperties.getVcSleepTimeMinutesForError();
        // Converts minutes to milliseconds; for example, 2 becomes 120000.
        return TimeUnit.MINUTES.toMillis(sleepTimeMinutes);
    }

    @Override
    protected void objectRemoved(ManagedObjectReferenceWrapper mor) {
        if (!active.get()) {
            return;
        }
        if ("VirtualMachine".equals(mor.getMor().getType())) {
            String refValue = mor.getMor().getVal();
            if (logger.isDebugEnabled()) {
                logger.debug("about to remove VM by refValue '{}'", refValue);
            }

            // The removal event carries only the ref value, so the instance UUID comes from the
            // ref-to-UUID mapping that updateVm builds. A VM whose UUID was never mapped cannot be
            // found and is only logged.
            String instanceUuid = getInstanceUuidBy(refValue);

            if (!Strings.isNullOrEmpty(instanceUuid)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("about to remove VM by instanceUuid '{}'", instanceUuid);
                }

                // The lookup is scoped to this discovery source, so a record with the same UUID
                // under another source is not deleted.
                EndpointServer endpointServer = vmService.findVm(discoverySource, instanceUuid);
                if (endpointServer != null) {
                    logger.info("VM reported from vSphere as removed, removing it: vSphere={} instanceUuid={}",
                            discoverySource.getHost(), endpointServer.getInstanceUuid());
                    vmService.delete(endpointServer);
                } else if (logger.isWarnEnabled()) {
                    logger.warn("No VM found by instanceUuid '{}' from DS '{}'", instanceUuid, discoverySource.getHost());
                }
            } else {
                if (logger.isWarnEnabled()) {
                    //Not expected; logged so there is something to inspect if it happens
                    logger.warn("Couldn't find endpoint-server by refValue {} (in order to delete) - ignoring", refValue);
                }
            }
        } else {
            super.objectRemoved(mor);
        }
    }

    /**
     * Entry point for every property change from the update loop, dispatched by managed object
     * type. Only VM and host changes are applied directly. Compute resources, clusters,
     * datacenters and qualifying folders just ask the cache to refresh, which doMonitor carries
     * out after the wait. Types not listed here are ignored.
     */
    protected void valuesUpdated(ManagedObjectReferenceWrapper mor,
                                 Map<String, Object> propsAdded,
                                 Collection<String> propsRemoved) {

        if (!active.get()) {
            if (logger.isDebugEnabled()) {
                logger.debug("valuesUpdated: not active");
            }
            return;
        }
        ManagedObjectReference moRef = mor.getMor();
        String moType = moRef.getType();

        if ("VirtualMachine".equals(moType)) {
            handleVmUpdate(mor, propsAdded, propsRemoved);
        } else if ("HostSystem".equals(moType)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Updating host properties");
            }

            handleHostUpdate(mor, propsAdded, propsRemoved);
        } else if ("ComputeResource".equals(moType)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Scheduling compute resource update");
            }

            dcAndClusterCache.scheduleUpdate();
        } else if ("ClusterComputeResource".equals(moType)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Scheduling cluster update");
            }

            dcAndClusterCache.scheduleUpdate();
        } else if ("Datacenter".equals(moType)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Scheduling datacenter update");
            }

            dcAndClusterCache.scheduleUpdate();
        } else if ("Folder".equals(moType) && folderCanHoldComputeResource(moRef)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Scheduling Folder update");
            }
            dcAndClusterCache.scheduleUpdate();
        }
    }

    @Override
    protected void getVirtualMachines(Map<String, String[]> propsToGet) throws RemoteException {
        dcAndClusterCache.init(discoverySource.getName(), vs.getVimService());
        super.getVirtualMachines(propsToGet);
        dcAndClusterCache.skipUpdate();
    }

    /**
     * Compares the UUIDs vCenter reports now with the stored records for this source, and deletes
     * each stored VM that VmService returns as missing. An empty result deletes nothing. Errors
     * are logged and rethrown, so startMonitor fails instead of continuing.
     */
    private void handleDeletedEndpoints() {
        try {
            List<String> existingUuids = retrieveAllVmUuids();
            List<EndpointServer> removedEndpoints = vmService
                    .findVmsRemovedFromDiscoverySources(discoverySource, existingUuids);
            if (CollectionUtils.isNotEmpty(removedEndpoints)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Detected {} removed endpoints: {}", removedEndpoints.size(), removedEndpoints);
                }
                for (EndpointServer removedEndpoint : removedEndpoints) {
                    vmService.delete(removedEndpoint);
                }
            }

        } catch (RuntimeException ex) {
            logger.error("Failed to delete removed endpoints from VCenter", ex);
            throw ex;
        }

    }

    /**
     * A VM that turns out to be a template has any existing record removed instead of updated.
     */
    private void handleVmUpdate(ManagedObjectReferenceWrapper mor, Map<String, Object> propsAdded, Collection<String> propsRemoved) {
        if (!isTemplate(mor.getMor(), propsAdded)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Updating vm properties");
            }
            updateVm(mor, propsAdded, propsRemoved);
        } else {
            deleteTemplate(mor, propsAdded);
            if (logger.isDebugEnabled()) {
                logger.debug("VM (ref '{}') is a template and will be ignored/removed", mor.getMor().getVal());
            }
        }
    }

    /**
     * Prefers the UUID carried in this update, and only when it is absent uses and then drops the
     * ref-to-UUID mapping. If neither yields a UUID, or no record matches, nothing is deleted.
     */
    private void deleteTemplate(ManagedObjectReferenceWrapper mor, Map<String, Object> propsAdded) {
        //Search for UUID specified in properties-added (not relying on map because template are removed from the map)
        String instanceUuid = (String) propsAdded.get("config.instanceUuid");
        if (Strings.isNullOrEmpty(instanceUuid)) {
            //Instance UUID not specified in props, searching for it in map
            String refValue = mor.getMor().getVal();
            instanceUuid = getInstanceUuidBy(refValue);
            removeInstanceUuid(refValue);
        }
        if (!Strings.isNullOrEmpty(instanceUuid)) {
            EndpointServer vm = vmService.findVm(discoverySource, instanceUuid);
            if (vm != null) {
                vmService.delete(vm);
            }
        }
    }

    /**
     * An explicit Boolean config.template in the update decides at once. If the key is missing, or
     * holds null or another type, the answer comes from fetching the VM from the server and
     * reading its config. A VM or config that cannot be fetched counts as not a template.
     */
    private boolean isTemplate(ManagedObjectReference mor, Map<String, Object> propsAdded) {
        if (propsAdded.containsKey("config.template")) {
            Object templateValue = propsAdded.get("config.template");
            if (templateValue instanceof Boolean) {
                return (Boolean) templateValue;
            }
            if (logger.isDebugEnabled()) {

                if (templateValue != null) {
                    logger.debug("Received unexpected value (not boolean) as 'template' property : value='{}', class='{}'.",
                            templateValue, templateValue.getClass());
                } else {
                    logger.debug("Received null value as 'template' property.");
                }
            }
        }
        VirtualMachine vm =
                (VirtualMachine) MorUtil.createExactManagedEntity(vs.getVimService().getServerConnection(), mor);
        return vm != null && vm.getConfig() != null && vm.getConfig().isTemplate();
    }

    /**
     * Returns true only when the folder's declared child types include ClusterComputeResource or
     * ComputeResource. A folder that cannot be fetched returns false.
     */
    private boolean folderCanHoldComputeResource(ManagedObjectReference mor) {
        Folder folder =
                (Folder) MorUtil.createExactManagedObject(vs.getVimService().getServerConnection(), mor);
        if (folder != null) {
            List<String> chTypeList = Arrays.asList(folder.getChildType());
            return chTypeList.contains("ClusterComputeResource") || chTypeList.contains("ComputeResource");
        }
        return false;
    }

    /**
     * Host changes only affect the cached display name, because the query map asks for nothing but
     * "name" on HostSystem.
     */
    private void handleHostUpdate(ManagedObjectReferenceWrapper mor, Map<String, Object> propsAdded, Collection<String> propsRemoved) {
        processUpdatedProperties(mor.getMor().getVal(), propsAdded);
        processDeletedProperties(mor.getMor().getVal(), propsRemoved);
    }

    /**
     * Returns the value storeInstanceUuidByRefValue gives back, which is treated as the UUID
     * previously mapped to this ref value. Any non-empty result is logged as an override.
     */
    private String updateMapOfRefValueToInstanceUuid(String refValue, String instanceUuid) {
        String oldValue = storeInstanceUuidByRefValue(refValue, instanceUuid);
        if (!Strings.isNullOrEmpty(oldValue)) {
            //Means more than one VM is associated with same Instance UUID.. Not expected to happen.
            //But if does happen, at least it's good to log it
            logger.warn("Overriding old value {} with new one {} to be associated with mor {}",
                    oldValue, instanceUuid, refValue);
        }
        return oldValue;
    }

    /**
     * Merges one VM property update into its stored record. The record is found by the UUID mapped
     * to this ref value before the update, which lets a UUID change be detected. For example, if
     * vm-42 was mapped to A and the update brings B, lookup uses A, uuidChanged is true and the
     * found record is moved to B. Lookup falls back to records without a discovery source, then to
     * a new record.
     */
    private void updateVm(ManagedObjectReferenceWrapper mor, Map<String, Object> propsAdded, Collection<String> propsRemoved) {

        String instanceUuid = (String) propsAdded.get("config.instanceUuid");
        String uuidForLookup = null;
        String refValue = mor.getMor().getVal();

        if (!Strings.isNullOrEmpty(instanceUuid)) {
            //Updated mapping of instance UUID by refValue (because might be searched for not by instance-UUID later)
            uuidForLookup = updateMapOfRefValueToInstanceUuid(refValue, instanceUuid);
        } else {
            instanceUuid = getInstanceUuidBy(refValue);
        }
        // With no earlier mapping, lookup uses the UUID from the update itself, or the mapped UUID
        // when the update carried none.
        uuidForLookup = Strings.isNullOrEmpty(uuidForLookup) ? instanceUuid : uuidForLookup;
        boolean uuidChanged = !Objects.equals(instanceUuid, uuidForLookup);


        // Without a UUID the update cannot be tied to a record, so it is parked. The exception is
        // an explicit config.template false: processing then continues with no UUID and ends in a
        // new record.
        if (Strings.isNullOrEmpty(instanceUuid) && !hasTemplateFalse(propsAdded)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Couldn't find instance-uuid according to refValue {} - saving for later", refValue);
            }
            propsSavedForLater.put(refValue, new Props(propsAdded, propsRemoved));
            return;
        }
        EndpointServer vm = null;
        if (!Strings.isNullOrEmpty(uuidForLookup)) {
            vm = vmService.findVm(
                    discoverySource, uuidForLookup);
        }
        if (vm == null) {
            // A record found here is attached to this source and is saved by the persist step at
            // the end.
            vm = findAndUpdateVmWithoutDiscoverySource(uuidForLookup, mor.getMor(), propsAdded, propsRemoved);
        }
        if (vm == null) {
            vm = createNewVm(mor.getMor(), instanceUuid, propsAdded, propsRemoved);
            // When no UUID was known, the mapping is recorded only if the new record came out with
            // one. Otherwise later lookups by UUID for this ref value cannot find the record.
            if (instanceUuid == null) {
                if (vm.getInstanceUuid() != null) {
                    updateMapOfRefValueToInstanceUuid(refValue, vm.getInstanceUuid());
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Created VM with NULL instance_uuid; will become orphan record and vim can" + refValue);
                    }
                }
            }
        }
        // Applied after the lookup, so the record found under the old UUID is saved under the new
        // one.
        if (uuidChanged && instanceUuid != null) {
            //Instance UUID of the refValue has changed
            vm.setInstanceUuid(instanceUuid);
        }
        // Datacenter and cluster come from the cache's parents entry for this ref value. Without
        // an entry, the record keeps its previous values.
        DcAndClusterCache.DcAndCluster vmParentsForVm = (DcAndClusterCache.DcAndCluster) dcAndClusterCache.getVmParents().get(refValue);
        if (vmParentsForVm != null) {
            vm.setDataCenterName(vmParentsForVm.getDatacenter());
            vm.setClusterName(vmParentsForVm.getCluster());
        }
        vm.setRefValue(refValue);
        // removeAll both returns and clears the queued updates, so each one is replayed only once.
        // Because replay comes before the current maps, current values win.
        if (propsSavedForLater.containsKey(refValue)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Handling saved props for refValue {}", refValue);
            }
            //Handle update VM props for those VMs for whom props were updated, but
            //couldn't be persisted due to missing instance-UUID
            List<Props> savedPropsList = propsSavedForLater.removeAll(refValue);
            for (Props savedProps : savedPropsList) {
                processUpdatedProperties(vm, savedProps.getPropsAdded());
                processDeletedProperties(vm, savedProps.getPropsRemoved());
            }
        }

        processUpdatedProperties(vm, propsAdded);
        processDeletedProperties(vm, propsRemoved);
        if (logger.isDebugEnabled()) {
            logger.debug("vCenter VM is to be persisted: " + vm);
        }
        // A null id routes to creation, and any record with an id is updated.
        if (vm.getId() == null) {
            vmService.createByDiscoverySource(vm);
        } else {
            vmService.updateVmByDiscoverySource(vm);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("vCenter VM was persisted: " + vm);
        }
    }

    /**
     * Looks for an existing record with the same UUID through findVmWithoutDiscoverySource and
     * claims it for this source. Returns null when none is found.
     */
    private EndpointServer findAndUpdateVmWithoutDiscoverySource(String uuidForLookup, ManagedObjectReference mor, Map<String, Object> propsAdded, Collection<String> propsRemoved) {
        EndpointServer foundEndpoint = vmService.findVmWithoutDiscoverySource(uuidForLookup);
        if (foundEndpoint == null) {
            return null;
        }
        //Will be saved later
        foundEndpoint.setDiscoverySource(discoverySource);
        // This call is not given the record, so whatever it contributes reaches the record only
        // through the property maps, which updateVm applies afterwards.
        completeFromManagedEntity(mor, propsAdded, propsRemoved);
        return foundEndpoint;
    }

    /**
     * Returns true only for a Boolean false. A missing key, null or a non-Boolean value all give
     * false.
     */
    private boolean hasTemplateFalse(Map<String, Object> propsAdded) {
        Object templateValue = propsAdded.get("config.template");
        return templateValue instanceof Boolean && !(Boolean) templateValue;
    }

    /**
     * Starts a record with UNKNOWN status and power state and the given UUID, which may be null.
     * The property maps applied later in updateVm fill the rest, and nothing is stored here.
     */
    private EndpointServer createNewVm(ManagedObjectReference mor, String instanceUuid, Map<String, Object> propsAdded, Collection<String> propsRemoved) {
        //New VM
        if (logger.isDebugEnabled()) {
            logger.debug("Did not find an endpoint-server in discovery source {} with instance uuid {} or refValue {} - creating a new one",
                    discoverySource.getName(), instanceUuid, mor.getVal());
        }
        EndpointServer vm = new EndpointServer();
        vm.setInstanceUuid(instanceUuid);
        vm.setType(MachineType.VM);
        vm.setStatus(EndpointServerStatus.UNKNOWN);
        vm.setPowerState(EndpointServerPowerState.UNKNOWN);
        vm.setDiscoverySource(discoverySource);
        completeFromManagedEntity(mor, propsAdded, propsRemoved);
        return vm;
    }

    private void completeFromManagedEntity(ManagedObjectReference mor, Map<String, Object> propsAdded, Collection<String> propsRemoved) {
        // The VirtualMachine is supplied lazily, so the server is contacted only if VmProperties
        // asks for it.
        vmProperties.completeFromManagedEntity(() -> (VirtualMachine)
                MorUtil.createExactManagedEntity(vs.getVimService().getServerConnection(), mor),
                propsAdded, propsRemoved);
    }

    /**
     * Maps each known vCenter property onto the record and skips unlisted keys. Values are cast
     * directly to the expected type. Both tools version keys write the same field, and connection
     * state and question both write status, so within one map the entry visited last wins.
     */
    private void processUpdatedProperties(EndpointServer vm, Map<String, Object> propsAdded) {
        for (Entry<String, Object> entry : propsAdded.entrySet()) {
            if ("name".equals(entry.getKey())) {
                //'name' sometimes contains name encoded using URI, like my%20vm%20name instead of my vm name
                //Thus, we need to decode it
                String decodeEntryValue = vmwareVirtualMachineUtil.decodeVmName((String) entry.getValue());
                vm.setName(decodeEntryValue);
            } else if ("guest.hostName".equals(entry.getKey())) {
                String value = (String) entry.getValue();
                // A null host name is ignored, which keeps the old host and DNS names. Otherwise
                // both fields get the same value.
                if (value != null) {
                    vm.setHostName(value);
                    vm.setDnsName(value);
                }
            } else if ("runtime.host".equals(entry.getKey())) {
                ManagedObjectReference vmHostMor = (ManagedObjectReference) entry.getValue();
                if (vmHostMor != null) {
                    String hostRef = vmHostMor.getVal();
                    vm.setEsxHostName(hostRef);
                    // The label is known only if a HostSystem name update for that host arrived
                    // earlier; otherwise the previous label stays.
                    if (hostsMap.containsKey(hostRef)) {
                        vm.setHostLabel(hostsMap.get(hostRef));
                    }
                    vm.setHostVersion(getHostVersion());
                }
            } else if ("guest.ipAddress".equals(entry.getKey())) {
                updateIpsOrScheduleUpdate(vm, (String) entry.getValue());
            } else if ("config.files.vmPathName".equals(entry.getKey())) {
                vm.setVmxPath((String) entry.getValue());
            } else if ("runtime.powerState".equals(entry.getKey())) {
                // String.valueOf turns a null value into "null", which valueOf rejects, so a null
                // power state becomes UNKNOWN.
                vm.setPowerState(convertPowerState(String.valueOf(entry.getValue())));
            } else if ("runtime.connectionState".equals(entry.getKey())) {
                vm.setStatus(convertConnectionState(String.valueOf(entry.getValue())));
            } else if ("config.hardware".equals(entry.getKey())) {
                Object val = entry.getValue();
                if (val instanceof VirtualHardware) {
                    setVirtualHardware(vm, (VirtualHardware) val);
                }
            } else if ("guest.guestId".equals(entry.getKey())) {
                setOsPropertiesByGuestOsId(vm, (String) entry.getValue());
            } else if ("config.guestFullName".equals(entry.getKey())) {
                setOsPropertiesByGuestOsFullName(vm, (String) entry.getValue());
            } else if ("guest.toolsVersion".equals(entry.getKey())) {
                vm.setToolsVersion((String) entry.getValue());
            } else if ("config.tools.toolsVersion".equals(entry.getKey())) {
                // Only a non-zero Integer becomes a version: 10304 gives "10304", while 0, null or
                // a non-Integer value clear the field.
                String result = null;
                if (entry.getValue() != null && entry.getValue() instanceof Integer) {
                    Integer version = (Integer) entry.getValue();
                    if (version != 0) {
                        result = "" + version;
                    }
                }
                vm.setToolsVersion(result);
            } else if ("guest.toolsStatus".equals(entry.getKey())) {
                vm.setToolsStatus(convertVmToolsStatus(String.valueOf(entry.getValue())));
            } else if ("guest.toolsRunningStatus".equals(entry.getKey())) {
                // A null value arrives here as "null", which the converter maps to NOT_RUNNING,
                // not to null.
                vm.setToolsRunningStatus(convertVmToolsRunningStatus(String.valueOf(entry.getValue())));
            } else if ("runtime.question".equals(entry.getKey())) {
                handleValueOfBlockingQuestion(vm, entry.getValue());
            }
        }
    }

    /**
     * Only the presence of a network card matters. The first VirtualEthernetCard triggers a single
     * IP update with no fallback IP and later cards are skipped. Hardware without a card leaves
     * the IPs alone.
     */
    private void setVirtualHardware(EndpointServer vm, VirtualHardware virtualHardware) {
        VirtualDevice[] devices = virtualHardware.getDevice();
        boolean ipsUpdated = false;
        if (ArrayUtils.isNotEmpty(devices)) {
            for (VirtualDevice device : devices) {
                if (device instanceof VirtualEthernetCard && !ipsUpdated) {
                    updateIpsOrScheduleUpdate(vm, null);
                    ipsUpdated = true;
                }
            }
        }
    }

    /**
     * A stored record is refreshed one minute later on the timer thread, identified by its core
     * server id. An unstored one is updated right away, so its IPs are set before it is created.
     * This path requires init to have created the timer.
     */
    private void updateIpsOrScheduleUpdate(EndpointServer vm, String fallbackIp) {
        if (vm.getId() != null) {
            //Already persisted VM: IPs are updated later on the timer thread
            timer.schedule(new IpUpdateTimerTask(getClient(), vm.getCoreServerId(), fallbackIp), IPS_UPDATE_DELAY_MS);
        } else {
            updateIps(vm, fallbackIp);
        }
    }

    public void updateIps(EndpointServer endpointServer, String fallbackIp) {
        List<String> ips = Collections.emptyList();
        try {
            VirtualMachine virtualMachine = getClient().findVmByUuid(endpointServer.getInstanceUuid(), true);
            if (virtualMachine != null) {
                ips = vmwareVirtualMachineUtil.getPreferredIps(virtualMachine);
            } else {
                if (logger.isWarnEnabled()) {
                    logger.warn("Couldn't update IPs on VM " + endpointServer + " with instance id " + endpointServer.getInstanceUuid() +
                            " since it doesn't exists on vCenter" + getClient());
                }
            }
        } catch (RemoteException e) {
            logOnFallback(fallbackIp);
            if (StringUtils.isNotBlank(fallbackIp)) {
                ips = Collections.singletonList(fallbackIp);
            }
        }
        if (ips.isEmpty() && !Strings.isNullOrEmpty(fallbackIp)) {
            ips = Collections.singletonList(fallbackIp);
        }
        endpointServer.setIps(ips);
    }

    private void logOnFallback(String fallbackIp) {
        if (logger.isWarnEnabled()) {
            logger.warn("Couldn't update multiple IPs since failed to connect to vCenter " + getClient());
        }
        if (org.apache.commons.lang.StringUtils.isNotBlank(fallbackIp)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Fallback IP " + fallbackIp + " will be used");
            }
        }
    }

    /**
     * Status moves to BLOCKED_BY_QUESTION when a question appears and back to UNKNOWN when it
     * clears. In both steady states status is left alone, so a value set by another property in
     * the same update is kept.
     */
    private void handleValueOfBlockingQuestion(EndpointServer vm, Object blockingQuestionObject) {
        boolean blocked = (blockingQuestionObject != null);
        boolean wasPreviouslyBlocked = EndpointServerStatus.BLOCKED_BY_QUESTION.equals(vm.getStatus());
        if (blocked && !wasPreviouslyBlocked) {
            try {
                // The cast only serves the debug log. If it fails, the status is still set to
                // blocked.
                VirtualMachineQuestionInfo blockingQuestion = (VirtualMachineQuestionInfo) blockingQuestionObject;
                if (logger.isDebugEnabled()) {
                    logger.debug("Server is blocked by question {}: {}", blockingQuestion.getId(), blockingQuestion.getText());
                }
            } catch (RuntimeException e) {
                logger.warn("Server is blocked by question, but can't extract the question. Type={}",
                        blockingQuestionObject.getClass().getSimpleName());
            }
            vm.setStatus(EndpointServerStatus.BLOCKED_BY_QUESTION);
        }
        if (!blocked && wasPreviouslyBlocked) {
            //No longer blocked
            logger.info("Server is no longer blocked by question, changing to UNKNOWN status");
            vm.setStatus(EndpointServerStatus.UNKNOWN);

        }
    }

    /**
     * Clears the fields tied to removed properties. Removing guest.hostName or guest.ipAddress
     * leaves host name, DNS name and IPs unchanged, and unlisted properties are ignored. Power
     * state and status fall back to UNKNOWN, not to null.
     */
    private void processDeletedProperties(EndpointServer vm, Collection<String> propsRemoved) {
        for (String prop : propsRemoved) {
            switch (prop) {
                case "name":
                    vm.setName(null);
                    break;
                case "guest.hostName":
                    break;
                case "guest.ipAddress":
                    break;
                case "runtime.host":
                    vm.setEsxHostName(null);
                    break;
                case "config.files.vmPathName":
                    vm.setVmxPath(null);
                    break;
                case "runtime.powerState":
                    vm.setPowerState(EndpointServerPowerState.UNKNOWN);
                    break;
                case "runtime.connectionState":
                    vm.setStatus(EndpointServerStatus.UNKNOWN);
                    break;
                case "guest.guestId":
                    vm.setGuestOS(null);
                    break;
                case "config.guestFullName":
                    vm.setGuestOSFullName(null);
                    break;
                case "guest.toolsVersion":
                case "config.tools.toolsVersion":
                    vm.setToolsVersion(null);
                    break;
                case "guest.toolsStatus":
                    vm.setToolsStatus(null);
                    break;
                case "guest.toolsRunningStatus":
                    vm.setToolsRunningStatus(null);
                    break;
            }
        }
    }

    /**
     * A host rename is cached for future VM updates and pushed at once to the stored VMs of this
     * source that reference this host.
     */
    private void processUpdatedProperties(String hostRef,
                                          Map<String, Object> propsAdded) {
        for (Entry<String, Object> entry : propsAdded.entrySet()) {
            if ("name".equals(entry.getKey())) {
                String hostLabel = (String) entry.getValue();
                hostsMap.put(hostRef, (String) entry.getValue());
                vmService.updateVmHostLabelByDiscoverySource(
                        discoverySource, hostRef, hostLabel);
            }
        }
    }

    /**
     * Only the cache entry is dropped; stored VMs keep their current host label.
     */
    private void processDeletedProperties(String hostRef, Collection<String> propsRemoved) {
        for (String prop : propsRemoved) {
            if ("name".equals(prop)) {
                hostsMap.remove(hostRef);
            }
        }
    }

    /**
     * VirtualMachine properties come from VmProperties. The container types request the properties
     * that describe the hierarchy: host lists, hostFolder, childEntity and childType.
     */
    private static Map<String, String[]> createPropertiesMap() {
        Map<String, String[]> objectPropertiesMap
                = new HashMap<>();

        String[] hostProperties = {"name"};
        objectPropertiesMap.put("VirtualMachine", VmProperties.getVmProperties());
        objectPropertiesMap.put("HostSystem", hostProperties);

        objectPropertiesMap.put("ComputeResource", new String[]{"name", "host"});
        objectPropertiesMap.put("ClusterComputeResource", new String[]{"name", "host"});
        objectPropertiesMap.put("Datacenter", new String[]{"name", "hostFolder"});
        objectPropertiesMap.put("Folder", new String[]{"name", "childEntity", "childType"});
        return objectPropertiesMap;
    }

    /**
     * Maps vSphere power states. Any other input, including null or unknown text that valueOf
     * rejects with an exception, yields UNKNOWN with a warning.
     */
    private EndpointServerPowerState convertPowerState(String powerState) {
        EndpointServerPowerState result = EndpointServerPowerState.UNKNOWN;
        try {
            VirtualMachinePowerState powerStateEnum = VirtualMachinePowerState.valueOf(powerState);
            switch (powerStateEnum) {
                case poweredOff:
                    result = EndpointServerPowerState.OFF;
                    break;
                case poweredOn:
                    result = EndpointServerPowerState.ON;
                    break;
                case suspended:
                    result = EndpointServerPowerState.SUSPENDED;
                    break;
                default:
                    // any other state stays UNKNOWN
                    logger.warn("Unsupported VirtualMachinePowerState: " + powerState);
                    break;
            }
        } catch (RuntimeException ex) {
            logger.warn("Unsupported VirtualMachinePowerState: " + powerState);
        }
        return result;
    }

    /**
     * connected maps to UNKNOWN, not to an available status, and the four failure states map to
     * UNACCESSIBLE. Unparsable text stays UNKNOWN.
     */
    private EndpointServerStatus convertConnectionState(String connectionState) {
        EndpointServerStatus result = EndpointServerStatus.UNKNOWN;
        try {
            VirtualMachineConnectionState powerStateEnum = VirtualMachineConnectionState.valueOf(connectionState);
            switch (powerStateEnum) {
                case connected:
                    result = EndpointServerStatus.UNKNOWN;
                    break;
                case disconnected:
                case inaccessible:
                case orphaned:
                case invalid:
                    result = EndpointServerStatus.UNACCESSIBLE;
                    break;
                default:
                    logger.warn("Unsupported VirtualMachineConnectionState: " + connectionState);
                    break;
            }
        } catch (RuntimeException ex) {
            logger.warn("Unsupported VirtualMachineConnectionState: " + connectionState);
        }
        return result;
    }

    /**
     * Each known tools status has a counterpart, and unparsable text gives UNKNOWN with a warning.
     */
    private VmToolsStatus convertVmToolsStatus(String toolsStatus) {
        VmToolsStatus result = VmToolsStatus.UNKNOWN;
        try {
            VirtualMachineToolsStatus status = VirtualMachineToolsStatus.valueOf(toolsStatus);
            switch (status) {
                case toolsNotInstalled:
                    result = VmToolsStatus.TOOLS_NOT_INSTALLED;
                    break;
                case toolsNotRunning:
                    result = VmToolsStatus.TOOLS_NOT_RUNNING;
                    break;
                case toolsOk:
                    result = VmToolsStatus.TOOLS_OK;
                    break;
                case toolsOld:
                    result = VmToolsStatus.TOOLS_OLD;
                    break;
                default:
                    logger.warn("Unsupported VirtualMachineToolsStatus: " + toolsStatus);
                    break;
            }
        } catch (RuntimeException ex) {
            logger.warn("Unsupported VirtualMachineToolsStatus: " + toolsStatus);
        }
        return result;
    }

    /**
     * Only "guestToolsRunning" means RUNNING. Any other non-empty text, including "null", means
     * NOT_RUNNING, and null or empty give null.
     */
    private VmToolsRunningStatus convertVmToolsRunningStatus(String status) {
        if (!Strings.isNullOrEmpty(status)) {
            if ("guestToolsRunning".equals(status)) {
                return VmToolsRunningStatus.RUNNING;
            } else {
                return VmToolsRunningStatus.NOT_RUNNING;
            }
        }
        return null;
    }

    /**
     * The guest id overwrites architecture, family and name through the vSphere normalizer. A null
     * or empty id changes nothing.
     */
    private void setOsPropertiesByGuestOsId(EndpointServer server, String guestOsId) {
        if (guestOsId == null || guestOsId.isEmpty()) {
            return;
        }
        server.setGuestOS(guestOsId);
        server.setOsArchitecture(osPropertiesNormalizer.normalizeArchitecture(guestOsId));
        server.setOsFamily(osPropertiesNormalizer.normalizeFamily(guestOsId));
        server.setOsName(osPropertiesNormalizer.normalizeName(guestOsId));
    }

    /**
     * The full name only fills gaps: each field is replaced only when it equals its UNKNOWN
     * constant, so a null field stays null. The name is also replaced when it contains
     * "(Undefined)", using the second normalizer, but only if that one returns something other
     * than UNKNOWN. As a last step, a name still UNKNOWN is inferred from a known family.
     */
    private void setOsPropertiesByGuestOsFullName(EndpointServer server, String guestOsFullName) {
        if (guestOsFullName == null) {
            return;
        }
        server.setGuestOSFullName(guestOsFullName);
        if (OsArchitecture.UNKNOWN.equals(server.getOsArchitecture())) {
            server.setOsArchitecture(osPropertiesNormalizer.normalizeArchitecture(guestOsFullName));
        }
        if (OsFamily.UNKNOWN.equals(server.getOsFamily())) {
            server.setOsFamily(osPropertiesNormalizer.normalizeFamily(guestOsFullName));
        }
        if (OsName.UNKNOWN.equals(server.getOsName())
                || server.getOsName() != null && server.getOsName().getName().contains("(Undefined)")) {
            OsName fromPgComputerOsNormalizer = pgComputerOsPropertiesNormalizer.normalizeName(guestOsFullName);
            if (!OsName.UNKNOWN.equals(fromPgComputerOsNormalizer)) {
                server.setOsName(fromPgComputerOsNormalizer);
            }
        }
        if (OsName.UNKNOWN.equals(server.getOsName()) && !OsFamily.UNKNOWN.equals(server.getOsFamily())) {
            server.setOsName(OsFamily.inferOsNameFromOsFamily(server.getOsFamily()));
        }
    }


    /**
     * Sets this source's call rate limit on the factory's scheduler each time a client is created,
     * reading the limit from the discovery source at that moment.
     */
    private final Function<VSphereServer, VSphereClient> createClientFunc = vSphereServer -> {
        clientFactory.getScheduler().setCallRate(discoverySource.getName(), discoverySource.getCallRateLimit());

        return clientFactory.create(vSphereServer,
                discoverySource.getName(), true);
    };

    /**
     * Called by the cache with a VM ref value and its new parents. The stored VM is found through
     * the ref-to-UUID mapping, then updated and saved; a VM that is not found is skipped.
     */
    private final BiConsumer<String, DcAndClusterCache.DcAndCluster> dcAndClusterUpdater = (ref, parentsForVm) -> {
        String instanceUuid = getInstanceUuidBy(ref);
        EndpointServer vm = vmService.findVm(getDiscoverySource(), instanceUuid);
        if (vm != null) {
            vm.setDataCenterName(parentsForVm.getDatacenter());
            vm.setClusterName(parentsForVm.getCluster());
            vmService.updateVmByDiscoverySource(vm);
        }
    };

    /**
     * Holds one deferred VM update, the added and removed properties as received, until a UUID for
     * the ref value is known.
     */
    private static class Props {
        private final Map<String, Object> propsAdded;
        private final Collection<String> propsRemoved;

        public Props(Map<String, Object> propsAdded, Collection<String> propsRemoved) {
            this.propsAdded = propsAdded;
            this.propsRemoved = propsRemoved;
        }

        public Map<String, Object> getPropsAdded() {
            return propsAdded;
        }

        public Collection<String> getPropsRemoved() {
            return propsRemoved;
        }
    }


}
