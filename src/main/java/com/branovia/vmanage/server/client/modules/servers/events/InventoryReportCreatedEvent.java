/*
 * GWT event announcing that an inventory report was created, carrying a discovery report id and a
 * list of backend ids; handlers register under TYPE and receive the event through dispatch.
 */
package com.branovia.vmanage.server.client.modules.servers.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

import java.util.List;

public class InventoryReportCreatedEvent extends GwtEvent<InventoryReportCreatedEvent.InventoryReportCreatedHandler> {

    /**
     * Single shared key that handlers register against and that getAssociatedType returns.
     */
    public static final Type<InventoryReportCreatedHandler> TYPE = new Type<InventoryReportCreatedHandler>();

    private final List<Long> backendIds;
    private final Long discoveryReportId;

    public InventoryReportCreatedEvent(Long discoveryReportId, List<Long> backendIds) {
        // Keeps the list reference exactly as passed in.
        this.backendIds = backendIds;
        this.discoveryReportId = discoveryReportId;
    }

    public List<Long> getBackendIds() {
        return backendIds;
    }

    public Long getDiscoveryReportId() {
        return discoveryReportId;
    }

    @Override
    public Type<InventoryReportCreatedHandler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(InventoryReportCreatedHandler inventoryReportCreatedHandler) {
        inventoryReportCreatedHandler.onInventoryReportCreated(this);
    }

    public interface InventoryReportCreatedHandler extends EventHandler {
        void onInventoryReportCreated(InventoryReportCreatedEvent event);
    }
}
