/*
 * Builds and drives the users and permissions table. The constructor wires a ListDataProvider to
 * the injected table, adds the columns, registers click handlers on the layout and a refresh
 * handler on the event bus, then fetches entries through the users RPC service. Each reload goes
 * into one shared list, which also backs column sorting and is what getUsers returns. Inner
 * column, cell and renderer classes turn each PermissionTableEntry into HTML. The action cells
 * read the src of the clicked image and route to edit, delete, enable or disable flows, each
 * confirmed through a DecisionDialog before the service is called.
 */
package com.branovia.vmanage.server.client.modules.users.permissions;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ImageCell;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.CustomRpcRequestBuilder;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.BaseTableController;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CToolPermission;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.client.modules.users.messages.RolesMessages;
import com.branovia.vmanage.server.client.modules.users.messages.UsersMessages;
import com.branovia.vmanage.server.client.modules.users.permissions.roles.ManageRolesPanel;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.users.permissions.service.UsersGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.users.permissions.usermanagement.UserManagementController;
import com.branovia.vmanage.server.client.modules.users.resources.UsersResources;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A user table.
 */
@Singleton
public class UserPermissionsController extends BaseTableController<PermissionTableEntry> {

    /**
     * Message bundles come from the static GinInjector when the class initializes, not from the
     * constructor, so every instance shares them.
     */
    private static UsersMessages userMessages = GinInjector.INSTANCE.getUserMessages();

    private static RolesMessages rolesMessages = GinInjector.INSTANCE.getRolesMessages();

    private static ManagerMessages commonsMessages = GinInjector.INSTANCE.getMessages();

    private UserPermissionsLayout layout;

    private UsersGwtServiceAsync usersService;

    private RoleGwtServiceAsync roleService;

    private UserTable table;

    /**
     * The live list of the data provider: changing it updates the table. The sort handler,
     * loadUsersFromServer and getUsers all use this same list object.
     */
    private List<PermissionTableEntry> list;

    /**
     * Cap on tool icons drawn per row in ToolsColumn; any further tools are summarized as "and N
     * more".
     */
    private final static int MAX_NUMBER_OF_DISPLAY_TOOLS = 5;

    /**
     * Common prefix for the DOM ids written by the renderers and columns below.
     */
    public static final String USERS_TAB_USERS_TABLE_ID = "usersTab_usersTable";

    private UserManagementController userManagementController;

    private ManageRolesPanel manageRolesPanel;

    /**
     * Constructor.
     *
     * @param uLayout   A layout in which to put the table.
     * @param uTable    A table which will be managed by the controller.
     * @param service   A asynchronous GWT service by which communication with server will be performed.
     * @param eventBus  An event bus for GWT events.
     */
    @Inject
    public UserPermissionsController(UserPermissionsLayout uLayout, final UserTable uTable, final UsersGwtServiceAsync service,
    		final EventBus eventBus, UserManagementController userManagementController, final RoleGwtServiceAsync roleGwtServiceAsync,
    		ManageRolesPanel manageRolesPanel) {
        super(uTable);
        usersService = service;
        layout = uLayout;
        table = uTable;

        this.userManagementController = userManagementController;
        this.roleService = roleGwtServiceAsync;
        this.manageRolesPanel = manageRolesPanel;

        UsersResources.INSTANCE.css().ensureInjected();

        // The provider is attached to the table before its list is captured, so later edits to the
        // list are shown by this table.
        ListDataProvider<PermissionTableEntry> dataProvider = new ListDataProvider<PermissionTableEntry>();
        dataProvider.addDataDisplay(table);

        list = dataProvider.getList();
        // Refresh handlers are registered before the first load, so a permission or smart-group
        // refresh fired from now on also reloads the table.
        setupEventBusHandlers(eventBus);

        // Set the page size.
        table.setPageSize(15);

        // Columns are created first; the load at the next steps is asynchronous, so its rows
        // arrive after the table is fully configured.
        createColumns();
        configureHandlers();
        loadUsersFromServer();

        // The ListHandler sorts the same list that the provider displays, so a header click
        // reorders the displayed rows in place.
        table.addColumnSortHandler(new ColumnSortEvent.ListHandler<PermissionTableEntry>(list));

        ((ServiceDefTarget) service).setRpcRequestBuilder(new CustomRpcRequestBuilder());
        ((ServiceDefTarget) roleService).setRpcRequestBuilder(new CustomRpcRequestBuilder());
    }

