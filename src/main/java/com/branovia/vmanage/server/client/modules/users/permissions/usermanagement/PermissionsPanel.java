/*
 * Edits a user's permissions in a popup: whether the user is an administrator or gets chosen
 * roles, which roles, and whether API access is allowed and with which key. The constructor starts
 * an asynchronous role load and then binds the layout. When the roles arrive, one RoleCheckbox is
 * built per role and the user's roles are checked. configure supplies the PermissionTableEntry
 * that the handlers and role helpers read, so it has to be set before the roles arrive or any
 * radio button is used. gatherConfig writes the widget state back into an entry, and the public
 * queries report the admin choice and smart-group permission.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.usermanagement;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.Permission;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.commons.UUID;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.modules.users.messages.UsersMessages;
import com.branovia.vmanage.server.client.modules.users.permissions.UserRestriction;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.users.resources.UsersResources;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionsPanel extends Composite {

    interface Binder extends UiBinder<Widget, PermissionsPanel> {}
    private static final Binder binder = GWT.create(Binder.class);

    /**
     * Looked up once per class from the injector and shared by every panel for dialog and
     * explanation texts.
     */
    private static UsersMessages usersMessages = GinInjector.INSTANCE.getUserMessages();

    @UiField
    RadioButton setAsAdmin;

    @UiField
    RadioButton selectRoles;

    @UiField
    CheckBox apiAccessAllowed;

    @UiField
    HTMLPanel apiAccessPanel;

    @UiField
    TextBox apiAccessKey;

    @UiField
    Anchor generateApiAccessKey;

    @UiField
    VerticalPanel rolesPanel;

    /**
     * Null until configure runs; the role helpers and radio handlers dereference it.
     */
    PermissionTableEntry permissionTableEntry;

    @UiField
    InlineLabel apiKeyGenerateExplanation;

    /**
     * The CRole objects here are the same ones the checkboxes hold, so inherited flags set on them
     * by enableDisableRolesSection are later read by getNonInheritedRoles.
     */
    List<CRole> availableRoles;

    /**
     * One checkbox per loaded role, in service order; empty until the load completes, so lookups
     * before then find nothing.
     */
    List<RoleCheckbox> rolesCheckBox = new ArrayList<>();

    public PermissionsPanel() {
        // Only sends the request; the callback runs after the constructor returns, by which time
        // the bound UiFields exist.
        loadRoles();
        initWidget(binder.createAndBindUi(this));
        apiKeyGenerateExplanation.setText(usersMessages.userApiKeyGenerateExplanation());
        addSetAdminHandler();
        addSelectRolesHandler();
        addApiAccessHandler();
        addGenerateApiHandler();

        // Hidden until configure or the API checkbox shows it; the key box is read-only, so a key
        // can only come from the generate link or the user record.
        apiAccessPanel.setVisible(false);
        InputUtils.setReadOnly(true, apiAccessKey);
        setDebugIds();
    }

    private void loadRoles() {
        RoleGwtServiceAsync roleGwtServiceAsync = GinInjector.INSTANCE.getUserManagementController().getRoleGwtServiceAsync();
        roleGwtServiceAsync.read(new DefaultAsyncCallback<List<CRole>>() {
            @Override
            public void onSuccess(List<CRole> result) {
                availableRoles = result;
                // Checkboxes are built before setUserRoles so that it can find them; if configure
                // already ran, this applies the user's roles that configure's own call could not
                // match while the list was still empty.
                addRolesPanel();
                setUserRoles();
                // Applies inherited locks and enablement the same way setPanelFieldsVisibillity
                // does.
                enableDisableRolesSection(selectRoles.getValue());
            }
        });
    }

    private void addRolesPanel() {
        for(final CRole currentRole : availableRoles) {
            final RoleCheckbox roleCheckbox = new RoleCheckbox(currentRole);
            final VerticalPanel singlePermissionPanel = new VerticalPanel();
            roleCheckbox.setText(currentRole.getName());
            roleCheckbox.setTitle(currentRole.getName());
            singlePermissionPanel.addStyleName(UsersResources.INSTANCE.css().singlePermissionPanelMargin());
            singlePermissionPanel.add(roleCheckbox);
            MainLayout.setDebugId(roleCheckbox, "userPopup_" + currentRole.getName());
            rolesCheckBox.add(roleCheckbox);
            rolesPanel.add(singlePermissionPanel);
        }
    }

    private void addGenerateApiHandler() {
        generateApiAccessKey.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Acts only while the link is enabled; otherwise the click is ignored.
                if(generateApiAccessKey.isEnabled()) {
                    // Asks before replacing the key; only onYes generates a new one.
                    final DecisionDialog dialog = new DecisionDialog(
                            usersMessages.userApiKeyReGenerateTitle(),
                            usersMessages.userApiKeyReGenerateQuestion(),
                            usersMessages.userApiKeyReGenerateOKButton(),
                            usersMessages.userApiKeyReGenerateCancelButton());

                    dialog.setDecisionHandler(new DecisionDialog.Handler() {

                        @Override
                        public void onYes() {
                            hideDialog();
                            generateApiKey();
                        }

                        @Override
                        public void onNo() {
                            hideDialog();
                        }

                        private void hideDialog() {
                            dialog.hide(true);
                        }
                    });

                    dialog.center();
                }
            }
        });
    }

    private void addApiAccessHandler() {
        apiAccessAllowed.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

            @Override
            public void onValueChange(final ValueChangeEvent<Boolean> event) {
                // A prompt appears only when access is switched on, generation is enabled and no
                // key exists yet; every other change just shows or hides the key panel. For
                // example, checking the box for a user who already has a stored key skips the
                // dialog and shows the panel.
                if(event.getValue() && generateApiAccessKey.isEnabled() && Strings.isNullOrEmpty(apiAccessKey.getText())) {
                    final DecisionDialog dialog = new DecisionDialog(
                            usersMessages.userApiKeyReGenerateTitle(),
                            usersMessages.userApiKeyGenerateQuestion(),
                            usersMessages.userApiKeyReGenerateOKButton(),
                            usersMessages.userApiKeyReGenerateCancelButton());

                    dialog.setDecisionHandler(new DecisionDialog.Handler() {

                        @Override
                        public void onYes() {
                            hideDialog();
                            generateApiKey();
                            // The panel is shown only after confirmation, so declining never
                            // reveals an empty key field.
                            apiAccessPanel.setVisible(event.getValue());
                        }

                        @Override
                        public void onNo() {
                            hideDialog();
                            // setValue without events unchecks the box without re-entering this
                            // handler; the panel stays hidden because it was never shown.
                            apiAccessAllowed.setValue(false);
                        }

                        private void hideDialog() {
                            dialog.hide(true);
                        }
                    });

                    dialog.center();
                }
                else {
                    apiAccessPanel.setVisible(event.getValue());
                }
            }
        });
    }

    private void addSelectRolesHandler() {
        selectRoles.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

            @Override
            public void onValueChange(final ValueChangeEvent<Boolean> event) {
                if(event.getValue()) {
                    // Fires events, so if the admin radio was selected its handler runs with false
                    // and clears the user's tool permissions and smart groups.
                    setAsAdmin.setValue(false, true);
                    enableDisableRolesSection(true);
                }
            }
        });
    }

    private void addSetAdminHandler() {
        setAsAdmin.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

            @Override
            public void onValueChange(final ValueChangeEvent<Boolean> event) {
                if(event.getValue()) {
                    // Set without events, so the roles radio's handler does not run; role
                    // checkboxes are disabled but keep their checked state.
                    selectRoles.setValue(false);
                    enableDisableRolesSection(false);
                }
                // Runs for both values; only false changes the user's data.
                changeUserAdministratorValue(event.getValue());
            }
        });
    }

    private void enableDisableRolesSection(boolean enabled) {
        // Copied into a list so that indexOf can be used.
        List<CRole> userRoles = new ArrayList<>(permissionTableEntry.getUser().getcRoles());
        for(final RoleCheckbox currentRoleCheckbox : rolesCheckBox) {
            boolean inherited = isInheritedRole(userRoles, currentRoleCheckbox.getRole());
            // Stores the flag on the role held by the checkbox, which getNonInheritedRoles reads
            // later.
            currentRoleCheckbox.getRole().setInherited(inherited);
            // Inherited roles stay disabled even when the section is enabled.
            currentRoleCheckbox.setEnabled(enabled && !inherited);
        }
    }

    private boolean isInheritedRole(List<CRole> userRoles, CRole role) {
        boolean inherited = false;
        // indexOf matches by equals, so the flag comes from the user's own role object even when
        // it is a different instance from the loaded one; roles the user lacks count as not
        // inherited.
        int roleIndex = userRoles.indexOf(role);
        if(roleIndex != -1) {
            inherited = userRoles.get(roleIndex).isInherited();
        }
        return inherited;
    }

    private void setDebugIds() {
        MainLayout.setDebugId(setAsAdmin, "userPopup_setAsAdmin");
        MainLayout.setDebugId(selectRoles, "userPopup_selectRoles");
        MainLayout.setDebugId(apiAccessAllowed, "userPopup_apiAccessAllowed");
        MainLayout.setDebugId(apiAccessKey, "userPopup_apiAccessKey");
        MainLayout.setDebugId(generateApiAccessKey, "userPopup_generateApiAccessKey");
    }

    private void changeUserAdministratorValue(boolean isAdmin) {
        if(!isAdmin) {
            // Leaving administrator mode empties the user's tool permissions and smart groups;
            // choosing administrator leaves them unchanged.
            permissionTableEntry.getUser().getToolPermissions().clear();
            permissionTableEntry.getUser().getSmartGroups().clear();
        }
    }

    private void setUserRoles() {
        // Only checks boxes and never unchecks them. Roles with no matching checkbox, which is
        // every role before the load finishes, are skipped.
        for(final CRole currentRole : permissionTableEntry.getUser().getcRoles()) {
            final RoleCheckbox roleCheckbox = getRoleCheckboxByRole(currentRole);
            if(roleCheckbox != null) {
                roleCheckbox.setValue(true);
                roleCheckbox.setEnabled(!currentRole.isInherited());
            }
        }
    }

    /**
     * For a new user, admin and API values are not read from the entry, and the panel starts in
     * role-selection mode.
     */
    public void configure(PermissionTableEntry permissionTableEntry, boolean isCreateNew) {
        this.permissionTableEntry = permissionTableEntry;
        // Matches only if the roles have already loaded; otherwise the load callback applies them.
        setUserRoles();
        if(!isCreateNew) {
            if(permissionTableEntry.isAdministrator()) {
                // setValue without events, so the radio handlers do not run and the user's
                // permissions are not cleared here.
                setAsAdmin.setValue(true);
            }
            else {
                selectRoles.setValue(true);
            }
            apiAccessAllowed.setValue(permissionTableEntry.getUser().isApiAccessAllowed());
            apiAccessKey.setValue(permissionTableEntry.getUser().getApiAccessKey());
        }
        else {
            selectRoles.setValue(true);
        }
        setPanelFieldsVisibillity();
    }

    private RoleCheckbox getRoleCheckboxByRole(CRole currentRole) {
        RoleCheckbox foundRoleCheckbox = null;
        for(final RoleCheckbox currentRoleCheckbox : rolesCheckBox) {
            // Uses equals, as isInheritedRole does; returns the first match, or null.
            if(currentRoleCheckbox.getRole().equals(currentRole)) {
                foundRoleCheckbox = currentRoleCheckbox;
                break;
            }
        }
        return foundRoleCheckbox;
    }

    public void setPanelFieldsVisibillity() {
        boolean visible = true;
        boolean isLoggedInUser = GinInjector.INSTANCE.getUserController().isLoggedInUser(permissionTableEntry.getUser());
        // Under the DOMAIN_GROUPS restriction selected in the controller, the API checkbox and its
        // explanation are hidden.
        if (UserRestriction.DOMAIN_GROUPS.equals(GinInjector.INSTANCE.getUserManagementController().getSelectedUserRestriction())) {
            visible = false;
        }
        apiAccessAllowed.setVisible(visible);
        apiKeyGenerateExplanation.setVisible(visible);
        apiAccessPanel.setVisible(apiAccessAllowed.getValue());
        // A user editing their own entry cannot change either radio button.
        setAsAdmin.setEnabled(!isLoggedInUser);
        selectRoles.setEnabled(setAsAdmin.isEnabled());
        enableDisableRolesSection(selectRoles.getValue());
        // The API checkbox and the generate link are enabled here, so the isEnabled checks in the
        // handlers pass once this has run.
        apiAccessAllowed.setEnabled(true);
        generateApiAccessKey.setEnabled(true);
        generateApiAccessKey.addStyleName("grayed_text");
    }

    private void generateApiKey() {
        // Overwrites any existing key text with a fresh UUID.
        apiAccessKey.setText(UUID.uuid());
    }

    public void gatherConfig(PermissionTableEntry permissionTableEntry) {
        permissionTableEntry.setAdministrator(setAsAdmin.getValue());
        // API fields are left untouched for entries under DOMAIN_GROUPS; otherwise the key is
        // stored only while access is allowed and set to null when it is not.
        if(!UserRestriction.DOMAIN_GROUPS.equals(permissionTableEntry.getUserRestriction())) {
            permissionTableEntry.getUser().setApiAccessAllowed(apiAccessAllowed.getValue());
            permissionTableEntry.getUser().setApiAccessKey(apiAccessAllowed.getValue() ? apiAccessKey.getText() : null);
        }
        if(setAsAdmin.getValue()) {
            // Administrators keep no explicit roles.
            permissionTableEntry.getUser().getcRoles().clear();
        }
        else {
            // Replaces the user's roles with the checked roles that are not inherited, so
            // inherited roles are never saved as direct ones.
            permissionTableEntry.getUser().setcRoles(getNonInheritedRoles());
        }
    }

    public boolean isAdministrator() {
        return setAsAdmin.getValue();
    }

    private Set<CRole> getNonInheritedRoles() {
        Set<CRole> selectedRoles = new HashSet<>();
        for(final RoleCheckbox currentRoleCheckbox : rolesCheckBox) {
            // Relies on the inherited flag written by enableDisableRolesSection.
            if(currentRoleCheckbox.getValue() && !currentRoleCheckbox.getRole().isInherited()) {
                selectedRoles.add(currentRoleCheckbox.getRole());
            }
        }
        return selectedRoles;
    }

    public boolean isRolesContainingManageSmartGroup() {
        boolean isContainingManageSmartgroupPermission = false;
        for(final RoleCheckbox currentRoleCheckbox : rolesCheckBox) {
            // Checked inherited roles count as well; the loop stops at the first checked role that
            // grants MANAGE_GLOBAL_SMART_GROUPS.
            if(currentRoleCheckbox.getValue() && currentRoleCheckbox.getRole().getPermissions().contains(Permission.MANAGE_GLOBAL_SMART_GROUPS)) {
                isContainingManageSmartgroupPermission = true;
                break;
            }
        }
        return isContainingManageSmartgroupPermission;
    }

    /**
     * A CheckBox that keeps the role it stands for, so the code can go from a widget to its role.
     */
    private class RoleCheckbox extends CheckBox {
        CRole role;

        private RoleCheckbox(CRole role) {
            this.role = role;
        }

        public CRole getRole(){
            return role;
        }
    }

}
