/*
 * Builds the general-settings part of the agent service pop-up: name, comment, revision, an agent
 * selector, the supported operating systems and package file names. The constructor binds the
 * UiBinder layout around a selector whose handler calls doOnAgentSelect. configure must run next
 * to fill the fields and attach the AgentConfigurationHandler, because gatherConfig returns null
 * while no handler is set. Choosing an agent writes it into the shared CAgentService, merges the
 * agent's custom variables into that service's properties, redraws the OS and package labels and
 * toggles the save button. gatherConfig validates the input, then copies it back into the same
 * CAgentService.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.CustomConfigType;
import com.branovia.model.shared.OsFamily;
import com.branovia.model.shared.OsName;
import com.branovia.model.shared.OsSupportInfo;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CCustomConfig;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.commons.CProperty;
import com.branovia.vmanage.server.client.model.commons.CVariable;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A general settings panel for Agents configuration pop-up.
 *
 */
public class GeneralSettingsPanel extends Composite {
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static final String ELEMENT_ID_PREFIX = "libraryTab_ManagementServices_addService_generalSettings_";
	/**
	 * Shown in revisionLabel whenever the service's revision is null or empty.
	 */
	private static final String INITIAL_REVISION = "0.1";

	interface Binder extends UiBinder<Widget, GeneralSettingsPanel> {
	}

	/**
	 * Callbacks to the host that owns the save button; configure sets its visibility and text, and
	 * doOnAgentSelect reports every selection, including null.
	 */
	public interface AgentConfigurationHandler {
		public void setSaveButtonVisiblity(boolean visibility);

		public void setSaveButtonText(String text);

		public void onAgentSelect(CVAgent agent);
	}

	private static final Binder binder = GWT.create(Binder.class);
	private AgentConfigurationHandler handler;
	/**
	 * The service being edited; configure replaces it, and agent selection and gatherConfig change
	 * it in place.
	 */
	private CAgentService config;
	/**
	 * Stays null until setAgentlessOption or setAgentlefullOption is called; gatherConfig writes
	 * it to the service as it is.
	 */
	private CAgentService.Type serviceType;

	@UiField
	TextBox nameTextBox;
	@UiField(provided = true)
	AgentSelectorComposite agentSelector;
	@UiField
	TextArea comment;
	@UiField
	VerticalPanel operatingSystemPanel;
	@UiField
	InlineLabel serviceFileNames;
	@UiField
	InlineLabel revisionLabel;
	/**
	 * Reset to an empty list on each selection and replaced by the agent's list when it has one,
	 * then passed to setPackages.
	 */
	List<OsSupportInfo> osSupportInfo;
	private PackageManagementResources managementResourcesCss = GWT.create(PackageManagementResources.class);

	public GeneralSettingsPanel(CAgentService config) {
		this.config = config;
		// The argument is true only while the service has no id yet.
		agentSelector = new AgentSelectorComposite(!isAgentSelected());
		agentSelector.setHandler(new AgentSelectorComposite.Handler() {

			@Override
			public void onSelect(CVAgent option) {
				doOnAgentSelect(option);
			}
		});

		// The agentSelector field is marked provided = true, so it must already exist before
		// createAndBindUi runs; the other @UiField widgets are created by this call.
		initWidget(binder.createAndBindUi(this));
		// Runs after binding because the widgets are null before createAndBindUi.
		setDebugIds();
	}

	public void configure(CAgentService config, AgentConfigurationHandler handler, boolean readOnly,
			List<CVAgent> agents) {
		this.config = config;
		this.handler = handler;
		boolean buttonVisibility = true;
		// Save is hidden for read-only use or when the service is installed on at least one VM;
		// for example, an installedVms array of length 2 hides it even when editing is allowed.
		if (readOnly || (config.getInstalledVms() != null && config.getInstalledVms().length > 0)) {
			buttonVisibility = false;
		}
		handler.setSaveButtonVisiblity(buttonVisibility);
		handler.setSaveButtonText(messages.baseSaveButton());

		nameTextBox.setText(Strings.nullToEmpty(config.getName()));
		comment.setText(Strings.nullToEmpty(config.getComment()));
		revisionLabel.setText(Strings.isNullOrEmpty(config.getRevision()) ? INITIAL_REVISION : config.getRevision());

		// Only agents whose tool passes Permissions.canManageAgent become options; the list must
		// not be null.
		setPermittedAgents(agents);

		if (config.getAgent() != null) {
			agentSelector.setSelected(config.getAgent());
		} else {
			agentSelector.setSelected(null);
			doOnAgentSelect(null);
		}

		if (isAgentSelected()) { // package was selected before, disable selection
			// The selector is only restyled to look unclickable: a default cursor on the element
			// with this id plus two style names.
			Element element = DOM.getElementById("packageSelectionDownId");
			element.getStyle().setCursor(Style.Cursor.DEFAULT);
			agentSelector.addStyleName(managementResourcesCss.css().unClickableItem());
			agentSelector.addStyleName("grayed_text");
		}
	}

