/*
 * Provides the asynchronous client-side mirror of DiscoverySourceGwtService that GWT RPC needs for
 * browser calls. Each method takes the same arguments as its synchronous twin plus an
 * AsyncCallback. A return value arrives through onSuccess and a thrown exception through
 * onFailure. A void method reports completion with a null Void. Every method here must keep a twin
 * of the same name and argument types in the synchronous interface.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources.services;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.branovia.management.discovery.gwt.entities.CActiveDirectoryDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAmazonDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CAzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CVCenterDiscoverySource;
import com.branovia.management.discovery.gwt.entities.CWsusDiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;

import java.util.List;

/**
 * The client gets an instance through GWT.create on the synchronous interface; the call returns at
 * once and the result comes later through the callback.
 */
public interface DiscoverySourceGwtServiceAsync
{
	/**
	 * AsyncCallback<Void> only signals completion: onSuccess receives null, and a server-side
	 * error goes to onFailure.
	 */
	public void createOrUpdate(CVCenterDiscoverySource model, AsyncCallback<Void> callback);

	public void createOrUpdate(CAmazonDiscoverySource model, AsyncCallback<Void> callback);

	public void createOrUpdate(CActiveDirectoryDiscoverySource model, AsyncCallback<Void> callback);

	public void createOrUpdate(CAzureResourceManagementDiscoverySource model, AsyncCallback<Void> callback);

	public void createOrUpdate(CWsusDiscoverySource model, AsyncCallback<Void> callback);

	/**
	 * The list is handed to the callback once the response has been deserialized; nothing is
	 * returned from the call itself.
	 */
	public void readAll(AsyncCallback<List<CDiscoverySource>> callback);

	public void readVCenterById(Long id, AsyncCallback<CVCenterDiscoverySource> callback);

	public void readAmazonById(Long id, AsyncCallback<CAmazonDiscoverySource> callback);

	public void readAzureResourceManagementById(Long id, AsyncCallback<CAzureResourceManagementDiscoverySource> callback);

	public void delete(String id, AsyncCallback<Void> callback);

	public void testConnection(CVCenterDiscoverySource model, AsyncCallback<Void> callback);

	public void testConnection(CAmazonDiscoverySource model, AsyncCallback<Void> callback);

	public void testConnection(CAzureResourceManagementDiscoverySource model, AsyncCallback<Void> callback);

	public void testConnection(CActiveDirectoryDiscoverySource model, AsyncCallback<Void> callback);

	public void testConnection(CWsusDiscoverySource model, AsyncCallback<Void> callback);

	public void testConnection(Long id, AsyncCallback<Void> callback);

	public void deactivate(String id, AsyncCallback<Void> callback);

	public void activate(String id, AsyncCallback<Void> callback);

	public void readActiveDirectoryById(Long id, AsyncCallback<CActiveDirectoryDiscoverySource> callback);

	public void readWsusServerById(Long id, AsyncCallback<CWsusDiscoverySource> callback);

	/**
	 * The count comes back as a boxed Integer inside the callback.
	 */
	public void countByType(DiscoverySourceType type, AsyncCallback<Integer> callback);

}
