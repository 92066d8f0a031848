/*
 * Caches the discovery source list for the client and refreshes it on VCENTER events from the
 * event bus, as a singleton so views share one copy and one bus handler. Loads go through
 * AbstractRepository: the first listener triggers a fetch when nothing is cached, and events
 * arriving with no listeners clear the cache instead of calling the server.
 */
package com.branovia.vmanage.server.client.repository;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.management.discovery.gwt.entities.CDiscoverySource;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.services.DiscoverySourceGwtServiceAsync;

import java.util.List;

@Singleton
public class DiscoverySourcesRepository extends AbstractRepository<List<CDiscoverySource>> {

	private DiscoverySourceGwtServiceAsync service;

	@Inject
	public DiscoverySourcesRepository(final DiscoverySourceGwtServiceAsync service, final EventBus eventBus) {
		this.service = service;
		setupEventBusHandlers(eventBus);
	}

	private void setupEventBusHandlers(final EventBus bus) {
		bus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				if(RefreshEventType.VCENTER.equals(event.getEventType())) {
					modelChangedAtServer(event.getDetails());
				}

			}
		});
	}

	@Override
	protected void updateModelFromServer(RefreshEventDetails refreshEventDetails, final DefaultAsyncCallback<List<CDiscoverySource>> asyncCallback) {
		// Always reads every source, whatever the event details.
		service.readAll(asyncCallback);
	}

}
