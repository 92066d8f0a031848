/*
 * Runs a two-tab dialog for creating or editing a backend, swapping the backend settings form or
 * the plugin configuration form into one container. The configuration tab stays hidden until a
 * plugin-uploaded event arrives. It then reloads the configuration fields when the settings form
 * has a plugin selected that differs from the one the configuration form last loaded. Apply
 * validates both forms, jumps to the first invalid tab, and otherwise sends name, plugin, endpoint
 * server and configuration map to the service, firing a backends-updated event on success.
 * Detaching the panel resets both forms.
 */
package com.branovia.vmanage.server.client.modules.library.backends.form.manager;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.modules.library.CBackend;
import com.branovia.vmanage.server.client.modules.library.backends.form.backend.BackendsFormController;
import com.branovia.vmanage.server.client.modules.library.backends.form.configuration.BackendsConfigurationController;
import com.branovia.vmanage.server.client.modules.library.events.BackendsUpdatedEvent;
import com.branovia.vmanage.server.client.modules.library.events.PluginUploadedEvent;
import com.branovia.vmanage.server.client.modules.library.service.LibraryGwtServiceAsync;

import java.util.HashMap;

public class BackendsManagementPanel extends Composite {

	private enum Tab {SETTINGS, CONFIGURATION}
	private static final String CURR_TAB_STYLE_NAME = "cur";
	interface MyUiBinder extends UiBinder<Widget, BackendsManagementPanel> {	}
	private static MyUiBinder uiBinder = (MyUiBinder) GWT.create(MyUiBinder.class);;

	@UiField Anchor generalSettingsTab;
	@UiField Anchor configurationTab;
	@UiField Anchor applyButton;
	@UiField Anchor cancelButton;
	@UiField HTMLPanel container;

	private BackendsConfigurationController configurationForm;
	private BackendsFormController backendsForm;
	private LibraryGwtServiceAsync service;

	private EventBus eventBus;
	/**
	 * Decides which tab's parent element carries the "cur" style.
	 */
	private Tab currentTab;
	/**
	 * Passed unchanged to createOrEditBackend; resetPanel does not clear it, so it keeps whatever
	 * setBackendId last stored.
	 */
	private Long backendId;
	
	@Inject
	public BackendsManagementPanel(LibraryGwtServiceAsync service, BackendsFormController backendsForm, 
			BackendsConfigurationController configurationForm, EventBus eventBus) {
		initWidget(uiBinder.createAndBindUi(this));
		this.service = service;
		this.backendsForm = backendsForm;
		this.configurationForm = configurationForm;
		this.eventBus = eventBus;
		currentTab = Tab.SETTINGS;
		// Stays hidden until a plugin-uploaded event shows it.
		setConfigurationTabVisible(false);
		addHandlers();
		setContent(backendsForm.asWidget());
	}

	private void addHandlers() {
		generalSettingsTab.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				showSettingsTab();
			}
		});

		configurationTab.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				showConfigurationTab();
			}
		});

		addAttachHandler(new AttachEvent.Handler() {
			@Override
			public void onAttachOrDetach(AttachEvent event) {
				// Each attach opens on the settings tab; a detach clears both forms and hides the
				// configuration tab again.
				if(event.isAttached()) 
					showSettingsTab();
				else 
					resetPanel();
			}
		});
		
		eventBus.addHandler(PluginUploadedEvent.TYPE, new PluginUploadedEvent.PluginUploadedEventHandler() {
			@Override
			public void onPluginUploaded(PluginUploadedEvent event) {
				Long pluginId = backendsForm.getPluginId();
				setConfigurationTabVisible(true);
				
				Long configurationPluginId = configurationForm.getPluginId();
				if(pluginId != null){
					// Reloads only when the plugin changed: with 7 loaded and 7 selected nothing
					// is fetched, but with 9 selected the blank definitions for 9 are loaded; a
					// null selection only shows the tab.
					if(configurationPluginId == null || !configurationPluginId.equals(pluginId))
						configurationForm.setNewPluginConfiguration(pluginId); 
				}
			}
		});

		applyButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				createOrEditBackend();
			}
		});
	}
	
	public void createOrEditBackend() {
		if(isValid()){
			HashMap<String, String> configuration = configurationForm.getConfiguration();
			// The configuration map is read only after both forms pass validation.
			service.createOrEditBackend(backendId, backendsForm.getBackendName(), backendsForm.getPluginId(), backendsForm.getEndPointServerId(), configuration, new DefaultAsyncCallback<Void>() {
				@Override
				public void onSuccess(Void result) {
					// The default callback behaviour runs before the update event is fired.
					super.onSuccess(result);
					eventBus.fireEvent(new BackendsUpdatedEvent());
				}
			});
		}
	}
	
	public void setCloseButtonHandler(final ClickHandler clickHandler) {
		cancelButton.addClickHandler(clickHandler);
	}

	private boolean isValid(){
		// Settings are checked first, so when both forms are invalid the settings tab is the one
		// shown; the configuration form is only checked once settings pass.
		if(!backendsForm.isValid()){
			showSettingsTab();
			return false;
		}
		if(!configurationForm.isValid()){
			showConfigurationTab();
			return false;
		}
		return true;
	}
	
	private void showSettingsTab() {
		currentTab = Tab.SETTINGS;
		setContent(backendsForm.asWidget());
	}

	private void showConfigurationTab() {
		currentTab = Tab.CONFIGURATION;
		setContent(configurationForm.asWidget());
	}

	private void setContent(Widget widget) {
		container.clear();
		container.add(widget);
		// The highlight follows currentTab, so callers set currentTab before calling setContent.
		updateSelectedTab();
	}

	private void updateSelectedTab() {
		clearTabsSelection();
		switch (currentTab) {
		case SETTINGS:
			// The style goes on the anchor's parent element, not on the anchor itself.
			generalSettingsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
			break;
		case CONFIGURATION:
			configurationTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
			break;
		default:
			break;
		}
	}

	public void fillFormWithData(CBackend backend) {
		backendsForm.fillFormWithData(backend);
		// Loads stored values by backend id and does not update the configuration form's plugin
		// id.
		configurationForm.setExistingPluginConfiguration(backend.getId());
	}

	private void clearTabsSelection() {
		generalSettingsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		configurationTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
	}

	public void resetPanel(){
		currentTab = Tab.SETTINGS;
		// Container content is left as it is; the next attach calls showSettingsTab, which puts
		// the settings form back.
		updateSelectedTab();
		backendsForm.clearContent();
		configurationForm.clearContent();
		setConfigurationTabVisible(false);
	}
	
	public void setConfigurationTabVisible(Boolean visible){
		configurationTab.setVisible(visible);
	}
	
	public void setBackendId(Long backendId) {
		this.backendId = backendId;
	}
}
