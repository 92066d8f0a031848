/*
 * Client-side async twin of ServersGwtService: each method mirrors one service call but delivers
 * its result through the AsyncCallback.
 */
package com.branovia.vmanage.server.client.modules.servers.service;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

public interface ServersGwtServiceAsync	{
	
	void createDiscoveryReport(List<Long> agentsToStart, boolean isInventoryReport, AsyncCallback<Long> callback);

	void isDiscoveryReportReady(Long reportId, AsyncCallback<Boolean> callback);
}
