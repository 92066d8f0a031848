/*
 * Classifies browser events through one shared instance: an event counts as a click when its type
 * is click or keydown, and the clicked-element check also requires the event target to be a DOM
 * element.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;

import java.util.Arrays;

public class BrowserEventUtils 
{
	private static final String CLICK_EVENT = "click";
	private static final String KEYDOWN_EVENT = "keydown";
	
	private static final BrowserEventUtils INSTANCE = new BrowserEventUtils();
	
	private BrowserEventUtils() {}
	
	public static BrowserEventUtils getInstance() {
		return INSTANCE;
	}
	
	public boolean isEventClickedElement(final NativeEvent event) {
		return isEventClickInternal(event) && Element.is(event.getEventTarget()); 
	}

	public boolean isEventClick(final NativeEvent event) {
		return isEventClickInternal(event);
	}

	/**
	 * The type is made null-safe, trimmed and lower-cased first, so " KeyDown " matches, while a
	 * missing type becomes empty and matches nothing.
	 */
	private boolean isEventClickInternal(final NativeEvent event) {
		final String type = Strings.nullToEmpty(event.getType()).trim().toLowerCase();
		return Arrays.asList(CLICK_EVENT, KEYDOWN_EVENT).contains(type);
	}
}
