/*
 * Builds the file dialog's panel from a UiBinder template: agent header, path label, the file
 * table with a pager, a refresh button with spinner and refresh time, a cancel button and a
 * recursive-download checkbox. The controller drives what it shows through configure, setPath,
 * setRefreshing and setRefreshDate, and button clicks are forwarded to the single Handler it sets.
 */
package com.branovia.vmanage.server.client.modules.servers.settings.files;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimpleCheckBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.BranoviaSimplePager;

import java.util.Date;

/**
 * Layout for showing LOG Files for Agent of some VM.
 *
 */
@Singleton
public class ServerFilesLayout extends Composite {

	/**
	 * Rows shown per pager page.
	 */
	private static final int PAGE_SIZE = 15;
	
	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	interface MyUiBinder extends UiBinder<Widget, ServerFilesLayout> {
	}

	@UiField
	HTMLPanel agentHeader;
	@UiField
	Label pathHeader;
	/**
	 * provided = true: UiBinder uses the instances assigned in the constructor, so table and pager
	 * must be set before createAndBindUi runs.
	 */
	@UiField(provided = true)
	protected ServerFilesTable table;
	@UiField(provided = true)
	SimplePager pager;
	@UiField
	Button refreshButton;
	@UiField
	Image refreshImage;
	@UiField
	Label refreshDateLabel;
	@UiField
	Button cancelButton;
	@UiField
	SimpleCheckBox recursiveDownload;

	private Handler handler;

	@Inject
	public ServerFilesLayout(ServerFilesTable table) {
		this.table = table;
		table.setWidth("100%");
        
        pager = new BranoviaSimplePager();
        pager.setDisplay(table);
        pager.setPageSize(PAGE_SIZE);
        
        initWidget(uiBinder.createAndBindUi(this));
        
        refreshImage.setUrl("style/icons/loading.gif");
        // Recursive download is on by default.
        recursiveDownload.setValue(true);
	}
	
	public static interface Handler {
		void onRefresh();
		void onCancel();
	}

	public void configure(final CVAgent agent) {

		// The header is rebuilt on each call, so reopening for another agent replaces the old one.
		agentHeader.clear();

		// Header
		final SafeHtmlBuilder builder = new SafeHtmlBuilder();

		if (agent != null) {
			builder.appendHtmlConstant("<span class=\"icon icon20\">");
			// With an agent, shows its tool icon and escaped full name; without one, a generic
			// title. Both branches open a span that is closed below.
			builder.appendHtmlConstant("<img width=\"20\" height=\"20\" alt=\"icon\" src=\""	+ ImagesRegistry.getAgentIcon(agent.getTool()) + "\"> ");
			builder.appendEscaped(agent.getFullName());
		} else {
			builder.appendHtmlConstant("<span class=\"v_window_title\">");
			builder.appendEscaped(messages.connectorLogFilesTitle());
		}

		builder.appendHtmlConstant("</span>");

		agentHeader.add(new HTML(builder.toSafeHtml()));
	}

	public void setRefreshDate(Date refreshDate) {

		String rDate = "";
		if (refreshDate != null) {

			// For example "Refreshed " followed by the formatted time; a null date clears the
			// label.
			rDate = "Refreshed " + DateTimeUtils.dateToTimeString(refreshDate);
		}

		refreshDateLabel.setText(rDate);
	}

	public void setPath(final String path) {

		pathHeader.setText(path);
	}

	@UiHandler("cancelButton")
	void handleCancelClick(ClickEvent e) {
		
		if (handler != null) {
			handler.onCancel();
		}
	}

	@UiHandler("refreshButton")
	void handleRefreshClick(ClickEvent e) {
		
		// The isEnabled check ignores clicks while a refresh is pending, since setRefreshing(true)
		// disables the button.
		if (handler != null && refreshButton.isEnabled()) {
			handler.onRefresh();
		}
	}

	public void setRefreshing(boolean refreshing) {
		refreshButton.setEnabled(!refreshing);
		// The spinner is visible exactly while the button is disabled.
		refreshImage.setVisible(refreshing);
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;		
	}
	
	/**
	 * Static, so it is initialized when the class loads, before the constructor calls
	 * createAndBindUi.
	 */
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	public boolean isRecursiveDownload() {
		return recursiveDownload.getValue();
	}

	/**
	 * Shows an error message 
	 */
	public void showFailureMessage(final String msg) {

		// The stale refresh time is cleared before the error dialog is centered and shown.
		refreshDateLabel.setText(""); //$NON-NLS-1$
		final ErrorDialog errorPopup = new ErrorDialog(msg);
		errorPopup.center();
		errorPopup.show();
	}
}
