/*
 * Shows every smart group in a paged table with a checkbox column, and lets clicks change the
 * edited user's list of direct smart groups. The constructor binds the layout, links the pager and
 * starts an asynchronous load. The columns and list data provider are attached only when the
 * groups arrive, so the table stays empty until then. configure supplies the PermissionTableEntry
 * whose smart-group list rendering reads and clicks change in place. The group named All Servers
 * is exclusive: choosing it replaces the other groups, and while the user holds it, the other
 * groups render disabled and cannot be added.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.usermanagement;

import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ClickableCell;
import com.branovia.vmanage.server.client.widgets.BranoviaSimplePager;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.List;

public class ServersScopePanel extends Composite {

    interface Binder extends UiBinder<Widget, ServersScopePanel> {}
    private static final Binder binder = GWT.create(Binder.class);

    /**
     * Rows per page shown by the pager.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;
    private static final int SCOPE_COLUMN_WIDTH = 300;
    private static final int SELECT_COLUMN_WIDTH = 15;

    /**
     * Provided, so the constructor must create the StylefreeCellTable before createAndBindUi binds
     * it.
     */
    @UiField(provided = true) CellTable<CSmartGroup> table;

    @UiField
    BranoviaSimplePager pager;

    /**
     * Backing list for the data provider; filled once from the service.
     */
    private List<CSmartGroup> cSmartGroupsModel = new ArrayList<>();

    /**
     * Set by configure; the renderer and click handler dereference it, so it must be set before
     * rows are drawn or clicked.
     */
    private PermissionTableEntry permissionTableEntry;

    public ServersScopePanel() {
        table = new StylefreeCellTable<>();
        initWidget(binder.createAndBindUi(this));
        table.setPageSize(DEFAULT_PAGE_SIZE);
        pager.setDisplay(table);
        loadScopes();
        setDebugIds();
    }

    private void setDebugIds() {
        MainLayout.setDebugId(table, "scopeTable");
    }

    /**
     * Re-renders the rows so checkbox states follow state the renderer reads from outside the
     * table, such as admin status.
     */
    public void redrawTable() {
        table.redraw();
    }

    private void loadScopes() {
        GwtServiceAsync service = GinInjector.INSTANCE.getService();
        service.getAllSmartGroups(new DefaultAsyncCallback<List<CSmartGroup>>() {
            @Override
            public void onSuccess(final List<CSmartGroup> result)
            {
                for(final CSmartGroup cSmartGroup: result) {
                    cSmartGroupsModel.add(cSmartGroup);
                }

                // Columns are added only once data arrives, so the table has no columns before
                // then.
                createColumns();
            }
        });
    }

    private void createColumns() {
        final IdentityColumn<CSmartGroup> selectColumn = new IdentityColumn<>(
                new ClickableCell<CSmartGroup>(new LabeledCheckboxRenderer()) {

                    @Override
                    public void onClick(CSmartGroup cSmartGroup) {
                        // Clicks on inherited groups are ignored.
                        if(!isInherited(cSmartGroup)) {
                            // A group the user holds is removed. Otherwise, choosing All Servers
                            // first clears the list, and any group is added only if All Servers is
                            // not held. For example, with {A, B}, clicking All Servers gives {All
                            // Servers}; with {All Servers}, clicking A changes nothing.
                            if(permissionTableEntry.getUser().getSmartGroups().contains(cSmartGroup)){
                                permissionTableEntry.getUser().getSmartGroups().remove(cSmartGroup);
                            }
                            else {
                                if(isAllServersGroup(cSmartGroup)) {
                                    permissionTableEntry.getUser().getSmartGroups().clear();
                                }
                                if(!isContainAllServers()) {
                                    permissionTableEntry.getUser().getSmartGroups().add(cSmartGroup);
                                }
                            }
                            // Redraws so the renderer re-evaluates the checked and disabled states
                            // of all rows.
                            table.redraw();
                        }
                    }
                });
        table.addColumn(selectColumn);
        table.setColumnWidth(selectColumn, SELECT_COLUMN_WIDTH, Style.Unit.PX);

        Column<CSmartGroup, SafeHtml> scopeColumn = new Column<CSmartGroup, SafeHtml>(new SafeHtmlCell()) {

            public SafeHtml getValue(CSmartGroup cSmartGroup) {
                SafeHtmlBuilder sb = new SafeHtmlBuilder();
                // Escaped, since SafeHtmlCell inserts the result as markup.
                sb.appendEscaped(cSmartGroup.getName());
                return sb.toSafeHtml();
            }
        };

        table.addColumn(scopeColumn);
        table.setColumnWidth(scopeColumn, SCOPE_COLUMN_WIDTH, Style.Unit.PX);

        ListDataProvider<CSmartGroup> dataProvider = new ListDataProvider<>();

        // The provider uses the model list directly, so the table shows the groups loaded above.
        dataProvider.setList(cSmartGroupsModel);
        dataProvider.addDataDisplay(table);

        table.setWidth("100%");
    }

    public void configure(PermissionTableEntry permissionTableEntry) {
        this.permissionTableEntry = permissionTableEntry;
    }

    private class LabeledCheckboxRenderer implements SafeHtmlRenderer<CSmartGroup> {

        @Override
        public SafeHtml render(CSmartGroup cSmartGroup) {
            SafeHtmlBuilder sb = new SafeHtmlBuilder();
            // Spaces are removed from the name, and the id is escaped because appendHtmlConstant
            // inserts the string unchecked.
            String id = SafeHtmlUtils.htmlEscape("userPopup_smartGroup_" + cSmartGroup.getName().replace(" ", ""));
            // There are three states: checked and disabled for admins, for roles with the manage
            // permission, or for inherited groups; disabled and unchecked for other groups while
            // All Servers is held; otherwise checked only when the user holds the group.
            if(isAdminOrHaveManageSmartGroupPermission() || isInherited(cSmartGroup)) {
                sb.appendHtmlConstant("<input type='checkbox' checked disabled id=\"" + id + "\"/>");
            }
            else if(!isAllServersGroup(cSmartGroup) && isContainAllServers()) {
                sb.appendHtmlConstant("<input type='checkbox' disabled id=\"" + id + "\"/>");
            }
            else {
                String checked = permissionTableEntry.getUser().getSmartGroups().contains(cSmartGroup)? "checked" : "";
                sb.appendHtmlConstant("<input type='checkbox' " + checked + " id=\"" + id + "\"/>");
            }
            return sb.toSafeHtml();
        }

        @Override
        public void render(CSmartGroup object, SafeHtmlBuilder builder) {
            // Delegates so both render forms produce the same markup.
            builder.append(render(object));
        }
    }

    private boolean isAdminOrHaveManageSmartGroupPermission() {
        // Reads the state through the user-management controller rather than from the entry.
        return GinInjector.INSTANCE.getUserManagementController().isAdministrator() ||
                GinInjector.INSTANCE.getUserManagementController().isSelectedRolesContainingManageSmartGroupPermission();
    }

    private boolean isInherited(CSmartGroup cSmartGroup) {
        boolean inherited = false;
        for(final CSmartGroup currentSmartGroup: permissionTableEntry.getUser().getSmartGroups()) {
            // Matches by id with ==; the first matching group's flag decides, and groups the user
            // lacks count as not inherited.
            if(currentSmartGroup.getId() == cSmartGroup.getId()) {
                if(currentSmartGroup.isInherited()) {
                    inherited = true;
                }
                break;
            }
        }
        return inherited;
    }

    private boolean isContainAllServers() {
        boolean isContainAllServers = false;
        for(final CSmartGroup currentSmartGroup: permissionTableEntry.getUser().getSmartGroups()){
            if(isAllServersGroup(currentSmartGroup)) {
                isContainAllServers = true;
                break;
            }
        }
        return isContainAllServers;
    }

    private boolean isAllServersGroup(CSmartGroup cSmartGroup) {
        // All Servers is recognized only by this exact name.
        return "All Servers".equals(cSmartGroup.getName());
    }

}
