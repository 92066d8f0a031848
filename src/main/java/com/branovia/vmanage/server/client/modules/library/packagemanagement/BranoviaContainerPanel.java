/*
 * Edits an agent service's container settings: the hardware monitoring interval and the aggregated
 * CPU and memory limits. configure reads config into the widgets and gatherConfig writes them
 * back. The interval box's enabled state is set in configure from the agent version, and it later
 * tells gatherConfig whether to validate and store the interval. The interval is stored in seconds
 * and shown in minutes. CPU and memory can be typed or picked from value popups, which open only
 * while the aggregate checkbox is checked.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.common.base.Strings;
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
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.messages.PackageManagementMessages;
import com.branovia.vmanage.server.client.widgets.popup.HasWrapperTextBox;
import com.branovia.vmanage.server.client.widgets.popup.ValuesSelector;

public class BranoviaContainerPanel extends Composite {
	private static ManagerMessages messages = GWT.create(ManagerMessages.class);
	private PackageManagementMessages pmMessages = GWT.create(PackageManagementMessages.class);
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, BranoviaContainerPanel> {
	}

	@UiField
	HasWrapperTextBox cpuTextBox;

	@UiField
	Image cpuValueSelector;
	
	@UiField
	HasWrapperTextBox memoryTextBox;
	
	@UiField
	Image memValueSelector;

	@UiField
	Element cpuTextBoxWrapper;
	
	@UiField
	Element memoryTextBoxWrapper;

	@UiField
	CheckBox memoryAndCpuCheckBox;

	@UiField
	TextBox monitoringIntervalMinutes;
	
	/**
	 * Supplies the CPU and memory option lists, and reads and writes typed property values on the
	 * config.
	 */
	PropertiesUtils propertiesUtils = GWT.create(PropertiesUtils.class);
	
	public BranoviaContainerPanel() {

		initWidget(uiBinder.createAndBindUi(this));
		// The wrappers are handed to the text boxes here and also anchor the value popups opened
		// below.
		this.cpuTextBox.setWrapper(cpuTextBoxWrapper);
		this.memoryTextBox.setWrapper(memoryTextBoxWrapper);
		this.monitoringIntervalMinutes.setWidth("50px");

		cpuValueSelector.setUrl("style/icons30/values_selector20.png");
		cpuValueSelector.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				// With the checkbox unchecked, the icon click does nothing, matching the read-only
				// state of the boxes.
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
			public void onClick(final ClickEvent event) {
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
	
	public void configure(CAgentService config, boolean readOnly) {
		
		boolean supportHardwareMonitoring = supportHardwareMonitoring(config);
		this.monitoringIntervalMinutes.setEnabled(supportHardwareMonitoring);
		if(!supportHardwareMonitoring){
			this.monitoringIntervalMinutes.setText("N/A");
		}

		// This call first resets the checkbox and boxes from the custom keys. readOnly and the
		// stored selection are applied after it and override that state.
		boolean isMemoryAndCpuSupported = checkIfMemoryAndCpuSelectionSupported(config);
		this.memoryAndCpuCheckBox.setText(pmMessages.branoviaContainerAggregateCheckboxLabel());

		if(isMemoryAndCpuSupported){
			enableDisableCpuAndMemory(readOnly);
			
			propertiesUtils.setValue(config,
					"MEMORY_AND_CPU_SELECTION",
					this.memoryAndCpuCheckBox);
			
			if (config.getProperties().containsKey(
					"AGGREGATED_CPU")) {
				String value = propertiesUtils.getStringValue(config, 
						"AGGREGATED_CPU");
				// "0" is shown bare; any other value gets the localized percent suffix appended,
				// e.g. "50" followed by that text.
				cpuTextBox.setText(value + (("0".equals(value)) ? "" : messages.basePercent()));
			}

			if (config.getProperties().containsKey(
					"AGGREGATED_MEMORY")) {
				memoryTextBox.setText(propertiesUtils.getStringValue(config, 
						"AGGREGATED_MEMORY") + " " + messages.baseMB());
			}
		}
		if(supportHardwareMonitoring){
			String value = propertiesUtils.getStringValue(config, "HARDWARE_MONITORING_INTERVALS");
			if(Strings.isNullOrEmpty(value)){
				value = "21600"; // 6H default value
			}
			
			// A missing value falls back to 21600 seconds, which is shown here as 360 minutes.
			this.monitoringIntervalMinutes.setText(convertToMinutes(value));
		}
	}
	
	/**
	 * Splits the version on dots into an array sized by the string's length, so unused slots stay
	 * zero. For example, "3.5.2" gives [3,5,2,0,0], which falls below {3,6,0,0} at the second part
	 * and returns false. "3.6" ties and returns true. A non-numeric part makes parseLong throw.
	 */
	private boolean supportHardwareMonitoring(CAgentService config){
		
		String version = config.getAgent().getVersion();
		long thisVersion[] = new long[version.length()];
		String[] split = version.split("\\.");
		for (int i = 0; i < split.length; i++) {
		    thisVersion[i] = Long.parseLong(split[i]);
		}
		long supportedVersion[] = { 3, 6, 0, 0 };
		return this.compare(supportedVersion, thisVersion) > -1;
	}
	
	/**
	 * Compares myVer against hisVer part by part, treating missing parts as zero, and returns the
	 * first nonzero Long.compare result.
	 */
	private int compare(long[] hisVer, long[] myVer) {
		int maxVer = Math.max(hisVer.length, myVer.length);
		
		for (int i = 0; i < maxVer; i++) {
			int compareRes = Long.compare(getValOrZero(myVer, i), getValOrZero(hisVer, i));
			if(compareRes != 0){
				return compareRes;
			}
		}
		
		return 0;
	}

	private long getValOrZero(long[] arr, int i) {
		if(i < arr.length){
			return arr[i];
		}
		
		return 0;
	}
	
	/**
	 * Integer division truncates, e.g. "90" seconds becomes "1". Null or empty input gives "0",
	 * and non-numeric text throws.
	 */
	private String convertToMinutes(String seconds){
		
		if(Strings.isNullOrEmpty(seconds)){
			return "0";
		}
		
		Long sec = Long.parseLong(seconds);
		return "" + (sec/60);
	}
	
	/**
	 * Does the opposite of convertToMinutes, e.g. "15" becomes "900"; null or empty input gives
	 * "0".
	 */
	private String convertToSeconds(String minutes){
		
		if(Strings.isNullOrEmpty(minutes)){
			return "0";
		}
		
		Long min = Long.parseLong(minutes);
		Long seconds = min*60;
		
		return "" + seconds;
	}
	
	private void enableDisableCpuAndMemory(boolean readOnly) {

		memoryAndCpuCheckBox.setEnabled(!readOnly);
		InputUtils.setReadOnly(readOnly, cpuTextBox, memoryTextBox);
	}
	
	/**
	 * The feature is on only when the service's custom keys include MEMORY_AND_CPU_SELECTION. The
	 * checkbox is checked and the boxes made editable to match.
	 */
	private boolean checkIfMemoryAndCpuSelectionSupported(CAgentService config){

		boolean isMemoryAndCpuSupported = config.getCustomKeys().contains("MEMORY_AND_CPU_SELECTION");

		memoryAndCpuCheckBox.setEnabled(isMemoryAndCpuSupported);
		memoryAndCpuCheckBox.setValue(isMemoryAndCpuSupported);
		InputUtils.setReadOnly(!isMemoryAndCpuSupported, cpuTextBox, memoryTextBox);
		
		return isMemoryAndCpuSupported;
	}	

	public boolean gatherConfig(CAgentService config) {

		Boolean isMemoryAndCpuSelected = memoryAndCpuCheckBox.getValue();
		// The checkbox state is written first and stays in config even if validation below fails.
		config.setProperty("MEMORY_AND_CPU_SELECTION", isMemoryAndCpuSelected);
		boolean isValidPanel = true;
		if(this.monitoringIntervalMinutes.isEnabled()){
			isValidPanel = InputUtils.isMonitoringValid(this.monitoringIntervalMinutes);
			if (!isValidPanel) {
				// An invalid interval ends the method here, so CPU and memory are neither
				// validated nor written.
				this.monitoringIntervalMinutes.addStyleName(CommonResources.INSTANCE.css().textInputInvalid());
				return false;
			}
			config.setProperty("HARDWARE_MONITORING_INTERVALS", convertToSeconds(this.monitoringIntervalMinutes.getValue().trim()));
		}
		if (isMemoryAndCpuSelected) {
			isValidPanel = isEnteredNumbersValid();
			if(isValidPanel){
				// CPU and memory are stored without their percent and MB suffixes, and only when
				// both pass validation.
				config.setProperty("AGGREGATED_CPU", InputUtils.removePercents(cpuTextBox.getText()));
				config.setProperty("AGGREGATED_MEMORY", InputUtils.removeMb(memoryTextBox.getText()));
			}
		}
		return isValidPanel;
		
	}
	
	private boolean isEnteredNumbersValid() {
		
		boolean result = true;

		// &= keeps evaluating, so both validators run even when the first one fails.
		result &= InputUtils.isPercentsValid(cpuTextBox);
		result &= InputUtils.isMemoryValid(memoryTextBox);

		return result;
		
	}
		
	@UiHandler("memoryAndCpuCheckBox")
	void handleMemoryAndCpucheckox(final ClickEvent e) {
		// Unchecking makes both boxes read-only; checking makes them editable again.
		boolean enabled = memoryAndCpuCheckBox.getValue();
		InputUtils.setReadOnly(!enabled, cpuTextBox, memoryTextBox);
	}
	
}
