/*
 * A singleton view that binds its template in the constructor and loads a static dashboard page
 * into the bound Frame. The URL is relative, so the browser resolves it against the host page's
 * location.
 */
package com.branovia.vmanage.server.client.modules.dashboard;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class DashboardLayout extends Composite {
	
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	
	@UiField
	Frame frame;
	
	@Inject
	public DashboardLayout() {
		initWidget(uiBinder.createAndBindUi(this));
		frame.setUrl("static/dashboard/index.html");
	}
	
	interface MyUiBinder extends UiBinder<Widget, DashboardLayout> { }

}
