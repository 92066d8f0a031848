/*
 * Shows a package's CPU limit, memory limit and proactive-management options in three labels bound
 * through UiBinder. The constructor binds the labels, so configure can be called any time
 * afterwards. configure reads named properties from a CPropertable and overwrites all three labels
 * on every call, so a single instance can be reused for different packages.
 */
package com.branovia.vmanage.server.client.modules.servers.columns;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CPropertable;
import com.branovia.vmanage.server.client.model.commons.CProperty;

public class AgentSettingsPopup extends Composite {
	private static final ManagerMessages managerMessages = GinInjector.INSTANCE.getMessages();
	interface Binder extends UiBinder<Widget, AgentSettingsPopup> {};
	private static final Binder binder = GWT.create(Binder.class);
	@UiField Label cpuLabel;
	@UiField Label memoryLabel;
	@UiField Label pmLabel;
	
	public AgentSettingsPopup() {
		initWidget(binder.createAndBindUi(this));
	}
	
	/**
	 * CPU and memory values are shown only when "memory_and_cpu_selection" parses as true,
	 * ignoring case. A missing property counts as false, and both labels then get the unlimited
	 * message.
	 */
	public void configure(CPropertable settings){
		CProperty prop = settings.getProperty("memory_and_cpu_selection");
		
		boolean memoryAndCpu = prop != null && Boolean.parseBoolean(prop.getValue());
		if(memoryAndCpu) {
			setValue(cpuLabel, settings.getProperty("cpu"), managerMessages.basePercent());
			setValue(memoryLabel, settings.getProperty("memory"), " " + managerMessages.baseMB()); // FIXME: why small letter?
		} else {
			cpuLabel.setText(managerMessages.memoryAndCpuUnlimited());
			memoryLabel.setText(managerMessages.memoryAndCpuUnlimited());
		}
		pmLabel.setText(getProactiveManagement(settings));
	}
	
	/**
	 * Joins the labels of the enabled options with "; ". With both flags true the result is the
	 * restart label, "; " and then the alert label; with neither, or with both properties missing,
	 * it is an empty string, which blanks the label.
	 */
	private String getProactiveManagement(CPropertable settings) {
		ManagerMessages consts = GinInjector.INSTANCE.getMessages();
		StringBuilder sb = new StringBuilder();
		if(null != settings.getProperty("pm_restart_agent_on_fail")){
			appendPm(sb, Boolean.valueOf(settings.getProperty("pm_restart_agent_on_fail").getValue()), consts.pmAutomaticallyStartAgentOnFail());
		}
		
		if(null != settings.getProperty("pm_alert_on_agent_fail")){
			appendPm(sb, Boolean.valueOf(settings.getProperty("pm_alert_on_agent_fail").getValue()), consts.pmAlertOnAgentFail());
		}
		
		return sb.toString();
	}
	private void appendPm(StringBuilder sb, Boolean enabled, String label) {
		if(null != enabled && enabled){
			// The separator is written only before the second and later entries, so there is never
			// a leading "; ".
			if(sb.length()>0) {
				sb.append("; "); //$NON-NLS-1$
			}
			sb.append(label);
		}
	}
	/**
	 * Sets an empty text when the property is missing or blank, so a value left from an earlier
	 * configure is cleared. The suffix is added only to a non-empty value: "40" with the percent
	 * suffix becomes "40" followed by that suffix.
	 */
	private void setValue(Label label, CProperty property, String suffix) {
		String val = "";
		if(property != null && !Strings.isNullOrEmpty(property.getValue())){
			val = property.getValue();
			if(!Strings.isNullOrEmpty(suffix)){
				val += suffix;
			}
		} 
		label.setText(val);
	}
}
