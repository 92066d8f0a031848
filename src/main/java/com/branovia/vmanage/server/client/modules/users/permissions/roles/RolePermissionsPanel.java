/*
 * Lays out every permission a role can hold as checkboxes in three fixed-width columns and reports
 * which of them are checked. The constructor binds the template, then builds the sections in a
 * fixed order, each filling one column, and only then attaches the three columns to the bound
 * panel. The first group is four standalone checkboxes with no header or dependency rules. The
 * rest are PermissionsSection groups that apply their own rules. Every checkbox from both kinds
 * lands in one shared list in build order, and that list is all collectSelectedPermissions reads.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.roles;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.Permission;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.modules.users.messages.RolesMessages;
import com.branovia.vmanage.server.client.modules.users.resources.UsersResources;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.List;

public class RolePermissionsPanel extends Composite{

	private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);


	interface MyUiBinder extends UiBinder<Widget, RolePermissionsPanel> {
	}

	private RolesMessages rolesMessages = GinInjector.INSTANCE.getRolesMessages();
	private ManagerMessages commonsMessages = GinInjector.INSTANCE.getMessages();

	/**
	 * Filled by addSinglePermission and by each PermissionsSection in addSections order: the four
	 * tab permissions first, then policy rules, tags, agents, scripts and tasks, and
	 * administration.
	 */
	List<PermissionCheckbox> checkBoxes = new ArrayList<PermissionCheckbox>();

	private PermissionToPrettyName permissionToPrettyName = new PermissionToPrettyName();

	@UiField
	HorizontalPanel permissionsPanel;

	VerticalPanel columnPanel1 = new VerticalPanel();
	VerticalPanel columnPanel2 = new VerticalPanel();
	VerticalPanel columnPanel3 = new VerticalPanel();

	/**
	 * Read only to set the initial checked states; checkbox edits never write back to it.
	 */
	List<Permission> rolePermissions;

	public RolePermissionsPanel(final List<Permission> rolePermissions){
		this.rolePermissions = rolePermissions;
		initWidget(uiBinder.createAndBindUi(this));
		addSections();
		setColumnWidthAndStyle();
		// Columns are attached only after they are filled, and the order of these calls is their
		// left-to-right order on screen.
		permissionsPanel.add(columnPanel1);
		permissionsPanel.add(columnPanel2);
		permissionsPanel.add(columnPanel3);
	}

	private void setColumnWidthAndStyle() {
		columnPanel1.setWidth("200px");
		columnPanel2.setWidth("230px");
		columnPanel3.setWidth("200px");
		// The first column gets no margin style; only the second and third get the column margin
		// class.
		columnPanel2.setStyleName(UsersResources.INSTANCE.css().permissionColumnMargin());
		columnPanel3.setStyleName(UsersResources.INSTANCE.css().permissionColumnMargin());	
	}

	private void addSections() {

		// Call order sets both the vertical order inside each column and the order of the
		// collected list; column one holds the tab permissions, then policy rules, then tags.
		addTabsPermissionToPanel();
		addPolicyRulesSection();
		addTagsSection();
		addAgentsSection();
		addScriptsAndTasksSection();
		addAdministrationSection();
	}

	private void addAdministrationSection() {
		// MANAGE_GLOBAL_ACCOUNTS and ASSIGN_GLOBAL_ACCOUNTS must share this section, because the
		// section's manage-implies-assign rule only searches its own boxes.
		PermissionsSection administrationSection = new PermissionsSection(this.rolePermissions, 
				rolesMessages.administration(), 
				Permission.MANAGE_SETTINGS, Permission.MANAGE_USERS, Permission.MANAGE_DISCOVERY_SOURCE, 
				Permission.MANAGE_GLOBAL_ACCOUNTS, Permission.ASSIGN_GLOBAL_ACCOUNTS, Permission.MANAGE_GLOBAL_SMART_GROUPS);
		columnPanel3.add(administrationSection.buildSectionPanel(checkBoxes));
	}

	private void addTagsSection(){
		// Checking MANAGE_TAGS also checks ASSIGN_TAGS through the section's select-all rule.
		PermissionsSection tagsSection = new PermissionsSection(this.rolePermissions, 
				commonsMessages.serversTags(), 
				Permission.MANAGE_TAGS, Permission.ASSIGN_TAGS);
		columnPanel1.add(tagsSection.buildSectionPanel(checkBoxes));
	}

	private void addPolicyRulesSection() {
		// Both rules permissions sit together so the section can tie EDIT_ALL_RULES to
		// CREATE_EDIT_RULES in both directions.
		PermissionsSection policySection = new PermissionsSection(this.rolePermissions, 
				rolesMessages.policyRulesServices(), 
				Permission.CREATE_EDIT_RULES, Permission.EDIT_ALL_RULES);
		columnPanel1.add(policySection.buildSectionPanel(checkBoxes));
	}

	private void addAgentsSection() {
		// Checking APPLY_SERVICE also checks START_AND_STOP_SERVICE through the section's
		// select-all rule.
		PermissionsSection policySection = new PermissionsSection(this.rolePermissions, 
				rolesMessages.operateMgtServices(), 
				Permission.APPLY_SERVICE, Permission.START_AND_STOP_SERVICE);
		columnPanel2.add(policySection.buildSectionPanel(checkBoxes));
	}

	private void addScriptsAndTasksSection() {
		// None of these seven has a dependency rule in the section, so each is toggled on its own
		// apart from the header, which sets or clears all seven.
		PermissionsSection policySection = new PermissionsSection(this.rolePermissions, 
				rolesMessages.manageAutomationScripts(), 
				Permission.CREATE_SCRIPT_TASK, Permission.EDIT_SCRIPT_TASK, Permission.DELETE_SCRIPT_TASK,
				Permission.COPY_TASK, Permission.DOWNLOAD_SCRIPT, Permission.RUN_TASK, Permission.CANCEL_TASK);
		columnPanel2.add(policySection.buildSectionPanel(checkBoxes));
	}

	private void addTabsPermissionToPanel() {

		VerticalPanel tabsPanel = new VerticalPanel();
		// These four get no section header and no dependency rules; each is toggled on its own.
		Permission[] tabsPermission = {Permission.VIEW_ACTIVITIES,Permission.VIEW_LOGS_AND_ALERTS,
				Permission.ACCESS_LOGS,Permission.MANAGE_LIBRARY};

		for (Permission currentPermission : tabsPermission) {
			addSinglePermission(tabsPanel, currentPermission);
		}

		tabsPanel.addStyleName(UsersResources.INSTANCE.css().permissionSectionContainer());
		tabsPanel.addStyleName(UsersResources.INSTANCE.css().permissionHeader());
		columnPanel1.add(tabsPanel);
	}		

	private void addSinglePermission(final VerticalPanel tabsPanel,final Permission permission) {

		VerticalPanel singlePermissionPanel = new VerticalPanel();
		PermissionCheckbox permissionCheckbox = new PermissionCheckbox(permission);
		permissionCheckbox.setText(permissionToPrettyName.getName(permission));
		permissionCheckbox.setTitle(permissionToPrettyName.getTootip(permission));
		// Checked only when the role already holds the permission; unlike a section, no count or
		// header is kept here.
		permissionCheckbox.setValue(rolePermissions.contains(permission));
		singlePermissionPanel.addStyleName(UsersResources.INSTANCE.css().singlePermissionPanelMargin());
		singlePermissionPanel.add(permissionCheckbox);
		tabsPanel.add(singlePermissionPanel);
		MainLayout.setDebugId(permissionCheckbox, RolePanel.USERS_TAB_ROLE_POPUP_ID + permission);
		checkBoxes.add(permissionCheckbox);
	}

	public List<Permission> collectSelectedPermissions(){

		// Builds a fresh list on each call from the current checkbox states, in build order. A
		// permission the role held but that has no checkbox here is not included, and an empty
		// result is what RolePanel rejects as no selection.
		List<Permission> selectedPermissions = new ArrayList<Permission>();
		for (PermissionCheckbox currentCheckbox : checkBoxes) {
			if (currentCheckbox.getValue()){
				selectedPermissions.add(currentCheckbox.getPermission());
			}
		}

		return selectedPermissions;
	}

}
