/*
 * Holds the activities tab's table, pager and two action anchors, built from a UiBinder template.
 * An injected instance first receives its table and pager through setTable. Then init builds the
 * widget, stores the Handler and attaches a hover tooltip to the settings anchor. Clicks on either
 * anchor reach the Handler only when one has been set and the anchor is enabled.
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
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.PrettyTooltipComponent;
import com.branovia.vmanage.server.client.widgets.BranoviaPager;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class ActivitiesLayout extends Composite {

	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, ActivitiesLayout> {
	}

	/**
	 * Provided fields are not created by UiBinder, so setTable must run before init for
	 * createAndBindUi to place these instances in the layout.
	 */
	@UiField(provided=true)
	ActivitiesTable table;
	
	@UiField(provided=true)
	BranoviaPager branoviaPager;	

	@UiField Anchor viewAllTasksButton;
	@UiField Anchor tableSettingsButton;	
	
	private PrettyTooltipComponent prettyTooltipComponent;

	/**
	 * Callback for the two anchor clicks, supplied through init.
	 */
	public interface Handler {
		void onViewAllTasks();
		void onTableSettingsClick();
	}	
	
	@Inject
	public ActivitiesLayout(final PrettyTooltipComponent prettyTooltipComponent) {
		this.prettyTooltipComponent = prettyTooltipComponent;
	}

	public void init(Handler handler) {
		// Composite accepts initWidget only once, so init must be called a single time per
		// instance.
		initWidget(uiBinder.createAndBindUi(this));
		
		this.handler = handler;
		tableSettingsButton.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				// Shows the tooltip at the pointer's client coordinates; the mouse-out handler
				// below hides it again.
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
	
	/**
	 * Prefix for debug ids; the view anchor, for example, gets
	 * activitiesTab_activitiesTable_viewAllTasksButton.
	 */
	private final static String ACTIVITIES_TAB_ACTIVITIES_TABLE_ID = "activitiesTab_activitiesTable_";
	
	private void setDebugIds() {
		MainLayout.setDebugId(viewAllTasksButton,    ACTIVITIES_TAB_ACTIVITIES_TABLE_ID + "viewAllTasksButton");
		MainLayout.setDebugId(tableSettingsButton,   ACTIVITIES_TAB_ACTIVITIES_TABLE_ID + "tableSettingsButton");
	}
	
	private Handler handler;
	
	@UiHandler("viewAllTasksButton")
	protected void handleAllTasksButtonClick(ClickEvent event) {
		// Ignores clicks made before init has stored a handler, and clicks while the anchor is
		// disabled.
		if (handler != null && viewAllTasksButton.isEnabled()) {
			handler.onViewAllTasks();
		}
	}
	
	@UiHandler("tableSettingsButton")
	protected void handleTableSettingsButtonClick(ClickEvent event) {
		if (handler != null && tableSettingsButton.isEnabled()) {
			handler.onTableSettingsClick();
		}
	}
	
	/**
	 * Calling this after init only changes what the getters return, not the widgets already bound
	 * into the layout.
	 */
	public void setTable(ActivitiesTable table, BranoviaPager branoviaPager) {
		this.table = table;
		this.branoviaPager = branoviaPager;
	}
	
	public ActivitiesTable getTable() {
		return table;
	}
	
	public BranoviaPager getPager() {
		return branoviaPager;
	}
}
