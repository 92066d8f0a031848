/*
 * Caches the health test script list and reloads it through getHealthTestScripts when a
 * HEALTH_TESTS refresh event reaches the bus handler registered in the constructor.
 */
package com.branovia.vmanage.server.client.repository;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CHealthTestScript;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;

import java.util.List;

public class HealthTestsRepository extends AbstractRepository<List<CHealthTestScript>> {

	private GwtServiceAsync service;

	@Inject
	public HealthTestsRepository(final GwtServiceAsync service, final EventBus eventBus) {
		this.service = service;
		setupEventBusHandlers(eventBus);
	}

	private void setupEventBusHandlers(final EventBus bus) {
		bus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				if (RefreshEventType.HEALTH_TESTS.equals(event.getEventType())) {
					modelChangedAtServer(event.getDetails());
				}
			}
		});
	}

	@Override
	protected void updateModelFromServer(RefreshEventDetails refreshEventDetails, final DefaultAsyncCallback<List<CHealthTestScript>> asyncCallback) {
		// Details are unused, so each reload returns all scripts.
		service.getHealthTestScripts(asyncCallback);
	}


}
