/*
 * Exposes the library module's CSS class names as methods; GWT matches each method to a class in
 * the stylesheet bound in LibraryResources and returns the name that widgets should set.
 */
package com.branovia.vmanage.server.client.modules.library.resources;

import com.google.gwt.resources.client.CssResource;

public interface LibraryCssResource extends CssResource {
	String stretched();
	
	String sideMenu();
	
	String mainContainer();	

	String grid();
	
	String backendsFormWindow();
	
	String managerMainContainer();
	
	String tabsContainer();
	
	String tabsContainerInnerContent();

	String backendsFormContainer();

	String backendsFormMainContainer();

    String filter();

    String tableOverride();

    String dropDownButton();
}
