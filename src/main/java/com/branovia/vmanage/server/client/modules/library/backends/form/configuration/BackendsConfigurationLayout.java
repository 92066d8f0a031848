/*
 * Holds the configuration fields in a FlowPanel bound from a UiBinder template; the controller
 * adds one widget per variable and empties the panel before each reload.
 */
package com.branovia.vmanage.server.client.modules.library.backends.form.configuration;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.widgets.form.text.CustomTextVariable;

public class BackendsConfigurationLayout extends Composite {

	@UiField FlowPanel container;
	
	public void addProperty(CustomTextVariable propertyWidget) {
		container.add(propertyWidget);
	}
	
	private static MyUiBinder uiBinder = (MyUiBinder) GWT.create(MyUiBinder.class);
	interface MyUiBinder extends UiBinder<Widget, BackendsConfigurationLayout> {	}

	public BackendsConfigurationLayout() {
	    // The binder has to run before container is used, because it is what fills the @UiField.
	    initWidget((Widget)uiBinder.createAndBindUi(this));
	}
	
	public void clearContent(){
		container.clear();
	}
}
