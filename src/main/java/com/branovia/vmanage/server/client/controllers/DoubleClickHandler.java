/*
 * Treats two selection changes less than 300 ms apart as a double click and passes it to the
 * subclass's onDoubleClick.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.view.client.SelectionChangeEvent;

public abstract class DoubleClickHandler implements SelectionChangeEvent.Handler {

	/**
	 * Starts in the past so the first selection change can never count as a double click.
	 */
	private long lastClick = -1000;

	@Override
	public void onSelectionChange(SelectionChangeEvent event) {
		long clictAt = System.currentTimeMillis();
		if (clictAt - lastClick < 300) {
			onDoubleClick();
		}
		lastClick = System.currentTimeMillis();
	}

	protected abstract void onDoubleClick();
}
