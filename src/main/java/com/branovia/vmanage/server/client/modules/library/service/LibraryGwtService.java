/*
 * Declares the synchronous GWT-RPC contract for managing library backends: paging backends,
 * reading a plugin's configuration variables, creating, editing or removing a backend, and looking
 * up suggestions. The server implements this interface, and the client calls it through
 * LibraryGwtServiceAsync, which must mirror each method here with an added callback.
 */
package com.branovia.vmanage.server.client.modules.library.service;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.branovia.model.shared.exceptions.GwtServerException;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.commons.CVariable;
import com.branovia.vmanage.server.client.model.modules.library.CBackend;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * GWT appends this path to the module base URL to reach the servlet.
 */
@RemoteServiceRelativePath("services/gwtrpc/libraryGwtService")
public interface LibraryGwtService extends RemoteService  {
	PageResult<CBackend> getBackends(PageQuery<CBackend> pageQuery) throws GwtServerException;
	
	/**
	 * Get the current configuration variables of a specific plugin
	 */
	ArrayList<CVariable> getPluginConfiguration(Long pluginId);
	ArrayList<CVariable> getPluginConfigurationWIthValues(Long pluginId);
	
	void createOrEditBackend(Long id, String name, Long pluginId, Long containerId, HashMap<String, String> parameters) throws GwtServerException;
	
	SuggestOracle.Response getSuggestions(SuggestOracle.Request request);
	
	void removeBackend(Long id);

}
