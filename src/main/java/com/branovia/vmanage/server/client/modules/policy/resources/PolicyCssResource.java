/*
 * Maps the policy stylesheet's class names to Java methods, and each method returns the name GWT
 * assigns to the CSS class of the same name.
 */
package com.branovia.vmanage.server.client.modules.policy.resources;

import com.google.gwt.resources.client.CssResource;

public interface PolicyCssResource extends CssResource {

	String arrowUp();

	String arrowDown();

	String arrowsContainer();

	String singleArrowContainer();

	String infoIcon();

	String infoIconContainer();

	String productNameContainer();

}
