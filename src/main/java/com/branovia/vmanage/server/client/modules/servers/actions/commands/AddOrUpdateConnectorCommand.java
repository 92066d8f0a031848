/*
 * Upgrades the connector package on the selected servers. execute first asks the service whether
 * the package's server URLs contradict the packages already deployed. If they do, the confirmation
 * shows the package's CORE_SERVER_URL and FALLBACK_SERVER_URL values. Otherwise it shows a generic
 * confirmation naming the selection. Either yes answer sends addOrUpdateConnector with the same
 * selection filter and then notifies the table controller. The command is enabled only when every
 * selected server has its connector installed.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.commands;

import com.google.common.base.Strings;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CModel;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.commons.CProperty;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AddOrUpdateConnectorCommand extends AbstractCommand {

	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private final long packageId;
	
	public AddOrUpdateConnectorCommand(long packageId) {
		this.packageId = packageId;
	}

	@Override
	public String getName() {
		return messages.commandUpgradeConnector();
	}

	@Override
	public void execute() {
		
		final Collection<CVm> selectedVms = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
		// With no selected VMs, execute does nothing and no dialog appears.
		if(selectedVms != null && !selectedVms.isEmpty()){
			// The same filter drives both the contradiction check and the upgrade call, so both
			// calls act on one selection.
			final JSONQueryFilter filterQuery = GinInjector.INSTANCE.getVmsTableController().getSelectionModelFilter(null);
			GinInjector.INSTANCE.getService().isPackageContradictsDeployedPackagesUrl(filterQuery, packageId, new DefaultAsyncCallback<Boolean>() {

				@Override
				public void onSuccess(Boolean contradicts) {
					if (contradicts) {
						CAgentService agentPackage = GinInjector.INSTANCE.getManagementPackagesController().getAgentPackage(packageId);
						String coreServerUrl = getValue(agentPackage, "CORE_SERVER_URL");
						String fallbackUrl = getValue(agentPackage, "FALLBACK_SERVER_URL");
						String formattedPrimary = buildFormattedListForDisplay(coreServerUrl);
						String formattedSecondary = buildFormattedListForDisplay(fallbackUrl);
						final DecisionDialog decisionDialog = new DecisionDialog(messages.baseInformation(), messages.commandPackageContradictsUrl(formattedPrimary, formattedSecondary));
						decisionDialog.setDecisionHandler(new DecisionDialog.Handler() {

							@Override
							public void onYes() {
								doExecute(filterQuery, packageId);
								decisionDialog.hide();
							}

							@Override
							public void onNo() {
								decisionDialog.hide();
							}
						});

						decisionDialog.center();
					} else {
						promptCommandExecution(selectedVms, filterQuery);
					}
				}

				// Each URL is HTML-escaped and prefixed with "<br> - ", and a final "<br>" closes
				// the list. An empty input yields just "<br>".
				private String buildFormattedListForDisplay(String urlString) {
					List<String> urls = arrayTextToStringList(urlString);
					StringBuilder sb = new StringBuilder();
					for (String url : urls) {
						sb.append("<br> - " + SafeHtmlUtils.htmlEscape(url));
					}

					sb.append("<br>");
					return sb.toString();
				}

				// Parses "len1,len2,...:content", where content holds the values concatenated
				private List<String> arrayTextToStringList(String values) {
					if (values == null || values.isEmpty()) {
						return Collections.emptyList();
					}

					List<String> propertyList = new ArrayList<String>();
					// Example: "3,4:abcdefg" splits the lengths into ["3","4"] with content
					// "abcdefg". The loop takes substring(0,3)="abc", moves startIdx to 3, then
					// takes substring(3,7)="defg". A ':' that is missing or at index 0 keeps the
					// whole string as one item.
					int lengthSeparator = values.indexOf(':');
					if (lengthSeparator < 1) {
						propertyList.add(values);
					} else {
						String[] lenList = values.substring(0, lengthSeparator).split(",");
						if (validateLengthList(lenList)) {
							String content = values.substring(lengthSeparator + 1);
							int len=0, startIdx = 0;
							for (int i = 0; i < lenList.length; i++) {
								len = Integer.valueOf(lenList[i]);
								// A zero length adds nothing and leaves startIdx where it is.
								if(len > 0)
									propertyList.add(content.substring(startIdx, startIdx + len));
								startIdx += len;
							}
						} else {
							propertyList.add(values);
						}

					}

					return propertyList;

				}

				// Returns true only if every entry parses as an int. An empty entry, as in "3,,4",
				// fails.
				private boolean validateLengthList(String[] lenList) {
					for (String numStr : lenList) {
						try {
							Integer.valueOf(numStr);
						} catch (NumberFormatException  nex) {
							return false;
						}
					}
					return true;
				}

			});
		}
	}

	/**
	 * An absent property gives "" and a present but null or empty value gives "None", so the
	 * dialog shows either an empty list or " - None".
	 */
	private String getValue(CAgentService agentPackage, String key) {
		CProperty coreServerUrlProperty = agentPackage.getProperty(key);
		if (coreServerUrlProperty != null) {
			String value = Strings.nullToEmpty(coreServerUrlProperty.getValue());
			return value.equals("") ? "None" : value;
		}
		return "";
	}

	private void promptCommandExecution(Collection<CVm> selectedVms, final JSONQueryFilter filterQuery) {
		final DecisionDialog decisionDialog = new DecisionDialog(messages.baseInformation(), getUpgradeCommandApproveMessage(selectedVms));
		decisionDialog.setDecisionHandler(new DecisionDialog.Handler() {

			public void onYes() {
				doExecute(filterQuery, packageId);
				decisionDialog.hide();
			}

			public void onNo() {
				decisionDialog.hide();
			}
		});
		decisionDialog.center();
	}

	private String getUpgradeCommandApproveMessage(Collection<CVm> selectedVms) {
		String selectedServerMessage;
		// When all pages are selected, no names or count are listed, only the all-servers message.
		if (GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()) {
			selectedServerMessage = messages.commandSelectAllServers();
		}else {
			selectedServerMessage = messages.commandSelectedServerSizeAndInfo(selectedVms.size(), getVmsInfo(selectedVms));
		}
		return selectedServerMessage + " " + messages.commandUpgradeConnectorApprove();
	}

	/**
	 * Appends up to eleven names (i runs 0 to 10). A twelfth VM adds ", ..." and stops the loop.
	 */
	private String getVmsInfo(Collection<CVm> selectedVms) {
		StringBuilder builder = new StringBuilder();
		int i = 0;
		for (CVm vm : selectedVms) {
			if(builder.length() > 0) builder.append(", ");
			if (i > 10) {
				builder.append("...");
				break;
			} else {
				builder.append(CModel.getVmName(vm));
				i++;
			}
		}
		return builder.toString();
	}

	private void doExecute(JSONQueryFilter filterQuery, long packageId) {

		GinInjector.INSTANCE.getService().addOrUpdateConnector(filterQuery, packageId, new DefaultAsyncCallback<Void>() {
			public void onSuccess(Void result) {
				// Runs only after the service reports success, so the table reacts to an activity
				// that was actually created.
				GinInjector.INSTANCE.getVmsTableController().processAfterCreateActivity();
			}
		});
	}

	@Override
	public boolean isEnabled() {
		// For an all-pages selection, the decision is left to the controller. Otherwise every
		// selected VM must have INSTALLED status, and a null or empty selection counts as enabled.
		if(GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()){
			return GinInjector.INSTANCE.getVmsTableController().isAllVmsWithConnector();
		}
		
		Collection<CVm> vms = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
		if (vms != null) { 
			for (CVm vm : vms) {
				if(!VLinkStatus.INSTALLED.equals(vm.getVlinkStatus())) return false;
			}
		}
		return true;
	}

}
