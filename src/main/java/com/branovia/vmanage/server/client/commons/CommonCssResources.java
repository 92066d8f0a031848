/*
 * Typed accessors for the class names in the shared stylesheet; each method returns the name to
 * put on an element, and a class only styles the page once the bundle has injected its CSS.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.resources.client.CssResource;

public interface CommonCssResources extends CssResource{

		@ClassName("lines_item")
	String linesItem();

	@ClassName("v_but")
	String vBut();

	@ClassName("v_but_small")
	String vButSmall();
	
	@ClassName("be_body")
	String beBody();

	@ClassName("be_head")
	String beHead();
	
	@ClassName("be_put")
	String bePut();
	
	@ClassName("pi_put")
	String piPut();
	
	@ClassName("be_plug_but_margin")
	String bePlugButMargin();

	String captionWithCancel();
	
	String standardPopup();
	
	String cleanPopup();

	@ClassName("server_actions_top_menu")
	String serverActionsTopMenu();
	
	@ClassName("server_actions_menu")
	String serverActionsMenu();

	String textInputInvalid();

	String textInputInvalidInner();

	String rightToolBar();
	
	String exportDropDownButton();

	String disabledHref();

	String dropDownMenuItem();

	String popupTable();

	String popupWindow();

	String textArea();

	String suggestions();

	String errorMessage();

	String popupBody();

	String menuItem();
}
