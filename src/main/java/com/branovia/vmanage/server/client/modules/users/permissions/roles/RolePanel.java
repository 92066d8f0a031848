/*
 * Edits a role in a UiBinder form made of a name box, a RolePermissionsPanel seeded from the
 * role's current permissions, save and cancel links, and a validation panel. Saving collects the
 * checked permissions and validates them together with the name. Only a valid save writes both
 * into the role and hands it to the Handler, while cancel just notifies the Handler. Warnings grow
 * the form and its parent by the validation panel's height, and a valid save sets them back to the
 * base height and hides the panel.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.roles;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.Permission;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.modules.users.messages.RolesMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.ValidationPanel;

import java.util.ArrayList;
import java.util.List;

public class RolePanel extends Composite {

	private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, RolePanel> {
	}

	private RolesMessages rolesMessages = GinInjector.INSTANCE.getRolesMessages();
	/**
	 * Prefix for the debug ids of this form and of every permission checkbox built for it.
	 */
	public static final String USERS_TAB_ROLE_POPUP_ID = "usersTab_role_popup_";

	public interface Handler {

		void onSave(CRole role);

		void onCancel();
	}

	/**
	 * Must be set through setHandler before save or cancel is clicked, since both click paths call
	 * it without a null check.
	 */
	private Handler handler;
	CRole role;

	@UiField
	TextBox name;

	@UiField
	Anchor saveButton;

	@UiField
	Anchor cancelButton;

	@UiField(provided = true)
	RolePermissionsPanel rolePermissionsPanel;

	@UiField
	ValidationPanel validationPanel;

	/**
	 * Together these record the form height when the first warning is shown, before the warnings
	 * are set; every later resize uses that height as its base.
	 */
	private boolean isFirstSetWarnings = true;
	private int absolutHeight;

	public RolePanel(final CRole role) {
		
		this.role = role;
		// Must exist before createAndBindUi because the field is marked provided. It gets a copy
		// of the role's permissions, so the role itself changes only on a valid save.
		rolePermissionsPanel = new RolePermissionsPanel(new ArrayList<Permission>(this.role.getPermissions()));
		initWidget(uiBinder.createAndBindUi(this));
		name.setValue(role.getName());
		setDebugIds();
	}

	private void setDebugIds() {

		MainLayout.setDebugId(saveButton, USERS_TAB_ROLE_POPUP_ID + "saveButton");
		MainLayout.setDebugId(cancelButton, USERS_TAB_ROLE_POPUP_ID + "cancelButton");
		MainLayout.setDebugId(name, USERS_TAB_ROLE_POPUP_ID + "name");
		MainLayout.setDebugId(rolePermissionsPanel, USERS_TAB_ROLE_POPUP_ID + "permissionsPanel");	
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@UiHandler("saveButton")
	void handleSaveClick(final ClickEvent e) {

		// Disabled while the click is processed and re-enabled only when validation fails, so
		// after a valid save it stays disabled.
		enableDisableSaveButton(false);
		List<Permission> selectedPermissions = rolePermissionsPanel.collectSelectedPermissions();
		if (isValid(selectedPermissions)){
			disabledValidationPanel();
			role.setPermissions(selectedPermissions);
			role.setName(name.getValue());
			handler.onSave(role);
		}else{
			enableDisableSaveButton(true);
		}
	}
	
	public void enableDisableSaveButton(final boolean enabled){
		saveButton.setEnabled(enabled);
	}
	
	public boolean isValid(final List<Permission> selectedPermissions){

		boolean isValid = true;
		List<String> warnings = new ArrayList<String>();
		// Guava's check treats null and empty as missing, but a name of only spaces passes. Both
		// warnings can appear together; for example, an empty name and no checked permission give
		// two.
		if (Strings.isNullOrEmpty(name.getValue())){
			warnings.add(rolesMessages.roleNameEmpty());
		}
		if (selectedPermissions.isEmpty()){
			warnings.add(rolesMessages.permissionsSelectionEmpty());
		}
		if (!warnings.isEmpty()){
			isValid = false;
			setWarnings(warnings.toArray(new String[warnings.size()]));
		}		
		return isValid;
	}

	private void disabledValidationPanel() {
		// Zero means no warning has been shown yet, so the current height is used instead of the
		// recorded base.
		int height = absolutHeight!=0 ? absolutHeight : getOffsetHeight();
		getParent().setHeight(height + "px");
		setHeight(height + "px");
		validationPanel.setVisible(false);
	}

	private void setWarnings(final String[] warns ) {

		if (isFirstSetWarnings) {
			absolutHeight = getOffsetHeight();
			isFirstSetWarnings = false;			
		}
		validationPanel.setWarnings(warns);
		int dHeight = validationPanel.getOffsetHeight();
		// For example, a base of 400 px and a validation panel of 40 px set both the form and its
		// parent to 440 px.
		int totalHeight = dHeight + absolutHeight;
		getParent().setHeight(totalHeight + "px");
		setHeight(totalHeight + "px");
	}

	@UiHandler("cancelButton")
	void handleCancelClick(final ClickEvent e) {
		handler.onCancel();
	}

}
