/*
 * Owns one shared popup and fills it with either a filter summary or the smart-group menu, and
 * implements the menu's DGHandler with remote service calls. openSmartGroupMenu first stores the
 * table's column configuration, then fetches all smart groups and shows the menu only when that
 * fetch succeeds. The handler reads the stored configuration to decide whether a group can be
 * created, to build the new group's filters and to label filter keys. Each create, rename or
 * remove hides the popup and clears the name box before the request is sent, and known failure
 * types are shown as specific error dialogs. It also formats date-filter strings for display.
 */
package com.branovia.vmanage.server.client.modules.servers.smartgroups;

import com.google.common.base.Strings;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.DynamicGroupType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.MainLayoutController;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.CSmartFilter;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.CantDeleteException;
import com.branovia.vmanage.server.client.model.NameBusyException;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Singleton
public class SmartGroupsController {
	private static ManagerMessages messages = GinInjector.INSTANCE
			.getMessages();

	private GwtServiceAsync service;
	/**
	 * Built as autoHide and modal. Both the filter summary and the smart-group menu are shown in
	 * this one popup, and setWidget swaps between them.
	 */
	private final PopupPanel popup = new PopupPanel(true, true);

	private ShowFiltersContent showFiltersContent = new ShowFiltersContent();

	private SmartGroupsContent smartGroupsContent = new SmartGroupsContent();

	/**
	 * Holds the configuration given to the most recent openSmartGroupMenu call and is null before
	 * that; while null, the handler treats the table as having no filters.
	 */
	private List<CColumnConfiguration<CVm>> columnsConfiguration;

	/**
	 * Pattern: year, full month name, day of month, then 12-hour time with an AM/PM marker.
	 */
	private static final DateTimeFormat DATE_TIME_FORMAT = DateTimeFormat
			.getFormat("yyyy MMMM dd h:mm a");

