/*
 * Builds and refreshes a map from each VM's managed object reference value to the names of its
 * datacenter and cluster, found by walking a vCenter inventory through InventoryNavigatorScheduled
 * searches. init stores the name and service instance and does the first full collection. doUpdate
 * is then called repeatedly and runs a refresh when the configured period has passed or
 * scheduleUpdate has set the flag. A refresh collects a fresh map, passes each new or changed VM
 * to the optional updater, then replaces the map. Being prototype-scoped, each instance holds the
 * state for one service instance.
 */
package com.branovia.vmanage.server.vim.impl;

import com.google.common.base.Stopwatch;
import com.branovia.properties.BranoviaProperties;
import com.branovia.worker.drivers.vsphere.client.InventoryNavigatorScheduled;
import com.branovia.worker.drivers.vsphere.client.VSphereScheduler;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class DcAndClusterCache {


    @Autowired
    private BranoviaProperties branoviaProperties;

    @Autowired
    VSphereScheduler scheduler;

    /**
     * Refresh period in minutes, read once in init; 0 turns the timed refresh off.
     */
    private int updatePeriodMin;

    private static Logger logger = LoggerFactory.getLogger(DcAndClusterCache.class);

    private ServiceInstance si;

    /**
     * Started by init and restarted after every refresh, so doUpdate measures the time since the
     * last full collection.
     */
    private Stopwatch updateTimer = Stopwatch.createUnstarted();

    /**
     * Keyed by the VM's managed object reference value. Each refresh replaces the whole map rather
     * than editing it, so a reference taken earlier from getVmParents keeps showing the older
     * snapshot.
     */
    private Map<String, DcAndCluster> vmParents = new HashMap<>();

    /**
     * Pending-refresh flag. scheduleUpdate or the timer sets it; skipUpdate clears it, and so does
     * the start of a refresh.
     */
    private boolean update = false;

    /**
     * Receives each new or moved VM after a refresh; when null, the refresh still swaps the map
     * but reports nothing.
     */
    private BiConsumer<String, DcAndCluster> updater = null;

    private String name;

    /**
     * Pair of container names; cluster is null for VMs recorded only by the datacenter pass.
     */
    static class DcAndCluster {

        private String datacenter;
        private String cluster;

        DcAndCluster(String datacenter, String cluster) {
            this.datacenter = datacenter;
            this.cluster = cluster;
        }

        String getDatacenter() {
            return datacenter;
        }

        String getCluster() {
            return cluster;
        }
    }

    void setUpdater(BiConsumer<String, DcAndCluster> updater) {
        this.updater = updater;
    }

    /**
     * Must run before doUpdate: it sets the name and service instance that the inventory searches
     * use and fills the map synchronously. Only then does it start the timer, so the first period
     * counts from the end of this collection. The first load makes no updater calls.
     */
    void init(String name, ServiceInstance si) {
        this.name = name;
        this.si = si;

        updatePeriodMin = branoviaProperties.getDcAndClusterUpdatePeriodMin();

        collectVMsDcAndCluster(vmParents);
        updateTimer.start();
    }

    /**
     * Elapsed minutes are truncated and the comparison is strict, so with a period of 5 the timer
     * triggers once 6 whole minutes have passed (6 > 5), not at 5.
     */
    void doUpdate() {

        // A period of 0 disables the periodic refresh; explicit scheduling still applies
        if (updatePeriodMin != 0  && updatePeriodMin < updateTimer.elapsed(TimeUnit.MINUTES)) {
            update = true;
        }

        if (update) {
            doUpdateDcAndCluster();

            // Restarting here times the next period from now, so a refresh forced by
            // scheduleUpdate also resets the period.
            updateTimer.reset();
            updateTimer.start();
        }
    }

    Map<String, DcAndCluster> getVmParents() {
        return vmParents;
    }

    boolean isUpdate() {
        return update;
    }

    void scheduleUpdate() {
        update = true;
    }

    void skipUpdate() {
        update = false;
    }

    /**
     * Clears the collector first, so a RemoteException partway through leaves only the VMs
     * gathered before the failure. During a refresh, that partial map is what gets compared and
     * installed.
     */
    private void collectVMsDcAndCluster(Map<String, DcAndCluster> collector) {

        long startTime = System.currentTimeMillis();

        collector.clear();

        try {
            ManagedEntity[] dcMeArr = new InventoryNavigatorScheduled(name, si.getRootFolder(), scheduler).
                    searchManagedEntities("Datacenter");

            if (dcMeArr != null) {

                for (ManagedEntity dcMe : dcMeArr) {
                    Datacenter dc = (Datacenter) dcMe;

                    // Order matters: this pass records VMs of hosts found under the datacenter
                    // with a null cluster. For any VM the cluster pass reaches again, put then
                    // replaces that entry with the cluster name.
                    getStandaloneVms(dc, collector);

                    getVmsInClusters(dc, collector);
                }
            }
        }
        catch (RemoteException ex) {
            logger.warn("Failed to retrieve entity tree from vcenter", ex);
        }

        long endTime = System.currentTimeMillis();

        logger.debug("collectVMsDcAndCluster: done in {} msec.", endTime - startTime);
    }

    private void getStandaloneVms(Datacenter dc, Map<String, DcAndCluster> collector) throws RemoteException {

        String dcName = dc.getName();

        getVmsFromManagedEntity(dc, dcName, null, collector);
    }

    private void getVmsInClusters(Datacenter dc, Map<String, DcAndCluster> collector) throws RemoteException {

        String dcName = dc.getName();

        ManagedEntity[] clusterMeArr = new InventoryNavigatorScheduled(name, dc, scheduler).
                searchManagedEntities("ClusterComputeResource");

        if (clusterMeArr != null) {

            for (ManagedEntity clusterMe : clusterMeArr) {
                ClusterComputeResource cluster = (ClusterComputeResource) clusterMe;

                String clusterName = cluster.getName();

                getVmsFromManagedEntity(cluster, dcName, clusterName, collector);
            }
        }
    }

    /**
     * Shared by both passes: finds hosts under the given entity and maps each non-null VM on them
     * to the given names; a later put for the same VM replaces an earlier one.
     */
    private void getVmsFromManagedEntity(ManagedEntity me, String dcName, String clusterName, Map<String, DcAndCluster> collector) throws RemoteException {
        ManagedEntity[] hostMeArr = new InventoryNavigatorScheduled(name, me, scheduler).searchManagedEntities("HostSystem");

        if (hostMeArr != null) {

            for (ManagedEntity hostMe : hostMeArr) {
                HostSystem hs = (HostSystem) hostMe;

                VirtualMachine[] vmArr = hs.getVms();

                for (VirtualMachine vm : vmArr) {
                    if (vm != null) {
                        collector.put(vm.getMOR().getVal(), new DcAndCluster(dcName, clusterName));
                    }
                }
            }
        }
    }



    /**
     * Clears the flag, collects, diffs against the current map, notifies the updater, and only
     * then swaps maps, because findUpdates reads the old vmParents. VMs missing from the fresh map
     * are dropped with no updater call.
     */
    private void doUpdateDcAndCluster() {

        update = false;

        Map<String, DcAndCluster> freshVmParents = new HashMap<>();

        collectVMsDcAndCluster(freshVmParents);

        Map<String, DcAndCluster> vmParentsForUpdate = findUpdates(freshVmParents);

        updateDcAndClusterForVms(vmParentsForUpdate);

        vmParents = freshVmParents;
    }

    private void updateDcAndClusterForVms(Map<String, DcAndCluster> vmParentsForUpdate) {
        if (updater != null) {

            for (Map.Entry<String, DcAndCluster> entry : vmParentsForUpdate.entrySet()) {
                updater.accept(entry.getKey(), entry.getValue());
            }
        }
    }

    // Returns VMs that are new or whose datacenter or cluster has changed
    private Map<String, DcAndCluster> findUpdates(Map<String, DcAndCluster> freshVmParents) {

        Map<String, DcAndCluster> update = new HashMap<>();

        for (Map.Entry<String, DcAndCluster> entry : freshVmParents.entrySet()) {

            String mor = entry.getKey();

            DcAndCluster fresh = entry.getValue();
            DcAndCluster existing = vmParents.get(mor);

            if (existing == null) {
                update.put(mor, fresh);
                continue;
            }

            // StringUtils.equals treats two nulls as equal, so a VM that stays outside any cluster
            // is not reported. For example, old (dc1, null) against fresh (dc1, clusterA) differs
            // and is reported.
            if (!StringUtils.equals(fresh.getDatacenter(), existing.getDatacenter()) || !StringUtils.equals(fresh.getCluster(), existing.getCluster())) {
                update.put(mor, fresh);
            }

        }

        return update;
    }



}
