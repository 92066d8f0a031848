/*
 * Wraps the inherited inventory search so each searchManagedEntities call first runs
 * scheduler.acquire with this navigator's name, then searches as before.
 */
package com.branovia.worker.drivers.vsphere.client;

import com.vmware.vim25.InvalidProperty;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;

import java.rmi.RemoteException;

/**
 * Searches the inventory below an entity, each search within the call rate limit of the
 * discovery source.
 */
public class InventoryNavigatorScheduled extends InventoryNavigator {

    private final String name;
    private final VSphereScheduler scheduler;

    public InventoryNavigatorScheduled(String name, ManagedEntity rootEntity, VSphereScheduler scheduler) {
        super(rootEntity);
        this.name = name;
        // Must not be null: unlike VSphereClient, searchManagedEntities calls it without a check.
        this.scheduler = scheduler;
    }

    @Override
    public ManagedEntity[] searchManagedEntities(String[][] typeinfo, boolean recurse) throws InvalidProperty, RuntimeFault, RemoteException {
        // The search starts only after acquire returns, as the calls in VSphereClient do.
        scheduler.acquire(name);
        return super.searchManagedEntities(typeinfo, recurse);
    }
}
