/*
 * Carries one information string across the GWT event bus, and dispatch hands the event to each
 * Handler through onRefreshAuthenticationData, whatever the string holds.
 */
package com.branovia.vmanage.server.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class DefaultBusEvent extends GwtEvent<DefaultBusEvent.Handler> {

	public interface Handler extends EventHandler {
		void onRefreshAuthenticationData(DefaultBusEvent event);
	}

	/**
	 * The static key that handlers register under and that getAssociatedType returns, so every
	 * instance reaches the same handlers.
	 */
	public static final Type<Handler> TYPE = new Type<>();
	private final String information;

	public DefaultBusEvent(final String information) {
		this.information = information;
	}

	@Override
	public Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(final Handler handler) {
		handler.onRefreshAuthenticationData(this);
	}

	public String getInformation() {
		return information;
	}

}
