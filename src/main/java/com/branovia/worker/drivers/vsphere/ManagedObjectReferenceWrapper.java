package com.branovia.worker.drivers.vsphere;

import com.vmware.vim25.ManagedObjectReference;

/**
 * A managed object of the vCenter (a virtual machine, host, cluster, datacenter, folder ...) as
 * reported by a change notification.
 */
public final class ManagedObjectReferenceWrapper {

    private final ManagedObjectReference mor;

    public ManagedObjectReferenceWrapper(ManagedObjectReference mor) {
        this.mor = mor;
    }

    public ManagedObjectReference getMor() {
        return mor;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ManagedObjectReferenceWrapper && mor.equals(((ManagedObjectReferenceWrapper) o).mor);
    }

    @Override
    public int hashCode() {
        return mor.hashCode();
    }

    @Override
    public String toString() {
        return mor.getType() + ":" + mor.getVal();
    }
}
