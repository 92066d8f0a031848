/*
 * Builds the header and table area of the servers view from a UiBinder template and exposes its
 * buttons to a presenter, which supplies click behaviour through a Handler and several
 * ClickHandler setters. The calls must come in a fixed order. setTable must hand over the table
 * and pager before init, because UiBinder uses those provided fields instead of creating them. The
 * handler setters must come after init, since the template fields are null until then.
 * setAppliedFiltersCount and setServerActionsEnabled keep button state here, toggling styles and
 * flags that the click wrappers check before forwarding a click. The select-all labels come from
 * SelectionModelLayout, filled in with counts and the pager's current page.
 */
package com.branovia.vmanage.server.client.modules.servers;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.controllers.PrettyTooltipComponent;
import com.branovia.vmanage.server.client.widgets.BranoviaPager;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.SelectionModelLayout;

@Singleton
public class VmsLayout extends SelectionModelLayout {

	/**
	 * Prefix for every debug id set in setDebugIds, so each control's id is this prefix followed
	 * by a short button name.
	 */
	public static final String SERVERS_TAB_SERVERS_TABLE_ID = "serversTab_serversTable_";

	/**
	 * Callbacks for the two actions this layout routes itself, and onTags receives the tags button
	 * widget itself.
	 */
	public interface Handler {
		void onServerActions();
		void onTags(Widget button);
	}

	interface MyUiBinder extends UiBinder<Widget, VmsLayout> {}

	private ManagerMessages managerMessages = GinInjector.INSTANCE.getMessages();

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	/**
	 * Provided fields are not created by UiBinder; table and branoviaPager must be set before init
	 * calls createAndBindUi.
	 */
	@UiField(provided = true)
	VmsTable table;

	@UiField(provided = true)
	BranoviaPager branoviaPager;

	@UiField
	HTMLPanel exportButton;

	@UiField
	Anchor serverActionsButton;

	@UiField
	Anchor tableSettingsButton;

	@UiField
	HTMLPanel infoPanel;

	@UiField
	InlineHTML selectedSavedFilter;
	@UiField
	InlineHTML selectedSavedFilterCaption;

	@UiField
	Anchor tagsButton;

	@UiField
	HTMLPanel activeFiltersButton;

	/**
	 * Starts true and is set by setAppliedFiltersCount; while it is false, the wrapper in
	 * setShowFiltersButtonHandler swallows clicks.
	 */
	private boolean activeFiltersButtonEnabled = true;

	@UiField
	Label filterText;

	@UiField
	HTMLPanel activeFilterPanel;

	@UiField
	Anchor smartGroupsButton;

	private Handler handler;

	private PrettyTooltipComponent prettyTooltipComponent;

	@Inject
	public VmsLayout(final PrettyTooltipComponent prettyTooltipComponent) {
		super();
		this.prettyTooltipComponent = prettyTooltipComponent;
	}

