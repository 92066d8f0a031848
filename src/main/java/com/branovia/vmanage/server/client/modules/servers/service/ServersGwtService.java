/*
 * Synchronous GWT-RPC contract served under services/gwtrpc/serversGwtService: one call creates a
 * discovery report, flagged as inventory or not, for a list of agent ids and returns a Long, the
 * other asks whether a report id is ready; both may throw GwtServerException.
 */
package com.branovia.vmanage.server.client.modules.servers.service;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.branovia.model.shared.exceptions.GwtServerException;

import java.util.List;

@RemoteServiceRelativePath("services/gwtrpc/serversGwtService")
public interface ServersGwtService extends RemoteService {
	
	Boolean isDiscoveryReportReady(Long reportId) throws GwtServerException;

	Long createDiscoveryReport(List<Long> agentsToStart, boolean isInventoryReport) throws GwtServerException;
}
