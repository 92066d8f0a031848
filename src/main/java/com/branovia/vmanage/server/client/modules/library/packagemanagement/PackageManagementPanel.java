/*
 * Builds the package management dialog: a row of tab anchors, one content area, and apply and
 * cancel buttons. Each tab click calls a switchTo method, which empties the container, adds a
 * panel taken from VagentsPanelContainer or BranoviaManagementServicePanelContainer, and moves the
 * "cur" highlight to that tab's parent element. Outside callers decide which tab groups can be
 * seen through the visibility setters. They also drive the save button state, and they receive
 * apply and cancel through the Handler interface. After the constructor runs, the four agent tabs
 * and the three Branovia tabs are hidden and the container stays empty until a switch method is
 * called.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.widgets.MainLayout;

public class PackageManagementPanel extends Composite {

	/**
	 * Added to and removed from the parent element of a tab anchor, not the anchor itself, so the
	 * element that wraps the tab carries the selected look.
	 */
	private static final String CURR_TAB_STYLE_NAME = "cur";
	/**
	 * Joined with each tab's field name to build stable debug ids, for example
	 * "libraryTab_ManagementServices_addService_agentSettingsTab".
	 */
	private static final String ELEMENT_ID_PREFIX = "libraryTab_ManagementServices_addService_";

	/**
	 * The three panel sources are taken in the constructor and reused on every tab switch, so
	 * returning to a tab adds the same widget instance again.
	 */
	private GeneralSettingsPanel generalSettingsPanel;
	private VagentsPanelContainer vagentsPanelContainer;
	private BranoviaManagementServicePanelContainer branoviaManagementServicePanelContainer;
	private PackageManagementResources managementResourcesCss = GWT.create(PackageManagementResources.class);

	@UiField
	Anchor generalSettingsTab;
	@UiField
	Anchor backendSettingsTab;
	@UiField
	Anchor healthScriptsTab;
	@UiField
	Anchor agentSettingsTab, agentContainerTab;
	@UiField
	Anchor applyButton;
	@UiField
	Anchor cancelButton;
	@UiField
	Panel container;

	@UiField
	Anchor branoviaCommunicationTab;
	@UiField
	Anchor branoviaContainerTab;
	@UiField
	Anchor branoviaServerTab;
	@UiField
	InlineLabel disabledSavedButtonExplanation;

	/**
	 * Null until setHandler is called; while it is null, clicks on apply and cancel do nothing.
	 */
	private Handler handler;

	/**
	 * UIBinder event handler methods
	 */
	@UiHandler("generalSettingsTab")
	void handleGeneralTabClick(final ClickEvent e) {
		this.switchToGeneral();
	}

	@UiHandler("agentContainerTab")
	void handleAgentContainerTabClick(final ClickEvent e) {
		this.switchToAgentContainer();
	}

	@UiHandler("backendSettingsTab")
	void handleBackendTabClick(final ClickEvent e) {
		this.switchToBackend();
	}

	@UiHandler("healthScriptsTab")
	void handleHealthTabClick(final ClickEvent e) {
		this.switchToHealthTests();
	}

	@UiHandler("agentSettingsTab")
	void handleAgentSettingsTabClick(final ClickEvent e) {
		this.switchToAgentSettings();
	}

	/**
	 * Only forwards to the handler; this class does not change tabs, buttons or the container on
	 * cancel.
	 */
	@UiHandler("cancelButton")
	void handleCancelClick(final ClickEvent e) {
		if (this.handler != null) {
			this.handler.onCancel();
		}
	}

	/**
	 * The isEnabled check together with the disable before onSave means a second click is ignored
	 * until someone calls enableDisableSaveButton(true), so one click leads to at most one onSave.
	 */
	@UiHandler("applyButton")
	void handleApplyClick(final ClickEvent e) {
		if (this.handler != null && applyButton.isEnabled()) {
			this.enableDisableSaveButton(false); // make the button disabled
			this.handler.onSave();
		}
	}

	interface MyUiBinder extends UiBinder<Widget, PackageManagementPanel> {
	}

	private static MyUiBinder uiBinder =
	        (MyUiBinder) GWT.create(MyUiBinder.class);

	/**
	 * Constructor
	 */
	public PackageManagementPanel(GeneralSettingsPanel libraryPanel,
	        VagentsPanelContainer vagentsPanelContainer,
	        BranoviaManagementServicePanelContainer branoviaManagementServicePanelContainer) {
		// Injects the stylesheet before the template is bound, so the template's style names
		// resolve on first render.
		PackageManagementResources.INSTANCE.css().ensureInjected();
		// Binding fills every @UiField, so no field below may be used before this line.
		this.initWidget(uiBinder.createAndBindUi(this));

		this.generalSettingsPanel = libraryPanel;
		this.vagentsPanelContainer = vagentsPanelContainer;
		this.branoviaManagementServicePanelContainer = branoviaManagementServicePanelContainer;
		// Only the apply button depends on the library-management permission; cancel stays visible
		// for every user.
		this.applyButton.setVisible(Permissions.canManageLibrary());

		// Hides the agent tabs and, through setHealthTestsTabEnabled(false), removes the
		// wide-container class, so a new panel starts with only the general tab shown by this
		// class.
		disableVagentTabs();
		// Branovia service
		setBranoviaTabsVisibility(false);

		this.setDebugIds();

	}

	/**
	 * Gives the buttons and tabs fixed ids through MainLayout; the two buttons use short ids
	 * without the tab prefix.
	 */
	private void setDebugIds() {
		MainLayout.setDebugId(this.applyButton, "popup_okButton");
		MainLayout.setDebugId(this.cancelButton, "popup_cancelButton");
		MainLayout.setDebugId(this.generalSettingsTab, ELEMENT_ID_PREFIX + "generalSettingsTab");
		MainLayout.setDebugId(this.backendSettingsTab, ELEMENT_ID_PREFIX + "backendSettingsTab");
		MainLayout.setDebugId(this.agentSettingsTab, ELEMENT_ID_PREFIX + "agentSettingsTab");
		MainLayout.setDebugId(this.agentContainerTab, ELEMENT_ID_PREFIX + "agentContainerTab");
		MainLayout.setDebugId(this.branoviaContainerTab, ELEMENT_ID_PREFIX + "branoviaContainerTab");
		MainLayout.setDebugId(this.branoviaServerTab, ELEMENT_ID_PREFIX + "branoviaServerTab");
		MainLayout.setDebugId(this.branoviaCommunicationTab, ELEMENT_ID_PREFIX + "branoviaCommunicationTab");

	}

	/**
	 * Despite the name, this only hides the four agent tabs; it does not remove click handlers.
	 */
	public void disableVagentTabs() {
		this.setAgentSettingsTabEnabled(false);
		this.setAgentContainerTabEnabled(false);
		this.setBackendTabEnabled(false);
		this.setHealthTestsTabEnabled(false);
	}

	/**
	 * Keeps the grey style in step with the enabled flag; the contains check adds "v_but_grey"
	 * only when the current style name lacks it, and a null style name counts as lacking it.
	 */
	public void enableDisableSaveButton(boolean enabled) {
		applyButton.setEnabled(enabled);
		if (enabled) {
			applyButton.removeStyleName("v_but_grey");
		} else {
			if ((applyButton.getStyleName() == null) || !applyButton.getStyleName().contains("v_but_grey")) {
				applyButton.addStyleName("v_but_grey");
			}
		}
	}

	/**
	 * Independent of enableDisableSaveButton, so showing the explanation does not change whether
	 * apply is enabled.
	 */
	public void setSaveButtonExplanationVisibility(boolean enabled) {
		disabledSavedButtonExplanation.setVisible(enabled);
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	public void setApplyButtonText(String text) {
		applyButton.setText(text);
	}

	/**
	 * Clears both tab groups because the general tab is shared by the agent view and the Branovia
	 * view, and any highlight from either group must go.
	 */
	public void switchToGeneral() {
		this.container.clear();
		this.container.add(this.generalSettingsPanel);
		this.clearVagentTabsSelection();
		this.clearBranoviaTabsSelection();
		generalSettingsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);

	}

	/**
	 * Clears only the agent group highlight, which includes the general tab; Branovia tab classes
	 * are left as they are.
	 */
	public void switchToAgentContainer() {
		this.container.clear();
		this.container.add(this.vagentsPanelContainer.getAgentContainerPanel());
		this.clearVagentTabsSelection();
		agentContainerTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
	}

	public void switchToBackend() {
		this.container.clear();
		this.container.add(this.vagentsPanelContainer.getBackendConfigPanel());
		this.clearVagentTabsSelection();
		backendSettingsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
	}

	public void switchToHealthTests() {
		this.container.clear();
		this.container.add(this.vagentsPanelContainer.getHealthTestsPanel());
		this.clearVagentTabsSelection();
		healthScriptsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
	}

	public void switchToAgentSettings() {
		this.container.clear();
		this.container.add(this.vagentsPanelContainer.getAgentSettingsPanel());
		this.clearVagentTabsSelection();
		agentSettingsTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
	}

	/**
	 * Clears the general tab together with the four agent tabs, so it never stays highlighted
	 * after an agent tab is chosen.
	 */
	private void clearVagentTabsSelection() {
		generalSettingsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		backendSettingsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		healthScriptsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		agentSettingsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		agentContainerTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
	}

	/**
	 * Also clears the general tab, so calling either clear method removes its highlight.
	 */
	private void clearBranoviaTabsSelection() {
		generalSettingsTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		branoviaCommunicationTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		branoviaContainerTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
		branoviaServerTab.getElement().getParentElement().removeClassName(CURR_TAB_STYLE_NAME);
	}

	/**
	 * The "Enabled" setters only change visibility; a hidden tab can still be shown again with
	 * true.
	 */
	public void setAgentSettingsTabEnabled(boolean isAgentSettingEnabled) {
		agentSettingsTab.setVisible(isAgentSettingEnabled);
	}

	public void setBackendTabEnabled(boolean isAgentSettingEnabled) {
		backendSettingsTab.setVisible(isAgentSettingEnabled);
	}

	/**
	 * The health tab also widens or narrows the tab strip by toggling a class on the
	 * packageTabsContainer element, so both change together.
	 */
	public void setHealthTestsTabEnabled(boolean isEnabled) {
		addRemoveContainerWidth(isEnabled);
		healthScriptsTab.setVisible(isEnabled);
	}

	public void setAgentContainerTabEnabled(boolean isEnabled) {
		agentContainerTab.setVisible(isEnabled);
	}

	/**
	 * Reports visibility, which is what setAgentSettingsTabEnabled sets.
	 */
	public boolean isAgentSettingsEnabled() {
		return agentSettingsTab.isVisible();
	}

	// ----------------- Branovia Methods ----------------- //

	public void switchToBranoviaCommunicationTab() {
		this.container.clear();
		this.container.add(this.branoviaManagementServicePanelContainer.getBranoviaCommunicationPanel());
		this.clearBranoviaTabsSelection();
		branoviaCommunicationTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);

	}

	public void switchToBranoviaContainerTab() {
		this.container.clear();
		this.container.add(this.branoviaManagementServicePanelContainer.getBranoviaContainerPanel());
		this.clearBranoviaTabsSelection();
		branoviaContainerTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
	}


	public void switchToBranoviaServerTab() {
		this.container.clear();
		this.container.add(this.branoviaManagementServicePanelContainer.getBranoviaServerPanel());
		this.clearBranoviaTabsSelection();
		branoviaServerTab.getElement().getParentElement().addClassName(CURR_TAB_STYLE_NAME);
	}


	/**
	 * Shows or hides all three Branovia tabs together; the constructor passes false, so they stay
	 * hidden until a caller passes true.
	 */
	public void setBranoviaTabsVisibility(boolean isVisible) {
		branoviaCommunicationTab.setVisible(isVisible);
		branoviaContainerTab.setVisible(isVisible);
		branoviaServerTab.setVisible(isVisible);

	}

	/**
	 * UIBinder event handler methods
	 */
	@UiHandler("branoviaCommunicationTab")
	void handleBranoviaCommunicationTabClick(final ClickEvent e) {
		this.switchToBranoviaCommunicationTab();
	}

	@UiHandler("branoviaContainerTab")
	void handleBranoviaContainerTabClick(final ClickEvent e) {
		this.switchToBranoviaContainerTab();
	}

	@UiHandler("branoviaServerTab")
	void handleBranoviaSeverTabClick(final ClickEvent e) {
		this.switchToBranoviaServerTab();
	}

	/**
	 * Adding (removing) class attribute to/from DIV element
	 *
	 * @param addStyle true to add, false to remove
	 */
	private void addRemoveContainerWidth(boolean addStyle)
	{
		String idAndClassName = "packageTabsContainer";
		DivElement divID =
		        (DivElement) Document.get().getElementById(idAndClassName);
		if (divID != null)
		{
			if (addStyle) {
				// The class name comes from the CssResource method, not the literal id string, so
				// the stylesheet's rule for packageTabsContainer is the one applied.
				divID.addClassName(this.managementResourcesCss.css().packageTabsContainer());
			} else {
				divID.removeClassName(this.managementResourcesCss.css().packageTabsContainer());
			}

		}
	}


	/**
	 * Implemented by the owner of the dialog; onSave is reached only through an enabled apply
	 * click and onCancel through any cancel click.
	 */
	public interface Handler {

		void onSave();

		void onCancel();
	}
}