    private void createColumns() {
        // Columns are added in display order. The enable and edit/remove columns are added only
        // when Permissions.canManageUsers() is true, so their positions shift with that check.
        UserGroupColumn userGroupColumn = new UserGroupColumn(new SafeHtmlCell());
        table.addColumn(userGroupColumn, userMessages.controllersUserTableUserNameGroups());

        // Full name.
        TextColumn<PermissionTableEntry> descriptionColumn = createSortableColumn(table, userMessages.controllersUserTableName(),
                list, new Function<PermissionTableEntry, String>() {
                    @Override
                    public String apply(PermissionTableEntry cUser) {
                    	// Domain-group entries get an empty name cell; every other entry shows
                    	// first name, a space, then last name.
                    	String description = "";
                    	if (!cUser.getUserRestriction().equals(UserRestriction.DOMAIN_GROUPS)) {
                    		description = Strings.nullToEmpty(cUser.getUser().getFirstName() + " " + cUser.getUser().getLastName());
                    	}
                    	return description;
                    }
                });

        descriptionColumn.setCellStyleNames("n_users_table_list_item");
        RolesColumn rolesColumn = new RolesColumn(new SafeHtmlCell());
        table.addColumn(rolesColumn, userMessages.controllersUserTableRoles());

        LastLoginColumn lastLoginColumn = new LastLoginColumn(new SafeHtmlCell());
        table.addColumn(lastLoginColumn, userMessages.controllersUserTableLastLogin());

        ScopeColumn scopeColumn = new ScopeColumn(new SafeHtmlCell());
        table.addColumn(scopeColumn, userMessages.controllersUserTableServers());

     // Enable user action column
        if (Permissions.canManageUsers()) {
        	// IdentityColumn hands the whole entry to the cell, so the click handler in
        	// EnableActionsCell receives the row it belongs to.
        	IdentityColumn<PermissionTableEntry> enableUserColumn = new IdentityColumn(new EnableActionsCell(new UserEnableRenderer()));
        	enableUserColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
            table.addColumn(enableUserColumn, "Enabled");
        }

        //Tools columns
        ToolsColumn toolsColumn = new ToolsColumn(new SafeHtmlCell());
        table.addColumn(toolsColumn, userMessages.controllersUserTableTools());

      //API column
        final Column<PermissionTableEntry, String> apiColumn = new APIColumn();
        table.addColumn(apiColumn, userMessages.userApiKey());

        // Action column - edit/remove
        if (Permissions.canManageUsers()) {
            IdentityColumn<PermissionTableEntry> actionsColumn = new IdentityColumn(new ActionsCell(new ActionsRenderer()));
            actionsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
            table.addColumn(actionsColumn, "");
        }
        // Widths are set only for the columns that are always present; the permission-gated enable
        // and action columns get no fixed width.
        table.setColumnWidth(userGroupColumn, "250px");
        table.setColumnWidth(descriptionColumn, "200px");
        table.setColumnWidth(rolesColumn, "350px");
        table.setColumnWidth(lastLoginColumn, "200px");
        table.setColumnWidth(scopeColumn, "350px");
        table.setColumnWidth(apiColumn, "70px");
        table.setColumnWidth(toolsColumn, "300px");
    }

