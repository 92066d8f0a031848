/*
 * Error dialog that lets only one instance be centered at a time, counted in a static field shared
 * by all instances.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.user.client.ui.PopupPanel;

public class SingleErrorDialog extends ErrorDialog{
	
	/**
	 * Raised when a dialog is centered and lowered when any instance closes.
	 */
	private static int opened = 0;

	public SingleErrorDialog(String message) {
		super(message);
		setCloseHandler();
	}

	public SingleErrorDialog(String message, String details) {
		super(message, details);
		setCloseHandler();
	}

	public SingleErrorDialog(Throwable caught) {
		super(caught);
		setCloseHandler();
	}

	public SingleErrorDialog(String title, String message, Void marker) {
		super(title, message, marker);
		setCloseHandler();
	}
	
	private void setCloseHandler() {
		addCloseHandler(new CloseHandler<PopupPanel>() {
			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				opened--;
			}
		});
	}
	
	@Override
	public void center() {
		// If another dialog is already open, this one is not shown at all.
		if(opened > 0) {
			return;
		}
		super.center();
		opened++;
	}

}