	@Override
	public void init() {
		// Must run after setTable, because createAndBindUi reads the provided table and
		// branoviaPager fields, and every UiField member is assigned only here.
		initWidget(uiBinder.createAndBindUi(this));
		
		// The click wrapper added in setShowFiltersButtonHandler uses addHandler, which does not
		// sink DOM events, so without this line the panel would never receive clicks.
		activeFiltersButton.sinkEvents(Event.ONCLICK);
		
		// Shown when the user may either manage or assign tags.
		tagsButton.setVisible(Permissions.canManageTags() || Permissions.canAssignTags());

		selectAllPanel.setVisible(false);

		tableSettingsButton.addMouseOverHandler(new MouseOverHandler() {
			@Override
			public void onMouseOver(MouseOverEvent event) {
				// Shows the tooltip at the pointer position, and the mouse-out handler below hides
				// it again.
				prettyTooltipComponent.showSimplePopup(managerMessages.columnSettingsTooltip(), event.getClientX(), event.getClientY(), true);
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

	private void setDebugIds() {
		
		//Header
		MainLayout.setDebugId(serverActionsButton, SERVERS_TAB_SERVERS_TABLE_ID + "serverActionsButton");
		MainLayout.setDebugId(tagsButton, SERVERS_TAB_SERVERS_TABLE_ID + "tagsButton");
		MainLayout.setDebugId(activeFiltersButton, SERVERS_TAB_SERVERS_TABLE_ID + "filtersButton");
		MainLayout.setDebugId(smartGroupsButton, SERVERS_TAB_SERVERS_TABLE_ID + "smartGroupsButton");
		MainLayout.setDebugId(exportButton, SERVERS_TAB_SERVERS_TABLE_ID + "exportButton");
		MainLayout.setDebugId(tableSettingsButton, SERVERS_TAB_SERVERS_TABLE_ID + "tableSettingsButton");
		MainLayout.setDebugId(selectAbsoluteAllButton, SERVERS_TAB_SERVERS_TABLE_ID + "selectAbsoluteAllButton");
	}

	/**
	 * Must be called before init; replacing these fields after init does not change the widgets
	 * already bound into the template.
	 */
	public void setTable(VmsTable table, BranoviaPager pager) {
		this.table = table;
		this.branoviaPager = pager;
	}

	//Ui handlers

	@UiHandler("serverActionsButton")
	void handleCancelClick(ClickEvent e) {
		// Clicks are ignored until setHandler has been called and while
		// setServerActionsEnabled(false) is in effect.
		if (handler != null && serverActionsButton.isEnabled()) {
			handler.onServerActions();
		}
	}

	@UiHandler("tagsButton")
	void handleTagsButtonClick(ClickEvent e) {
		if (handler != null) {
			handler.onTags(tagsButton);
		}
	}

	//Methods

	public void setExportButtonHandler(ClickHandler handler) {
		// addDomHandler sinks the click event itself, so this panel needs no sinkEvents call,
		// unlike activeFiltersButton.
		exportButton.addDomHandler(handler, ClickEvent.getType());
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Anchor getServerActionsButton() {
		return serverActionsButton;
	}

	public void addTableSettingsButtonHandler(ClickHandler handler) {
		tableSettingsButton.addClickHandler(handler);
	}

	public Anchor getTableSettingsButton() {
		return tableSettingsButton;
	}

	public void setShowFiltersButtonHandler(final ClickHandler handler) {
		// The wrapper checks the flag at click time, so setAppliedFiltersCount can enable or
		// disable the button later without registering the handler again.
		activeFiltersButton.addHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (activeFiltersButtonEnabled) {
					handler.onClick(event);
				}
			}
		}, ClickEvent.getType());
	}

	/**
	 * A count of 3 enables the button and passes "(3)" to showFilters. A count of zero or below
	 * disables it, marks both widgets read_only and passes an empty string.
	 */
	public void setAppliedFiltersCount(int filterCount) {
		if (filterCount > 0) {
			activeFiltersButtonEnabled = true;
			activeFiltersButton.removeStyleName("read_only");
			filterText.removeStyleName("read_only");
			filterText.setText(managerMessages.showFilters("(" + filterCount + ")"));
		}
		else {
			activeFiltersButtonEnabled = false;
			activeFiltersButton.addStyleName("read_only");
			filterText.addStyleName("read_only");
			filterText.setText(managerMessages.showFilters(""));
		}
	}

	public void setServerActionsEnabled(boolean enabled) {
		serverActionsButton.setEnabled(enabled);
		if (enabled) {
			serverActionsButton.removeStyleName("v_but_grey");
		}
		else {
			// Adds the grey style only when the current style name does not already contain it.
			if (serverActionsButton.getStyleName() == null || !serverActionsButton.getStyleName().contains("v_but_grey")) {
				serverActionsButton.addStyleName("v_but_grey");
			}
		}
	}

	public void setSmartGroupButtonVisible(boolean visible) {
		smartGroupsButton.setVisible(visible);
	}

	public void setSmartGroupButtonHandler(final ClickHandler handler) {
		smartGroupsButton.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Clicks are dropped while the anchor is disabled, so calling setEnabled(false) on
				// the anchor from getSmartGroupButton stops the handler.
				if (smartGroupsButton.isEnabled()) {
					handler.onClick(event);
				}
			}
		});
	}

	public HTMLPanel getFiltersPanel() {
		return activeFilterPanel;
	}

	public Anchor getSmartGroupButton() {
		return smartGroupsButton;
	}

	public HTMLPanel getExportButton() {
		return exportButton;
	}

	@Override
	protected String getSelectAllPagesLabel(int allCount) {
		// For a count of 250, the message receives the string "250".
		return managerMessages.serversSelectedAbsoluteAll("" + allCount);
	}

	@Override
	protected String getSelectAllLabel(int selectedCount) {
		// The current page number comes from the pager, so branoviaPager must be set.
		return managerMessages.serversSelectedAll(String.valueOf(selectedCount), String.valueOf(branoviaPager.getCurrentPage()));
	}

	@Override
	protected String getSelectAllButtonText(int allCount) {
		return managerMessages.serversSelectAbsoluteAll("" + allCount);
	}

	public void setSaveFilterName(String filterName) {
		String containerFilterIdAndClass = "smartGroupNameContainer";
		// The container is looked up in the document by id, so this only works once the layout is
		// attached. The same string serves as both the element id and its CSS class.
		Element container = DOM.getElementById(containerFilterIdAndClass);
		if (Strings.isNullOrEmpty(filterName)) {
			// A null or empty name removes the class. On the other branch, setClassName replaces
			// every class on the container with this one.
			container.removeClassName(containerFilterIdAndClass);
		}
		else {
			container.setClassName(containerFilterIdAndClass);
		}
		// The caption is blank when no smart group is selected.
		String caption = Strings.isNullOrEmpty(filterName) ? "" : managerMessages.usingSmartGroup();
		this.selectedSavedFilterCaption.setText(caption);
		this.selectedSavedFilter.setText(getEllipsisFilterName(filterName));
		// The tooltip keeps the full name, while the visible text may be shortened.
		selectedSavedFilter.setTitle(filterName);
	}

	private String getEllipsisFilterName(String filterName) {
		String ellipsisFilterName = filterName;
		// Names longer than 30 characters keep their first 26 and gain "...", so a 40-character
		// name becomes 29 characters. Names of 30 characters or fewer, and null, pass through
		// unchanged.
		if (filterName != null && filterName.length() > 30) {
			ellipsisFilterName = filterName.substring(0, 26);
			ellipsisFilterName = ellipsisFilterName + "...";
		}
		return ellipsisFilterName;
	}
}
