package com.branovia.vmanage.server.client.modules.users.permissions.usermanagement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.PackageManagementResources;
import com.branovia.vmanage.server.client.widgets.MainLayout;

/**
 * The Class UserManagementPanel.
 */
public class UserManagementPanel extends Composite {

	/** The Constant CURR_TAB_STYLE_NAME. */
	private static final String CURR_TAB_STYLE_NAME = "cur";

	/** The settings panel. */
	private SettingsPanel settingsPanel;

	/** The permissions panel. */
	private PermissionsPanel permissionsPanel;

	/** The servers scope panel. */
	private ServersScopePanel serversScopePanel;

	/** The tools panel. */
	private ToolsPanel toolsPanel;

	/** The container. */
	@UiField
	Panel container;

	/** The settings tab. */
	@UiField
	Anchor settingsTab;

	/** The permissions tab. */
	@UiField
	Anchor permissionsTab;

	/** The servers scope tab. */
	@UiField
	Anchor serversScopeTab;

	/** The tools tab. */
	@UiField
	Anchor toolsTab;

	/** The apply button. */
	@UiField
	Anchor applyButton;

	/** The cancel button. */
	@UiField
	Anchor cancelButton;

	/** The handler. */
	private Handler handler;

	/**
	 * Handle general tab click.
	 *
	 * @param e the e
	 */
	@UiHandler("settingsTab")
	void handleGeneralTabClick(final ClickEvent e) {
		switchToSettings();
	}

	/**
	 * Handle permissions tab click.
	 *
	 * @param e the e
	 */
	@UiHandler("permissionsTab")
	void handlePermissionsTabClick(final ClickEvent e) {
		switchToPermissions();
	}

	/**
	 * Handle servers scope tab click.
	 *
	 * @param e the e
	 */
	@UiHandler("serversScopeTab")
	void handleServersScopeTabClick(final ClickEvent e) {
		switchToServersScope();
	}

	/**
	 * Handle tools tab click.
	 *
	 * @param e the e
	 */
	@UiHandler("toolsTab")
	void handleToolsTabClick(final ClickEvent e) {
		switchToTools();
	}

	/**
	 * Handle cancel click.
	 *
	 * @param e the e
	 */
	@UiHandler("cancelButton")
	void handleCancelClick(final ClickEvent e) {
		if (handler != null) {
			handler.onCancel();
		}
	}

	/**
	 * Handle apply click.
	 *
	 * @param e the e
	 */
	@UiHandler("applyButton")
	void handleApplyClick(final ClickEvent e) {
		// Apply is disabled before onSave is called, so a second click while a save is pending
		// does nothing; the controller is responsible for enabling it again.
		if ((handler != null) && applyButton.isEnabled()) {
			enableDisableSaveButton(false);
			handler.onSave();
		}
	}

	/**
	 * Enable disable save button.
	 *
	 * @param enable the enable
	 */
	public void enableDisableSaveButton(boolean enable) {
		// Swaps the two style names, so only one of "v_but_blue" and "buttonSubmitDisabled" stays
		// on the button.
		applyButton.setEnabled(enable);
		String removeStyleClass;
		String addStyleClass;
		if (enable) {
			removeStyleClass = "buttonSubmitDisabled";
			addStyleClass = "v_but_blue";
		} else {
			removeStyleClass = "v_but_blue";
			addStyleClass = "buttonSubmitDisabled";
		}
		applyButton.removeStyleName(removeStyleClass);
		applyButton.addStyleName(addStyleClass);

	}

	/** The ui binder. */
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	/**
	 * Instantiates a new user management panel.
	 *
	 * @param settingsPanel the settings panel
	 */
	public UserManagementPanel(SettingsPanel settingsPanel) {
		// The package management stylesheet is injected before the UiBinder template is built, so
		// its styles apply from the first render.
		PackageManagementResources.INSTANCE.css().ensureInjected();
		// The UiBinder fields are bound only after this call; setting debug IDs or styles on them
		// must come later.
		initWidget(uiBinder.createAndBindUi(this));

		this.settingsPanel = settingsPanel;
		this.permissionsPanel = new PermissionsPanel();
		this.serversScopePanel = new ServersScopePanel();
		this.toolsPanel = new ToolsPanel();
		// The Permissions, Servers Scope and Tools tabs start visible.
		setOthersTabsEnabled(true);
		enableDisableSaveButton(true);
		setDebugIds();
	}

