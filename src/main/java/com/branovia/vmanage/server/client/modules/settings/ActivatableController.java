/*
 * Lifecycle contract for a settings section: start and stop hooks, plus its widget.
 */
package com.branovia.vmanage.server.client.modules.settings;

import com.google.gwt.user.client.ui.IsWidget;

public interface ActivatableController {

	void onStop();

	void onStart();

	IsWidget getWidget();
}
