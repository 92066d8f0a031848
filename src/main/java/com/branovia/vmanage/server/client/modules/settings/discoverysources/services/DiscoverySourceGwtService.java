/*
 * Defines the GWT RPC contract for managing discovery sources from the browser: creating,
 * updating, reading, activating, deactivating, deleting, counting by type and testing connections.
 * The client calls it through DiscoverySourceGwtServiceAsync, which must list the same methods
 * with the return value moved into a callback. The annotation resolves the servlet path relative
 * to the module base URL. Each source kind has its own overload or reader, so the server receives
 * a concrete subtype rather than the CDiscoverySource base.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources.services;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.branovia.management.discovery.gwt.entities.CActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAmazonDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CVCenterDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CWsusDiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;

import java.util.List;

/**
 * The client posts to this path joined to the GWT module base, so it must match the servlet
 * mapping on the server.
 */
@RemoteServiceRelativePath("services/gwtrpc/discoverySourceGwtService")
public interface DiscoverySourceGwtService extends RemoteService
{
	/**
	 * Overloads are picked at compile time by the declared argument type, so the caller must hold
	 * a variable of the concrete subtype for the matching server method to run.
	 */
	public void createOrUpdate(CVCenterDiscoverySource model) throws RuntimeException, ServersideWrapperException;

	public void createOrUpdate(CAmazonDiscoverySource model) throws RuntimeException, ServersideWrapperException;

	public void createOrUpdate(CActiveDirectoryDiscoverySource model) throws RuntimeException, ServersideWrapperException;

	public void createOrUpdate(CAzureResourceManagementDiscoverySource model) throws RuntimeException, ServersideWrapperException;

	public void createOrUpdate(CWsusDiscoverySource model) throws RuntimeException, ServersideWrapperException;

	/**
	 * Returns every source as the base type, so callers needing kind-specific fields re-read it by
	 * id with one of the typed readers below.
	 */
	public List<CDiscoverySource> readAll() throws RuntimeException, ServersideWrapperException;

	/**
	 * Activation, deactivation and deletion take the id as a String, while the typed readers and
	 * testConnection(Long) take a Long.
	 */
	public void deactivate(String id) throws RuntimeException, ServersideWrapperException;

	public void activate(String id) throws RuntimeException, ServersideWrapperException;

	public CVCenterDiscoverySource readVCenterById(Long id) throws RuntimeException, ServersideWrapperException;

	public CAmazonDiscoverySource readAmazonById(Long id) throws RuntimeException, ServersideWrapperException;

	/**
	 * Unlike its neighbours, this reader and countByType declare no ServersideWrapperException.
	 */
	public CAzureResourceManagementDiscoverySource readAzureResourceManagementById(Long id);

	public CActiveDirectoryDiscoverySource readActiveDirectoryById(Long id) throws RuntimeException, ServersideWrapperException;

	public CWsusDiscoverySource readWsusServerById(Long id) throws RuntimeException, ServersideWrapperException;

	public void delete(String id) throws RuntimeException, ServersideWrapperException;

	public void testConnection(CVCenterDiscoverySource model) throws RuntimeException, ServersideWrapperException;

	public void testConnection(CAmazonDiscoverySource model) throws RuntimeException, ServersideWrapperException;

	public void testConnection(CAzureResourceManagementDiscoverySource model) throws RuntimeException, ServersideWrapperException;

	public void testConnection(CActiveDirectoryDiscoverySource model) throws RuntimeException, ServersideWrapperException;

	public void testConnection(CWsusDiscoverySource model) throws RuntimeException, ServersideWrapperException;

	/**
	 * Tests a source that is already saved, identified by id, instead of one built from unsaved
	 * form values.
	 */
	public void testConnection(Long id) throws RuntimeException, ServersideWrapperException;

	public Integer countByType(DiscoverySourceType type);

}