	/**
	 * A service counts as having an agent once its id is non-null; the agent field itself is not
	 * read.
	 */
	private boolean isAgentSelected() {
		return config.getId() != null;
	}

	private boolean isInstalledVms() {

		boolean isInstalledVms = false;

		// A null array and an empty array both count as not installed.
		if (config.getInstalledVms() != null && config.getInstalledVms().length > 0) {
			isInstalledVms = true;
		}
		return isInstalledVms;
	}

	private void setPermittedAgents(List<CVAgent> agents) {
		List<CVAgent> permittedAgents = new ArrayList<>();
		for (CVAgent currentAgent : agents) {
			if (Permissions.canManageAgent(currentAgent.getTool())) {
				permittedAgents.add(currentAgent);
			}
		}

		agentSelector.setObjects(permittedAgents);
	}

	/**
	 * Stores the agent in config first, so the property merge and validation that follow see it.
	 * Then it refreshes the OS lines, the package names and the save button, and tells the handler
	 * last.
	 */
	private void doOnAgentSelect(CVAgent agent) {
		config.setAgent(agent);
		if (agent == null) {
			// An empty key list means no custom property is kept, so values from a previously
			// chosen tool are dropped.
			removeCustomPropertiesExcept(Collections.<String>emptyList());
		}
		boolean applyButtonEnabled = false;
		osSupportInfo = new ArrayList<OsSupportInfo>();
		if (agent != null) {
			if (agent.getCustomConfig() != null) {
				addCustomProperties(agent.getCustomConfig());
			}
			setSupportedOS(agent);
			if (agent.getOsSupportInfo() != null) {
				osSupportInfo = agent.getOsSupportInfo();
			}
			// Save becomes enabled only when an agent is chosen and the service is not installed
			// on any VM.
			applyButtonEnabled = isInstalledVms() ? false : true;
		}
		GinInjector.INSTANCE.getPackageManagementController().getPackageManagementPanel()
				.enableDisableSaveButton(applyButtonEnabled);
		setPackages(osSupportInfo);
		// The handler is null during the constructor, before configure has run.
		if (handler != null) {
			handler.onAgentSelect(agent);
		}
	}

	private void setSupportedOS(CVAgent agent) {
		// Cleared first so that repeated selections replace the lines instead of adding to them.
		operatingSystemPanel.clear();
		Set<Map.Entry<OsFamily, Set<OsName>>> supportedOS = constructOsFamilySet(agent).entrySet();

		// An agent with no OS support entries gets the single "all operating systems" line.
		if (supportedOS.isEmpty()) {
			operatingSystemPanel.add(new InlineLabel(messages.allOperationSystems()));
		} else {
			for (Map.Entry<OsFamily, Set<OsName>> entry : supportedOS) {
				operatingSystemPanel.add(new InlineLabel(getSupportedOSline(entry)));
			}
		}
	}

	/**
	 * Merges entries of the same family into one set, collapsing duplicates; for example, WINDOWS
	 * entries listing [A, B] and [B, C] become WINDOWS {A, B, C}. Because a HashMap is used, the
	 * order of the family lines is not fixed.
	 */
	private Map<OsFamily, Set<OsName>> constructOsFamilySet(CVAgent agent) {
		Map<OsFamily, Set<OsName>> osFamilySet = new HashMap<OsFamily, Set<OsName>>();
		List<OsSupportInfo> osSupportInfo = agent.getOsSupportInfo();

		if (osSupportInfo != null) {
			for (OsSupportInfo osi : osSupportInfo) {
				OsFamily family = osi.getFamily();
				List<OsName> supportedOses = osi.getSupportedOses();
				if (osFamilySet.containsKey(family)) {
					osFamilySet.get(family).addAll(supportedOses);
				} else {
					osFamilySet.put(family, new HashSet<OsName>(supportedOses));
				}
			}
		}

		return osFamilySet;
	}

