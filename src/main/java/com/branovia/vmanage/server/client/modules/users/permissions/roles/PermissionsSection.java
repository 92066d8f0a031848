/*
 * Renders one titled group of role permissions as a header checkbox above a column of
 * PermissionCheckbox widgets, each pre-checked from the role's selected permissions.
 * buildSectionPanel builds the header first, then the children, then sets the header from how many
 * children started checked. Each child is kept in this section's own list, which keeps the header
 * in sync and applies dependency rules. It is also kept in a list owned by the caller, which later
 * reads every box to collect the choice. Value-change handlers enforce ties between permissions
 * and keep the header checked only while all children are checked.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.roles;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.branovia.model.shared.Permission;
import com.branovia.vmanage.server.client.modules.users.resources.UsersResources;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.List;

public class PermissionsSection {

	/**
	 * Holds only this section's boxes; the header handler and the dependency helpers search this
	 * list, so a rule can only reach a permission shown in the same section.
	 */
	private List<PermissionCheckbox> sectionCheckBoxes = new ArrayList<PermissionCheckbox>();
	private CheckBox sectionHeaderCheckBox;
	private String sectionHeader;
	private Permission[] sectionPermissions;
	private List<Permission> selectedPermissions;
	private PermissionToPrettyName permissionToPrettyName = new PermissionToPrettyName();
	/**
	 * Counts the children that started checked during building; compared with the section length
	 * to set the header's initial state.
	 */
	private int numberOfSelectedPermission;

	public PermissionsSection(final List<Permission> selectedPermissions, final String sectionHeader,
			final Permission... sectionPermissions) {

		this.selectedPermissions = selectedPermissions;
		this.sectionHeader = sectionHeader;
		this.sectionPermissions = sectionPermissions;
	}

	/**
	 * The caller's list receives every child checkbox in display order. The header must be built
	 * before the children because the final header update and the child handlers both use it.
	 */
	public FlowPanel buildSectionPanel(final List<PermissionCheckbox> checkBoxes) {

		FlowPanel sectionPanel = new FlowPanel();
		sectionPanel.addStyleName(UsersResources.INSTANCE.css().permissionSectionContainer());

		sectionPanel.add(buildHeaderCheckbox());

		sectionPanel.add(buildSectionCheckboxes(checkBoxes));
		// Replaces the provisional header value set in buildHeaderCheckbox with the count from the
		// children. For example, a tags section with only ASSIGN_TAGS selected gives 1 of 2, so
		// the header stays clear.
		sectionHeaderCheckBox.setValue(numberOfSelectedPermission == sectionPermissions.length);
		return sectionPanel;
	}

	private VerticalPanel buildSectionCheckboxes(final List<PermissionCheckbox> checkBoxes) {

		VerticalPanel permissionsPanel = new VerticalPanel();
		permissionsPanel.addStyleName(UsersResources.INSTANCE.css().permissionSectionMargin());

		for (Permission currentPermission : sectionPermissions) {

			HorizontalPanel singlePermissionPanel = new HorizontalPanel();
			buildPermissionCheckbox(checkBoxes, currentPermission, singlePermissionPanel);
			singlePermissionPanel.addStyleName(UsersResources.INSTANCE.css().permissionPanelMargin());
			permissionsPanel.add(singlePermissionPanel);
		}
		return permissionsPanel;
	}

	private void buildPermissionCheckbox(final List<PermissionCheckbox> checkBoxes, final Permission currentPermission,
			final HorizontalPanel singlePermissionPanel) {

		PermissionCheckbox permissionCheckbox = new PermissionCheckbox(currentPermission);

		permissionCheckbox.setText(permissionToPrettyName.getName(currentPermission));
		permissionCheckbox.setTitle(permissionToPrettyName.getTootip(currentPermission));

		// Relies on Permission equality; duplicates in selectedPermissions do not inflate the
		// count because each box is tested once.
		if (selectedPermissions.contains(currentPermission)) {
			numberOfSelectedPermission++;
			permissionCheckbox.setValue(true);
		}

		sectionCheckBoxes.add(permissionCheckbox);
		singlePermissionPanel.add(permissionCheckbox);

		addPermissionCheckboxHandler(permissionCheckbox);
		MainLayout.setDebugId(permissionCheckbox, RolePanel.USERS_TAB_ROLE_POPUP_ID + permissionCheckbox.getPermission() );

		// Also added to the caller's list so collectSelectedPermissions sees it even though it
		// lives inside this section.
		checkBoxes.add(permissionCheckbox);
	}

	private void addPermissionCheckboxHandler(final PermissionCheckbox permissionCheckbox) {

		permissionCheckbox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {

				// Starts true and is cleared as soon as any child is found unchecked; the loop
				// runs after the dependency rules below, so the header reflects their effect.
				boolean checked = true;
				PermissionCheckbox checkBox = (PermissionCheckbox) event.getSource();

				// Checking one of these selects every permission of its section
				if (checkBox.getPermission().equals(Permission.APPLY_SERVICE)
						|| checkBox.getPermission().equals(Permission.MANAGE_TAGS)) {

					// Only checking cascades; unchecking one of these leaves the rest of the
					// section as it is.
					if (event.getValue()) {
						checkAllSectionCheckboxes();
					}

				} else if (checkBox.getPermission().equals(Permission.MANAGE_GLOBAL_ACCOUNTS) && event.getValue()) {

					// Managing global accounts implies assigning them, so the assign box is
					// checked too; unchecking manage changes nothing else.
					checkAssignAccountCheckbox();

				} else if (checkBox.getPermission().equals(Permission.EDIT_ALL_RULES) && event.getValue()) {

					// Editing all rules implies creating and editing one's own rules. Example: in
					// the policy section with both boxes clear, checking EDIT_ALL_RULES also
					// checks CREATE_EDIT_RULES, and the header loop below then finds both checked
					// and checks the header.
					checkCreateEditOwnRulesCheckbox();

				} else if (checkBox.getPermission().equals(Permission.CREATE_EDIT_RULES) && !event.getValue()) {

					// The reverse tie: dropping CREATE_EDIT_RULES also clears EDIT_ALL_RULES, so
					// the second can never stay on without the first.
					unCheckEditAllRulesCheckbox();
				}

				for (CheckBox currentCheckBox : sectionCheckBoxes) {
					if (!currentCheckBox.getValue()) {
						checked = false;
						break;
					}
				}
				sectionHeaderCheckBox.setValue(checked);
			}
		});
	}

	private void checkAssignAccountCheckbox() {

		checkCheckbox(Permission.ASSIGN_GLOBAL_ACCOUNTS, true);
	}

	private void checkCreateEditOwnRulesCheckbox() {

		checkCheckbox(Permission.CREATE_EDIT_RULES, true);
	}

	private void unCheckEditAllRulesCheckbox() {

		checkCheckbox(Permission.EDIT_ALL_RULES, false);
	}

	/**
	 * Sets the first box in this section that holds the given permission; if none matches, nothing
	 * changes. GWT's setValue(boolean) fires no value-change event, so this never triggers another
	 * rule.
	 */
	private void checkCheckbox(final Permission permission, final boolean value) {

		for (PermissionCheckbox currentCheckBox : sectionCheckBoxes) {

			if (permission.equals(currentCheckBox.getPermission())) {

				currentCheckBox.setValue(value);
				break;
			}
		}
	}

	private void checkAllSectionCheckboxes() {

		for (CheckBox currentCheckBox : sectionCheckBoxes) {
			currentCheckBox.setValue(true);
		}
	}

	private CheckBox buildHeaderCheckbox() {

		sectionHeaderCheckBox = new CheckBox(sectionHeader);
		sectionHeaderCheckBox.setTitle(sectionHeader);
		sectionHeaderCheckBox.addStyleName(UsersResources.INSTANCE.css().permissionHeader());
		sectionHeaderCheckBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

			@Override
			public void onValueChange(ValueChangeEvent<Boolean> event) {

				for (CheckBox currentCheckBox : sectionCheckBoxes) {
					// Copies the header's new state to every child without firing their handlers,
					// so the dependency rules are skipped; they would agree anyway, since all
					// boxes end up with the same value.
					currentCheckBox.setValue(sectionHeaderCheckBox.getValue());
				}
			}
		});

		sectionHeaderCheckBox.setValue(selectedPermissions.size() == sectionPermissions.length);
		MainLayout.setDebugId(sectionHeaderCheckBox, RolePanel.USERS_TAB_ROLE_POPUP_ID+ sectionHeader);
		return sectionHeaderCheckBox;
	}

}
