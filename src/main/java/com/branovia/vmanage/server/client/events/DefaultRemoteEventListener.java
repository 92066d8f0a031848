/*
 * Bridges remote pushed events onto the local GWT EventBus. apply checks each incoming event in
 * turn. A DefaultEvent whose information starts with the error prefix becomes a
 * VControllerErrorBusEvent carrying the rest of the string, and any other DefaultEvent becomes a
 * DefaultBusEvent. A RefreshEvent becomes a RefreshGwtEvent, and events of any other type are
 * dropped without firing anything. Each onRefreshEvent overload builds a RefreshGwtEvent from a
 * refresh type and details object and fires it on the injected bus.
 */
package com.branovia.vmanage.server.client.events;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.shared.DefaultRefreshDetailsEvent;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;

import de.novanic.eventservice.client.event.Event;
import de.novanic.eventservice.client.event.listener.RemoteEventListener;

@Singleton
public final class DefaultRemoteEventListener implements RemoteEventListener {

	public static final String VCONTROLLER_ERROR = "vControllerError";

	private final EventBus eventBus;

	@Inject
	public DefaultRemoteEventListener(final EventBus eventBus) {
	    this.eventBus = eventBus;
    }

    @Override
	public void apply(final Event anEvent) {

		if(anEvent instanceof DefaultEvent) 
		{
			final DefaultEvent event = (DefaultEvent) anEvent;
		    final String eventInfo = event.getInformation();
		    // For example, information "vControllerErrorTimeout" yields the message "Timeout", and
		    // the error event's details argument is left null.
		    if (eventInfo.startsWith(VCONTROLLER_ERROR)) {
		        final String message = eventInfo.substring(VCONTROLLER_ERROR.length());
		        eventBus.fireEvent(new VControllerErrorBusEvent(message, null));
		    } else {
				eventBus.fireEvent(new DefaultBusEvent(eventInfo));
		    }
		} else if (anEvent instanceof RefreshEvent) 
		{
			final RefreshEvent event = (RefreshEvent)anEvent;
			onRefreshEvent(event);
		} 
	}
	
	public void onRefreshEvent(final RefreshEvent refreshEvent) {
		eventBus.fireEvent(new RefreshGwtEvent(refreshEvent.getEventType(), refreshEvent.getDetails()));
	}

	public void onRefreshEvent(final RefreshEventDetails eventDetails) {
		eventBus.fireEvent(new RefreshGwtEvent(eventDetails.getRefreshEventType(), eventDetails));
	}
	
	public void onRefreshEvent(final EndpointServerRefreshDetailsEvent eventDetails) {
		eventBus.fireEvent(new RefreshGwtEvent(eventDetails.getRefreshEventType(), eventDetails));
	}

	public void onRefreshEvent(final DefaultRefreshDetailsEvent eventDetails) {
		eventBus.fireEvent(new RefreshGwtEvent(eventDetails.getRefreshEventType(), eventDetails));
	}

}