	private String getSupportedOSline(Map.Entry<OsFamily, Set<OsName>> entry) {

		StringBuilder supportedOs = new StringBuilder();
		String osFamily = entry.getKey().name();

		// Capitalizes only the first letter of the enum name; for example, "LINUX" becomes
		// "Linux".
		String osFamilyToPresent = osFamily.substring(0, 1).toUpperCase() + osFamily.substring(1, osFamily.length()).toLowerCase();
		Set<OsName> osVersions = entry.getValue();

		if (osVersions.isEmpty()) {
			supportedOs.append(osFamilyToPresent);
		} else {
			// Filters the set held in the map; the map is rebuilt on every selection.
			filterOsNames(osVersions);
			List<OsName> osNamesList = new ArrayList<OsName>(osVersions.size());
			osNamesList.addAll(osVersions);
			// Enum values sort by declaration order, giving a line such as "Windows (A, B)".
			Collections.sort(osNamesList);
			String osNames = Joiner.on(", ").join(osNamesList);
			supportedOs.append(osFamilyToPresent).append(" (").append(osNames).append(")");
		}

		return supportedOs.toString();
	}

	/**
	 * Gather the configuration properties and return them
	 *
	 * @return the updated configuration, or null if the input is not valid
	 */
	public CAgentService gatherConfig() {
		// Validation shows its own error dialogs; a null result means either invalid input or that
		// configure has not been called.
		if (isEnteredNumbersValid() && handler != null) {
			String updatedName = nameTextBox.getText();
			// equals is used for the comparison, so a null original name always counts as changed.
			if (!updatedName.equals(config.getName())) {
				config.setName(updatedName);
				config.setNameChanged(true);
			}
			config.setType(serviceType);
			config.setComment(comment.getText());
			config.setAgent(getSelectedAgent());
			return config;
		}
		return null;
	}

	public CVAgent getSelectedAgent() {

		return agentSelector.getSelected();
	}

	private boolean isEnteredNumbersValid() {
		// The starting result comes from InputUtils.isFilledBox on the name box; the agent checks
		// below can only turn it to false.
		boolean result = InputUtils.isFilledBox(nameTextBox);
		ErrorDialog errorDialog = null;
		CVAgent agent = getSelectedAgent();
		// The required-property check runs only when the agent has a custom config and the
		// service's type is null or PROPERTIES; a FILES type skips it.
		if ((agent != null) && (agent.getCustomConfig() != null)) {
			if ((config.getCustomConfigType() == null) || CustomConfigType.PROPERTIES.equals(config.getCustomConfigType())) {
				boolean allGeneralSet = true;
				boolean allWindowsSet = true;
				boolean allLinuxSet = true;
				boolean allSolarisSet = false;
				for (CVariable var : agent.getCustomConfig().getVariables()) {
					if (var.isRequired()) {
						CProperty prop = config.getProperty(var.getId());
						// Only properties already present in config with a null or empty value
						// count as missing; a required variable with no property at all does not
						// fail here.
						if ((prop != null) && Strings.isNullOrEmpty(prop.getValue())) {
							// A property that belongs to all three OS types counts as general.
							// Otherwise it is charged to the first matching type, in the order
							// Windows, Linux, Solaris.
							if (prop.belongsToOsType(VariableOsType.WINDOWS) && prop.belongsToOsType(VariableOsType.LINUX)
									&& prop.belongsToOsType(VariableOsType.SOLARIS)) {
								allGeneralSet = false;
							} else if (prop.belongsToOsType(VariableOsType.WINDOWS)) {
								allWindowsSet = false;
							} else if (prop.belongsToOsType(VariableOsType.LINUX)) {
								allLinuxSet = false;
							} else if (prop.belongsToOsType(VariableOsType.SOLARIS)) {
								allSolarisSet = false;
							}
						}
					}
				}
				// The check fails if any general property is empty. For example, a single empty
				// Windows-only required property clears allWindowsSet, but allLinuxSet stays true,
				// so the check passes.
				if (!(allGeneralSet && (allWindowsSet || allLinuxSet || allSolarisSet))) {
					errorDialog = new ErrorDialog(messages.popupAgentNotConfigured());
					errorDialog.show();
					result = false;
				}
			}
		} else if (agent == null) {
			errorDialog = new ErrorDialog(messages.popupAgentNotSelected());
			errorDialog.show();
			result = false;
		}
		if (errorDialog != null) {
			// The branches are exclusive, so at most one dialog is created and centered.
			errorDialog.center();
		}
		return result;
	}

