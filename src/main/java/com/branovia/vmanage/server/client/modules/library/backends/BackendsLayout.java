/*
 * Binds a UiBinder template holding the backends table, its pager, a table-settings anchor, an add
 * anchor and a form. The table and pager are supplied through init, and init must run before the
 * handler methods, because the anchors are created only by createAndBindUi.
 */
package com.branovia.vmanage.server.client.modules.library.backends;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.controllers.Permissions;

@Singleton
public class BackendsLayout extends Composite {
	/**
	 * provided = true makes UiBinder use the instance assigned in init instead of creating one, so
	 * it must be set before createAndBindUi.
	 */
	@UiField(provided = true)
	BackendsTable table;

	@UiField(provided = true)
	AbstractPager pager;

	@UiField
	Anchor tableSettings;

	@UiField
	Anchor addButton;

	@UiField
	FormPanel form;

	interface MyUiBinder extends UiBinder<Widget, BackendsLayout> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	/**
	 * Does nothing; the widget stays uninitialized until init is called.
	 */
	@Inject
	public BackendsLayout() {
	}

	public void init(BackendsTable table, AbstractPager pager) {
		this.table = table;
		this.pager = pager;
		initWidget(uiBinder.createAndBindUi(this));
		// The add button is shown only to users allowed to manage agents.
		if (!Permissions.canManageAnAgent()) {
			addButton.setVisible(false);
		} else {
			addButton.setVisible(true);
		}
	}

	public void addTableSettingsHandler(ClickHandler clickHandler) {
		tableSettings.addClickHandler(clickHandler);
	}

	public Anchor getTableSettingsButton() {
		return tableSettings;
	}

	public void addAddButtonHandler(ClickHandler clickHandler) {
		addButton.addClickHandler(clickHandler);
	}

	public FormPanel getForm() {
		return form;
	}

}
