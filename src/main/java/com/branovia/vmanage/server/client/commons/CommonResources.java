/*
 * Exposes the shared stylesheet as a generated client bundle; ensureInjected must be called on
 * css() before its classes take effect.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;

public interface CommonResources extends ClientBundle
{
	static final CommonResources INSTANCE = GWT.create(CommonResources.class);
	
	@Source("com/branovia/vmanage/server/client/resources/common.css")
	CommonCssResources css();
}
