/*
 * Read-only view of the syslog settings, with labels for address and port, a toggle image showing
 * whether syslog is enabled, and an edit button whose click handler comes from the controller.
 * fillSettings copies a SystemSettings into these widgets on each model change.
 */
package com.branovia.vmanage.server.client.modules.settings.syslog;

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
public class SettingsSyslogLayout extends Composite {

  private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);


  interface MyUiBinder extends UiBinder<Widget, SettingsSyslogLayout> {
  }


  @UiField
  Label syslogIp;
  @UiField
  Label syslogPort;
  @UiField
  Image readOnlyStatusToggle;
  @UiField
  Button editSyslogConfigurationButton;

  @Inject
  public SettingsSyslogLayout() {
	  
    initWidget(uiBinder.createAndBindUi(this));
    
    if (!Permissions.canManageSettings()) {
    	// Users without settings permission never see the edit button, although a handler can
    	// still be attached to it.
    	editSyslogConfigurationButton.setVisible(false);
    }
    
  }

  public void setSyslogConfigurationButtonHandler(ClickHandler handler)
  {
	  editSyslogConfigurationButton.addClickHandler(handler);
  }
  
  public void fillSettings(SystemSettings settings) {
    syslogIp.setText(settings.getSyslogIp());
	// A null port shows as an empty label rather than the text null.
	syslogPort.setText(settings.getSyslogPort() == null ? "" : settings.getSyslogPort().toString());
    setToggleStatus(settings);
  }

  private void setToggleStatus(SystemSettings settings) {
	  ToggleHelper.getInstance().setToggleStatus(readOnlyStatusToggle, settings.getSyslogEnabled());
  }
}
