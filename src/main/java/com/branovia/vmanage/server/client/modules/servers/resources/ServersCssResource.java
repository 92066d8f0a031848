/*
 * Exposes the three CSS class names that the servers stylesheet defines.
 */
package com.branovia.vmanage.server.client.modules.servers.resources;

import com.google.gwt.resources.client.CssResource;

public interface ServersCssResource extends CssResource {
	
	String header();
	String smallHeader();
	String radioButton();
}
