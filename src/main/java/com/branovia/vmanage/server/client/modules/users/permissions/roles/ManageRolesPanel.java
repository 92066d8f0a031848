/*
 * Shows roles in a two-column cell table, with a name column and an edit/delete icon column, plus
 * add and close links. The constructor registers the panel with the roles repository, and each
 * onModelChanged call feeds configure, which refills the table. Add and edit both open a titled
 * popup holding a RolePanel once a read call to the role service succeeds, and saving goes through
 * createOrUpdate. Delete asks for confirmation before calling the service's delete. None of these
 * callbacks touch the table directly; its rows change only through configure.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.roles;

import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.modules.users.messages.RolesMessages;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtServiceAsync;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.repository.RolesRepository;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class ManageRolesPanel extends Composite implements ModelChangeListener<List<CRole>> {

	interface MyUiBinder extends UiBinder<Widget, ManageRolesPanel> {}
	private static final MyUiBinder uiBinder = (MyUiBinder) GWT.create(MyUiBinder.class);

	private RoleGwtServiceAsync roleService;
	/**
	 * Pixel widths given to the name and actions columns in createColumns.
	 */
	private static final int ROLE_NAME_COLUMN_WIDTH = 250;
	private static final int ACTIONS_COLUMN_SIZE = 100;
	/**
	 * Prefix for the ids in both cells; for a role named Admin the rows get ids
	 * usersTab_manageRoles_Admin, usersTab_manageRoles_edit_Admin and
	 * usersTab_manageRoles_delete_Admin.
	 */
	public static final String USERS_TAB_MANAGE_ROLES_ID = "usersTab_manageRoles_";
	private ManagerMessages commonMessages = GinInjector.INSTANCE.getMessages();
	private RolesMessages rolesMessages = GinInjector.INSTANCE.getRolesMessages();

	@UiField(provided=true) CellTable<CRole> rolesTable;

	@UiField Anchor addRoleButton;
	@UiField Anchor closeButton;
	private Handler handler;

	/**
	 * The data provider wraps this list, and configure refills the same instance in place.
	 */
	private List<CRole> rolesModel = new ArrayList<CRole>();
	private ListDataProvider<CRole> dataProvider = new ListDataProvider<CRole>();


	@Inject
	public ManageRolesPanel(final RoleGwtServiceAsync roleService, final RolesRepository rolesRepository)
	{
		this.roleService = roleService;
		// rolesTable is a provided UiField, so it must exist before createAndBindUi binds the
		// template.
		rolesTable = new StylefreeCellTable<CRole>();
		initWidget(uiBinder.createAndBindUi(this));
		// With a page size of 100, at most 100 roles are drawn per page.
		rolesTable.setPageSize(100);

		createColumns();
		// From here on each repository change reaches onModelChanged and thus configure.
		rolesRepository.addListener(this);

		setDebugIds();

	}	

	private void setDebugIds() {
		MainLayout.setDebugId(addRoleButton, "usersTab_manageRoles_addRoleButton");
		MainLayout.setDebugId(closeButton, "usersTab_manageRoles_closeButton");
	}

	/**
	 * Replaces the contents of rolesModel with roleList, not the list object, then gives it to the
	 * provider again and redraws; an empty roleList leaves an empty table, and a null one makes
	 * addAll throw.
	 */
	public void configure(List<CRole> roleList) {
		rolesModel.clear();
		rolesModel.addAll(roleList);
		dataProvider.setList(rolesModel); 
		rolesTable.redraw();
	}

	@UiHandler("closeButton")
	void handleCloseClick(final ClickEvent e) {
		// handler stays null until setHandler is called, so a click before then throws a
		// NullPointerException.
		handler.onClose();
	}

	@UiHandler("addRoleButton")
	void handleAddNewRoleClick(final ClickEvent e) {
		// openRolePopup treats a role whose getId() is null as new and picks the newRole title.
		openRolePopup(new CRole());
	}

	private void createColumns() {
		Column<CRole, SafeHtml> roleNameColumn = new Column<CRole, SafeHtml>(new SafeHtmlCell()) {
			@Override
			public SafeHtml getValue(CRole role) {
				SafeHtmlBuilder sb = new SafeHtmlBuilder();
				// The name goes into an id attribute through appendHtmlConstant, so it is escaped
				// by hand here; the visible text is escaped by appendEscaped.
				String id = USERS_TAB_MANAGE_ROLES_ID + SafeHtmlUtils.htmlEscape(role.getName());
				sb.appendHtmlConstant("<span id=\"" + id + "\">");
				sb.appendEscaped(role.getName());
				sb.appendHtmlConstant("</span>");
				return sb.toSafeHtml();
			}
		};
		rolesTable.addColumn(roleNameColumn);
		rolesTable.setColumnWidth(roleNameColumn, ROLE_NAME_COLUMN_WIDTH, Style.Unit.PX);

		// Add edit/delete actions column
		final IdentityColumn<CRole> actionsColumn = new IdentityColumn<CRole>(new ActionsCell(new ActionsColumnRenderer()));
		rolesTable.addColumn(actionsColumn);
		actionsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		rolesTable.setColumnWidth(actionsColumn, ACTIONS_COLUMN_SIZE, Style.Unit.PX);

		// Bind roles model to the data provider
		dataProvider.setList(rolesModel);
		dataProvider.addDataDisplay(rolesTable);
		rolesTable.setWidth("100%");
	}	

	private class ActionsCell extends AbstractSafeHtmlCell<CRole> {
		public ActionsCell(SafeHtmlRenderer<CRole> renderer) {
			// Only click and keydown events are delivered to onBrowserEvent for this cell.
			super(renderer, "click", "keydown");
		}

		@Override
		public void onBrowserEvent(Context context, Element parent, CRole role, NativeEvent event, ValueUpdater<CRole> valueUpdater)
		{
			super.onBrowserEvent(context, parent, role, event, valueUpdater);

			// The clicked icon is told apart by the delete image source or the edit id
			if (BrowserEventUtils.getInstance().isEventClickedElement(event)) {					
				Element el = event.getEventTarget().cast();
				if ("img".equalsIgnoreCase(el.getTagName())) {
					ImageElement e = event.getEventTarget().cast();
					// Delete is matched by the image source containing "delete", edit by the image
					// id containing "edit"; a click anywhere else in the cell does nothing.
					if (e.getSrc().contains("delete")) {
						deleteRole(role);
					} else if (e.getId().contains("edit")) {
						editRole(role);
					}
				}
			}
		}

		@Override
		protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb)
		{
			// Copies the renderer's output as is; a null value leaves the cell empty.
			if (data != null) {
				sb.append(data);
			}
		}
	}	

	private class ActionsColumnRenderer implements SafeHtmlRenderer<CRole> {
		@Override
		public SafeHtml render(CRole role) {
			SafeHtmlBuilder sb = new SafeHtmlBuilder();
			String marginStyle = "margin-top: 3px;";
			String title = commonMessages.baseEdit();
			// String.valueOf turns a null name into the text null, so the id is still formed.
			String id = USERS_TAB_MANAGE_ROLES_ID + "edit_" + SafeHtmlUtils.htmlEscape(String.valueOf(role.getName()));
			sb.appendHtmlConstant("<div style=\"float: right;\">");
			// The edit icon is 16 px and the delete icon 20 px; ActionsCell depends on this img id
			// containing "edit" and on the delete src containing "delete".
			sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand\"><a title=\"" + title +"\"><img src=\"style/icons30/edit.png\" alt=\"" + title + "\" height=\"16\" width=\"16\" id=\"" + id + "\" style=\"" + marginStyle + "\" title=\"" + title + "\"/></a></span>");
			id = USERS_TAB_MANAGE_ROLES_ID + "delete_" + SafeHtmlUtils.htmlEscape(String.valueOf(role.getName()));
			title = commonMessages.baseDelete(); 
			sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand\"><a title=\"" + title + "\"><img src=\"style/icons30/delete.png\" alt=\"" + title + "\" height=\"20\" width=\"20\" id=\"" + id + "\" style=\"" + marginStyle + "\"  title=\"" + title + "\"/></a></span>");
			sb.appendHtmlConstant("</div>");
			return sb.toSafeHtml();
		}

		@Override
		public void render(CRole role, SafeHtmlBuilder builder) {
			builder.append(render(role));
		}
	}	

	private void editRole(CRole role)
	{
		openRolePopup(role);		

	}

	private void openRolePopup(final CRole editedRole) {
		// A null id marks a new role and selects the newRole title; otherwise the editRole title
		// is used.
		final boolean isNewRole = (editedRole.getId() == null);

		String title = isNewRole?rolesMessages.newRole(): rolesMessages.editRole();
		final PopupPanel rolePopup = new TitledPopupPanel(title);

		// The popup is filled and shown only once the read call succeeds, and its list result is
		// not used; if the read fails, onSuccess never runs and no popup appears.
		roleService.read(new DefaultAsyncCallback<List<CRole>>() {
			@Override
			public void onSuccess(List<CRole> result) {
				final RolePanel rolePanel = new RolePanel(editedRole);
				rolePanel.setHandler(new RolePanel.Handler() {						
					@Override
					public void onSave(CRole role) {
						// On success the popup is hidden and the default success handling runs; on
						// failure the save button is enabled again so the user can retry.
						roleService.createOrUpdate(role, new DefaultAsyncCallback<Void>() {
							@Override
							public void onSuccess(Void result) {
								rolePopup.hide();
								super.onSuccess(result);
							}
							@Override
							public void onFailureDo(Throwable caught) {
								rolePanel.enableDisableSaveButton(true);
								// An IllegalArgumentException's message is shown in an error
								// dialog; any other failure goes to the default handling.
								if (caught instanceof IllegalArgumentException) {
									new ErrorDialog(caught.getMessage()).center();
								} else {
									super.onFailureDefault(caught);	
								}
							}
						});						
					}

					@Override
					public void onCancel() {
						rolePopup.hide();
					}
				});

				rolePopup.setWidget(rolePanel);
				rolePopup.center();
			}
		});		

	}

	private void deleteRole(final CRole role) {
		String message = rolesMessages.deleteRoleConfirmMessage(role.getName());

		final DecisionDialog confirmDelete = new DecisionDialog(message);
		confirmDelete.setDecisionHandler(new DecisionDialog.Handler() {
			@Override
			public void onYes() {
				// The dialog is hidden before the delete call starts, so it is gone whatever the
				// outcome.
				hideDialog();
				roleService.delete(role.getId(), new DefaultAsyncCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						super.onSuccess(result);
					}
					@Override
					public void onFailureDo(Throwable caught) {
						// Same failure split as on save: argument errors are shown directly, the
						// rest handled by default.
						if (caught instanceof IllegalArgumentException) {
							new ErrorDialog(caught.getMessage()).center();
						} else {
							super.onFailureDefault(caught);	
						}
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
	 * Only closing is delegated to the owner; role changes go through the role service.
	 */
	public interface Handler {
		public void onClose();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;		
	}

	@Override
	public void onModelChanged(List<CRole> model,
			RefreshEventDetails refreshEventDetails) {
		// Each repository change replaces the table contents with the full new model.
		configure(model);	
	}
}
