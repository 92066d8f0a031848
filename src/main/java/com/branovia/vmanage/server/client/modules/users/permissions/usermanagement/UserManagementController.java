package com.branovia.vmanage.server.client.modules.users.permissions.usermanagement;

import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.WeakPasswordException;
import com.branovia.vmanage.server.client.commons.CustomRpcRequestBuilder;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.BadUserNameException;
import com.branovia.vmanage.server.client.model.CToolPermission;
import com.branovia.vmanage.server.client.model.EmailBusyException;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.model.UsernameBusyException;
import com.branovia.vmanage.server.client.modules.users.messages.UsersMessages;
import com.branovia.vmanage.server.client.modules.users.permissions.UserRestriction;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.users.permissions.service.UsersGwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Class UserManagementController.
 */
@Singleton
public class UserManagementController {

	/** The users gwt service async. */
	private final UsersGwtServiceAsync usersGwtServiceAsync;

	/** The role gwt service async. */
	private final RoleGwtServiceAsync roleGwtServiceAsync;

	/** The popup. */
	private PopupPanel popup;

	/** The permission table entry. */
	private PermissionTableEntry permissionTableEntry;

	/** The is new. */
	private boolean isNew;

	/** The settings panel. */
	private SettingsPanel settingsPanel;

	/** The panel. */
	private UserManagementPanel userManagementPanel;

	/** The user restrictions. */
	private final List<UserRestriction> userRestrictions = new ArrayList<UserRestriction>();

	/** The user messages. */
	private static final UsersMessages userMessages = GinInjector.INSTANCE.getUserMessages();
	
	/** The Constant USER_POPUP. */
	public static final String USER_POPUP = "userPopup_";
	
	/**
	 * Instantiates a new user management controller.
	 *
	 * @param usersGwtServiceAsync the users gwt service async
	 * @param roleGwtServiceAsync the role gwt service async
	 */
	@Inject
	public UserManagementController(UsersGwtServiceAsync usersGwtServiceAsync, RoleGwtServiceAsync roleGwtServiceAsync) {
		this.usersGwtServiceAsync = usersGwtServiceAsync;
		this.roleGwtServiceAsync = roleGwtServiceAsync;
		// Fills the option list once per controller; being a singleton, every later configure call
		// passes this same list to the settings panel.
		setAllUserTypes();
		((ServiceDefTarget) usersGwtServiceAsync).setRpcRequestBuilder(new CustomRpcRequestBuilder());
		((ServiceDefTarget) roleGwtServiceAsync).setRpcRequestBuilder(new CustomRpcRequestBuilder());
	}

	/**
	 * Gets the role gwt service async.
	 *
	 * @return the role gwt service async
	 */
	public RoleGwtServiceAsync getRoleGwtServiceAsync() {
		return roleGwtServiceAsync;
	}

	/**
	 * Configure.
	 *
	 * @param permissionTableEntry the permission table entry
	 * @param isNew the is new
	 * @param popupTitle the popup title
	 */
	public void configure(PermissionTableEntry permissionTableEntry, boolean isNew, String popupTitle) {
		this.permissionTableEntry = permissionTableEntry;
		// Each configure call builds a new popup and new panels, so handlers and state from an
		// earlier dialog are never reused.
		this.popup = new TitledPopupPanel(popupTitle);
		this.isNew = isNew;
		this.settingsPanel = new SettingsPanel(permissionTableEntry, isNew, usersGwtServiceAsync);
		this.userManagementPanel = new UserManagementPanel(settingsPanel);
		// Handlers must be set before the dialog is shown, so that Apply and Cancel work from the
		// first click.
		setSaveAndCancelHandlers(this.permissionTableEntry);
		// Runs after the panel exists, because configureUserManagement reaches into
		// userManagementPanel.
		configureUserManagement();
		userManagementPanel.switchToSettings();
		popup.setWidget(userManagementPanel);
		popup.center();
	}

	/**
	 * Gets the selected user restriction.
	 *
	 * @return the selected user restriction
	 */
	public UserRestriction getSelectedUserRestriction() {
		return settingsPanel.getSelectedUserRestriction();
	}

	/**
	 * Checks if is administrator.
	 *
	 * @return true, if is administrator
	 */
	public boolean isAdministrator() {
		return userManagementPanel.getPermissionsPanel().isAdministrator();
	}

