/*
 * Wraps the shared account selector and a warning panel into the widget returned as the account
 * menu; setError shows one warning. The selector must be assigned before createAndBindUi, because
 * the template takes it as a provided field.
 */
package com.branovia.vmanage.server.client.modules.servers.account;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.widgets.ValidationPanel;

public class VmAccountMenu extends Composite {
	
    interface MyUiBinder extends UiBinder<Widget, VmAccountMenu> {
    }

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField(provided=true) VmAccountSelector vmAccountSelector;
	@UiField ValidationPanel validationPanel;

	public VmAccountMenu(VmAccountSelector vmAccountSelector) {
		this.vmAccountSelector = vmAccountSelector;
		initWidget(uiBinder.createAndBindUi(this));
	}

	public void setError(String error) {
		validationPanel.setWarnings(new String[] { error });
	}

}
