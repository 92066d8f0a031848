package com.branovia.vmanage.server.client.controllers;

import com.branovia.model.shared.UIStrategyType;

/**
 * Notified on each UI type change, and at registration if a type is known.
 */
public interface  UITypeListener {
	/**
	 * Updates ui according with specified ui type
	 * @param uiType
	 */
	void updateInterface(UIStrategyType uiType);
}
