/*
 * Declares the CSS class accessors bound by GWT to the stylesheet named in UsersResources.css().
 * Each method returns the class name GWT assigns to the same-named selector, so widgets call these
 * instead of literal strings; by default each method needs a matching selector in the stylesheet
 * or the GWT build fails.
 */
package com.branovia.vmanage.server.client.modules.users.resources;

import com.google.gwt.resources.client.CssResource;

/**
 * CSS Resource
 */
public interface UsersCssResource extends CssResource {

	String localUser();
	String domainUser();
	String domainGroup();
	String userGroupImageContainer();
	String userGroupColumnContainer();
	String toolsColumnContainer();
	String toolsImageFloat();
	String usersFieldHeader();
	String usersFieldExplanation();
	String usersDomainFiled();
	String usersDomainInputFiled();
	String usersScopeToolsHeader();
	String validDomainIcon();
	String invalidDomainIcon();
	String validateDomainButton();
	String validateDomainDisabledButton();
	String checkBoxPadding();
	String localUserFormMargin();
	String userPanelContainer();
	String manageRolesLink();
	String permissionHeader();
	String permissionSectionMargin();
	String permissionSectionContainer();
	String permissionColumnMargin();
	String singlePermissionPanelMargin();
	String permissionPanelRolesContainer();
	String permissionPanelMargin();	
	
}
