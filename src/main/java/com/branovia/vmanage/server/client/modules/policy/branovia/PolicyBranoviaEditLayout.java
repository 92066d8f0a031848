/*
 * Builds the edit dialog's layout from UiBinder, with a rule table, pager, add, apply and cancel
 * buttons and a grouping checkbox. Each click goes to the Handler set by the owner; add and apply
 * are skipped while disabled. isManagementToolGroupped reports the checkbox state. When the widget
 * is detached, the edit controller's rules map is cleared. init must receive the table and pager
 * before the widget is used.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagementToolGroupLayout;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class PolicyBranoviaEditLayout extends Composite implements ManagementToolGroupLayout {
	
	/**
	 * Prefix for the debug ids of the three buttons.
	 */
	private static final String ID_PREFIX = "policyTab_managementServiceRule_";
	@UiField(provided = true)
	PolicyBranoviaEditTable table;
	
	@UiField(provided = true)
	AbstractPager pager;
	
	@UiField
	Anchor addButton;
	
	@UiField
	Anchor applyButton;
	
	@UiField
	CheckBox groupRules;

	@UiField
	Anchor cancelButton;
	
	private Handler handler;

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	public interface Handler {

		void onAdd();
		void onCancel();
		void onApply();
		void onGroupRules();
	}

	interface MyUiBinder extends UiBinder<Widget, PolicyBranoviaEditLayout> {
	}

	public PolicyBranoviaEditLayout() {
		// On detach the edit controller's rules map is cleared, so the next time the dialog opens
		// it does not start from groups left over from before.
		addAttachHandler(new AttachEvent.Handler() {
			@Override
			public void onAttachOrDetach(AttachEvent event) {
				if (!event.isAttached()) {
					GinInjector.INSTANCE.getPolicyBranoviaEditController().clearRulesMap();
				}
			}
		});
		// init runs this again once UiBinder has created the anchors.
		setDebugIds();
	}

	@UiHandler("addButton")
	void handleAddClick(final ClickEvent e) {
		// Clicks on a disabled add button are ignored.
		if (handler != null && addButton.isEnabled()) {
			handler.onAdd();
		}
	}
	
	@UiHandler("cancelButton")
	void handleCancelClick(final ClickEvent e) {
		if (handler != null)
		{
			handler.onCancel();
		}
	}
	
	@UiHandler("applyButton")
	void handleApplyClick(final ClickEvent e) {
		if (handler != null && applyButton.isEnabled()) {
			handler.onApply();
		}
	}

	/**
	 * The provided table and pager must be assigned before createAndBindUi, which reads them.
	 */
	public void init(PolicyBranoviaEditTable table, AbstractPager pager) {
		this.table = table;
		this.pager = pager;
		initWidget(uiBinder.createAndBindUi(this));
		// Without permission to manage an agent, the add button is hidden.
		if (!Permissions.canManageAnAgent()) {
			addButton.setVisible(false);
		}
		// Grouping is on by default, as in PolicyBranoviaLayout.
		groupRules.setValue(true);
		setDebugIds();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@UiHandler("groupRules")
	void handleGroupRulesClick(final ClickEvent e) {
		if (handler != null) {
			handler.onGroupRules();

		}
	}

	@Override
	public boolean isManagementToolGroupped() {
		// The Boolean from the checkbox is unboxed to answer whether the table shows group rows.
		return groupRules.getValue();
	}
	
	private void setDebugIds() {
		MainLayout
				.setDebugId(addButton, ID_PREFIX + "createRuleButton");
		MainLayout.setDebugId(applyButton, ID_PREFIX + "applyButton");
		MainLayout.setDebugId(cancelButton, ID_PREFIX + "cancelButton");
	}

}
