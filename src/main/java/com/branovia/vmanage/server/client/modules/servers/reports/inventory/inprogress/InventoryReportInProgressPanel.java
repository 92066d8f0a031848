/*
 * Wraps a UiBinder-built view whose only exposed behaviour is its close anchor; callers attach
 * their own reaction through setCloseButtonHandler, and each call adds another click handler
 * rather than replacing the earlier one.
 */
package com.branovia.vmanage.server.client.modules.servers.reports.inventory.inprogress;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;

public class InventoryReportInProgressPanel extends Composite {

	interface MyUiBinder extends UiBinder<Widget, InventoryReportInProgressPanel> {}

	@UiField Anchor closeButton;

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@Inject
	public InventoryReportInProgressPanel() {
		initWidget(uiBinder.createAndBindUi(this));
	}
	
	public void setCloseButtonHandler(ClickHandler handler) {
		closeButton.addClickHandler(handler);
	}
}