	/**
	 * Checks if is inherited.
	 *
	 * @param toolName the tool name
	 * @return true, if is inherited
	 */
	public boolean isInherited(String toolName) {
		boolean result = false;
		// The last matching tool permission wins; with no match, or no permissions at all, the
		// result is false.
		for (CToolPermission toolPermission : permissionTableEntry.getUser().getToolPermissions()) {
			if (toolPermission.getToolName().equals(toolName)) {
				result = toolPermission.isInherited();
			}
		}
		return result;
	}

	/**
	 * @return whether the selected roles contain the manage smart group permission
	 */
	public boolean isSelectedRolesContainingManageSmartGroupPermission() {
		return userManagementPanel.getPermissionsPanel().isRolesContainingManageSmartGroup();
	}

	/**
	 * @param enabled
	 */
	public void setApplyButtonEnabled(boolean enabled) {
		userManagementPanel.enableDisableSaveButton(enabled);

	}

	/**
	 * @return the userManagementPanel
	 */
	public UserManagementPanel getUserManagementPanel() {
		return userManagementPanel;
	}

	/* Private ------------------------------------------------------------ */

	/**
	 * Configure user management.
	 */
	private void configureUserManagement() {
		settingsPanel.configure(permissionTableEntry, isNew, userRestrictions);
		userManagementPanel.configureOthersPanel(permissionTableEntry, isNew);
	}

	/**
	 * Sets the all user types.
	 */
	private void setAllUserTypes() {
		userRestrictions.addAll(Arrays.asList(UserRestriction.values()));

	}

	/**
	 * Sets the save and cancel handlers.
	 *
	 * @param storedPermissionTableEntry the new save and cancel handlers
	 */
	private void setSaveAndCancelHandlers(final PermissionTableEntry storedPermissionTableEntry) {
		userManagementPanel.setHandler(new UserManagementPanel.Handler() {

			@Override
			public void onCancel() {
				popup.hide();
			}

			@Override
			public void onSave() {
				// On an invalid tab the user is sent back to Settings and Apply is enabled again,
				// since handleApplyClick disabled it before calling onSave.
				if (settingsPanel.isValidTab()) {
					// Settings are gathered first, then the other tabs write into the same entry
					// before it is sent.
					PermissionTableEntry permissionTableEntry = settingsPanel.gatherTab(storedPermissionTableEntry);
					userManagementPanel.gatherOthersTabs(permissionTableEntry);
					saveUser(permissionTableEntry);
				} else {
					userManagementPanel.switchToSettings();
					userManagementPanel.enableDisableSaveButton(true);
				}

			}
		});
	}

	/**
	 * Save user.
	 *
	 * @param permissionTableEntry the permission table entry
	 */
	private void saveUser(final PermissionTableEntry permissionTableEntry) {
		usersGwtServiceAsync.createOrUpdateUser(permissionTableEntry,
				new DefaultAsyncCallback<Void>() {

			@Override
			public void onSuccess(Void results) {
				popup.hide();
			}

			@Override
			public void onFailureDo(Throwable caught) {
				// Each branch ends by re-enabling Apply below, so the user can correct the input
				// and try again.
				if (caught instanceof IllegalArgumentException) {
					new ErrorDialog(caught.getMessage()).center();
				} else if (caught instanceof ElementNotFoundException) {
					new ErrorDialog(caught.getMessage()).center();
				} else if (caught instanceof BadUserNameException) {
					new ErrorDialog(userMessages.controllersIllegalInternalUsername()).center();
				} else if (caught instanceof EmailBusyException) {
					new ErrorDialog(userMessages.controllersNotUniqueEmail()).center();
				} else if (caught instanceof UsernameBusyException) {
					String err;
					UserRestriction userRestriction = permissionTableEntry.getUserRestriction();
					// The "name taken" message depends on the kind of restriction being saved;
					// anything that is not a group kind gets the username message.
					if (userRestriction == UserRestriction.AZURE_GROUPS) {
						err = userMessages.controllersNotUniqueAzureGroup();
					} else if (userRestriction == UserRestriction.DOMAIN_GROUPS) {
						err = userMessages.controllersNotUniqueGroup();
					} else {
						err = userMessages.controllersNotUniqueUsername();
					}
					new ErrorDialog(err).center();
				} else if (caught instanceof WeakPasswordException) {
					new ErrorDialog(caught.getMessage()).center();
				} else {
					// Unlisted failures go to the default handling of DefaultAsyncCallback.
					super.onFailureDefault(caught);
				}
				// Runs for every failure kind, after the error is shown.
				userManagementPanel.enableDisableSaveButton(true);
			}
		});
	}
}
