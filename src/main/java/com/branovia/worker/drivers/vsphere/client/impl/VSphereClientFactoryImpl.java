package com.branovia.worker.drivers.vsphere.client.impl;

import com.branovia.vsphere.VSphereServer;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.branovia.worker.drivers.vsphere.client.VSphereClientException;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;
import com.branovia.worker.drivers.vsphere.client.VSphereScheduler;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Connects over the vCenter's web services (vim25 SOAP over HTTPS). vCenters commonly present
 * self-signed certificates, so the server's certificate is not checked. A server that does not
 * accept the connection within 10 seconds or does not answer a call within 60 seconds fails the
 * call.
 */
public class VSphereClientFactoryImpl implements VSphereClientFactory {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 60000;

    @Autowired
    private VSphereScheduler scheduler;

    @Override
    public VSphereScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public VSphereClient create(VSphereServer server, String name, boolean scheduled) {
        // The login itself counts as one call against the source's limit.
        if (scheduled) {
            scheduler.acquire(name);
        }
        try {
            // The fourth argument, true, turns off the certificate check described on the class.
            ServiceInstance serviceInstance = new ServiceInstance(server.getUrl(), server.getUserName(), server.getPassword(),
                    true, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
            // Unscheduled clients get a null scheduler.
            return new VSphereClient(serviceInstance, name, scheduled ? scheduler : null);
        } catch (IOException | RuntimeException e) {
            // Runtime failures are wrapped too, so a failed login reaches the caller only as
            // VSphereClientException.
            throw new VSphereClientException("Cannot log in to vCenter " + server + ": " + describe(e), e);
        }
    }

    /**
     * The innermost cause's message, or its class name when it has none. The loop also stops at a
     * throwable that is its own cause.
     */
    private static String describe(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
