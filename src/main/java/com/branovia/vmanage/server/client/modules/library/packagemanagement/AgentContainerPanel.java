/*
 * Edits an agent service's CPU and memory limits, a restart-on-fail flag with its restart count,
 * and its log level. configure copies values from a CAgentService's properties into the widgets,
 * and gatherConfig checks them through isEnteredNumbersValid and writes them back only if every
 * check passes. Each checkbox gates its own fields: the click handlers toggle read-only state, and
 * the value-selector icons open a popup only while the CPU and memory box is checked.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.widgets.AgentLogLevelListBox;
import com.branovia.vmanage.server.client.widgets.popup.HasWrapperTextBox;
import com.branovia.vmanage.server.client.widgets.popup.ValuesSelector;

public class AgentContainerPanel extends Composite {
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static final Binder binder = GWT.create(Binder.class);

	@UiField
	HasWrapperTextBox cpuTextBox;
	
	@UiField
	Image cpuValueSelector;
	
	@UiField
	HasWrapperTextBox memoryTextBox;
	
	@UiField
	Image memValueSelector;
	
	@UiField
	CheckBox startAgentOnFailCheckBox;
	
	@UiField
	Element cpuTextBoxWrapper;
	
	@UiField
	Element memoryTextBoxWrapper;
	
	@UiField
	CheckBox memoryAndCpuCheckBox;
	
	@UiField 
	Element memUtilizRestartsValueBoxWrapper;
	
	@UiField
	HasWrapperTextBox memUtilizRestartsValueBox;
	
	/**
	 * Supplies the option lists for the selector popups and reads property values from the config
	 * by key.
	 */
	private PropertiesUtils propertiesUtils = GWT.create(PropertiesUtils.class);

	
	@UiField 
	Element logLevelWrapper;
	
	@UiField 
	AgentLogLevelListBox logLevel;
	
	public AgentContainerPanel() {		
		initWidget(binder.createAndBindUi(this));
		// Each wrapper element is handed to its box; the cpu and memory wrappers are also where
		// the selector popups are shown.
		memUtilizRestartsValueBox.setWrapper(memUtilizRestartsValueBoxWrapper);
		cpuTextBox.setWrapper(cpuTextBoxWrapper);
		memoryTextBox.setWrapper(memoryTextBoxWrapper);
		logLevel.setWrapper(logLevelWrapper);
		
		cpuValueSelector.setUrl("style/icons30/values_selector20.png");
		cpuValueSelector.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Clicks do nothing while the CPU and memory checkbox is unchecked, so the popup
				// cannot fill a field the user has switched off.
				if (memoryAndCpuCheckBox.getValue()) {
					new ValuesSelector(propertiesUtils.getCpuValueOptions()) {
						@Override
						public void onValueSelect(String value) {
							cpuTextBox.setValue(value);
						}
					}.show(cpuTextBoxWrapper);
				}
			}
		});
		
		memValueSelector.setUrl("style/icons30/values_selector20.png");
		memValueSelector.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (memoryAndCpuCheckBox.getValue()) {
					new ValuesSelector(propertiesUtils.getMemoryValueOptions()) {
						@Override
						public void onValueSelect(String value) {
							memoryTextBox.setValue(value);
						}
					}.show(memoryTextBoxWrapper);	
				}
			}
		});		
	}

	/**
	 * Loads one service's settings into the widgets. Nothing here re-enables the inputs if an
	 * earlier call made them read-only. Text is set only for keys present in the properties map,
	 * so an absent key leaves the previous text in place.
	 */
	public void configure(final CAgentService config, boolean readOnly) {	
		if (readOnly) {
			InputUtils.setReadOnly(true,
					cpuTextBox,
					memoryTextBox,
					memUtilizRestartsValueBox);
			startAgentOnFailCheckBox.setEnabled(false);
			logLevel.setEnabled(false);
		}
		
		memoryAndCpuCheckBox.setText(messages.popupCpuAndMemory());
		// Drops any invalid-input marking left by an earlier failed check, so a reopened panel
		// starts unmarked.
		memUtilizRestartsValueBoxWrapper.removeClassName(CommonResources.INSTANCE.css().textInputInvalid());		
		
		propertiesUtils.setValue(config, "memory_and_cpu_selection", memoryAndCpuCheckBox);		
	
		if (config.getProperties().containsKey("cpu")) {
			String value = propertiesUtils.getStringValue(config, "cpu");
			// A stored "50" is shown as 50 followed by basePercent(), while "0" is shown bare.
			cpuTextBox.setText(value + ("0".equals(value) ? "" : messages.basePercent()));
		}
		
		if (config.getProperties().containsKey("memory")) {
			// Shown as number, space, MB label; gatherConfig passes this text through removeMb
			// before storing.
			memoryTextBox.setText(propertiesUtils.getStringValue(config, "memory")
					+ " "
					+ messages.baseMB());
		}
		
		ManagerMessages consts = GinInjector.INSTANCE.getMessages();
		
		propertiesUtils.setValue(config, "pm_restart_agent_on_fail",
				startAgentOnFailCheckBox);
		startAgentOnFailCheckBox.setText(consts.pmAutomaticallyStartAgentOnFail());
		
		if (config.getProperties().containsKey("mem_utiliz_restarts")) {
		    memUtilizRestartsValueBox.setText(propertiesUtils.getStringValue(config, "mem_utiliz_restarts"));
		}
		logLevel.setAgentLogLevel(propertiesUtils.getStringValue(config, "log_level"));

	}

	/**
	 * Runs the checks before writing anything; on failure config is left untouched and false is
	 * returned. CPU, memory and the restart count are written only while their checkbox is
	 * checked, so a section that is turned off keeps whatever value the config already held.
	 */
	public boolean gatherConfig(CAgentService config) {
		boolean isMemoryAndCpuSelected = memoryAndCpuCheckBox.getValue();
		boolean isRestartAgentOnFailSelected = startAgentOnFailCheckBox.getValue();
		
		boolean isValidPanel = isEnteredNumbersValid(isMemoryAndCpuSelected, isRestartAgentOnFailSelected);
		
		if (isValidPanel) {
			config.setProperty("memory_and_cpu_selection", isMemoryAndCpuSelected);
			config.setProperty("pm_restart_agent_on_fail", isRestartAgentOnFailSelected);
			
			if (isMemoryAndCpuSelected) {
				config.setProperty("cpu",
						InputUtils.removePercents(cpuTextBox.getText()));
				config.setProperty("memory",
						InputUtils.removeMb(memoryTextBox.getText()));
			}

			if (isRestartAgentOnFailSelected) {
				config.setProperty("mem_utiliz_restarts", memUtilizRestartsValueBox.getValue());
			}

			config.setProperty("log_level", logLevel.getAgentLogLevelString());
			
		}
		return isValidPanel;
		}

	/**
	 * Checks only the sections that are enabled, and returns true when both flags are false. The
	 * non-short-circuit &= runs every selected check even after one fails. The restart count is
	 * checked with bounds 1 and null.
	 */
	public boolean isEnteredNumbersValid(boolean isMemoryAndCpuSelected,	boolean isRestartAgentOnFailSelected) {
		boolean result = true;
		
		if (isMemoryAndCpuSelected) {
			result &= InputUtils.isPercentsValid(cpuTextBox);
			result &= InputUtils.isMemoryValid(memoryTextBox);
		}
		
		if (isRestartAgentOnFailSelected) {
			result &= InputUtils.isIntegerValid(memUtilizRestartsValueBox, 1, null);
		}

		return result;
	}

	@UiHandler("memoryAndCpuCheckBox")
	void handleMemoryAndCpucheckox(final ClickEvent e) {
		boolean enabled = memoryAndCpuCheckBox.getValue();
		InputUtils.setReadOnly(!enabled, cpuTextBox, memoryTextBox);
	}
	
	@UiHandler("startAgentOnFailCheckBox")
	void handleRestartAgentOnFailCheckBox(final ClickEvent e) {
		boolean enabled = startAgentOnFailCheckBox.getValue();
		InputUtils.setReadOnly(!enabled, memUtilizRestartsValueBox);
	}
	
	interface Binder extends UiBinder<Widget, AgentContainerPanel> {	}

}
