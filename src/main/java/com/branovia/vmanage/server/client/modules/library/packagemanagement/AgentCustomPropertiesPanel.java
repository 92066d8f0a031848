/*
 * Edits an agent service's custom properties, either as per-OS property fields or as a set of
 * property files handled by the shared property-files controller. setSettings builds one input
 * composite per custom key, chooses which OS tabs to show, and picks properties or files mode. Tab
 * clicks set currentTab, and updateTab highlights that tab and rebuilds the container with the
 * composites for it. assembleSettings checks the composites, jumps to the first tab that fails,
 * and on success writes values, checked file ids and the chosen mode back into the stored
 * settings.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.widgets.form.CustomPropertyComposite;
import com.branovia.vmanage.server.client.commons.widgets.form.checkbox.CustomCheckboxProperty;
import com.branovia.vmanage.server.client.commons.widgets.form.text.CustomTextProperty;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CCustomConfig;
import com.branovia.vmanage.server.client.model.CPropertyFile;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.commons.CProperty;

import java.util.ArrayList;
import java.util.List;

public class AgentCustomPropertiesPanel extends Composite {

	public static final String AGENT_TIVOLI_MONITOR = "itm";
	
	/**
	 * CSS class put on the parent element of the selected tab anchor.
	 */
	private static final String CURR_TAB_STYLE_NAME = "cur";
	
	private enum Tab {
		GENERAL, WINDOWS, LINUX;
	}
	
	interface Binder extends UiBinder<Widget, AgentCustomPropertiesPanel> {
	}

	private static final Binder binder = GWT.create(Binder.class);
	
	@UiField
	Anchor generalTab;
	@UiField
	Anchor windowsTab;
	@UiField
	Anchor linuxTab;	
	@UiField
	RadioButton properties;
	@UiField
	RadioButton files;
	@UiField
	Panel container;
	
	private CAgentService settings;
	
	/**
	 * Built by setSettings and null before it; one composite per custom key, shared by display,
	 * checking and write-back.
	 */
	private List<CustomPropertyComposite<CProperty>> customProperties;
	
	private Tab currentTab = Tab.GENERAL;
	
	public AgentCustomPropertiesPanel() {
		initWidget(binder.createAndBindUi(this));
		// Each radio acts only when it becomes checked, and it clears the other radio explicitly.
		this.properties.addClickHandler(new ClickHandler() {

			@Override
			public void onClick(ClickEvent event) {
				if (AgentCustomPropertiesPanel.this.properties.getValue()) {
					switchToProperties();
					files.setValue(false);
				}
			}
		});
		this.files.addClickHandler(new ClickHandler() {
			
			@Override
			public void onClick(ClickEvent event) {
				if (AgentCustomPropertiesPanel.this.files.getValue()) {
					switchToPropertyFiles();					
					properties.setValue(false);
				}
			}
		});
	}
	@UiHandler("generalTab")
	void handleGeneralTabClick(final ClickEvent e) {
		currentTab = Tab.GENERAL;
		updateTab();
	}
	
	@UiHandler("windowsTab")
	void handleWindowsTabClick(final ClickEvent e) {
		currentTab = Tab.WINDOWS;
		updateTab();
	}
	
	@UiHandler("linuxTab")
	void handleLinuxTabClick(final ClickEvent e) {
		currentTab = Tab.LINUX;
		updateTab();
	}
	
	/**
	 * Counts custom properties by OS: both Windows and Linux counts as general; properties with
	 * null or no matching OS types are skipped. currentTab moves to the first non-empty group, in
	 * the order general, Windows, Linux, and stays unchanged if all are empty. A tab is visible
	 * only when at least one other group is also non-empty, so a single group shows no tabs.
	 * Example: general 3, Windows 0, Linux 2 shows the general and Linux tabs and hides Windows.
	 */
	private void updateTabsVisibility(CAgentService settings) {
		int generalCount = 0;
		int windowsCount = 0;
		int linuxCount = 0;
		
		for (String customKey : settings.getCustomKeys()) {
			CProperty cProperty = settings.getProperty(customKey);
			List<VariableOsType> osTypes = cProperty.getOsTypes();
			if (osTypes == null) {
				continue;
			}
			if (osTypes.contains(VariableOsType.WINDOWS)
					&& osTypes.contains(VariableOsType.LINUX)) {
				generalCount++;
			} else if (osTypes.contains(VariableOsType.WINDOWS)) {
				windowsCount++;
			} else if (osTypes.contains(VariableOsType.LINUX)) {
				linuxCount++;
			}
		}
		
		if (generalCount != 0) {
			currentTab = Tab.GENERAL;
		}
		else if (windowsCount != 0) {
			currentTab = Tab.WINDOWS;
		}
		else if (linuxCount != 0) {
			currentTab = Tab.LINUX;
		}
		
		boolean generalVisibility = generalCount != 0 && (windowsCount != 0 || linuxCount != 0);
		boolean windowsVisibility = windowsCount != 0 && (generalCount != 0 || linuxCount != 0);																				
		boolean linuxVisibility = linuxCount != 0 && (generalCount != 0 || windowsCount != 0);
		
		generalTab.setVisible(generalVisibility);
		windowsTab.setVisible(windowsVisibility);
		linuxTab.setVisible(linuxVisibility);
	}
	
	/**
	 * @param configFilesEnabled - when false, the choice between properties and property files is hidden
	 */
	public void setSettings(CVAgent agent, final CCustomConfig customConfig, final CAgentService settings, boolean readOnly, boolean configFilesEnabled) {
		// Cleared first so widgets from a previously loaded service do not remain.
		container.clear();
	
		// Uses the settings argument, because the field is assigned only on the next line.
		updateTabsVisibility(settings);
		
		this.settings = settings;
		GinInjector.INSTANCE.getPropertyFilesController().setAgentPackage(settings, readOnly);
		if (readOnly) {
			properties.setEnabled(false);
			files.setEnabled(false);
		}
		customProperties = new ArrayList<CustomPropertyComposite<CProperty>>();
		if (customConfig != null) {
			if (settings.getCustomKeys() != null) {
				for (String customKey : settings.getCustomKeys()) {
					boolean isPassword = false;
					boolean isTextArea = false;
					CProperty cProperty = settings.getProperty(customKey);
					// A key containing "password" in any case counts as a password even when its
					// type says otherwise; password takes precedence over text area.
					if (customKey.toLowerCase().contains("password") ||
							CCustomConfig.CVariableType.PASSWORD.equals(cProperty.getType()) 
							|| CCustomConfig.CVariableType.ENCRYPTED_PASSWORD.equals(cProperty.getType())) {
						isPassword = true;
					}
					else if ("CONFIG_FILE_CONTENT".equals(customKey)
							|| CCustomConfig.CVariableType.TEXT.equals(cProperty.getType())){
							isTextArea = true;
					}
					CustomPropertyComposite<CProperty> composite = null;
					// "UseProxy" becomes a checkbox that maps its state to "y" or "n"; every other
					// key becomes a text field.
					if ("UseProxy".equals(customKey)) {
						composite = new CustomCheckboxProperty("y", "n");
					}
					else {
						composite = new CustomTextProperty(isPassword, isTextArea);
					}
					composite.setProperty(customKey, cProperty, readOnly);
					customProperties.add(composite);
				}
			}
			// Files mode is used when a type other than PROPERTIES is stored; a null type falls
			// through to properties mode. Hiding the radios here only affects properties mode.
			if (settings.getCustomConfigType() != null && !CustomConfigType.PROPERTIES.equals(settings.getCustomConfigType()) ){
				switchToPropertyFiles();
			} else {
				switchToProperties();
				if (!configFilesEnabled) {
					properties.setVisible(false);
					files.setVisible(false);
				}
			}
		} else {
			properties.setEnabled(false);
			switchToPropertyFiles();
		}
	}

	/**
	 * In files mode no composite is checked, so every flag stays true and the result is true. In
	 * properties mode the first failing tab, in the order general, Windows, Linux, is selected and
	 * redrawn. Example: general fields pass and one Windows-only field fails, so currentTab
	 * becomes WINDOWS, false is returned and nothing is written.
	 */
	public boolean assembleSettings() {
		boolean valid = true;
		boolean generalValid = true;
		boolean windowsValid = true;
		int winCount = 0;
		boolean linuxValid = true;
		int linuxCount = 0;
		if (properties.getValue()) {
			for (CustomPropertyComposite<CProperty> composite : customProperties) {
				
				if (composite.belongsToOsType(VariableOsType.WINDOWS)
						&& composite.belongsToOsType(VariableOsType.LINUX)) {
					generalValid &= composite.validate();
				} else if (composite.belongsToOsType(VariableOsType.WINDOWS)) {
					windowsValid &= composite.validate();
					winCount++;
				} else if (composite.belongsToOsType(VariableOsType.LINUX)) {
					linuxValid &= composite.validate();
					linuxCount++;
				}
			}
		}
		if (!generalValid) {
			currentTab = Tab.GENERAL;	
			updateTab();
		} else if (!windowsValid) {
			currentTab = Tab.WINDOWS;
			updateTab();
		} else if (!linuxValid) {
			currentTab = Tab.LINUX;
			updateTab();
		}
		valid = generalValid && (winCount <= 0 || windowsValid) && (linuxCount <= 0 || linuxValid);
		if (valid && customProperties != null && settings != null) {
			// Writes back every composite, including those on hidden tabs and those matching
			// neither OS; each key came from these settings, so getProperty finds it.
			for (CustomPropertyComposite<CProperty> composite : customProperties) {
				settings.getProperty(composite.getKey()).setValue(composite.getValue());
			}
			List<Long> runIds = new ArrayList<Long>();
			// The run list is replaced with the ids of the files checked in the controller, in the
			// controller's order.
			for (CPropertyFile file : GinInjector.INSTANCE.getPropertyFilesController().getChecked()) {
				runIds.add(file.getId());
			}
			settings.setRunFiles(runIds.toArray(new Long[runIds.size()]));
			if (properties.getValue()) {
				settings.setCustomConfigType(CustomConfigType.PROPERTIES);			
			} else {
				settings.setCustomConfigType(CustomConfigType.FILES);
			}
		}
		return valid;
	}
	
	/**
	 * Rebuilds the container from scratch, adding only composites that match currentTab exactly:
	 * general needs both OS types, and the Windows and Linux tabs each exclude the other type.
	 */
	private void updateCustomProperties() {
		container.clear();
		HTMLPanel panel = new HTMLPanel("");
		for (CustomPropertyComposite<CProperty> composite : customProperties) {
			if (Tab.GENERAL.equals(currentTab) 
					&& composite.belongsToOsType(VariableOsType.WINDOWS)
					&& composite.belongsToOsType(VariableOsType.LINUX)) {
				panel.add(composite);
				continue;
			}
			if (Tab.WINDOWS.equals(currentTab)
					&& composite.belongsToOsType(VariableOsType.WINDOWS)
					&& !composite.belongsToOsType(VariableOsType.LINUX)) {
				panel.add(composite);
				continue;
			}
			if (Tab.LINUX.equals(currentTab)
					&& composite.belongsToOsType(VariableOsType.LINUX)
					&& !composite.belongsToOsType(VariableOsType.WINDOWS)) {
				panel.add(composite);
				continue;
			}
		}
		ScrollPanel scrollPanel = new ScrollPanel(panel);
		scrollPanel.setHeight("350px");
		container.add(scrollPanel);
		// Reached on every tab switch, so it also forces the radios into properties mode.
		if (!properties.getValue()) {
			properties.setValue(true);
			files.setValue(false);
		}
	}
	
	private void updateTab() {
		// Tab highlighting changes only here; switchToProperties redraws fields without touching
		// it.
		switch (currentTab) {
		case GENERAL:
			clearTabsSelection();
			generalTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
			break;
		case WINDOWS:
			clearTabsSelection();
			windowsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
			break;
		case LINUX:
			clearTabsSelection();
			linuxTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
			break;
		}
		updateCustomProperties();
	}
	
	private void clearTabsSelection() {
		generalTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		windowsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		linuxTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
	}
	
	public void switchToProperties() {
		updateCustomProperties();
	}
	
	/**
	 * Swaps in the controller's widget in place of the property fields and selects the files radio
	 * if it is not already set.
	 */
	public void switchToPropertyFiles() {
		container.clear();
	    container.add(GinInjector.INSTANCE.getPropertyFilesController().getWidget());
		if (!files.getValue()) {
			files.setValue(true);
			properties.setValue(false);
		}
	}
}
