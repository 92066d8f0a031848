package com.branovia.worker.drivers.vsphere.client;

import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session with a vCenter. The calls made through it wait for the call rate limit of its
 * discovery source when it was made scheduled.
 */
public class VSphereClient {

    private static final Logger logger = LoggerFactory.getLogger(VSphereClient.class);

    private final ServiceInstance serviceInstance;
    private final String name;
    private final VSphereScheduler scheduler;

    /**
     * @param scheduler null for a client whose calls are not limited
     */
    public VSphereClient(ServiceInstance serviceInstance, String name, VSphereScheduler scheduler) {
        this.serviceInstance = serviceInstance;
        this.name = name;
        this.scheduler = scheduler;
    }

    /**
     * The vCenter's service instance, through which its managed objects are reached.
     */
    public ServiceInstance getVimService() {
        return serviceInstance;
    }

    public AboutInfo getAboutInfo() {
        return serviceInstance.getAboutInfo();
    }

    /**
     * The virtual machine with this instance UUID (or BIOS UUID when instanceUuid is false), or
     * null when there is none.
     */
    public VirtualMachine findVmByUuid(String uuid, boolean instanceUuid) throws RemoteException {
        if (uuid == null) {
            return null;
        }
        acquire();
        ManagedEntity entity = serviceInstance.getSearchIndex().findByUuid(null, uuid, true, instanceUuid);
        return entity instanceof VirtualMachine ? (VirtualMachine) entity : null;
    }

    public ObjectContent[] retrieveProperties(PropertyFilterSpec spec) throws RemoteException {
        acquire();
        return serviceInstance.getPropertyCollector().retrieveProperties(new PropertyFilterSpec[] {spec});
    }

    public PropertyFilter createFilter(PropertyFilterSpec spec) throws RemoteException {
        acquire();
        return serviceInstance.getPropertyCollector().createFilter(spec, false);
    }

    /**
     * The changes since the version (all objects of the session's filters for the empty
     * version), without waiting for changes to come; null when there are none.
     */
    public UpdateSet checkForUpdates(String version) throws RemoteException {
        acquire();
        WaitOptions options = new WaitOptions();
        options.setMaxWaitSeconds(0);
        return serviceInstance.getPropertyCollector().waitForUpdatesEx(version, options);
    }

    public void destroyFilter(PropertyFilter filter) {
        try {
            filter.destroyPropertyFilter();
        } catch (RemoteException | RuntimeException e) {
            logger.debug("Could not remove the property filter on {}: {}", this, e.toString());
        }
    }

    /**
     * Ends the session; failures are only logged.
     */
    public void logout() {
        try {
            serviceInstance.getServerConnection().logout();
        } catch (RuntimeException e) {
            logger.debug("Logout from {} failed: {}", this, e.toString());
        }
    }

    private void acquire() {
        if (scheduler != null) {
            scheduler.acquire(name);
        }
    }

    @Override
    public String toString() {
        return name + " (" + serviceInstance.getServerConnection().getUrl() + ")";
    }
}
