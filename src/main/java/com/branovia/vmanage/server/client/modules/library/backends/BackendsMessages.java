/*
 * Declares the localized strings used by the backends grid, its action icons, the delete
 * confirmation, the create and edit popups and form validation. GWT supplies the implementation,
 * and deleteConfirmation inserts the given backend name into its text.
 */
package com.branovia.vmanage.server.client.modules.library.backends;

import com.google.gwt.i18n.client.Messages;

public interface BackendsMessages extends Messages {
	// grid
	String gridHeader();

	/**
	 * Used as the header of the backend name column.
	 */
	String consolesNameColumn();

	String toolColumn();

	String backEndServerColumn();

	String createdByColumn();

	String actionsColumn();

	String discoveryReport();

	String addBackend();

	String editAction();

	String deleteAction();

	String deleteConfirmation(String name);

	String backendNameLbl();

	String plugInLbl();

	String uploadPlugIn();

	String downloadPlugIn();

	String configurePlugInBtn();

	String serverLbl();

	String cancelButton();

	String applyButton();

	String backendCreateFormTitle();
	String backendEditFormTitle();

	String backendSettingsTab();
	String backendPluginConfigurationTab();

	// form
	String incorrectBackendName();

	String incorrectPlugin();

	String incorrectEndPointServer();

	String selectPlugin();

}