	/**
	 * Refreshes the metadata of each variable's property and collects the keys, drops stale custom
	 * properties, and stores the key list on the service. The type is set to PROPERTIES only if
	 * keys exist and the type is not already FILES. An empty variable list removes all custom
	 * properties and leaves the type unchanged.
	 */
	private void addCustomProperties(CCustomConfig customConfig) {
		// check for removed custom keys (empty keys == no custom config)
		List<String> customKeys = new ArrayList<String>();
		for (CVariable var : customConfig.getVariables()) {
			addCustomProperty(var.getId(), var.getTitle(), var.getHelp(), var.getDefaultValue(), var.isRequired(),
					var.getType(), customKeys, var.getOsTypes());
		}

		// Must run after the loop, once every current key is collected.
		removeCustomPropertiesExcept(customKeys);

		// update config keys
		config.setCustomKeys(customKeys);
		if (!customKeys.isEmpty() && !CustomConfigType.FILES.equals(config.getCustomConfigType())) {
			config.setCustomConfigType(CustomConfigType.PROPERTIES);
		}
	}

	/**
	 * Drops the custom properties whose keys are not listed, such as those of a tool chosen
	 * before.
	 */
	private void removeCustomPropertiesExcept(List<String> customKeys) {
		if (config.getProperties() == null) {
			return;
		}
		Iterator<Map.Entry<String, CProperty>> properties = config.getProperties().entrySet().iterator();
		while (properties.hasNext()) {
			Map.Entry<String, CProperty> property = properties.next();
			// Only entries flagged as custom are removed; non-custom and null-valued entries stay
			// whatever their key.
			if (property.getValue() != null && property.getValue().isCustom() && !customKeys.contains(property.getKey())) {
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the map.
				properties.remove();
			}
		}
	}

	private void addCustomProperty(String key, String label, String description, String defaultValue, boolean required,
			CCustomConfig.CVariableType type, List<String> keys, List<VariableOsType> osTypes) {
		// A duplicate variable id is added to the list twice.
		keys.add(key);

		// add or update the custom properties
		CProperty prop = config.getProperty(key);
		// An existing property keeps its current value, and only its metadata below is refreshed.
		// A new one starts from the default value, if there is one, and is flagged as custom.
		if (prop == null) {
			prop = new CProperty();
			if (defaultValue != null) {
				prop.setValue(defaultValue);
			}
			prop.setCustom(true);
			config.addProperty(key, prop);
		}
		prop.setLabel(label);
		prop.setDescription(description);
		prop.setRequired(required);
		prop.setType(type);
		prop.setOsTypes(osTypes);
	}

	/**
	 * Joins package names with newlines into the label and, untruncated, into the tooltip. An
	 * empty list leaves both empty.
	 */
	public void setPackages(List<OsSupportInfo> osSupportInfo) {
		SafeHtmlBuilder packageNameBuilder = new SafeHtmlBuilder();
		SafeHtmlBuilder packageNameTooltipBuilder = new SafeHtmlBuilder();
		boolean first = true;

		for (OsSupportInfo osi : osSupportInfo) {

			if (first) {
				first = false;
			} else {
				packageNameBuilder.appendHtmlConstant("\n");
				packageNameTooltipBuilder.appendHtmlConstant("\n");
			}
			String packageName = osi.getPackageName();
			packageNameTooltipBuilder.appendEscaped(packageName);
			// Long names are cut to 47 characters plus "...", so a 60-character name is shown as
			// 50 characters.
			if (packageName.length() > 50) {
				packageName = packageName.substring(0, 47);
				packageName += "...";
			}
			packageNameBuilder.appendEscaped(packageName);
		}
		// The escaped HTML string is passed to setText, so entities such as &amp; appear literally
		// in the label.
		serviceFileNames.setText(packageNameBuilder.toSafeHtml().asString());
		serviceFileNames.setTitle(packageNameTooltipBuilder.toSafeHtml().asString());
	}

	public void setAgentlessOption() {
		serviceType = CAgentService.Type.AGENT_LESS;
	}

	public void setAgentlefullOption() {
		serviceType = CAgentService.Type.AGENT_FULL;
	}

	private void setDebugIds() {
		MainLayout.setDebugId(nameTextBox, ELEMENT_ID_PREFIX + "nameTextBox");
		MainLayout.setDebugId(revisionLabel, ELEMENT_ID_PREFIX + "revisionLabel");
		MainLayout.setDebugId(serviceFileNames, ELEMENT_ID_PREFIX + "serviceFileNames");
		MainLayout.setDebugId(operatingSystemPanel, ELEMENT_ID_PREFIX + "operatingSystemPanel");
		MainLayout.setDebugId(comment, ELEMENT_ID_PREFIX + "comment");
	}

