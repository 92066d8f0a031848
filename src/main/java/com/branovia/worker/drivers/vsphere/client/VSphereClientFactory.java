package com.branovia.worker.drivers.vsphere.client;

import com.branovia.vsphere.VSphereServer;

/**
 * Makes the clients that talk to a vCenter.
 */
public interface VSphereClientFactory {

    /**
     * The call rate limits of the discovery sources, shared by their clients.
     */
    VSphereScheduler getScheduler();

    /**
     * Logs in to the server.
     *
     * @param name the discovery source the client works for
     * @param scheduled whether the client's calls keep to the source's call rate limit
     * @throws VSphereClientException when the server cannot be reached in time or refuses the
     *             account (the cause is the vCenter's fault, e.g. InvalidLogin)
     */
    VSphereClient create(VSphereServer server, String name, boolean scheduled);
}
