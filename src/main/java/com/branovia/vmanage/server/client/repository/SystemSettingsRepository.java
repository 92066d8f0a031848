/*
 * Keeps the client's system settings current. A handler on the shared event bus passes the details
 * of each SETTINGS refresh event to the inherited modelChangedAtServer. updateModelFromServer
 * answers by fetching the whole settings object again over the async service.
 */
package com.branovia.vmanage.server.client.repository;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;

@Singleton
public class SystemSettingsRepository extends AbstractRepository<SystemSettings> {
    private GwtServiceAsync service;
    @Inject
    public SystemSettingsRepository(final GwtServiceAsync service, final EventBus eventBus){
        this.service = service;
        setupEventBusHandlers(eventBus);
    }

    private void setupEventBusHandlers(EventBus eventBus) {
        eventBus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
            @Override
            public void onRefresh(RefreshGwtEvent event) {
                // Refresh events of any other type are ignored here.
                if(RefreshEventType.SETTINGS.equals(event.getEventType())) {
                    modelChangedAtServer(event.getDetails());
                }
            }
        });
    }

    @Override
    protected void updateModelFromServer(RefreshEventDetails details, DefaultAsyncCallback<SystemSettings> asyncCallback) {
        // The details are not used. The full settings are fetched every time and are delivered
        // only through the given callback.
        service.getSettingProperties(asyncCallback);
    }
}
