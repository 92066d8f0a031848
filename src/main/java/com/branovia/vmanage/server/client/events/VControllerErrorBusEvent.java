/*
 * Carries an error message and optional details over the GWT event bus; both fields are fixed at
 * construction, and dispatch passes the event to each Handler's onError.
 */
package com.branovia.vmanage.server.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class VControllerErrorBusEvent extends GwtEvent<VControllerErrorBusEvent.Handler> {
    public interface Handler extends EventHandler {
        void onError(VControllerErrorBusEvent event);
    }

    public static final Type<Handler> TYPE = new Type<>();

    private final String message;
    /**
     * Can be null, and the remote event listener in this package always creates these events with
     * details set to null.
     */
    private final String details;

    public VControllerErrorBusEvent(final String message, final String details) {
        this.message = message;
        this.details = details;
    }

    @Override
    public Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(final Handler handler) {
        handler.onError(this);
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

}
