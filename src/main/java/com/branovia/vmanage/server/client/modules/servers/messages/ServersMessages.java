/*
 * Localized text lookups for the servers module; GWT generates the implementation, and each method
 * returns one message string.
 */
package com.branovia.vmanage.server.client.modules.servers.messages;

import com.google.gwt.i18n.client.Messages;

public interface ServersMessages extends Messages {
	String generateServersReportHtml();
	String generateServersReportCsv();
    String generateInventoryReport();

	String inventoryReportHeader();
    String generateButton();
	String consolesReportGridTopText();
	String bottomHeader();
    String getNewData();
	String useExistingData();

	/**
	 * Arguments fill the message pattern's placeholders in parameter order, here selected count
	 * then total count.
	 */
	String backendsSelectedAll(String selectedCount, String totalCount);

	String backendsSelectAbsoluteAll(String totalCount);

	String backendsSelectedAbsoluteAll(String selectedCount);

	String selectBackends();

	String consolesReportInProgressHeader();

	String reportBackendsList();

	String reportPleaseWait();

    String addNewBackendButton();
}
