/*
 * Starts discovery over a set of backends and lets the client poll until the report is ready. Both
 * methods turn any RuntimeException from the discovery service into a GwtServerException carrying
 * only that exception's message.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.branovia.core.discovery.backend.entities.DiscoveryStatus;
import com.branovia.core.discovery.backend.services.BackendDiscoveryService;
import com.branovia.model.shared.exceptions.GwtServerException;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.client.modules.servers.service.ServersGwtService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ServersGwtServiceImpl extends RemoteServiceServlet implements
        ServersGwtService {

    @Autowired
    private BackendDiscoveryService backendDiscoveryService;

    @Override
    public Long createDiscoveryReport(List<Long> backendIds, boolean retrieveNewData) throws ServersideWrapperException, GwtServerException {
        try {
            // The id list is copied into a Long array of the same size; the returned Long
            // identifies the report for later status polls.
            return backendDiscoveryService.createDiscovery(backendIds.toArray(new Long[backendIds.size()]));
        } catch (RuntimeException e) {
            throw new GwtServerException(e.getMessage());
        }
    }

    @Override
    public Boolean isDiscoveryReportReady(Long discoveryReportId) throws GwtServerException {
        try {
            DiscoveryStatus discoveryStatus = backendDiscoveryService.readDiscoveryStatus(discoveryReportId);
            // COMPLETED gives true, while IN_PROGRESS and NONE give false so the client keeps
            // polling. Any other status is reported as a failed report. A null status would throw
            // NullPointerException here, which the catch below rewraps.
            if (discoveryStatus.equals(DiscoveryStatus.COMPLETED)) {
                return true;
            } else if (discoveryStatus.equals(DiscoveryStatus.IN_PROGRESS) ||
                    discoveryStatus.equals(DiscoveryStatus.NONE)) {
                return false;
            } else {
                throw new GwtServerException("Error creating report, please check activity log");
            }
        } catch (RuntimeException e) {
            throw new GwtServerException(e.getMessage());
        }
    }
}
