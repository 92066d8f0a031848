/*
 * Defines a GWT event that carries no data. It is matched to its handlers through the single
 * static TYPE, which getAssociatedType returns, and dispatch calls onPluginUploaded with the event
 * itself.
 */
package com.branovia.vmanage.server.client.modules.library.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class PluginUploadedEvent extends GwtEvent<PluginUploadedEvent.PluginUploadedEventHandler> {
    public static interface PluginUploadedEventHandler extends EventHandler {
        void onPluginUploaded(PluginUploadedEvent event);
    }

    public static final Type<PluginUploadedEventHandler> TYPE = new Type<PluginUploadedEventHandler>();

    @Override
    public Type<PluginUploadedEventHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(PluginUploadedEventHandler handler) {
        handler.onPluginUploaded(this);
    }
}
