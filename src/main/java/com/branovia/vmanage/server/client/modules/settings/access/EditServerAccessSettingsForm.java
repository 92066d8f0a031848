/*
 * Dialog form for choosing the connector communication mode from a drop-down of every
 * ConnectorCommunication value. fillForm sets the selection. The Save and Cancel anchors report to
 * the single Handler given through setHandler, and Save passes the value currently selected.
 */
package com.branovia.vmanage.server.client.modules.settings.access;

import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.ConnectorCommunication;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

import java.io.IOException;

public class EditServerAccessSettingsForm extends Composite {

	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	interface MyUiBinder extends UiBinder<Widget, EditServerAccessSettingsForm> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	/**
	 * Created by hand and marked provided so UiBinder uses this instance with its custom renderer;
	 * it must exist before createAndBindUi runs.
	 */
	@UiField(provided = true)
	protected ValueListBox<ConnectorCommunication> ccListBox = new ValueListBox<ConnectorCommunication>(new Renderer<ConnectorCommunication>() {
		@Override
		public String render(ConnectorCommunication cc) {
			// A null value renders as an empty string, and so does any constant not matched below.
			if (cc != null) {
				switch (cc) {
				case DISABLED:
					return messages.settingsHypervisorCommunicationDisabled();
				case ENABLED:
					return messages.settingsHypervisorCommunicationEnabled();
				case FOR_CONNECT_ONLY:
					return messages.settingsHypervisorCommunicationForConnectOnly();
				}
			}
			return "";
		}

		@Override
		public void render(ConnectorCommunication object, Appendable appendable) throws IOException {
			String s = render(object);
			appendable.append(s);
		}
	});

	@UiField
	protected Anchor saveButton;
	@UiField
	protected Anchor cancelButton;

	public interface Handler {
		void save(ConnectorCommunication value);

		void cancel();
	}

	private Handler handler;

	@UiHandler("saveButton")
	protected void handleSaveClick(ClickEvent e) {
		// Without a handler, clicks do nothing.
		if (handler != null) {
			handler.save(ccListBox.getValue());
		}
	}

	@UiHandler("cancelButton")
	protected void handleCancelClick(ClickEvent e) {
		if (handler != null) {
			handler.cancel();
		}
	}

	public EditServerAccessSettingsForm() {
		// default
		ccListBox.setValue(ConnectorCommunication.ENABLED);
		ccListBox.setAcceptableValues(Lists.newArrayList(ConnectorCommunication.values()));
		initWidget(uiBinder.createAndBindUi(this));
	}

	public void fillForm(ConnectorCommunication value) {
		ccListBox.setValue(value);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
