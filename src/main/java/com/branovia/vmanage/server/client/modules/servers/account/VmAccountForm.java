/*
 * Builds the popup form for assigning credentials to servers. It holds text about the affected
 * servers, the shared account selector, Cancel and Proceed buttons, and a warning panel. The
 * constructor chooses between the missing-account and the wrong-credentials wording. Unless the
 * servers table has all pages selected, it also adds a link whose hover tooltip lists the server
 * names. Button handlers and Proceed's enabled state are set from outside through the public
 * methods.
 */
package com.branovia.vmanage.server.client.modules.servers.account;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.widgets.ValidationPanel;

import java.util.List;

public class VmAccountForm extends Composite {
	
	private static ManagerMessages managerMessages = GinInjector.INSTANCE.getMessages();

	interface MyUiBinder extends UiBinder<Widget, VmAccountForm> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	@UiField
	Anchor serversLink;
	@UiField
	Label serversText;

	/**
	 * Because the field is provided, the binder uses the singleton assigned before createAndBindUi
	 * and does not create its own selector.
	 */
	@UiField(provided=true) VmAccountSelector vmAccountSelector;

	@UiField Anchor cancelButton;
	@UiField Anchor proceedButton;
	@UiField ValidationPanel validationPanel;

	public VmAccountForm(VmAccountSelector vmAccountSelector, final List<String> serversWithAccountLack) {
		this(vmAccountSelector, serversWithAccountLack, false);
	}

	public VmAccountForm(VmAccountSelector vmAccountSelector, final List<String> serversWithAccountLack, boolean setWrongCredentialsContent) {		
		// Must be set before initWidget, since the binder reads this provided field.
		this.vmAccountSelector = vmAccountSelector;
		initWidget(uiBinder.createAndBindUi(this));
		
		// Stays empty when the servers are listed through the link; with all pages selected, the
		// link gets no text and the message describes the selection instead.
		String selectedAllPagesMessage = "";
		if(!GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()) {
			setServersLink(serversWithAccountLack);
		} else {
			selectedAllPagesMessage = managerMessages.selectAllServersWithoutOrWrongAccount();
		}
		
        if (setWrongCredentialsContent) {
        	serversText.setText(managerMessages.serversWithWrongAccountText(selectedAllPagesMessage));
        	// The wrong-credentials variant only relabels Proceed as Retry; its click handlers are
        	// the same.
        	proceedButton.setText(managerMessages.baseRetryButton());
        } else {
        	serversText.setText(managerMessages.serversWithoutAccountText(selectedAllPagesMessage));
        }
        
	}

	private void setServersLink(final List<String> serversWithAccountLack) {
		// The link text carries the count; for example, three servers give
		// serversWithoutAccountLink("3").
		serversLink.setText(managerMessages.serversWithoutAccountLink(String.valueOf(serversWithAccountLack.size())));
		// Auto-hide is on and the popup is not modal, so a click elsewhere also closes the
		// tooltip.
		final PopupPanel serversTooltip = new PopupPanel(true, false);
		serversLink.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				// The content is rebuilt on each hover from the list given at construction; null
				// or empty names are skipped and the others are HTML-escaped.
				StringBuilder res = new StringBuilder();
				res.append("<div class=\"min_width\"><ul>");
				for (String name : serversWithAccountLack) {
					if (!Strings.isNullOrEmpty(name)) {
						res.append("<li>").append(SafeHtmlUtils.htmlEscape(name)).append("</li>");
					}
				}
				res.append("</ul></div>");
				HTML tooltip = new HTML(res.toString());
				serversTooltip.addStyleName(CommonResources.INSTANCE.css().standardPopup());
				serversTooltip.setWidget(tooltip);
				// Placed 110 pixels right of and 20 pixels below the link's top-left corner.
				serversTooltip.setPopupPosition(serversLink.getAbsoluteLeft() + 110, serversLink.getAbsoluteTop() + 20);
				serversTooltip.show();
			}
		});
		serversLink.addMouseOutHandler(new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) {
				serversTooltip.hide();
			}
		});
	}

	public void addCancelButtonHandler(ClickHandler handler) {
		cancelButton.addClickHandler(handler);
	}

	public void addProceedButtonHandler(ClickHandler handler) {
		proceedButton.addClickHandler(handler);
	}

	public void setError(String error) {
		// An error also disables Proceed, so the form cannot be submitted while the warning shows.
		setProceedButtonEnabled(false);
        validationPanel.setWarnings(new String[] { error });
	}

	public void setProceedButtonEnabled(boolean enabled) {
		proceedButton.setEnabled(enabled);
		if (enabled) {
			proceedButton.removeStyleName("v_but_grey");
		} else if (proceedButton.getStyleName() == null || !proceedButton.getStyleName().contains("v_but_grey")) {
			proceedButton.addStyleName("v_but_grey");
		}
	}
}
