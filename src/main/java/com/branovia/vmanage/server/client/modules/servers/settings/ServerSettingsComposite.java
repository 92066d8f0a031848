/*
 * Builds the settings tab of a server popup: a paged agent table that can be swapped for a
 * message, and two log links. configure decides from the server's vLink version string and the
 * user's log permission which links show. Clicks go to one Handler only while the link is enabled,
 * and the per-link loading state disables the link, so repeated clicks during a pending request
 * are dropped.
 */
package com.branovia.vmanage.server.client.modules.servers.settings;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CModel;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.widgets.BranoviaSimplePager;

public class ServerSettingsComposite extends Composite {

	public static final String SERVER_SETTINGS_ID = "serversTab_serverSettingsPopup_settingsTab";

	private static final int PAGE_SIZE = 10;

	@UiField Image downloadBranoviaLogPackageRefreshImage;
	@UiField Image viewConnectorLogsRefreshImage;
	@UiField Anchor downloadBranoviaLogPackage;
	@UiField Anchor viewConnectorLogs;
	@UiField(provided = true) CellTable<CVAgent> agentTable;
	@UiField Label emptyAgentTableMessage;
	@UiField(provided = true) SimplePager pager;

	interface MyUiBinder extends UiBinder<Widget, ServerSettingsComposite> {}

	public static interface Handler {
		void onViewLogsClick();

		void onDownloadBranoviaLogPackageClick();
	}

	/**
	 * Minimum vLink version, as major and minor, that offers the Branovia log package download.
	 */
	private static final String[] VLINK_SUPPORT_DOWNLOAD_BRANOVIA_LOGS = {"2","11"};
	
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	private Handler handler;

	/**
	 * The table comes from the caller, so whoever fills its rows keeps using the same CellTable
	 * instance shown here.
	 */
	public ServerSettingsComposite(CellTable<CVAgent> table) {
		this.agentTable = table;

		// The pager and table are provided UiFields, so both must be assigned before
		// createAndBindUi places them into the template; binding first would find them null.
		pager = new BranoviaSimplePager();
		pager.setDisplay(agentTable);
		pager.setPageSize(PAGE_SIZE);

		initWidget(uiBinder.createAndBindUi(this));

		downloadBranoviaLogPackageRefreshImage.setUrl("style/icons/task_in_progress.gif");
		viewConnectorLogsRefreshImage.setUrl("style/icons/task_in_progress.gif");
		emptyAgentTableMessage.setVisible(false);
	}

	public void hideTableAndShowMessage(String message) {
		agentTable.setVisible(false);
		emptyAgentTableMessage.setText(message);
		emptyAgentTableMessage.setVisible(true);
	}

	public void hideMessageAndShowTable() {
		agentTable.setVisible(true);
		emptyAgentTableMessage.setVisible(false);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The download link needs the view-logs check to pass first, so a user without log access
	 * never sees either link.
	 */
	public void configure(CVm vm) {
		final String RAW_VLINK_VERSION =  vm.getVlinkVersion();
		
		final boolean viewLogsSupported = isViewLogsSupported(RAW_VLINK_VERSION);
		viewConnectorLogs.setVisible(viewLogsSupported);
		
		// The && short-circuits, so the version string is only tokenized when view logs is
		// supported.
		final boolean downloadBranoviaLogsSupported = viewLogsSupported && isVlinkSupportingDownloadBranoviaLogs(RAW_VLINK_VERSION);
		downloadBranoviaLogPackage.setVisible(downloadBranoviaLogsSupported);
	}

	private boolean isViewLogsSupported(String vlinkVersion) {
		return CModel.isViewConnectorLogsSupported(vlinkVersion) && Permissions.canAccessLog();
	}

	/**
	 * Compares major, then minor against 2.11, stopping at the first difference and ignoring
	 * further tokens. Example: "x 2.12.3" gives 2 = 2, then 12 > 11, so true; "x 2.9" gives 9 <
	 * 11, so false; "x 2.11" matches both and falls through to true.
	 */
	private boolean isVlinkSupportingDownloadBranoviaLogs(String rawVersion) {
		final String[] versionTokens = tokenizeVersion(rawVersion);

		for (int i = 0; i < VLINK_SUPPORT_DOWNLOAD_BRANOVIA_LOGS.length; i++) {
			final int compared = compareAsInt(versionTokens[i], VLINK_SUPPORT_DOWNLOAD_BRANOVIA_LOGS[i]);
			if (compared < 0) { // version is smaller
				return false;
			} else if (compared > 0) { // version is bigger - quit immediately.
				return true;
			}
			// versions are equal - move to the next step
		}
		
		return true; // the versions are fully equal - release supporting...
	}

	/**
	 * Expects the version as the second space-separated word with at least two dot-separated
	 * numeric parts; "x 2.11.0" yields ["2", "11", "0"].
	 */
	private String[] tokenizeVersion(String rawVersion) {
		final String version = rawVersion.split(" ")[1];
		return version.split("\\.");
	}

	/**
	 * Compares numerically, so "11" ranks above "9" where a string compare would not; a
	 * non-numeric token makes parseInt throw NumberFormatException.
	 */
	private int compareAsInt(String s1, String s2) {
		return Integer.compare(Integer.parseInt(s1), Integer.parseInt(s2));
	}

	@UiHandler("downloadBranoviaLogPackage")
	void handleDownloadBranoviaLogPackageClick(final ClickEvent e) {
		// isEnabled is false during the loading state, so a second click before the request
		// finishes does nothing.
		if (handler != null && downloadBranoviaLogPackage.isEnabled()) {
			handler.onDownloadBranoviaLogPackageClick();
		}
	}

	@UiHandler("viewConnectorLogs")
	void handleViewConnectorLogsClick(final ClickEvent e) {
		if (handler != null && viewConnectorLogs.isEnabled()) {
			handler.onViewLogsClick();
		}
	}

	public void setDownloadBranoviaLogPackageLoadingState(boolean refreshing) {
		setLoadingState(downloadBranoviaLogPackage, downloadBranoviaLogPackageRefreshImage, refreshing);
	}

	public void setConnectorLogsLoadingState(boolean refreshing) {
		setLoadingState(viewConnectorLogs, viewConnectorLogsRefreshImage, refreshing);
	}

	/**
	 * Keeps three signals in step: the enabled flag, the read_only style and the spinner's
	 * visibility.
	 */
	private void setLoadingState(Anchor a, Image refreshImage, boolean refreshing) {
		a.setEnabled(!refreshing);
		if (refreshing) {
			a.addStyleName("read_only");
		} else {
			a.removeStyleName("read_only");
		}
		refreshImage.setVisible(refreshing);
	}
	
}
