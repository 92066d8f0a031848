/*
 * Checks a vCenter account by opening a vSphere client session and logging out again. A failure
 * becomes an IllegalArgumentException with a localized message. A refused login gets its own
 * message; other failures carry the innermost cause's text.
 */
package com.branovia.management.discovery.vcenter.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.vsphere.VSphereServer;
import com.branovia.worker.drivers.vsphere.client.VSphereClient;
import com.branovia.worker.drivers.vsphere.client.VSphereClientException;
import com.branovia.worker.drivers.vsphere.client.VSphereClientFactory;
import com.vmware.vim25.InvalidLogin;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Checks vCenter settings before or after they are stored.
 */
@Service
public class VCenterDiscoverySourceService {

    private static final Logger logger = LoggerFactory.getLogger(VCenterDiscoverySourceService.class);

    @Autowired
    private VSphereClientFactory clientFactory;

    /**
     * Logs in to the vCenter with the account and logs out again.
     *
     * @throws IllegalArgumentException when a value is empty, the vCenter refuses the account or
     *             cannot be reached in time
     */
    public void testConnection(String host, String userName, String password) {
        Validate.notEmpty(host, Messages.message("ds.err.vcenter.host.empty"));
        Validate.notEmpty(userName, Messages.message("ds.err.vcenter.user.empty"));
        Validate.notEmpty(password, Messages.message("ds.err.vcenter.password.empty"));
        VSphereClient client;
        try {
            // Building the client is the only step inside the try. Connection and login failures
            // therefore both arrive here as VSphereClientException.
            client = clientFactory.create(VSphereServer.create(host, null, userName, password), host, false);
        } catch (VSphereClientException e) {
            logger.info("Test connection to vCenter {} failed: {}", host, e.getMessage());
            // An InvalidLogin cause means the vCenter answered but refused the account, so it gets
            // its own message without a reason.
            if (e.getCause() instanceof InvalidLogin) {
                throw new IllegalArgumentException(Messages.message("ds.err.vcenter.login", host), e);
            }
            throw new IllegalArgumentException(Messages.message("ds.err.vcenter.connection", host, reason(e)), e);
        }
        // Logs out at once, since the session was needed only to prove the settings work.
        client.logout();
    }

    /**
     * Walks to the innermost cause, stopping at a cause that points to itself. It returns that
     * cause's message, or its class name when there is no message. A wrapper around a
     * ConnectException saying "Connection refused" yields "Connection refused".
     */
    private static String reason(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
}