	/**
	 * Sets the debug ids.
	 */
	private void setDebugIds() {
		MainLayout.setDebugId(settingsTab, UserManagementController.USER_POPUP + "settingsTab");
		MainLayout.setDebugId(permissionsTab, UserManagementController.USER_POPUP + "permissionsTab");
		MainLayout.setDebugId(serversScopeTab, UserManagementController.USER_POPUP + "serversScopeTab");
		MainLayout.setDebugId(toolsTab, UserManagementController.USER_POPUP + "toolsTab");
		MainLayout.setDebugId(applyButton, UserManagementController.USER_POPUP + "okButton");
		MainLayout.setDebugId(cancelButton, UserManagementController.USER_POPUP + "cancelButton");
	}

	/**
	 * Sets the handler.
	 *
	 * @param handler the new handler
	 */
	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	/**
	 * Switch to settings.
	 */
	public void switchToSettings() {
		clearTabsSelection();
		container.clear();
		container.add(settingsPanel);
		// The selected-tab marker goes on the parent of the anchor, and clearTabsSelection removes
		// it from the same parent.
		settingsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
	}

	/**
	 * Switch to permissions.
	 */
	public void switchToPermissions() {
		clearTabsSelection();
		// Field visibility is refreshed each time this tab is opened, so it reflects choices made
		// on other tabs.
		permissionsPanel.setPanelFieldsVisibillity();
		container.clear();
		container.add(permissionsPanel);
		permissionsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
	}

	/**
	 * Switch to servers scope.
	 */
	public void switchToServersScope() {
		// The table is redrawn before it is shown each time the tab opens.
		serversScopePanel.redrawTable();
		clearTabsSelection();
		container.clear();
		container.add(serversScopePanel);
		serversScopeTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
	}

	/**
	 * Switch to tools.
	 */
	public void switchToTools() {
		toolsPanel.redrawTable();
		clearTabsSelection();
		container.clear();
		container.add(toolsPanel);
		toolsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
	}

	/**
	 * Configure others panel.
	 *
	 * @param permissionTableEntry the permission table entry
	 * @param isNewUser the is new user
	 */
	public void configureOthersPanel(PermissionTableEntry permissionTableEntry, boolean isNewUser) {
		permissionsPanel.configure(permissionTableEntry, isNewUser);
		toolsPanel.configure(permissionTableEntry);
		serversScopePanel.configure(permissionTableEntry);

	}

	/* Private ------------------------------------------------------------ */

	/**
	 * Clear tabs selection.
	 */
	private void clearTabsSelection() {
		toolsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		serversScopeTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		permissionsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		settingsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
	}

	/**
	 * Sets the others tabs enabled.
	 *
	 * @param isEnabled the new others tabs enabled
	 */
	public void setOthersTabsEnabled(boolean isEnabled) {
		permissionsTab.setVisible(isEnabled);
		serversScopeTab.setVisible(isEnabled);
		toolsTab.setVisible(isEnabled);
	}

	/**
	 * Gather others tabs.
	 *
	 * @param permissionTableEntry the permission table entry
	 */
	public void gatherOthersTabs(PermissionTableEntry permissionTableEntry) {
		// Only the permissions panel adds data to the entry; the servers scope and tools panels
		// are configured but never gathered here.
		permissionsPanel.gatherConfig(permissionTableEntry);

	}

	/**
	 * Gets the permissions panel.
	 *
	 * @return the permissions panel
	 */
	public PermissionsPanel getPermissionsPanel() {
		return permissionsPanel;
	}

	/**
	 * The Interface Handler.
	 */
	public interface Handler {

		/**
		 * On cancel.
		 */
		void onCancel();

		/**
		 * On save.
		 */
		void onSave();
	}

	/**
	 * The Interface MyUiBinder.
	 */
	interface MyUiBinder extends UiBinder<Widget, UserManagementPanel> {
	}
}
