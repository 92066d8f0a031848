/*
 * Fetches the UI strategy type from the server and pushes it to the registered listeners and to
 * the strategy selector. The last value is kept so that a listener added later gets it as soon as
 * it registers.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.UIStrategyType;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.UIStrategySelector;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class UIStrategyController {

	private List<UITypeListener> listeners = new ArrayList<UITypeListener>();

	/**
	 * Static, so the value is shared across instances. It stays null until the first
	 * updateInterface call.
	 */
	private static UIStrategyType uiType;

	@Inject
	private GwtServiceAsync service;
	
	@Inject
	private UIStrategySelector uiStrategySelector;

	public void updateInterface() {
		service.getUIStrategyType(new DefaultAsyncCallback<UIStrategyType>() {

			@Override
			public void onSuccess(UIStrategyType result) {
				updateInterface(result);
			}
		});
	}

	/**
	 * Notifies the listeners first, then the selector, and only then stores the value.
	 */
	public void updateInterface(UIStrategyType uiType) {
		for (UITypeListener e : listeners) {
			e.updateInterface(uiType);
		}
		uiStrategySelector.setUIStrategyType(uiType);
		UIStrategyController.uiType = uiType;
	}

	public void addUITypeListener(UITypeListener listener) {
		listeners.add(listener);
		if (null != uiType) {
			listener.updateInterface(uiType);
		}
	}

	public void removeUITypeListener(UITypeListener listener) {
		listeners.remove(listener);
	}
}
