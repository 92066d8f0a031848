/*
 * Defines a GWT event that carries no data. Handlers register on an event bus under the shared
 * static TYPE, and dispatch hands the event itself to onBackendsUpdated.
 */
package com.branovia.vmanage.server.client.modules.library.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class BackendsUpdatedEvent extends GwtEvent<BackendsUpdatedEvent.BackendsUpdatedEventHandler> {
    public static interface BackendsUpdatedEventHandler extends
            EventHandler {
        void onBackendsUpdated(BackendsUpdatedEvent event);
    }

    /**
     * This is one key for the whole class, so every instance fired reaches the handlers added
     * under TYPE.
     */
    public static final Type<BackendsUpdatedEventHandler> TYPE = new Type<BackendsUpdatedEventHandler>();

    @Override
    public Type<BackendsUpdatedEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(BackendsUpdatedEventHandler handler) {
        handler.onBackendsUpdated(this);
    }
}
