/*
 * Declares the localized labels, titles, column headers, button captions and error texts used by
 * the discovery sources settings screens. As a GWT Messages interface, it is implemented by code
 * generated through GWT.create, and each method returns the text stored under a key that matches
 * its own name.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources.messages;

import com.google.gwt.i18n.client.Messages;

/**
 * Each method name is the lookup key for its text, so renaming a method, including odd casings
 * such as endpointTypevSphere, also changes which entry it reads.
 */
public interface DiscoverySourcesMessages extends Messages
{
	// Amazon labels
	public String amazonSecretKey();

	public String amazonAccessKey();

	public String amazonImportAllTags();

	public String amazonImportSpecificTags();

	public String amazonImportNoTags();

	/**
	 * Takes no arguments, so any warning wording in this text is fixed in the localized entry
	 * rather than filled in by the caller.
	 */
	public String amazonImportNoTagsWithWarn();

	// Azure Labels
	public String azureSubscriptionId();

	public String azureTenantId();

	public String azureClientId();

	public String azureClientSecret();

	public String azureCertificatePassword();

	/**
	 * This and discoverySourceNameLabel are separate keys, so the same concept can carry different
	 * wording in different places.
	 */
	public String discoverySourceName();

	public String discoverySourceNameLabel();

	// Endpoint type labels
	public String endpointTypeAmazon();

	public String endpointTypevSphere();

	public String endpointTypeARM();

	public String endpointTypeAD();

	public String endpointTypeWSUS();

	// Titles
	public String discoverySourceFormTitleEdit();

	public String discoverySourceFormTitleAdd();

	public String discoverySourceFormTitleInfo();

	// Table columns
	public String discoverySourceColumnStatus();

	public String discoverySourceColumnType();

	public String discoverySourceColumnName();

	// Buttons labels
	public String vCenterFormTestButton();

	public String vCenterFormTestSuccess();

	public String vCenterFormTestFail();

	// Errors and messages
	public String vCenterFormIsRequiredField();

	public String vCenterFormAreRequiredFields();

	/**
	 * Like every method here it takes no arguments, so the text cannot name the busy host.
	 */
	public String discoverySourceHostBusyWarning();

	// Form fields
	public String vCenterFormIpAddressName();

	public String vCenterFormType();

	public String vCenterFormName();

	public String vCenterFormUserName();

	public String vCenterFormPassword();

	public String wsusFormIpAddressName();

	public String activeDirectoryDomain();

	public String activeDirectoryHostname();

	public String activeDirectoryPort();

	public String activeDirectoryUseSsl();

	public String activeDirectoryEnforceSslValidation();

	public String activeDirectoryUsername();

	public String activeDirectoryPassword();

	public String activeDirectoryInvalidPort();

	// Messages
	public String removeDiscoverySourceWithVlink();

	public String discoverySourceCantDeleteTitle();

	public String vcenterUserName();

	public String wsusUserName();

	public String editVcenterWarningMessage();

	public String azureSelectCertificateFile();

	public String activatedCheckbox();

	public String deactivateSourceDecisionDialog();

	public String activateSourceDecisionDialog();

	public String vCenterFormCallRateLimit();

	public String vCenterFormCallRateLimitName();

	/**
	 * Used as the validation text for the call rate limit field declared just above.
	 */
	public String vCenterFormHasToBeNumberOrEmpty();

}
