/*
 * Read-only view of the three throttling values, with an edit button whose click handler is added
 * by the controller. The button is hidden for users who lack settings permission. configure writes
 * the given strings straight into the labels, with no parsing or formatting.
 */
package com.branovia.vmanage.server.client.modules.settings.throttling;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.controllers.Permissions;

@Singleton
public class SettingsThrottlingLayout extends Composite {

	interface MyUiBinder extends UiBinder<Widget, SettingsThrottlingLayout> {}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField Label engageTotalCpuMachinePrecentage;
	@UiField Label engageTotalCpuMachinePriod;
	@UiField Label disengageTotalCpuMachinePriod;
	@UiField Button editThrottlingConfigurationButton;

	@Inject
	public SettingsThrottlingLayout() {
		initWidget(uiBinder.createAndBindUi(this));
		if (!Permissions.canManageSettings()) {
			editThrottlingConfigurationButton.setVisible(false);
		}
	}

	public void addEditClickHandler(final ClickHandler handler) {
		// Each call adds another handler; the controller calls this once, from its constructor.
		editThrottlingConfigurationButton.addClickHandler(handler);
	}

	public void configure(final String engageTotalCpuMachinePrecentageValue, final String engageTotalCpuMachinePriodValue, final String disengageTotalCpuMachinePriodValue) {
		engageTotalCpuMachinePrecentage.setText(engageTotalCpuMachinePrecentageValue);
		engageTotalCpuMachinePriod.setText(engageTotalCpuMachinePriodValue);
		disengageTotalCpuMachinePriod.setText(disengageTotalCpuMachinePriodValue);
	}
}
