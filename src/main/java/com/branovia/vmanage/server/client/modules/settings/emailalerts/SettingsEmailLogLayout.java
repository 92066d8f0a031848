/*
 * Shows a read-only summary of the email log settings: the recipient list, the enable toggle and
 * the button that opens the edit popup. The controller calls configure with each settings update
 * and registers the click handler through addEditClickHandler. The edit button is hidden for users
 * who cannot manage settings. It is also greyed out and disabled, with an explanation shown, while
 * mail in general is not enabled.
 */
package com.branovia.vmanage.server.client.modules.settings.emailalerts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.ToggleHelper;
import com.branovia.vmanage.server.client.controllers.Permissions;

@Singleton
public class SettingsEmailLogLayout extends Composite
{

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, SettingsEmailLogLayout>
	{
	}

	@UiField
	Label email;

	@UiField
	Image enableToggle;

	@UiField
	Button editConfigurationButton;

	@UiField
	Label disabledDetails;

	@Inject
	public SettingsEmailLogLayout()
	{
		initWidget(uiBinder.createAndBindUi(this));
		// Permission is checked once, when the singleton is built, so a change in permissions
		// later is not reflected until the widget is rebuilt.
		if (!Permissions.canManageSettings())
		{
			editConfigurationButton.setVisible(false);
		}
	}

	public void addEditClickHandler(ClickHandler handler)
	{
		editConfigurationButton.addClickHandler(handler);
	}

	public void configure(SystemSettings settings)
	{
		email.setText(settings.getRawLogEmailsList());
		setEditConfigurationStatus(settings);
		setToggleStatus(settings);
	}

	private void setEditConfigurationStatus(SystemSettings settings)
	{
		// A null mail flag counts as disabled, so the button stays off until mail is explicitly
		// enabled.
		boolean mailEnabled = settings.getMailEnabled() != null && settings.getMailEnabled();
		if (mailEnabled)
		{
			editConfigurationButton.removeStyleName("v_but_grey");
		}
		else
		{
			editConfigurationButton.addStyleName("v_but_grey");
		}
		// Both the enabled state and the grey style follow mailEnabled, and the explanation label
		// is shown exactly when the button is disabled.
		editConfigurationButton.setEnabled(mailEnabled);
		disabledDetails.setVisible(!mailEnabled);
	}

	private void setToggleStatus(SystemSettings settings)
	{
		// Here the toggle is only a display; clicks on it are not handled in this layout.
		ToggleHelper.getInstance().setToggleStatus(enableToggle, settings.getMailLogEnabled());
	}
}