    /**
     * Register handlers for application-wide events.
     *
     * @param eventBus A GWT event bus.
     */
    protected void setupEventBusHandlers(EventBus eventBus) {
        eventBus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
            @Override
            public void onRefresh(RefreshGwtEvent event) {
                // Only PERMISSION and SMART_GROUPS refresh events trigger a reload; any other
                // event type is ignored.
                if (RefreshEventType.PERMISSION.equals(event.getEventType()) || RefreshEventType.SMART_GROUPS.equals(event.getEventType())) {
                    loadUsersFromServer();
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
	private void configureHandlers() {
        // The create-user and manage-roles buttons of the layout are routed to createUser and
        // manageRoles.
        layout.setCreateUserHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                createUser();
            }
        });
        layout.setManageRolesHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                manageRoles();
            }
        });
    }

    protected void editUser(PermissionTableEntry user) {
    	// Hands userManagementController a duplicate of the entry rather than the table row
    	// itself, with false as the new-user flag and the edit title.
    	userManagementController.configure(user.duplicate(), false, userMessages.edit());
    }


    protected void deleteUser(final PermissionTableEntry toDelete) {
    	String deletedType;
    	final UserRestriction userRestriction = toDelete.getUserRestriction();
    	// Only DOMAIN_GROUPS sets the group flag sent to the server. Azure groups share the group
    	// wording in the prompt but are deleted with the flag false.
    	final boolean isDomainGroup = userRestriction == UserRestriction.DOMAIN_GROUPS;
    	if (isDomainGroup || userRestriction == UserRestriction.AZURE_GROUPS) {
    		deletedType = userMessages.controllersDomainGroup();
    	} else {
    		deletedType = userMessages.controllersUser();
    	}
        // Prompt is the common question, then the username, then the type word; for a local user
        // named admin that is the question, " admin ", the user label and "?".
        final DecisionDialog confirmDelete = new DecisionDialog(commonsMessages.controllersAreYouSureToDelete() + " "
                + toDelete.getUser().getUsername() + " " + deletedType + "?");

        confirmDelete.setDecisionHandler(new DecisionDialog.Handler() {
            public void onYes() {
                usersService.deleteUserOrGroup(toDelete.getUser().getId(), isDomainGroup, new DefaultAsyncCallback<Void>() {
	                @Override
	                public void onSuccess(Void result) {
	                    // The dialog is hidden in both the success and failure paths, so it never
	                    // stays open after the server answers.
	                    confirmDelete.hide(true);
	                    loadUsersFromServer();
	                }
	
	                @Override
	                public void onFailureDo(Throwable caught) {
	                    confirmDelete.hide(true);
	                    // On ElementNotFoundException the table is reloaded as well; the default
	                    // failure handling runs for every failure.
	                    if (caught instanceof ElementNotFoundException) {
	                        loadUsersFromServer();
	                    }
	                    super.onFailureDefault(caught);
	                }
                });
            }

            public void onNo() {
                confirmDelete.hide(true);
            }
        });
        confirmDelete.center();
    }

    protected void createUser() {
    	// A blank CUser is wrapped in a new entry marked as new. That flag, true here, is passed
    	// as the second argument to configure, where editUser passes false.
    	CUser cUser = new CUser();
    	PermissionTableEntry permissionTableEntry = new PermissionTableEntry();
    	permissionTableEntry.setNewUser(true);
		permissionTableEntry.setUser(cUser);
    	userManagementController.configure(permissionTableEntry, permissionTableEntry.isNewUser(), userMessages.add());
    }

    @SuppressWarnings("unchecked")
	private void manageRoles() {
    	// The popup is built before the request. The panel is placed and centered only when the
    	// role read succeeds, and its onClose handler hides this same popup.
    	final PopupPanel manageRolesPopup = new TitledPopupPanel(rolesMessages.manageRoles());
    	roleService.read(new DefaultAsyncCallback<List<CRole>>() {
			@Override
			public void onSuccess(List<CRole> result) {
				manageRolesPanel.setHandler(new ManageRolesPanel.Handler() {
					@Override
					public void onClose() {
						manageRolesPopup.hide();
					}
				});
				manageRolesPopup.setWidget(manageRolesPanel);
				manageRolesPopup.center();
			}
		});
    }

    private void loadUsersFromServer() {
        // The server result is given to updateList from the base class together with the shared
        // list and the table, so every reload lands in the list the provider displays.
        usersService.getUsers(new DefaultAsyncCallback<List<PermissionTableEntry>>() {
            @Override
            public void onSuccess(List<PermissionTableEntry> result) {
                updateList(list, table, result);
            }
        });

    }

    /**
     * Get the widget to be appended to the DOM.
     *
     * @return The widget.
     */
    public IsWidget getWidget() {
        return layout;
    }

    public List<PermissionTableEntry> getUsers() {
        return list;
    }

    public boolean isLoggedInUser(CUser user) {
    	// Compares by id against the current user of the main layout controller. The action
    	// renderers use this to keep the remove and enable icons off the signed-in user's own row.
    	CUser loggedInUser = GinInjector.INSTANCE.getMainLayoutContorller().getCurrentUser();
    	return loggedInUser.getId().equals(user.getId());
    }

    /* ==========================================================================================================================
    *      Internal classes for rendering columns
    * ========================================================================================================================== */
    @SuppressWarnings("rawtypes")
	private class ActionsCell extends AbstractSafeHtmlCell<PermissionTableEntry> {

        /**
         * Receives click and keydown events; render only appends the renderer's HTML and skips a
         * null value.
         */
        public ActionsCell(SafeHtmlRenderer<PermissionTableEntry> renderer) {
            super(renderer, "click", "keydown");
        }

        @Override
        protected void render(com.google.gwt.cell.client.Cell.Context context, SafeHtml data, SafeHtmlBuilder sb) {
            if (data != null) {
                sb.append(data);
            }
        }

        @Override
        public void onBrowserEvent(Context context, Element parent, PermissionTableEntry user, NativeEvent event,
                ValueUpdater<PermissionTableEntry> valueUpdater) {
            super.onBrowserEvent(context, parent, user, event, valueUpdater);
            // Acts only on clicks that land on an img. The choice is made by a substring of its
            // src: ".../edit.png" calls editUser and ".../delete.png" calls deleteUser. Clicks on
            // anything else in the cell do nothing.
            if (BrowserEventUtils.getInstance().isEventClickedElement(event)) {
                Element el = Element.as(event.getEventTarget());
                if ("img".equalsIgnoreCase(el.getTagName())) {
                    ImageElement e = ImageElement.as(el);
                    if (e.getSrc().contains("edit")) {
                        editUser(user);
                    } else if (e.getSrc().contains("delete")) {
                        deleteUser(user);
                    }
                }
            }
        }
    }

    @SuppressWarnings("rawtypes")
	private class EnableActionsCell extends AbstractSafeHtmlCell<PermissionTableEntry> {

        public EnableActionsCell(SafeHtmlRenderer<PermissionTableEntry> renderer) {
            super(renderer, "click", "keydown");
        }

        @Override
        protected void render(com.google.gwt.cell.client.Cell.Context context, SafeHtml data, SafeHtmlBuilder sb) {
            if (data != null) {
                sb.append(data);
            }
        }

        @Override
        public void onBrowserEvent(Context context, Element parent, PermissionTableEntry user, NativeEvent event,
                ValueUpdater<PermissionTableEntry> valueUpdater) {
            super.onBrowserEvent(context, parent, user, event, valueUpdater);
            if (BrowserEventUtils.getInstance().isEventClickedElement(event)) {
                Element el = Element.as(event.getEventTarget());
                if ("img".equalsIgnoreCase(el.getTagName())) {
                    final ImageElement e = ImageElement.as(el);
                    // The current state of the entry is also checked, so a de-activate icon only
                    // disables an enabled entry and a re-activate icon only enables a disabled
                    // one. The callback swaps the icon once the server call succeeds.
                    if (e.getSrc().contains("de-activate") && isUserOrGroupEnabled(user)) {
                        deactivateUser(user, replaceIconCallback(e, "de-activate"));
                    } else if (e.getSrc().contains("re-activate") && !isUserOrGroupEnabled(user)) {
                    	activateUser(user, replaceIconCallback(e, "re-activate"));
                    }
                }
            }
        }
    }

    private boolean isUserOrGroupEnabled(PermissionTableEntry user) {
    	// Group entries are judged by the group-enabled flag of their CUser and user entries by
    	// its enabled flag; the same split is used by updateUserEnableStatus and
    	// UserEnableRenderer.
    	return user.getUserRestriction().isGroup() ? isGroupEnabled(user) : isUserEnabled(user);
    }

    private boolean isUserEnabled(PermissionTableEntry user) {
    	return user.getUser().isEnabled();
    }

    private boolean isGroupEnabled(final PermissionTableEntry user) {
    	return user.getUser().isGroupEnabled();
    }

    private DefaultAsyncCallback<Void> replaceIconCallback(final ImageElement e, final String from) {
    	// Returns the opposite icon name. For example, from "de-activate" a src of
    	// style/icons30/de-activate.png becomes style/icons30/re-activate.png on success. On
    	// failure the icon stays unchanged.
    	final String to = from.equals("de-activate") ? "re-activate" : "de-activate";
    	return new DefaultAsyncCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				e.setSrc(e.getSrc().replace(from, to));
			}
		};
    }

    private void deactivateUser(final PermissionTableEntry user, final DefaultAsyncCallback<Void> callback) {
    	// Yes sends the entry with its flag set to false; No only closes the dialog, so no server
    	// call is made.
    	final DecisionDialog confirmDeactivate = new DecisionDialog(userMessages.controllersUserTableDisableUser(user.getUser().getUsername()));
        confirmDeactivate.setDecisionHandler(new DecisionDialog.Handler() {
            public void onYes() {
            	updateUserEnableStatus(user, false, callback);
            }

            public void onNo() {
                confirmDeactivate.hide(true);
            }
        });
        confirmDeactivate.center();
    }

    private void activateUser(final PermissionTableEntry user, final DefaultAsyncCallback<Void> callback) {
    	// Mirror of deactivateUser: Yes sends the entry with its flag set to true.
    	final DecisionDialog confirmDeactivate = new DecisionDialog(userMessages.controllersUserTableEnableUser(user.getUser().getUsername()));
        confirmDeactivate.setDecisionHandler(new DecisionDialog.Handler() {
            public void onYes() {
            	updateUserEnableStatus(user, true, callback);
            }

            public void onNo() {
                confirmDeactivate.hide(true);
            }
        });
        confirmDeactivate.center();
    }

    private void updateUserEnableStatus(PermissionTableEntry user, boolean enabled, DefaultAsyncCallback<Void> callback) {
    	// The flag is set on the entry held by the table before the request is sent, so the row
    	// object already carries the new state while the call is in flight.
    	if (user.getUserRestriction().isGroup()) {
    		user.getUser().setGroupEnabled(enabled);
    	} else {
    		user.getUser().setEnabled(enabled);
    	}
    	usersService.createOrUpdateUser(user, callback);
    }

    private class ActionsRenderer implements SafeHtmlRenderer<PermissionTableEntry> {

        public SafeHtml render(PermissionTableEntry user) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();

            // For the signed-in user only the edit icon is drawn; the extra 30px right margin
            // takes the space of the missing remove icon.
            boolean isLoggedInUser = isLoggedInUser(user.getUser());
            String additionalStyle = isLoggedInUser ? "margin-right:30px" : "";

            String idPrefix = USERS_TAB_USERS_TABLE_ID + "_";
            // Example id for a user named admin is usersTab_usersTable_admin_edit; the remove icon
            // gets the same with _remove.
            String id = idPrefix + user.getUser().getUsername() + "_edit";
            String marginStyle = "margin-top: 3px;";

            String title = commonsMessages.baseEdit();
            sb.appendHtmlConstant("<div style=\"float: right;"+additionalStyle+"\">");
            // The src must contain "edit", and the remove icon's src must contain "delete",
            // because ActionsCell dispatches on those substrings.
            sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand\"><a title=\"" + title + "\"><img src=\"style/icons30/edit.png\" "
                    + "alt=\""+title+"\" height=\"16\" width=\"16\" id=\"" + SafeHtmlUtils.htmlEscape(id) + "\" "
                    + "style=\"" + marginStyle + "\" title=\""+title+"\"/></a></span>");

            if (!isLoggedInUser) {
            	id = idPrefix + user.getUser().getUsername() + "_remove";
            	title = commonsMessages.baseRemove();
	            sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand\"><a title=\"" + title + "\"><img src=\"style/icons30/delete.png\" "
	                    + "alt=\""+title+"\" height=\"20\" width=\"20\" id=\"" + SafeHtmlUtils.htmlEscape(id) + "\" "
	                    + "style=\"" + marginStyle + "\"  title=\""+title+"\"/></a></span>");
            }
            sb.appendHtmlConstant("</div>");
            return sb.toSafeHtml();
        }

        @Override
        public void render(PermissionTableEntry object, SafeHtmlBuilder builder) {
            builder.append(render(object));
        }
    }

    private class UserEnableRenderer implements SafeHtmlRenderer<PermissionTableEntry> {

        @Override
        public SafeHtml render(PermissionTableEntry permissionTableEntry) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            // The signed-in user's row gets an empty cell, so nobody can disable their own account
            // from this column.
            if (!isLoggedInUser(permissionTableEntry.getUser())) {
                UserRestriction userRestriction = permissionTableEntry.getUserRestriction();
                if (userRestriction.isGroup()) {
                    renderUserEnable(sb, permissionTableEntry, isGroupEnabled(permissionTableEntry));
                } else {
                    renderUserEnable(sb, permissionTableEntry, isUserEnabled(permissionTableEntry));
                }
            }
            return sb.toSafeHtml();
        }

        private void renderUserEnable(SafeHtmlBuilder sb, PermissionTableEntry permissionTableEntry, boolean isEnabled) {
            final String username = permissionTableEntry.getUser().getUsername();
            final String ID_SUFFIX = USERS_TAB_USERS_TABLE_ID + '_' + username;
            // An enabled entry shows the de-activate icon, which offers disabling; a disabled one
            // shows re-activate. These names match the checks in EnableActionsCell.
            String imageName = (isEnabled ? "de" : "re") + "-activate";
            String actionTitle = isEnabled ? userMessages.controllersUserTableDisableUser(username) : userMessages.controllersUserTableEnableUser(username);
            sb.appendHtmlConstant("<div>");
            // The icon is drawn 36 pixels wide by 18 high, unlike the square icons of the other
            // columns.
            sb.appendHtmlConstant(renderActionIcon(actionTitle, 36, 18, ID_SUFFIX, imageName));
            sb.appendHtmlConstant("</div>");
        }

        private String renderActionIcon(String actionTitle, int width, int height, String idSuffix, String imageName) {
            String escapedTitle = SafeHtmlUtils.htmlEscape(actionTitle);
            return "<div " + "style=\"display: inline-block; margin-left: 10px;\">"
                    + "<a title=\"" + escapedTitle + "\">"
                    + "<img src=\"style/icons30/" + imageName + ".png\" alt=\"" + escapedTitle + "\" "
                    + "height=\"" + height + "\" "
                    + "width=\"" + width + "\" "
                    + "id=\"" + SafeHtmlUtils.htmlEscape(actionTitle.toLowerCase() + idSuffix) + "\" "
                    + "title=\"" + escapedTitle + "\"/>"
                    + "</a>"
                    + "</div>";
        }

        @Override
        public void render(PermissionTableEntry object, SafeHtmlBuilder builder) {
            builder.append(render(object));
        }
    }

    private class UserGroupColumn extends Column<PermissionTableEntry, SafeHtml> {

        public UserGroupColumn(Cell<SafeHtml> cell) {
            super(cell);
        }

        @Override
        public SafeHtml getValue(PermissionTableEntry user) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            String tooltipText = "";
            String imageStyle = "";
            String imageContainerStyle = UsersResources.INSTANCE.css().userGroupImageContainer();
            String id = USERS_TAB_USERS_TABLE_ID + "_usernameGroupColumn_" + user.getUser().getUsername();
            String name = user.getUser().getUsername();
            sb.appendHtmlConstant("<div class=\"" + UsersResources.INSTANCE.css().userGroupColumnContainer() + "\">");
            UserRestriction userRestriction = user.getUserRestriction();
            // A null restriction leaves the tooltip and icon style empty. Azure groups reuse the
            // domain-group icon style with their own tooltip.
            if (userRestriction != null) {
                switch (userRestriction) {
                    case LOCAL_USERS:
                        tooltipText = userMessages.localUser();
                        imageStyle = UsersResources.INSTANCE.css().localUser();
                        break;
                    case DOMAIN_USERS:
                        tooltipText = userMessages.domainUser();
                        imageStyle = UsersResources.INSTANCE.css().domainUser();
                        break;
                    case DOMAIN_GROUPS:
                        tooltipText = userMessages.domainGroup();
                        imageStyle = UsersResources.INSTANCE.css().domainGroup();
                        break;
                    case AZURE_GROUPS:
                    	tooltipText = userMessages.azureGroup();
                    	imageStyle = UsersResources.INSTANCE.css().domainGroup();
                    	break;
                }
            }
            sb.appendHtmlConstant("<div class=\"" + imageContainerStyle + " " + imageStyle + "\" "
            		+ "  title=\"" +tooltipText + "\" id=\"" + SafeHtmlUtils.htmlEscape(id) + "\"></div>");

            sb.appendHtmlConstant("</div>");
            sb.appendHtmlConstant(SafeHtmlUtils.htmlEscape(name) + "</div>");


            return sb.toSafeHtml();
        }
    }

    private class ScopeColumn extends Column<PermissionTableEntry, SafeHtml> {
    	public ScopeColumn(Cell<SafeHtml> cell) {
            super(cell);
        }

		@Override
		public SafeHtml getValue(PermissionTableEntry user) {
			SafeHtmlBuilder sb = new SafeHtmlBuilder();

			Set<CSmartGroup> smartGroups = user.getUser().getSmartGroups();

			// A null or empty smart-group set renders an empty cell; otherwise each group becomes
			// a badge whose id, title and text use its escaped name.
			if (smartGroups != null && !smartGroups.isEmpty()) {
				sb.appendHtmlConstant("<span style=\"display: block; position: relative;\">");

				for (CSmartGroup sm : smartGroups) {
					String id = USERS_TAB_USERS_TABLE_ID + "_serversColumn_" + sm.getName();
					sb.appendHtmlConstant("<span id=\""+SafeHtmlUtils.htmlEscape(id)+"\" class=\"group_badge\" style=\"max-width: 90px;\" title=\"" + SafeHtmlUtils.htmlEscape(sm.getName()) + "\">" + SafeHtmlUtils.htmlEscape(sm.getName()) + "</span>&nbsp;");
				}
				sb.appendHtmlConstant("</span>");
				}
			return sb.toSafeHtml();
		}
    }

    private class ToolsColumn extends Column<PermissionTableEntry, SafeHtml> {

        public ToolsColumn(Cell<SafeHtml> cell) {
            super(cell);
        }

        @Override
        public SafeHtml getValue(PermissionTableEntry user) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            String id = USERS_TAB_USERS_TABLE_ID + "_toolsColumn_" + user.getUser().getUsername();
            sb.appendHtmlConstant("<div class=\"" + UsersResources.INSTANCE.css().toolsColumnContainer() + "\" id=\"" + SafeHtmlUtils.htmlEscape(id) + "\">");
            // The tool permissions are copied into an ArrayList so they can be read by index.
            List<CToolPermission> userPermittedTools = new ArrayList<>();
            userPermittedTools.addAll(user.getUser().getToolPermissions());
            // Draws at most the cap: with 8 tools, 5 are drawn; with 3, all 3 are drawn.
            int maxToolsToDispaly = userPermittedTools.size() > MAX_NUMBER_OF_DISPLAY_TOOLS ? MAX_NUMBER_OF_DISPLAY_TOOLS
                    : userPermittedTools.size();
            for (int i = 0; i < maxToolsToDispaly; i++) {
                CToolPermission cToolPermission = userPermittedTools.get(i);
                // A null entry is skipped but still uses one of the displayed slots.
                if (cToolPermission != null) {
                    sb.appendHtmlConstant("<div class=\"cut_long_strings " + UsersResources.INSTANCE.css().toolsImageFloat()
                            + "\"   title=\"" + SafeHtmlUtils.htmlEscape(Strings.nullToEmpty(cToolPermission.getDisplayName())) + "\">");
                    sb.appendHtmlConstant("<div class=\"package_agents icon_packages icon20\">");
                    sb.appendHtmlConstant("<img " + "alt=\"icon\" " + "height=\"20\" " + "src=\""
                            + ImagesRegistry.getToolIcon(cToolPermission.getToolName()) + "\" "
                            + "width=\"20\"/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                    sb.appendHtmlConstant("</div>");
                    sb.appendHtmlConstant("</div>");
                }
            }
            // The overflow note counts every tool past the cap, so 8 tools give the 5 icons
            // followed by "and 3 more".
            if (userPermittedTools.size() > MAX_NUMBER_OF_DISPLAY_TOOLS) {
                int more = userPermittedTools.size() - MAX_NUMBER_OF_DISPLAY_TOOLS;
                sb.appendHtmlConstant("<b>" + "and " + more + " more" + "</b>");
            }
            return sb.toSafeHtml();
        }
    }

    private class APIFunction implements Function<PermissionTableEntry, String> {

        @Override
        public String apply(PermissionTableEntry entry) {
            // Boolean.TRUE.equals treats a null API flag the same as false, which gives an empty
            // image path.
            if (Boolean.TRUE.equals(entry.getUser().isApiAccessAllowed())) {
                return "style/enabled.png";
            }
            return "";
        }
    }

    private class APIColumn extends ImageColumn<PermissionTableEntry> {

        private Function<PermissionTableEntry, String> apiFunction;

        public APIColumn() {
        	super(new ImageCell() {
        		@Override
        		public void render(Context context, String value, SafeHtmlBuilder sb) {
        			// An empty path from APIFunction renders nothing, so rows without API access
        			// show an empty cell.
        			if (!Strings.isNullOrEmpty(value)) {
        				String id = "";
        				// The id is added only when the row key is a PermissionTableEntry;
        				// otherwise the image is drawn without one.
        				if (context.getKey() instanceof PermissionTableEntry) {
        					id = "id=\"" + SafeHtmlUtils.htmlEscape(USERS_TAB_USERS_TABLE_ID + "_" + ((PermissionTableEntry) context.getKey()).getUser().getUsername() + "_apiKey") + "\"";
        				}
        				sb.appendHtmlConstant("<div style=\"text-align:center\"><img src=" + value + " height=\"20\" width=\"20\" "+id+"></div>");
        			}
        		}
        	});
        	apiFunction = new APIFunction();
        }

		@Override
        public String getValue(PermissionTableEntry entry) {
            return apiFunction.apply(entry);
        }

    }

    private class RolesColumn extends Column<PermissionTableEntry, SafeHtml> {

    	private static final int MAX_CHARACTER_IN_COLUMN = 30;

    	public RolesColumn(Cell<SafeHtml> cell) {
            super(cell);
        }

		@Override
		public SafeHtml getValue(PermissionTableEntry user) {
			 StringBuilder rolesName = new StringBuilder();
			 int more = 0;
			// Administrators show only the administrator label; their roles are not listed.
			if (!user.isAdministrator()) {
				 int index = 0;
				 for (CRole cRole : user.getUser().getcRoles()) {
					 if (index != 0) rolesName.append(", ");
					 rolesName.append(cRole.getName());
					 index++;
					// The length is checked after each name is appended, so the text can pass 30.
					// With roles "Infrastructure Admins", "Auditors" and two more, the text
					// reaches 31 after the second role, so the column shows those two and "and 2
					// more".
					if (rolesName.toString().length() >= MAX_CHARACTER_IN_COLUMN) {
						 more = user.getUser().getcRoles().size() - index;
						 break;
					}
				 }
			} else {
				rolesName.append(userMessages.controllersUserAdministratorPermissionLabel());
			}
			SafeHtmlBuilder htmlBuilder = new SafeHtmlBuilder();
			// Role names are escaped here, and only the fixed "and N more" suffix is added as
			// markup.
			htmlBuilder.appendEscaped(rolesName.toString());
			if (more != 0) {
				htmlBuilder.appendHtmlConstant("<b>" + " and " + more + " more" + "</b>");
			}
			return htmlBuilder.toSafeHtml();
        }
    }

    private class LastLoginColumn extends Column<PermissionTableEntry, SafeHtml> {

    	public LastLoginColumn(Cell<SafeHtml> cell) {
            super(cell);
        }

		@Override
		public SafeHtml getValue(PermissionTableEntry user) {
			CUser cUser = user.getUser();
			String date = "";
			// A null last login leaves the cell empty; otherwise the date is shown with the
			// pattern MMM d yyyy HH:mm.
			if (cUser.getLastLogin() != null) {
				date = DateTimeFormat.getFormat("MMM d yyyy HH:mm").format(cUser.getLastLogin());
			}
			SafeHtmlBuilder htmlBuilder = new SafeHtmlBuilder();
			htmlBuilder.appendHtmlConstant(date);


			return htmlBuilder.toSafeHtml();
        }
    }

}
