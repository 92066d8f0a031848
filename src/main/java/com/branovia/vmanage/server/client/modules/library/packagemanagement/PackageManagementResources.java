/*
 * GWT resource bundle giving the package management stylesheet, shared through INSTANCE as a typed
 * CssResource.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;

public interface PackageManagementResources extends ClientBundle
{
	/*
	 * Resources
	 */
	public static PackageManagementResources INSTANCE = GWT.create(PackageManagementResources.class);
	@Source("com/branovia/vmanage/server/client/resources/packageManagement.css")
	PackageManagementCssResource css();
}
