/*
 * Hosts the server popup shell: a settings tab and a logs tab that swap controller widgets into
 * one container, plus apply and cancel buttons. fillData must run first: it disables apply, points
 * the logs controller at the server and wires the settings controller so its stop, start, remove
 * and takeover requests reach this panel's Handler as onApply with the matching AgentTaskAction.
 * The apply button itself always sends START with the settings controller's current changeset.
 */
package com.branovia.vmanage.server.client.modules.servers.settings;

import com.google.common.collect.Multimap;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.shared.Tool;

import java.util.List;
import java.util.Map;

public class ServerSettingsPanel extends Composite {

	public static interface Handler {

		void onCancel();

		/**
		 * The STOP, REMOVE and TAKEOVER paths in this class pass null for agentPackages.
		 */
		void onApply(AgentTaskAction taskAction, Multimap<Long, Tool> changeset, Map<Tool, Long> agentPackages);

	}

	public static final String SERVERS_TAB_SERVERS_TABLE_ID = "serversTab_serverSettingsPopup_";

	private static final String CURR_TAB_STYLE_NAME = "cur";

	interface MyUiBinder extends UiBinder<Widget, ServerSettingsPanel> {
	}

	@UiField
	Anchor settingsTab, logsTab, applyButton, cancelButton;
	@UiField
	Panel container;

	private Handler handler;

	@UiHandler("settingsTab")
	void handleSettingsTabClick(final ClickEvent e) {
		switchToSettings();
	}

	@UiHandler("logsTab")
	void handleLogsTabClick(final ClickEvent e) {
		switchToLogs();
	}

	@UiHandler("cancelButton")
	void handleCancelClick(final ClickEvent e) {
		if (handler != null) {
			handler.onCancel();
		}
	}

	@UiHandler("applyButton")
	void handleApplyClick(final ClickEvent e) {
		if (handler != null) {
			final ServerSettingsController.Changeset changeset = GinInjector.INSTANCE.getServerSettingsController().getChangeSet();
			// setApplyButtonEnabled drives isEnabled, so a click while apply is disabled sends
			// nothing.
			if (applyButton.isEnabled()) {
				handler.onApply(AgentTaskAction.START, changeset.agentsToVm, changeset.agentPackages);
			}
		}
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	/**
	 * Users without the apply-services permission never see apply; setApplyButtonEnabled only
	 * toggles its enabled state, not its visibility.
	 */
	public ServerSettingsPanel() {
		initWidget(uiBinder.createAndBindUi(this));
		applyButton.setVisible(Permissions.canApplyServices());
		setDebugIds();
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	public void fillData(final CVm vm, final List<CVAgent> agents) {
		// Each fill starts with apply disabled and greyed until something calls
		// setApplyButtonEnabled(true).
		setApplyButtonEnabled(false);
		
		GinInjector.INSTANCE.getServerLogsController().setVm(vm);

		final ServerSettingsController ssController = GinInjector.INSTANCE.getServerSettingsController();
		ssController.configure(vm, agents, this);
		// The adapter reads the panel's handler field when invoked, not when created, so
		// setHandler must have been called before the controller fires any of these.
		ssController.setHandler(new ServerSettingsController.ServerSettingsHandler() {

			@Override
			public void stop(Multimap<Long, Tool> changeset) {
				handler.onApply(AgentTaskAction.STOP, changeset, null);
			}

			@Override
			public void start(Multimap<Long, Tool> changeset, Map<Tool, Long> agentPackages) {
				handler.onApply(AgentTaskAction.START, changeset, agentPackages);
			}

			@Override
			public void remove(Multimap<Long, Tool> changeset) {
				handler.onApply(AgentTaskAction.REMOVE, changeset, null);
			}

			@Override
			public void takeover(Multimap<Long, Tool> changeset) {
				handler.onApply(AgentTaskAction.TAKEOVER, changeset, null);
			}

			@Override
			public void onCancel() {
				handler.onCancel();
			}
		});
		// Shows the settings tab last so the freshly configured controller widget is the one
		// displayed.
		switchToSettings();
	}

	public void setApplyButtonEnabled(boolean enabled) {
		applyButton.setEnabled(enabled);
		if (enabled) {
			applyButton.removeStyleName("v_but_grey");
		} else {
			// Adds the grey style only when the current style string does not already contain it.
			if (applyButton.getStyleName() == null || !applyButton.getStyleName().contains("v_but_grey")) {
				applyButton.addStyleName("v_but_grey");
			}
		}
	}

	/**
	 * The current-tab marker goes on each anchor's parent element, not the anchor; removing it
	 * from the other tab leaves exactly one tab highlighted.
	 */
	public void switchToSettings() {
		container.clear();
		container.add(GinInjector.INSTANCE.getServerSettingsController().getWidget());
		settingsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
		logsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
	}

	/**
	 * Mirror of switchToSettings for the logs widget; clearing first keeps one widget in the
	 * container at a time.
	 */
	public void switchToLogs() {
		container.clear();
		container.add(GinInjector.INSTANCE.getServerLogsController().getWidget());
		logsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
		settingsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
	}

	private void setDebugIds() {
		// Ids share the popup prefix, for example serversTab_serverSettingsPopup_logsTab.
		MainLayout.setDebugId(settingsTab, SERVERS_TAB_SERVERS_TABLE_ID + "settingsTab");
		MainLayout.setDebugId(logsTab, SERVERS_TAB_SERVERS_TABLE_ID + "logsTab");
	}
}
