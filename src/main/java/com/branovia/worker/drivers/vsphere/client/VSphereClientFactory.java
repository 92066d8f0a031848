package com.branovia.worker.drivers.vsphere.client;

/**
 * Makes the clients that talk to a vCenter.
 */
public interface VSphereClientFactory {
}