	/**
	 * Each filter that finds a group name present removes that group's version names from the set;
	 * the set is a HashSet, so adding a name back cannot duplicate it.
	 */
	private void filterOsNames(Collection<OsName> osNames) {
		filterWindowsRedundantNames(osNames);
		filterLinuxRedundantNames(osNames);
		filterRedHatRedundantNames(osNames);
		filterDebianRedundantNames(osNames);
		filterUbuntuRedundantNames(osNames);
		filterAlmaRedundantNames(osNames);
		filterCentosRedundantNames(osNames);
		filterSuseRedundantNames(osNames);
		filterAmazonLinuxRedundantNames(osNames);
		filterOracleLinuxRedundantNames(osNames);
		filterRockyRedundantNames(osNames);
	}

	private void filterLinuxRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.ALL_LINUX)) {
			osNames.removeAll(OsSupportInfo.ALL_LINUX_RED_HAT_ENTERPRISE_NAMES);
			osNames.removeAll(OsSupportInfo.ALL_LINUX_SUSE_NAMES);
			osNames.removeAll(OsSupportInfo.ALL_LINUX_CENTOS_NAMES);
			osNames.removeAll(OsSupportInfo.ALL_LINUX_UBUNTU_NAMES);
			osNames.removeAll(OsSupportInfo.ALL_LINUX_ALMA_NAMES);
			osNames.removeAll(OsSupportInfo.ALL_LINUX_DEBIAN_NAMES);
			osNames.removeAll(OsSupportInfo.ALL_LINUX_AMAZON_NAMES);
			osNames.removeAll(OsSupportInfo.ALL_LINUX_ROCKY_NAMES);
		}
	}

	/**
	 * Adding ALL_WINDOWS again restores it in case ALL_WINDOWS_NAMES contains it.
	 */
	private void filterWindowsRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.ALL_WINDOWS)) {
			osNames.removeAll(OsSupportInfo.ALL_WINDOWS_NAMES);
			osNames.add(OsName.ALL_WINDOWS);
		}
	}

	private void filterRedHatRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.LINUX_RED_HAT_ENTERPRISE)) {
			osNames.removeAll(OsSupportInfo.ALL_LINUX_RED_HAT_ENTERPRISE_NAMES);
			osNames.add(OsName.LINUX_RED_HAT_ENTERPRISE);
		}
	}

	private void filterCentosRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.LINUX_CENTOS)) {
			osNames.removeAll(OsSupportInfo.ALL_LINUX_CENTOS_NAMES);
			osNames.add(OsName.LINUX_CENTOS);
		}
	}

	private void filterUbuntuRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.LINUX_UBUNTU)) {
			osNames.removeAll(OsSupportInfo.ALL_LINUX_UBUNTU_NAMES);
			osNames.add(OsName.LINUX_UBUNTU);
		}
	}

	private void filterAlmaRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.ALMA_LINUX)) {
			osNames.removeAll(OsSupportInfo.ALL_LINUX_ALMA_NAMES);
			osNames.add(OsName.ALMA_LINUX);
		}
	}

	private void filterDebianRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.LINUX_DEBIAN)) {
			osNames.removeAll(OsSupportInfo.ALL_LINUX_DEBIAN_NAMES);
			osNames.add(OsName.LINUX_DEBIAN);
		}
	}

	private void filterSuseRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.LINUX_SUSE)) {
			osNames.removeAll(OsSupportInfo.ALL_LINUX_SUSE_NAMES);
			osNames.add(OsName.LINUX_SUSE);
		}
	}

	private void filterAmazonLinuxRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.LINUX_AMAZON)) {
			osNames.removeAll(OsSupportInfo.ALL_LINUX_AMAZON_NAMES);
			osNames.add(OsName.LINUX_AMAZON);
		}
	}

	private void filterOracleLinuxRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.LINUX_ORACLE)) {
			osNames.removeAll(OsSupportInfo.ALL_LINUX_ORACLE_NAMES);
			osNames.add(OsName.LINUX_ORACLE);
		}
	}

	private void filterRockyRedundantNames(Collection<OsName> osNames) {
		if (osNames.contains(OsName.ROCKY_LINUX)) {
			osNames.removeAll(OsSupportInfo.ALL_LINUX_ROCKY_NAMES);
			osNames.add(OsName.ALL_LINUX);
		}
	}
}
