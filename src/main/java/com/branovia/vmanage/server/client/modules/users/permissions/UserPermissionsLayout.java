/*
 * Builds the users tab: an injected user table with a pager bound to it, plus create-user and
 * manage-roles links whose click behaviour is supplied from outside through the two setter
 * methods. The table and pager are provided fields, so the constructor assigns them before the
 * UiBinder call binds the template.
 */
package com.branovia.vmanage.server.client.modules.users.permissions;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.widgets.BranoviaSimplePager;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class UserPermissionsLayout extends Composite
{
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField(provided = true) UserTable table;
	@UiField(provided = true) Composite userPager;
	@UiField Anchor createButton;	
	@UiField Anchor manageRoles;

	@Inject
	public UserPermissionsLayout(UserTable table)
	{
		this.table = table;
		MainLayout.setDebugId(this.table, "usersTab_usersTable");
		// The pager is built here rather than by the template, and setDisplay links its page
		// controls to the table.
		SimplePager sp = new BranoviaSimplePager();
		sp.setDisplay(table);
		userPager = sp;

		// createAndBindUi reads the provided fields, so it must follow their assignment; the
		// Anchor fields exist only after it returns, which is why the visibility check and debug
		// ids come next.
		initWidget(uiBinder.createAndBindUi(this));
		// Only the create link is hidden for users without manage rights; the manage-roles link
		// stays visible.
		if (!Permissions.canManageUsers()) {
			createButton.setVisible(false);
		}

		setDebugIds();
	}

	private void setDebugIds() {
		MainLayout.setDebugId(createButton, "usersTab_usersTable_addUser");
		MainLayout.setDebugId(manageRoles, "usersTab_usersTable_manageRoles");
	}

	/**
	 * Each call adds one more handler, so calling twice makes both fire on a click.
	 */
	public void setCreateUserHandler(ClickHandler handler) {
		createButton.addClickHandler(handler);
	}

	public void setManageRolesHandler(ClickHandler handler) {
		manageRoles.addClickHandler(handler);
	}

	interface MyUiBinder extends UiBinder<Widget, UserPermissionsLayout> {}
}
