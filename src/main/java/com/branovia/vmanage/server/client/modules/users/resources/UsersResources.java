/*
 * Bundles the users stylesheet and the user, group and domain-validation icons into one GWT
 * ClientBundle, reached through the shared INSTANCE.
 */
package com.branovia.vmanage.server.client.modules.users.resources;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;

/**
 * Resources
 */
public interface UsersResources extends ClientBundle {
	
	/**
	 * GWT.create generates the bundle implementation once; styles from css() take effect only
	 * after ensureInjected() is called on the returned resource.
	 */
	UsersResources INSTANCE = GWT.create(UsersResources.class);

	@Source("com/branovia/vmanage/server/client/resources/users.css")
	UsersCssResource css();
	
	@Source("images/users/local-user.png")
	ImageResource localUser();
	
	@Source("images/users/domain-user.png")
	ImageResource domainUser();
	
	@Source("images/users/domain-group.png")
	ImageResource domainGroup();
	
	@Source("images/users/check-icon.png")
	ImageResource validDomainIcon();
	
	@Source("images/users/cross-icon.png")
	ImageResource invalidDomainIcon();

	@Source("images/users/validate-button.png")
	ImageResource validateDomainButton();
	
	@Source("images/users/validate-button-disabled.png")
	ImageResource validateDomainDisabledButton();

}
