/*
 * A GWT view for task jobs: a task table and pager supplied from outside, plus export,
 * table-settings and close anchors whose clicks go to a Handler. setTable must run before init,
 * because init runs the UiBinder that places the already-set table and pager. init then hides the
 * select-all panel, stores the handler, attaches a tooltip to the settings anchor and assigns
 * debug ids. Any click before init, or with a null handler, does nothing.
 */
package com.branovia.vmanage.server.client.modules.activities;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.PrettyTooltipComponent;
import com.branovia.vmanage.server.client.widgets.BranoviaPager;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class JobsManagementLayout extends Composite{

	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	
	private final static String ID_PREFIX = "popup_allTasks_";
	
	/**
	 * With provided=true, UiBinder uses whatever this field holds when createAndBindUi runs and
	 * does not create its own.
	 */
	@UiField(provided=true) JobsManajementTable table;
	@UiField(provided=true) BranoviaPager branoviaPager;
	@UiField Anchor exportButton;
	@UiField Anchor tableSettingsButton;
	@UiField HTMLPanel selectAllPanel;
	@UiField InlineHTML selectedAllLabel;
	@UiField Anchor selectAbsoluteAllButton;
	@UiField Anchor closeButton;
	
	private PrettyTooltipComponent prettyTooltipComponent;
	
	private Handler handler;
	
	@Inject
	public JobsManagementLayout(final PrettyTooltipComponent prettyTooltipComponent) {
		this.prettyTooltipComponent = prettyTooltipComponent;
	}
	
	private void setDebugIds() {
		MainLayout.setDebugId(exportButton, ID_PREFIX + "exportButton");
		MainLayout.setDebugId(tableSettingsButton, ID_PREFIX + "tableSettingsButton");
		MainLayout.setDebugId(closeButton, ID_PREFIX + "closeButton");
	}
	
	public void init(Handler newHandler) {
		// This must come first: every UiField anchor and panel is null until createAndBindUi fills
		// it, and the lines below use them.
		initWidget(uiBinder.createAndBindUi(this));
		// The select-all panel starts hidden, and nothing in this class shows it again.
		selectAllPanel.setVisible(false);
		handler = newHandler;
		
		tableSettingsButton.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				// The tooltip is placed at the pointer's client coordinates, and the mouse-out
				// listener below hides it again.
				prettyTooltipComponent.showSimplePopup(messages.columnSettingsTooltip(), event.getClientX(), event.getClientY(), true);
			}
		});
		
		tableSettingsButton.addMouseOutHandler(new MouseOutHandler() {
			@Override
			public void onMouseOut(MouseOutEvent event) {
				prettyTooltipComponent.hidePopup();
			}
		});
		
		setDebugIds();
	}

	@UiHandler("exportButton")
	protected void handleExportButtonClick(ClickEvent event) {

		if (handler != null) {
			// The click is forwarded only while the export anchor is enabled.
			if (exportButton.isEnabled()) {
				handler.onExportClick();
			}
		}
	}

	@UiHandler("tableSettingsButton")
	protected void handleTableSettingsButtonClick(ClickEvent event) {

		if (handler != null) {
			if (tableSettingsButton.isEnabled()) {
				handler.onTableSettingsClick();
			}
		}
	}
	
	@UiHandler ("closeButton")
	void handleCancelClick(final ClickEvent e) {
		
		if (handler != null) {
			handler.onCloseButton();
		}
	}

	/**
	 * Call this before init, or the template binds whatever values the two fields held at that
	 * time.
	 */
	public void setTable(JobsManajementTable newTable, BranoviaPager newPager) {
		table = newTable;
		branoviaPager = newPager;
	}
	
	public JobsManajementTable getTable() {
		return table;
	}
	
	public BranoviaPager getPager() {
		return branoviaPager;
	}
	
	interface MyUiBinder extends UiBinder<Widget, JobsManagementLayout> {}
	
	/**
	 * The callbacks that receive this view's toolbar clicks once init has stored the handler.
	 */
	public interface Handler {
		void onExportClick();
		void onTableSettingsClick();
		void onCloseButton();
	}


	public Widget getExportButton() {
		return exportButton;
	}
}
