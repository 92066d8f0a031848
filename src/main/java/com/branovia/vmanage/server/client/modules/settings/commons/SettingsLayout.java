/*
 * Contract for a settings view that is a widget and loads itself from SystemSettings.
 */
package com.branovia.vmanage.server.client.modules.settings.commons;

import com.google.gwt.user.client.ui.IsWidget;
import com.branovia.model.shared.SystemSettings;

public interface SettingsLayout extends IsWidget {
	void fillSettings(SystemSettings settings);
}
