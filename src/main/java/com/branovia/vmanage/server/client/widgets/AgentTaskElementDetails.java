/*
 * Read-only dialog content that shows the error data of one agent task element in a text area,
 * with an OK button that reports to a cancel handler if one is set.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.branovia.vmanage.server.client.model.CAgentTaskElement;

public class AgentTaskElementDetails extends Composite {

	private CancelHandler cancelHandler;

	public interface CancelHandler {

		void cancel();
	}

	interface AgentTaskElementDetailsUiBinder extends UiBinder<Widget, AgentTaskElementDetails> {
	}

	private static AgentTaskElementDetailsUiBinder uiBinder = GWT.create(AgentTaskElementDetailsUiBinder.class);
	@UiField
	TextArea detailsTextArea;

	@Inject
	public AgentTaskElementDetails() {
		initWidget(uiBinder.createAndBindUi(this));
	}

	/**
	 * Must be called after construction to fill the text; the area is made read-only on each call.
	 */
	public void init(CAgentTaskElement element) {
		detailsTextArea.setText(element.getErrorData());
		detailsTextArea.setReadOnly(true);
	}

	public void setCancelHandler(CancelHandler cancelHandler) {
		this.cancelHandler = cancelHandler;
	}

	@UiHandler("okButton")
	void handleCancelClick(final ClickEvent e) {
		if (null != cancelHandler) {
			cancelHandler.cancel();
		}
	}
}
