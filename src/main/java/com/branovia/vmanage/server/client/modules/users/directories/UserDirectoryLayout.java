/*
 * Builds the directory tab's view from a UiBinder template containing the injected shared table, a
 * pager bound to that table and an add-directory link. The controller attaches the link's click
 * behaviour through setUsersDirButtonHandler after construction.
 */
package com.branovia.vmanage.server.client.modules.users.directories;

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
public class UserDirectoryLayout extends Composite {

	interface MyUiBinder extends UiBinder<Widget, UserDirectoryLayout>{
	}
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	/**
	 * Provided fields must be assigned before createAndBindUi, which then uses them instead of
	 * creating its own.
	 */
	@UiField(provided=true)UserDirectoryTable table;
	@UiField(provided=true)Composite userPager;
	@UiField Anchor usersDirButton;

	@Inject
	public UserDirectoryLayout(UserDirectoryTable table) {
		this.table=table;
		
		SimplePager sp = new BranoviaSimplePager();
		sp.setDisplay(table);
		this.userPager=sp;

		initWidget(uiBinder.createAndBindUi(this));
		
		// Without permission to manage users, the add link is hidden.
		if (!Permissions.canManageUsers()) {
			usersDirButton.setVisible(false);
		}
		
		MainLayout.setDebugId(usersDirButton,"usersTab_directoriesTable_addDirectory");
 	}

	/**
	 * Adds a handler; any earlier handlers stay registered.
	 */
	public void setUsersDirButtonHandler(ClickHandler handler) {
		usersDirButton.addClickHandler(handler);
	}
}
