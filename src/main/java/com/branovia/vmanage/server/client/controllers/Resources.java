/*
 * Bundles report_template.html into the client code as text, read by the HTML report export
 * through INSTANCE.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.TextResource;

interface Resources extends ClientBundle {

	public static final Resources INSTANCE = GWT.create(Resources.class);

	@Source("report_template.html")
	TextResource htmlReport();

}
