/*
 * Bundles the servers stylesheet as a ClientBundle; INSTANCE is created once by GWT.create and
 * shared by every caller of css().
 */
package com.branovia.vmanage.server.client.modules.servers.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;

public interface ServersResources extends ClientBundle {

	public static final ServersResources INSTANCE =  GWT.create(ServersResources.class);
	
	@Source("com/branovia/vmanage/server/client/resources/servers.css")
	public ServersCssResource css();
}
