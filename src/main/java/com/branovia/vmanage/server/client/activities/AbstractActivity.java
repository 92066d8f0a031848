/*
 * Base for activities that only implement start. mayStop returns null so leaving the page raises
 * no prompt. onCancel and onStop do nothing unless overridden.
 */
package com.branovia.vmanage.server.client.activities;

import com.google.gwt.activity.shared.Activity;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.branovia.vmanage.server.client.commons.GinInjector;

public abstract class AbstractActivity implements Activity{
	protected static final GinInjector injector = GinInjector.INSTANCE;

	@Override
	public String mayStop() {
		return null;
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onStop() {
	}

	
	@Override
	public abstract void start(AcceptsOneWidget panel, EventBus eventBus);
}
