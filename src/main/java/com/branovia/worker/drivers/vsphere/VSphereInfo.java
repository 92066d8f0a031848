package com.branovia.worker.drivers.vsphere;

import com.branovia.vsphere.VSphereServer;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.branovia.worker.drivers.vsphere.client.VSphereClientException;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.mo.PropertyFilter;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the inventory of a vCenter through its property collector: on connecting, a filter over
 * the whole inventory (the properties asked for each managed object type) is created and every
 * object it covers is reported once (getVirtualMachines); afterwards each waitForUpdates reports
 * what changed since: the changed properties of an object (valuesUpdated) or its disappearance
 * (objectRemoved). The instance UUID of each virtual machine is kept by its managed object
 * reference, so a vanished machine can still be named.
 * <p>
 * Failed calls throw a RuntimeException whose cause is the vCenter's fault (NotAuthenticated when
 * the session has expired) or the I/O failure.
 */
public abstract class VSphereInfo implements AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(VSphereInfo.class);

    protected VSphereClient vs;

    private PropertyFilter filter;
    private String version;
    private String hostVersion;
    private final Map<String, String> instanceUuidByRefValue = new ConcurrentHashMap<>();

    /**
     * Connects with a client made by createClient, unless connected already; a new connection
     * reports every object of the inventory through getVirtualMachines.
     */
    protected void initAndConnect(VSphereServer server, Map<String, String[]> propertiesToQuery,
                                  Function<VSphereServer, VSphereClient> createClient) {
        if (vs != null) {
            return;
        }
        vs = createClient.apply(server);
        try {
            hostVersion = vs.getAboutInfo().getVersion();
            getVirtualMachines(propertiesToQuery);
        } catch (RemoteException e) {
            disconnect();
            throw new VSphereClientException("Failed to read the inventory of vCenter " + server, e);
        } catch (RuntimeException e) {
            disconnect();
            throw e;
        }
    }

    /**
     * Creates the filter over the inventory and reports every object it covers.
     *
     * @param propsToGet the property paths to follow, by managed object type
     */
    protected void getVirtualMachines(Map<String, String[]> propsToGet) throws RemoteException {
        String[][] typeInfo = new String[propsToGet.size()][];
        int i = 0;
        for (Map.Entry<String, String[]> entry : propsToGet.entrySet()) {
            String[] info = new String[entry.getValue().length + 1];
            info[0] = entry.getKey();
            System.arraycopy(entry.getValue(), 0, info, 1, entry.getValue().length);
            typeInfo[i++] = info;
        }
        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setObjectSet(new ObjectSpec[] {inventoryObjectSpec()});
        spec.setPropSet(PropertyCollectorUtil.buildPropertySpecArray(typeInfo));
        filter = vs.createFilter(spec);
        version = "";
        collectUpdates();
    }

    /**
     * Reports the changes made since the last call, without waiting for new ones.
     */
    protected void waitForUpdates() {
        try {
            collectUpdates();
        } catch (RemoteException e) {
            throw new VSphereClientException("Failed to read the changes of vCenter " + vs, e);
        }
    }

    private void collectUpdates() throws RemoteException {
        while (true) {
            UpdateSet updateSet = vs.checkForUpdates(version);
            if (updateSet == null) {
                return;
            }
            version = updateSet.getVersion();
            if (updateSet.getFilterSet() != null) {
                for (PropertyFilterUpdate filterUpdate : updateSet.getFilterSet()) {
                    if (filterUpdate.getObjectSet() != null) {
                        for (ObjectUpdate objectUpdate : filterUpdate.getObjectSet()) {
                            dispatch(objectUpdate);
                        }
                    }
                }
            }
            if (!Boolean.TRUE.equals(updateSet.getTruncated())) {
                return;
            }
        }
    }

    private void dispatch(ObjectUpdate objectUpdate) {
        ManagedObjectReferenceWrapper mor = new ManagedObjectReferenceWrapper(objectUpdate.getObj());
        switch (objectUpdate.getKind()) {
            case enter:
            case modify:
                Map<String, Object> propsAdded = new LinkedHashMap<>();
                List<String> propsRemoved = new ArrayList<>();
                if (objectUpdate.getChangeSet() != null) {
                    for (PropertyChange change : objectUpdate.getChangeSet()) {
                        switch (change.getOp()) {
                            case add:
                            case assign:
                                Object value = change.getVal();
                                propsAdded.put(change.getName(), value == null ? null : PropertyCollectorUtil.convertProperty(value));
                                break;
                            case remove:
                            case indirectRemove:
                                propsRemoved.add(change.getName());
                                break;
                            default:
                                break;
                        }
                    }
                }
                valuesUpdated(mor, propsAdded, propsRemoved);
                break;
            case leave:
                objectRemoved(mor);
                break;
            default:
                break;
        }
    }

    /**
     * Properties of the object were set (all those it has, when it is first reported) or unset.
     */
    protected abstract void valuesUpdated(ManagedObjectReferenceWrapper mor, Map<String, Object> propsAdded,
                                          Collection<String> propsRemoved);

    /**
     * The object is gone from the inventory.
     */
    protected void objectRemoved(ManagedObjectReferenceWrapper mor) {
        if (logger.isDebugEnabled()) {
            logger.debug("{} left the inventory of {}", mor, vs);
        }
    }

    /**
     * The instance UUIDs of all virtual machines (and templates) of the vCenter.
     */
    protected List<String> retrieveAllVmUuids() {
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("VirtualMachine");
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.setPathSet(new String[] {"config.instanceUuid"});
        PropertyFilterSpec spec = new PropertyFilterSpec();
        spec.setObjectSet(new ObjectSpec[] {inventoryObjectSpec()});
        spec.setPropSet(new PropertySpec[] {propertySpec});
        List<String> uuids = new ArrayList<>();
        try {
            ObjectContent[] contents = vs.retrieveProperties(spec);
            if (contents != null) {
                for (ObjectContent content : contents) {
                    if (content.getPropSet() != null) {
                        for (DynamicProperty property : content.getPropSet()) {
                            if (property.getVal() instanceof String) {
                                uuids.add((String) property.getVal());
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            throw new VSphereClientException("Failed to read the virtual machines of vCenter " + vs, e);
        }
        return uuids;
    }

    private ObjectSpec inventoryObjectSpec() {
        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(vs.getVimService().getServiceContent().getRootFolder());
        objectSpec.setSkip(Boolean.FALSE);
        objectSpec.setSelectSet(PropertyCollectorUtil.buildFullTraversalV4());
        return objectSpec;
    }

    protected String getInstanceUuidBy(String refValue) {
        return refValue == null ? null : instanceUuidByRefValue.get(refValue);
    }

    /**
     * Returns the instance UUID kept before for the reference, if any.
     */
    protected String storeInstanceUuidByRefValue(String refValue, String instanceUuid) {
        if (refValue == null) {
            return null;
        }
        if (instanceUuid == null) {
            return instanceUuidByRefValue.remove(refValue);
        }
        return instanceUuidByRefValue.put(refValue, instanceUuid);
    }

    protected void removeInstanceUuid(String refValue) {
        if (refValue != null) {
            instanceUuidByRefValue.remove(refValue);
        }
    }

    /**
     * The client of the current connection; null when not connected.
     */
    public VSphereClient getClient() {
        return vs;
    }

    /**
     * The version of the vCenter (e.g. "6.7.0").
     */
    protected String getHostVersion() {
        return hostVersion;
    }

    /**
     * Ends the connection (the filter and the session).
     */
    @Override
    public void close() {
        disconnect();
    }

    private void disconnect() {
        if (vs != null) {
            if (filter != null) {
                vs.destroyFilter(filter);
            }
            vs.logout();
        }
        vs = null;
        filter = null;
        version = null;
        instanceUuidByRefValue.clear();
    }
}
