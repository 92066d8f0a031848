/*
 * UiBinder-built form with two text boxes for an Azure group ID and name, which it copies to and
 * from a CUser. Callers load an existing user with fillForm. They then call collectUserData to
 * write the boxes back into a CUser and validateFields to check that user. Validation reads the
 * CUser, not the boxes, so collectUserData must run first.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.usermanagement;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.modules.users.messages.UsersMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.List;

public class CreateAzureGroupForm extends Composite {

	interface MyUiBinder extends UiBinder<Widget, CreateAzureGroupForm> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	
	protected UsersMessages messages = GinInjector.INSTANCE.getUserMessages();
	private static ManagerMessages commonsMessages = GinInjector.INSTANCE.getMessages();

	@UiField
	TextBox azureGroupId;
	@UiField
	TextBox azureGroupName;

	
	public CreateAzureGroupForm() {
		initWidget(uiBinder.createAndBindUi(this));
		setDebugIds();

	}

	private void setDebugIds() {
		MainLayout.setDebugId(azureGroupId,"userPopup_azureGroup");
	}

	public void collectUserData(CUser user) { 
		user.setAzureGroupID(azureGroupId.getText());
		user.setAzureGroupName(azureGroupName.getText());
	}
	
	public List<String> validateFields(CUser user) {
		List<String> warnings = new ArrayList<String>();
		// Only the ID is required, and an empty name gives no warning. An empty returned list
		// means the form is valid.
		if (Strings.isNullOrEmpty(user.getAzureGroupID())) {
			warnings.add(messages.azureGroupNotValidIdMessage());
		}
		return warnings;
	}

	public void fillForm(CUser user) {
		azureGroupId.setText(user.getAzureGroupID());
		azureGroupName.setText(user.getAzureGroupName());
	}
}