	@Inject
	public SmartGroupsController(final GwtServiceAsync service) {
		this.service = service;

		popup.addStyleName(CommonResources.INSTANCE.css().standardPopup());

		smartGroupsContent.setHandler(new SmartGroupsContent.DGHandler() {

			@Override
			public void renameGroup(CSmartGroup dg, String newName) {
				// The popup is hidden and the input cleared before the result arrives, so after a
				// failure the user must reopen the menu and retype.
				popup.hide();
				smartGroupsContent.clearInput();

				service.renameSmartGroup(dg.getId(), newName, new DefaultAsyncCallback<Void>() {
					@Override
					public void onFailureDo(Throwable caught) {
						if (caught instanceof ElementNotFoundException) {
							new ErrorDialog(messages
									.smartGroupNoGroupWithThisName()).center();
						} else if (caught instanceof NameBusyException) {
							new ErrorDialog(messages.smartNameBusy())
									.center();
						} else {
							super.onFailureDefault(caught);
						}
					}
				});

			}

			@Override
			public void removeGroup(final CSmartGroup sm) {
				popup.hide();
				smartGroupsContent.clearInput();

				// A group used by a policy rule is refused here, without any service call.
				if (!sm.isApplyingInPolicyRule()) {
					service.deleteSmartGroup(sm.getId(), new DefaultAsyncCallback<Void>() {
						@Override
						public void onFailureDo(Throwable caught) {
							if (caught instanceof ElementNotFoundException) {
								new ErrorDialog(messages
										.smartGroupNoGroupWithThisName())
										.center();
							} else if (caught instanceof CantDeleteException) {
								new ErrorDialog(caught.getMessage()).center();
							} else {
								super.onFailureDefault(caught);
							}
						}
					});
				} else {
					new ErrorDialog(messages
							.smartGroupUsedByPolicyRule()).center();
				}
			}

			@Override
			public void createGroup(String name) {
				popup.hide();
				smartGroupsContent.clearInput();
				CSmartGroup smartGroup = new CSmartGroup();
				smartGroup.setEditable(true);
				// Users allowed to manage smart groups create global groups; everyone else creates
				// private groups.
				smartGroup
						.setType(Permissions.canManageSmartGroups() ? DynamicGroupType.globalGroup
								: DynamicGroupType.privateGroup);
				smartGroup.setName(name);
				List<CSmartFilter> filters = new ArrayList<CSmartFilter>();
				// A column counts as filtered when either its filter string or its value list is
				// non-null, and each such column becomes one CSmartFilter copying its key, string
				// and values. For example, two filtered columns out of five give two filters.
				if (columnsConfiguration != null) {
					for (CColumnConfiguration<CVm> ccc : columnsConfiguration) {
						if (ccc.getFilterString() != null
								|| ccc.getFilterValues() != null) {
							CSmartFilter filter = new CSmartFilter();
							filter.setColumnKey(ccc.getKey());
							filter.setFilterString(ccc.getFilterString());
							filter.setFilterValues(ccc.getFilterValues());
							filters.add(filter);
						}
					}
				}

				// Without filters no request is sent. Otherwise the stored query is the string
				// form of the query built by the VMs table controller from its column filters.
				if (filters.size() > 0) {
					smartGroup.setFilters(filters);
					smartGroup.setQueryFilter(GinInjector.INSTANCE
							.getVmsTableController().buildColumnsFilterJsonQuery()
							.toString());
					service.createSmartGroup(smartGroup, new DefaultAsyncCallback<Void>() {
						@Override
						public void onFailureDo(Throwable caught) {
							if (caught instanceof NameBusyException) {
								new ErrorDialog(messages
										.smartNameBusy()).center();
							} else {
								super.onFailureDefault(caught);
							}
						}
					});
				} else {
					new ErrorDialog(messages
							.smartGroupCantCreateEmpty()).center();
				}
			}

			@Override
			public String getFilterName(String columnKey) {

				// Three keys have fixed localized labels. Any other key falls back to the label of
				// the column with the same key, and then to the key itself, so "cidr" returns its
				// message without checking the configuration.
				if ("osName".equals(columnKey)) {
					return messages
							.controllersServersTableOSName();
				} else if ("attName,attValue".equals(columnKey)) {
					return messages
							.controllersServersTableAttributes();
				} else if ("cidr".equals(columnKey)) {
					return messages
							.controllersServersTableCidr();
				}

				if (columnsConfiguration != null) {
					for (CColumnConfiguration<CVm> ccc : columnsConfiguration) {
						if (ccc.getKey().equals(columnKey)) {
							return ccc.getLabel();
						}
					}
				}
				return columnKey;
			}

			@Override
			public boolean canCreateGroupNow() {
				// Uses the same test as createGroup, so the create form opens only when
				// createGroup would find at least one filter in the same configuration.
				if (columnsConfiguration != null) {
					for (CColumnConfiguration<CVm> ccc : columnsConfiguration) {
						if (ccc.getFilterString() != null
								|| ccc.getFilterValues() != null) {
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	/**
	 * Replaces whatever the shared popup was showing with the filter summary.
	 */
	public void showFiltersPopup(List<CColumnConfiguration<CVm>> filteredColumns,
			UIObject button, MainLayoutController.VmsFilter filter) {
		popup.setWidget(showFiltersContent);
		showFiltersContent.setFilters(filteredColumns, filter);
		popup.showRelativeTo(button);
	}

	public void hidePopup() {
		// Passes autoClosed=true to the popup's close handlers, unlike disablePopup, which calls
		// hide() with no argument.
		popup.hide(true);
	}

	/**
	 * The configuration is stored before the asynchronous fetch, and the handler later reads it
	 * when the user acts on the menu.
	 */
	public void openSmartGroupMenu(final List<CColumnConfiguration<CVm>> columnsConfiguration, final Anchor where) {
		this.columnsConfiguration = columnsConfiguration;
		service.getAllSmartGroups(new DefaultAsyncCallback<List<CSmartGroup>>() {
			@Override
			public void onSuccess(List<CSmartGroup> result) {
				doOpenSmartGroupMenu(where, result);
			}
		});

	}

	private void doOpenSmartGroupMenu(Anchor where, List<CSmartGroup> groups) {
		popup.setWidget(smartGroupsContent);
		smartGroupsContent.setSmartGroups(groups);
		popup.showRelativeTo(where);
	}

	public void disablePopup() {
		popup.hide();
	}

	/**
	 * The input holds a "from" part and a "to" part separated by a comma, and either part may be
	 * empty. For example, ",A" gives only "To: ..." and "A,B" gives "From: ..., To: ...". A null
	 * input throws.
	 */
	public String getPrettyDateFilter(String dateFilterString) {

		StringBuilder dateString = new StringBuilder();
		String[] dateFilterArray = dateFilterString.split(",");

		boolean isFromDateExist = false;
		if (!Strings.isNullOrEmpty(dateFilterArray[0])) {
			dateString.append(
					"From: "
			)
					.append(getDateFormat(dateFilterArray[0]));
			isFromDateExist = true;
		}
		// String.split drops trailing empty parts, so "A," has length 1 and no "To" part is added;
		// with more than two parts the "to" part is ignored as well.
		if ((dateFilterArray.length == 2)
				&& (!Strings.isNullOrEmpty(dateFilterArray[1]))) {
			dateString
					.append(isFromDateExist ? ", " : "")
					.append(
							"To: "
					)
					.append(getDateFormat(dateFilterArray[1]));
		}

		return dateString.toString();
	}

	/**
	 * Each part carries a prefix, then a colon, then epoch milliseconds; "x:1000" formats the
	 * instant 1000 ms after the epoch. A part with no colon throws ArrayIndexOutOfBoundsException,
	 * and a non-numeric value throws NumberFormatException.
	 */
	private String getDateFormat(String date) {
		Date newDate = new Date(Long.valueOf(date.split(":")[1]));

		return DATE_TIME_FORMAT.format(newDate);
	}
}
