/*
 * This is the async counterpart of LibraryGwtService for GWT-RPC calls. Each method takes the same
 * arguments plus an AsyncCallback, returns nothing, and later passes the result or the failure to
 * that callback. Names and parameter types must match the synchronous interface, so any change
 * made there must be made here too.
 */
package com.branovia.vmanage.server.client.modules.library.service;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.commons.CVariable;
import com.branovia.vmanage.server.client.model.modules.library.CBackend;

import java.util.ArrayList;
import java.util.HashMap;

public interface LibraryGwtServiceAsync {

	void getBackends(PageQuery<CBackend> pageQuery,
			AsyncCallback<PageResult<CBackend>> asyncCallback);

	void getPluginConfiguration(Long pluginId, AsyncCallback<ArrayList<CVariable>> callback);	
	void getPluginConfigurationWIthValues(Long pluginId, AsyncCallback<ArrayList<CVariable>> callback);


	/**
	 * The callback succeeds with null because the server method returns void.
	 */
	void createOrEditBackend(Long id, String name, Long pluginId, Long containerId, HashMap<String, String> parameters, AsyncCallback<Void> callback);

	void getSuggestions(SuggestOracle.Request request, AsyncCallback<SuggestOracle.Response> callback);

	void removeBackend(Long id, AsyncCallback<Void> callback);

}
