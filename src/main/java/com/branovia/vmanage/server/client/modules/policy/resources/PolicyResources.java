/*
 * Bundles the policy stylesheet and three images into one GWT ClientBundle, reached through the
 * shared INSTANCE that GWT.create builds. css() returns the class names declared in
 * PolicyCssResource, and its styles apply only after ensureInjected is called on it.
 */
package com.branovia.vmanage.server.client.modules.policy.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

public interface PolicyResources extends ClientBundle {

	PolicyResources INSTANCE = GWT.create(PolicyResources.class);

	@Source("com/branovia/vmanage/server/client/resources/policy.css")
	PolicyCssResource css();

	@Source("images/policy/arrow-down.png")
	ImageResource arrowDown();

	@Source("images/policy/arrow-up.png")
	ImageResource arrowUp();

	@Source("images/policy/info.png")
	ImageResource infoIcon();

}
