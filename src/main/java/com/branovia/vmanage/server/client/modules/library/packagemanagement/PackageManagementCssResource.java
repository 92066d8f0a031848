/*
 * Declares CSS class accessors for the package management widgets. GWT generates the
 * implementation and maps each method to a class in the bound stylesheet, using the method name
 * unless @ClassName supplies another.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.gwt.resources.client.CssResource;

public interface PackageManagementCssResource extends CssResource {
	String packageTabsContainer();
	
	/**
	 * The stylesheet uses underscore names, so these accessors map them to camel-case method
	 * names.
	 */
	@ClassName("package_revision")
	String packageRevision();
	
	@ClassName("package_revision_container")
	String packageRevisionContainer();
	
	@ClassName("package_management_details_container")
	String packageManagementDetailsContainer();
	
	String generalPackageDetailsAndCommentHeight();
	
	String branoviaManagementTabContainer();
	
	String branoviaManagementInputHeader();
	
	String branoviaMonitoringInputHeader();
	
	String branoviaManagementInputFiled();
	
	String branoviaManagementExplanationContainer();
	
	@ClassName("ch_lists")
	String chLists();
	
	String agentLimitationContainer();
	
	@ClassName("v_put_with_selector")
	String vPutWithSelector();
	
	@ClassName("v_put_values_selector")
	String vPutValuesSelector();
	
	String vAgentContainer();
	
	String initguaMonitoring();
	
	String managementPackageDetailsValues();
	
	String unClickableItem();
	
	String troubleshootingContainer();
	
	String disabledSavedButtonExpContainer();
}
