/*
 * A read-only panel, built from a UiBinder template, that shows one log entry's message and
 * details. Callers create it, pass the entry to init, and may register a CancelHandler. A click on
 * the template's cancelButton is passed to that handler so that the owner can close or hide the
 * panel.
 */
package com.branovia.vmanage.server.client.modules.logs;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.branovia.vmanage.server.client.model.CLogEntry;

public class LogEntryDetails extends Composite {
	

	private CancelHandler cancelHandler;
	
	interface LogEntryDetailsUiBinder extends UiBinder<Widget, LogEntryDetails> {
	}
	private static final LogEntryDetailsUiBinder uiBinder = GWT
			.create(LogEntryDetailsUiBinder.class);
	
	public interface CancelHandler {
		void cancel();
	}
	
	@UiField Label messageLabel;
	@UiField TextArea detailsTextArea;
	
	@Inject
	public LogEntryDetails() {
		
		// Binding fills the UiField widgets, so init works only after this constructor has run.
		initWidget(uiBinder.createAndBindUi(this));
	}	
	
	public void init(CLogEntry logEntry) {
		messageLabel.setText(logEntry.getMessage());
		detailsTextArea.setText(logEntry.getDetails());
		// Users can read and copy the details text but cannot edit it.
		detailsTextArea.setReadOnly(true);
	}
	
	public void setCancelHandler(CancelHandler cancelHandler) {
		this.cancelHandler = cancelHandler;
	}
	
	@UiHandler(value = {"cancelButton"})
	void handleCancelClick(final ClickEvent e) {
		// If no handler is registered, the click does nothing.
		if (null != cancelHandler) {
			cancelHandler.cancel();
		}
	}

}
