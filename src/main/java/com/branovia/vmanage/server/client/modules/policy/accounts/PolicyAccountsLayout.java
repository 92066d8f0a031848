/*
 * Composite view of the account rules tab, built from a UiBinder template that holds the rules
 * table, its pager and a link for creating a rule. The controller must call setTable before init,
 * because the table and pager are provided fields that the binding reads. A click on the create
 * link goes to the handler set with setHandler, and enableEditOperations shows or hides that link.
 */
package com.branovia.vmanage.server.client.modules.policy.accounts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.ManagementToolGroupLayout;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class PolicyAccountsLayout extends Composite implements ManagementToolGroupLayout{

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	/**
	 * Prefix for the debug ids given to the create link and the pager.
	 */
	private static String POLICY_TAB_ACCOUNT_RULES_ID_PREFIX = "policyTab_accountRules_";

	interface MyUiBinder extends UiBinder<Widget, PolicyAccountsLayout>{
	}

	public interface Handler{
		void onCreateNewAccountRule();
	}

	@UiField(provided = true) 
	PolicyAccountsTable table;

	@UiField 
	Anchor createRuleButton;

	@UiField(provided = true) 
	AbstractPager pager;

	private Handler handler;

	/**
	 * Binds the template, so table and pager must already be set; debug ids can only be assigned
	 * after the binding creates the elements.
	 */
	public void init(){
		initWidget(uiBinder.createAndBindUi(this));

		MainLayout.ensureDebugId(createRuleButton.getElement(), POLICY_TAB_ACCOUNT_RULES_ID_PREFIX+"createRuleButton");
		MainLayout.ensureDebugId(pager.getElement(), POLICY_TAB_ACCOUNT_RULES_ID_PREFIX+"pager");
	}


	public void setTable(PolicyAccountsTable rTable, AbstractPager iPager){
		this.table = rTable;
		this.pager = iPager;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler(){
		return handler;
	}

	@Override
	public boolean isManagementToolGroupped() {
		return false;
	}

	@UiHandler("createRuleButton")
	void handleCreateRuleClick(final ClickEvent e) {
		// Ignores the click if no handler is set or the link is disabled.
		if (handler != null && createRuleButton.isEnabled()) {
			handler.onCreateNewAccountRule();
		}
	}

	/**
	 * Shows or hides the create link; it does not enable or disable it.
	 */
	public void enableEditOperations(boolean enable) {
		this.createRuleButton.setVisible(enable);
	}
}
