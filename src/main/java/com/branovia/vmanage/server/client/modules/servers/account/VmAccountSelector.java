/*
 * Provides the search box, add and clear buttons, and the container that frame the credentials
 * list in the account menu and forms. It is a singleton with an empty injected constructor. init
 * must run before use, because it sets the pager, builds the UI and places the given list inside.
 * User actions go to the one Handler set through setHandler and are ignored while none is set.
 */
package com.branovia.vmanage.server.client.modules.servers.account;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class VmAccountSelector extends Composite {

	interface MyUiBinder extends UiBinder<Widget, VmAccountSelector> {
    }

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	private Handler handler;

	@UiField Anchor addButton;
	@UiField TextBox searchText;
	@UiField Anchor clearAccountButton;
	@UiField FlowPanel credentialsListContainer;
	/**
	 * Provided field: init assigns the pager before createAndBindUi, so the template uses it.
	 */
	@UiField(provided = true) AbstractPager	branoviaPager;


	@UiHandler("addButton")
	protected void onAddButtonClick(ClickEvent event) {
		if (handler != null) {
			handler.onAddAccount();
		}
	}

	@UiHandler("clearAccountButton")
	protected void onClearAccountButton(ClickEvent event){
		if (handler != null) {
			handler.onClearAccount();
		}
	}

	@Inject
	public VmAccountSelector() {
	}

	public void init(Widget credentialsList, AbstractPager pager) {
		this.branoviaPager = pager;
		// Binding happens here rather than in the constructor, so the pager field is already set
		// when the template reads it.
		initWidget(uiBinder.createAndBindUi(this));

		credentialsListContainer.add(credentialsList);

		// Every key release, including one that leaves the text unchanged, triggers a filter
		// update.
		searchText.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                if (handler != null) {
                	handler.onFilterChange();
                }
            }
		});

		// Fixed debug ids let these buttons be located in the page.
		MainLayout.setDebugId(addButton, "serversTab_serversTable_assignAccount_addAccount");
		MainLayout.setDebugId(clearAccountButton, "serversTab_serversTable_assignAccount_clearAccountButton");
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public String getFilter() {
		// Never returns null, so callers can lowercase and compare it directly.
		return Strings.nullToEmpty(searchText.getText());
	}

	public interface Handler {
		void onFilterChange();
		void onAddAccount();
		void onClearAccount();
    }
	
	/**
	 * The clear button's visibility is controlled by the caller through the controller's
	 * showClearAccountButton.
	 */
	public void showClearAccountButton(boolean visible){
		clearAccountButton.setVisible(visible);
	}
}
