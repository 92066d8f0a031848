/*
 * Builds the recent-activity panel: a 200px-high scroll panel wraps the table inside a full-width
 * vertical panel, which UiBinder then places into the bound template next to the open, close and
 * terminate anchors. Callers must pass the table through setComponents before init, because init
 * styles and wraps it. The scroll accessors return 0 or do nothing until init has created the
 * scroll panel.
 */
package com.branovia.vmanage.server.client.modules.servers.recentactivity;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class AgentTaskLayout extends Composite {

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
    /**
     * Set by setComponents and must be non-null when init runs.
     */
    AgentTaskTable table;

    /**
     * Provided to UiBinder, so init has to build it before createAndBindUi, which then uses this
     * instance instead of creating one.
     */
    @UiField(provided = true)
    VerticalPanel panel;

    @UiField
    Anchor closeButton;
    @UiField
    Anchor openButton;

    @UiField
    Anchor terminateRunningButton;

    private ScrollPanel scrollPanel;

    private static final String recentActivityPrefixDebugId = "serversTab_recentActivity";

    @Inject
    public AgentTaskLayout() {
    }

    public void init() {
		panel = new VerticalPanel();
		panel.setWidth("100%");
        table.setWidth("100%");
        table.setStyleName("data2");
		scrollPanel = new ScrollPanel(table);
		scrollPanel.setHeight("200px");
		panel.add(scrollPanel);
        // Binding happens after the panel exists and before the debug ids are set, because those
        // need the bound anchors.
        initWidget(uiBinder.createAndBindUi(this));
        setDebugIds();
    }

    private void setDebugIds() {
        MainLayout.setDebugId(openButton, recentActivityPrefixDebugId + "_openButton");
        MainLayout.setDebugId(terminateRunningButton, recentActivityPrefixDebugId + "_terminateRunningButton");
        MainLayout.setDebugId(closeButton, recentActivityPrefixDebugId + "_closeButton");
    }

    public int getScrollPosition() {
		if (scrollPanel != null) {
			return scrollPanel.getVerticalScrollPosition();
		}
		return 0;
	}
	
	public void setScrollPosition(int position) {
		if (scrollPanel != null) {
			scrollPanel.setVerticalScrollPosition(position);
		}
	}

    public void setComponents(AgentTaskTable table) {
        this.table = table;
    }

    /**
     * Registers the same handler on both the open and close anchors, so a single handler acts as
     * the toggle.
     */
    public void addCloseButtonHandler(ClickHandler clickHandler) {
        openButton.addClickHandler(clickHandler);
        closeButton.addClickHandler(clickHandler);
    }

    public void addTerminateButtonHandler(ClickHandler clickHandler) {
        terminateRunningButton.addClickHandler(clickHandler);
    }

    public Panel getPanel() {
        return panel;
    }

    public Anchor getOpenButton() {
        return openButton;
    }

    public Anchor getCloseButton() {
        return closeButton;
    }

    public Anchor getTerminateRunningButton() {
        return terminateRunningButton;
    }

    @SuppressWarnings("TypeParameterNamingConvention")
    interface MyUiBinder extends UiBinder<Widget, AgentTaskLayout> {
    }
}
