/*
 * Builds the plugin configuration form for a backend. It asks the async library service for a
 * plugin's variables and turns each one into a text field in the layout. A newly chosen plugin
 * loads bare definitions by plugin id, and an existing backend loads its stored values by backend
 * id. The fields are kept in a list, so validation and the key-to-value map read the same widgets
 * the user sees. Each reply rebuilds the form from scratch.
 */
package com.branovia.vmanage.server.client.modules.library.backends.form.configuration;

import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.branovia.vmanage.server.client.commons.widgets.form.text.CustomTextVariable;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CCustomConfig;
import com.branovia.vmanage.server.client.model.commons.CVariable;
import com.branovia.vmanage.server.client.modules.library.service.LibraryGwtServiceAsync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BackendsConfigurationController {

	private BackendsConfigurationLayout layout;
	/**
	 * Only setNewPluginConfiguration and the setter change this; setExistingPluginConfiguration
	 * leaves it as it was, so it records the last plugin whose blank definitions were requested.
	 */
	private Long pluginId;
	private LibraryGwtServiceAsync service;
	private List<CustomTextVariable> properties;
	
	@Inject
	public BackendsConfigurationController(LibraryGwtServiceAsync service){
		this.service = service;
		layout = new BackendsConfigurationLayout();
		properties = new ArrayList<>();
	}
	
	public void setNewPluginConfiguration(Long pluginId) {
		setPluginId(pluginId);
		service.getPluginConfiguration(pluginId, new DefaultAsyncCallback<ArrayList<CVariable>>(){
			@Override
			public void onSuccess(ArrayList<CVariable> result) {
				fillTheConfigurationFields(result);
			}
		});
	} 
	
	public void setExistingPluginConfiguration(Long backendId) {
		service.getPluginConfigurationWIthValues(backendId, new DefaultAsyncCallback<ArrayList<CVariable>>(){
			@Override
			public void onSuccess(ArrayList<CVariable> result) {
				fillTheConfigurationFields(result);
			}
		});
	}
	
	private void fillTheConfigurationFields(ArrayList<CVariable> result){
		// Clearing first stops repeated loads from stacking duplicate fields; an empty result
		// leaves an empty form.
		clearContent();
		for (CVariable variable : result) {  
			CCustomConfig.CVariableType type = variable.getType();

			CustomTextVariable propertyWidget;
			// PASSWORD variables get true as the first constructor flag and all other types get
			// false; the second flag is false in both cases.
			if(type.equals(CCustomConfig.CVariableType.PASSWORD))
				propertyWidget = new CustomTextVariable(true, false, type);
			else
				propertyWidget = new CustomTextVariable(false, false, type);

			propertyWidget.setProperty(variable.getId(), variable, false);
			properties.add(propertyWidget);

			layout.addProperty(propertyWidget);
		}
	}
	
	/**
	 * Every field is validated instead of stopping at the first failure, so each field runs its
	 * own check; a form with no fields counts as valid.
	 */
	public Boolean isValid() {
		Boolean result = true;
		for (CustomTextVariable property : properties) {
			if(!property.validate())
				result = false;
		}
		return result;
	}
	
	public HashMap<String, String> getConfiguration() {
		HashMap<String, String> result = new HashMap<String, String>();
		for (CustomTextVariable property : properties) {
			// Fields that share a key overwrite one another in the map, and the later one in the
			// list wins.
			result.put(property.getKey(), property.getValue());
		}
		return result;
	}
	
	public void clearContent(){
		properties.clear();
		layout.clearContent();
	}

	public Widget asWidget() {
		return layout.asWidget();
	}
	
	public Long getPluginId() {
		return pluginId;
	}

	public void setPluginId(Long id) {
		this.pluginId = id;
	}

	
}
