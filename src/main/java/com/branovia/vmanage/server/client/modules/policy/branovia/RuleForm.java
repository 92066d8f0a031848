/*
 * Builds a popup form for picking a smart group, a management package and an optional comment. The
 * constructor sorts the groups and defaults the group box to "All Servers", or else to the first
 * group by name. It creates both provided widgets before UiBinder binds the template, then hides
 * the notification. OK and Cancel clicks go to the Handler given through setHandler, and nothing
 * happens until one is set.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.modules.policy.messages.PolicyMessages;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RuleForm extends Composite {
	private static final String ID_PREFIX="policyTab_managementServiceRule_rulePopup_";
	
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, RuleForm> {
	}

	private Handler handler;

	public RuleForm(List<CSmartGroup> groups, final Collection<CAgentService> packages) {
		// This sorts the caller's list in place, and every group needs a non-null name. Sorting
		// first makes the fallback default the alphabetically first group.
		Collections.sort(groups, new Comparator<CSmartGroup>() {
			@Override
			public int compare(CSmartGroup dg1, CSmartGroup dg2) {
				return dg1.getName().compareTo(dg2.getName());
			}
		});

		groupSelector = new ValueListBox<CSmartGroup>(new AbstractRenderer<CSmartGroup>() {
			@Override
			public String render(CSmartGroup object) {
				return object.getName();
			}
		});
		
		groupSelector.setValue(getDefaultGroupValue(groups));
		groupSelector.setAcceptableValues(groups);

		packageSelector = new PackageSelectorComposite(packages);

		// Both groupSelector and packageSelector must already be assigned here, because provided
		// fields are read from this object. The template-created fields such as comment stay null
		// until this call, so the steps below must come after it.
		initWidget((Widget) uiBinder.createAndBindUi(this));

		branoviaPackageNotification.setText(messages.branoviaPackageNotification());

		// No package is chosen yet, so the form starts with the notification hidden.
		updateLayoutAccordingToPackage(null);
		
		setDebugIds();
	}

	private CSmartGroup getDefaultGroupValue(List<CSmartGroup> groups) {
		CSmartGroup defaultGroup=getAllServersGroup(groups);
	
		if (defaultGroup==null) {
			// If there is no "All Servers" group, the first group is used, so an empty list throws
			// here.
			defaultGroup=groups.get(0);
		}
		
		return defaultGroup;
	}

	private CSmartGroup getAllServersGroup(List<CSmartGroup> groups) {
		CSmartGroup allServersGroup=null;
		
		for (CSmartGroup group : groups) {
			// The match is exact and case-sensitive, and the first matching group wins.
			if ("All Servers".equals(group.getName())) {
				allServersGroup=group;
				break;
			}
		}
	
		return allServersGroup;
	}

	@UiHandler("okButton")
	protected void onOkButtonClick(ClickEvent event) {
		if (handler != null) {
			CSmartGroup group = groupSelector.getValue();
			CAgentService pack = packageSelector.getSelected();
			// Both selections are checked before returning, so a click with neither chosen marks
			// both fields invalid at once.
			if (group == null) {
				InputUtils.setListBoxStyle(groupSelector, false);
			}
			if (pack == null) {
				packageSelector.addStyleName("v_invalid_data_listbox");
			}

			if (group != null && pack != null) {
				// An empty comment reaches the handler as null, while text made only of whitespace
				// is passed on unchanged.
				handler.onOk(group, pack,
						Strings.emptyToNull(comment.getText()));
			}
		}
	}

	@UiHandler("cancelButton")
	protected void onCancelButtonClick(ClickEvent event) {
		if (handler != null) {
			handler.onCancel();
		}
	}

	/**
	 * The notification is shown only for packages whose agent is Branovia; the package must have an
	 * agent.
	 */
	public void updateLayoutAccordingToPackage(CAgentService aPackage) {
		// A null package means nothing is selected yet, and it hides the notification without
		// touching an agent.
		if (aPackage == null) {
			branoviaPackageNotification.setVisible(false);
		} else if (aPackage.getAgent().isBranovia()) {
			branoviaPackageNotification.setVisible(true);
		} else {
			branoviaPackageNotification.setVisible(false);
		}
	}

	@UiField(provided = true)
	ValueListBox<CSmartGroup> groupSelector;
	@UiField(provided = true)
	PackageSelectorComposite packageSelector;
	@UiField
	TextArea comment;
	
	@UiField
	InlineLabel branoviaPackageNotification;

	@UiField
	Anchor okButton;
	@UiField
	Anchor cancelButton;
	/**
	 * Field initializers run before the constructor body, so messages is already set when the
	 * constructor fills the notification text.
	 */
	@Inject
	private PolicyMessages messages = GinInjector.INSTANCE.getPolicyMessages();

	/**
	 * onOk is called only with a non-null group and package, and its comment is null when the text
	 * area is empty.
	 */
	public static interface Handler {
		public void onOk(CSmartGroup group, CAgentService pack, String comment);

		public void onCancel();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Each id joins the popup prefix and a widget name, for example ID_PREFIX plus "okButton"
	 * gives "policyTab_managementServiceRule_rulePopup_okButton".
	 */
	private void setDebugIds() {
		MainLayout.setDebugId(groupSelector, ID_PREFIX+"smartGroupsDropdown");
		MainLayout.setDebugId(packageSelector, ID_PREFIX+"managementServiceDropdown");
		MainLayout.setDebugId(comment, ID_PREFIX+"commentTextbox");
		MainLayout.setDebugId(branoviaPackageNotification, ID_PREFIX+"branoviaManagementServiceMessage");
		MainLayout.setDebugId(okButton, ID_PREFIX+"okButton");
		MainLayout.setDebugId(cancelButton, ID_PREFIX+"cancelButton");
	}
}
