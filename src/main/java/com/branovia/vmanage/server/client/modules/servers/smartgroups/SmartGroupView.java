/*
 * Shows one saved smart group as a clickable name, its filter rows and remove and clear links.
 * Clicking the name stores the group as the table's active smart filter and reloads the table from
 * the first page; clear stores null and reloads the same way. The group counts as selected when
 * its name equals the active filter's name; a selected group shows the clear link and hides
 * remove, and an unselected one does the reverse.
 */
package com.branovia.vmanage.server.client.modules.servers.smartgroups;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.CSmartFilter;
import com.branovia.vmanage.server.client.model.CSmartGroup;

import java.util.List;

public class SmartGroupView extends Composite {

    public interface FilterName {
	public String getNameByKey(String key);
    }

    interface MyUiBinder extends UiBinder<Widget, SmartGroupView> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField
    Anchor remove;

    @UiField
    Anchor groupName;
    
    @UiField
    Anchor clearFilter;

    @UiField
    HTMLPanel filtersPanel;

    public SmartGroupView(final CSmartGroup sm) {
	initWidget(uiBinder.createAndBindUi(this));
	// Styles the name and picks the visible link from the table controller's current smart filter
	// when the view is built.
	enableDisableAnchor(sm);
	groupName.setText(sm.getName());
	groupName.addClickHandler(new ClickHandler() {
	    @Override
	    public void onClick(ClickEvent event) {
		// Order matters: the filter is saved first so enableDisableAnchor sees it as selected
		// before the reload runs.
		setSavedFilterString(sm);
		enableDisableAnchor(sm);
		setFilterAndInitiateSearch();
	    }
	});
	clearFilter.addClickHandler(new ClickHandler() {
	    @Override
	    public void onClick(ClickEvent event) {
		// Null clears the active group, and the saved filter name becomes an empty string.
		setSavedFilterString(null);
		enableDisableAnchor(sm);
		setFilterAndInitiateSearch();
	    }
	});
    }

    private void enableDisableAnchor(CSmartGroup dg) {
	CSmartGroup savedFilter = GinInjector
		.INSTANCE
		.getVmsTableController().getSmartFilterQuery();
	groupName.setTitle(dg.getName());
	// Matching is by name, so two groups with the same name would both show as selected.
	if (savedFilter != null && dg.getName().equals(savedFilter.getName())) {
	    groupName.addStyleName("smartGroupSelected");
	    setAnchorsVisibilty(false);
	} else {
	    setAnchorsVisibilty(true);
	    groupName.removeStyleName("smartGroupSelected");
	    // smartGroupLink is added here but never removed on selection, so a selected name carries
	    // both styles.
	    groupName.addStyleName("smartGroupLink");
	}
    }

    private void setAnchorsVisibilty(boolean visibilty) {
	remove.setVisible(visibilty);
	clearFilter.setVisible(!visibilty);	
    }

    private void addRow(SmartGroupFilterRow row) {
	filtersPanel.add(row);
    }

    public void setFilters(List<CSmartFilter> filters, FilterName filterName) {
	filtersPanel.clear();
	for (CSmartFilter filter : filters) {
	    // Display names come from the caller's FilterName lookup; the value text comes from the
	    // filter itself, keyed by its column.
	    addRow(new SmartGroupFilterRow(filterName.getNameByKey(filter
		    .getColumnKey()), filter
		    .getValueToPrint(filter.getColumnKey())));
	}
    }

    public void setRemoveHandler(ClickHandler handler) {
	// Only attaches the handler; removing the group is up to the caller.
	remove.addClickHandler(handler);
    }

    private void setSavedFilterString(CSmartGroup dg) {
	GinInjector.INSTANCE.getVmsTableController().setSmartFilterQuery(dg);
	GinInjector.INSTANCE.getVmsTableController().setSaveFilterName(
		dg != null ? dg.getName() : "");
    }

    private void setFilterAndInitiateSearch() {
	// The popup is disabled and paging reset to the first page before the table reloads under the
	// new filter.
	GinInjector.INSTANCE.getSmartGroupsController().disablePopup();
	GinInjector.INSTANCE.getVmsTableController().setFirstPage();
	GinInjector.INSTANCE.getVmsTableController()
		.resetSelectionModelAndReloadTable();
    }
}
