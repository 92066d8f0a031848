/*
 * Drives a paged, configurable table of backends. The constructor wires the RPC service, page
 * size, layout and handlers. createColumns builds the name, tool-icon, endpoint-server and
 * created-by columns, plus an actions column when the user may manage agents. getPage fetches rows
 * through service.getBackends and hands them to updateContent. Add and edit share one lazily
 * created popup that holds the injected management panel; a BackendsUpdatedEvent hides that popup
 * and reloads the page. Delete asks for confirmation before calling removeBackend and reloading.
 * onStart and onStop start and stop periodic refresh.
 */
package com.branovia.vmanage.server.client.modules.library.backends;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.TextCell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ClientTable;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.CustomRpcRequestBuilder;
import com.branovia.vmanage.server.client.commons.widgets.cell.actions.ActionsCell;
import com.branovia.vmanage.server.client.commons.widgets.cell.actions.ActionsColumnRenderer;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.PageConfigurableTableController;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.modules.library.CBackend;
import com.branovia.vmanage.server.client.modules.library.backends.form.manager.BackendsManagementPanel;
import com.branovia.vmanage.server.client.modules.library.events.BackendsUpdatedEvent;
import com.branovia.vmanage.server.client.modules.library.service.LibraryGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

@Singleton
public class BackendsController extends PageConfigurableTableController<CBackend>
		implements ActivatableController {

	private BackendsLayout layout;
	private LibraryGwtServiceAsync service;

	@Inject
	BackendsManagementPanel backendsManagementPanel;

	@Inject
	private BackendsMessages backendsMessages;

	/**
	 * Rows shown per page.
	 */
	private static final int PAGE_SIZE = 7;

	private static final int BACKENDS_NAME_COLUMN_SIZE = 50;
	private static final int TOOL_COLUMN_SIZE = 200;
	private static final int END_POINT_SERVER_COLUMN_SIZE = 50;
	private static final int CREATED_BY_COLUMN_SIZE = 50;
	private static final int ACTIONS_COLUMN_SIZE = 200;

	private PopupPanel backendsFormPopup;

	private EventBus eventBus;

	@Inject
	public BackendsController(final BackendsLayout layout,
			final BackendsTable table, final LibraryGwtServiceAsync service,
			EventBus eventBus) {
		// The superclass is given the table, its ClientTable identifier and the row class before
		// any field here is set.
		super(table, ClientTable.BACKENDS_TABLE, CBackend.class);
		this.layout = layout;
		this.service = service;
		this.eventBus = eventBus;

		((ServiceDefTarget) this.service)
				.setRpcRequestBuilder(new CustomRpcRequestBuilder());
		// The page size is set on the table before the layout binds the table together with the
		// pager.
		table.setPageSize(PAGE_SIZE);
		layout.init(table, getPager());
		// Must come after layout.init, because the anchors that receive these handlers exist only
		// once init has run createAndBindUi.
		addHandlers();
	}

	private void addHandlers() {
		layout.addTableSettingsHandler(new TableSettingsHandler());

		layout.addAddButtonHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Runs first because backendsFormPopup stays null until this creates it.
				createBackendFormPopup();
				backendsFormPopup.setTitle(
						backendsMessages.backendCreateFormTitle());
				// Clears any id left on the shared panel by an earlier edit.
				backendsManagementPanel.setBackendId(null);
				backendsFormPopup.setWidget(backendsManagementPanel.asWidget());
				backendsFormPopup.center();
			}
		});
		// Any backend update published on the bus closes the form and reloads the current page.
		eventBus.addHandler(BackendsUpdatedEvent.TYPE,
				new BackendsUpdatedEvent.BackendsUpdatedEventHandler() {

					@Override
					public void onBackendsUpdated(BackendsUpdatedEvent event) {
						backendsFormPopup.hide();
						getPage();
					}
				});
	}

	private void createBackendFormPopup() {
		// The popup and its close handler are built once, so repeated opens do not stack extra
		// close handlers on the panel.
		if (backendsFormPopup == null) {
			backendsFormPopup = new TitledPopupPanel();
			backendsManagementPanel.setCloseButtonHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					backendsFormPopup.hide();
				}
			});
		}
	}

	@Override
	protected void createColumns() {
		createTextEllipsisColumn("name",
				backendsMessages.consolesNameColumn(), BACKENDS_NAME_COLUMN_SIZE,
				true, new Function<CBackend, String>() {
					@Override
					public String apply(CBackend backend) {
						return Strings.nullToEmpty(backend.getName());
					}
				});

		// The tool column is configured by hand. It takes the current configuration count as its
		// position, which places it after the name column.
		CColumnConfigurationImpl<CBackend> agentColumnConfig = new CColumnConfigurationImpl<CBackend>(
				"tool", backendsMessages.toolColumn(),
				Boolean.valueOf(true), columnsConfiguration.size(),
				TOOL_COLUMN_SIZE);

		// The configuration's value is the tool name text, while the rendered cell receives an
		// image URL from getValue below.
		Function<CBackend, String> valueProvider = new Function<CBackend, String>() {
			@Override
			public String apply(CBackend input) {
				return input.getToolName();
			}
		};
		Column<CBackend, String> imageColumn = new Column<CBackend, String>(new TextCell() {

			@Override
			public void render(Cell.Context context, String value, SafeHtmlBuilder sb) {
				// Assumes the cell's key is the row object itself and casts it back to CBackend to
				// read the tool name.
				CBackend backend = (CBackend) context.getKey();
				// The tool name is escaped both in the title attribute and in the visible text
				// appended below.
				sb.appendHtmlConstant("<div class=\"cut_long_strings\" title=\""
						+ SafeHtmlUtils.htmlEscape(Strings.nullToEmpty(backend.getToolName())) + "\">");
				sb.appendHtmlConstant("<div class=\"package_agents icon_packages icon20\">");
				sb.appendHtmlConstant("<img alt=\"icon\" height=\"20\" src=\"" + value
						+ "\" width=\"20\"/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
				sb.appendEscaped(backend.getToolName());
				sb.appendHtmlConstant("</div>");
				sb.appendHtmlConstant("</div>");
			}
		}) {
			@Override
			public String getValue(CBackend object) {
				// Builds an Image from the tool's byte code and passes its URL to render as the
				// value, which becomes the icon's src.
				return new Image(object.getToolByteCode()).getUrl();
			}
		};
		agentColumnConfig.setValueProvider(valueProvider);
		doAddColumn(agentColumnConfig, imageColumn, getDefaultFilterMenuHandler());

		createTextEllipsisColumn("endPointServerName",
				backendsMessages.backEndServerColumn(),
				END_POINT_SERVER_COLUMN_SIZE, true,
				new Function<CBackend, String>() {
					@Override
					public String apply(CBackend backend) {
						return Strings.nullToEmpty(
								backend.getEndpointServerDisplayValue());
					}
				});

		createTextEllipsisColumn("createdBy",
				backendsMessages.createdByColumn(), CREATED_BY_COLUMN_SIZE, true,
				new Function<CBackend, String>() {
					@Override
					public String apply(CBackend backend) {
						return Strings.nullToEmpty(backend.getCreatedBy());
					}
				});

		// The actions column exists only for users allowed to manage agents, matching the add
		// button's visibility in the layout.
		if (Permissions.canManageAnAgent()) {
			CColumnConfigurationImpl<CBackend> actionsColumnConfig = new CColumnConfigurationImpl<CBackend>(
					"actions", backendsMessages.actionsColumn(),
					Boolean.valueOf(true), columnsConfiguration.size(),
					ACTIONS_COLUMN_SIZE);
			actionsColumnConfig.setAutoExpandable(false);
			ActionsColumnRenderer<CBackend> actionsColumnRenderer = new ActionsColumnRenderer<CBackend>() {

				@Override
				public SafeHtml render(CBackend backend) {
					SafeHtmlBuilder sb = new SafeHtmlBuilder();

					Long backendId = backend.getId();
					// A backend without an id gets an empty cell, so it offers no edit or delete.
					if (backendId != null) {
						String marginStyle = "margin-top: 3px;";
						// The escaped name forms the img ids, for example backend_edit_x and
						// backend_delete_x for a backend named x.
						String escapedName = SafeHtmlUtils.htmlEscape(Strings.nullToEmpty(backend.getName()));

						String title = backendsMessages.editAction();
						sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand\">"
								+ "<a title=\"" + title + "\">"
								+ "<img src=\"style/icons30/edit.png\" alt=\"edit\" height=\"16\" width=\"16\" id=\"backend_edit_"
								+ escapedName + "\" style=\""
								+ marginStyle + "\" title=\"" + title
								+ "\"/></a></span>");

						title = backendsMessages.deleteAction();
						sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand\">"
								+ "<a title=\"" + title + "\" >"
								+ "<img src=\"style/icons30/delete.png\" alt=\"delete\" height=\"16\" width=\"16\" id=\"backend_delete_"
								+ escapedName + "\" style=\""
								+ marginStyle + "\" title=\"" + title
								+ "\"/></a></span>");
					}

					return sb.toSafeHtml();
				}
			};

			ActionsCell<CBackend> actionsCell = new ActionsCell<CBackend>(
					actionsColumnRenderer) {
				@Override
				public void browserEventHandler(CBackend backend,
						NativeEvent event) {
					if (BrowserEventUtils.getInstance()
							.isEventClickedElement(event)) {
						// Only clicks that land on the img element act. The action is chosen by
						// whether its src contains "delete" or "edit", which matches the icon
						// paths in the renderer, so renaming those icons changes dispatch.
						Element el = Element.as(event.getEventTarget());
						if ("img".equalsIgnoreCase(el.getTagName())) {
							ImageElement e = ImageElement.as(el);
							if (e.getSrc().contains("delete")) {
								deleteBackend(backend);
							} else if (e.getSrc().contains("edit")) {
								updateBackend(backend);
							}
						}
					}
				}
			};

			// IdentityColumn hands the whole row to the cell, so the renderer and the click
			// handler get the CBackend directly.
			IdentityColumn<CBackend> actionsColumn = new IdentityColumn<CBackend>(
					actionsCell);
			actionsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);

			doAddColumn(actionsColumnConfig, actionsColumn);
		}
	}

	/**
	 * Delete selected backend with confirmation
	 */
	private void deleteBackend(final CBackend backend) {
		// The confirmation text includes the backend's name.
		final DecisionDialog confirmDelete = new DecisionDialog(
				backendsMessages.deleteConfirmation(backend.getName()));
		confirmDelete.setDecisionHandler(new DecisionDialog.Handler() {
			@Override
			public void onYes() {
				// The dialog closes before the request is sent, so it does not stay open while the
				// RPC runs.
				hideDialog();
				service.removeBackend(backend.getId(),
						new DefaultAsyncCallback<Void>() {
							@Override
							public void onSuccess(Void result) {
								// The default success handling runs before the table reloads to
								// drop the removed row.
								super.onSuccess(result);
								getPage();
							}

							@Override
							public void onFailureDo(Throwable caught) {
								// Failures show the server's message in an error dialog instead of
								// reloading.
								new ErrorDialog(caught.getMessage()).center();
							}
						});
			}

			@Override
			public void onNo() {
				hideDialog();
			}

			private void hideDialog() {
				confirmDelete.hide(true);
			}
		});
		confirmDelete.center();
	}

	/**
	 * Opens the shared popup in edit mode. It fills the form, binds the backend's id and shows the
	 * configuration tab, which the add path never sets.
	 */
	private void updateBackend(final CBackend backend) {
		createBackendFormPopup();
		backendsFormPopup.setTitle(backendsMessages.backendEditFormTitle());
		backendsManagementPanel.fillFormWithData(backend);
		backendsManagementPanel.setBackendId(backend.getId());
		backendsFormPopup.setWidget(backendsManagementPanel.asWidget());
		backendsManagementPanel.setConfigurationTabVisible(true);
		backendsFormPopup.center();
	}

	@Override
	protected void getPage() {
		// The query comes from the superclass's paging and sorting state. Only success is
		// overridden, so failures fall to DefaultAsyncCallback.
		service.getBackends(getPageQuery(),
				new DefaultAsyncCallback<PageResult<CBackend>>() {

					@Override
					public void onSuccess(PageResult<CBackend> result) {
						updateContent(result);
					}

				});
	}

	@Override
	protected String getDefaultSortColumn() {
		// Matches the "name" key of the first column.
		return "name";
	}

	@Override
	protected String getDefaultSortingOrder() {
		return "ASCENDING";
	}

	@Override
	public Widget getWidget() {
		return layout;
	}

	@Override
	public void onStop() {
		// Leaving the view stops background reloads; onStart below resumes them.
		stopPeriodicRefresh();
	}

	@Override
	public void onStart() {
		startPeriodicRefresh();
	}

}
