/*
 * Keeps the client's cached credentials list, reloading it from GwtServiceAsync.getAllCredentials
 * whenever a CREDENTIALS refresh event arrives on the event bus. The reload, and the initial load
 * on the first listener, go through AbstractRepository, which skips the server call and drops the
 * cache when no listener is registered.
 */
package com.branovia.vmanage.server.client.repository;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;

import java.util.List;

@Singleton
public class CredentialsRepository extends AbstractRepository<List<CCredentials>> {

	private GwtServiceAsync service;

	@Inject
	public CredentialsRepository(final GwtServiceAsync service, final EventBus eventBus) {
		this.service = service;
		setupEventBusHandlers(eventBus);
	}

	private void setupEventBusHandlers(final EventBus bus) {
		bus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				// Constant-first equals keeps a null event type from throwing.
				if(RefreshEventType.CREDENTIALS.equals(event.getEventType())) {
					modelChangedAtServer(event.getDetails());
				}
			}
		});
	}

	@Override
	protected void updateModelFromServer(RefreshEventDetails details, final DefaultAsyncCallback<List<CCredentials>> asyncCallback) {
		// Refresh details are ignored; every reload fetches the whole list.
		service.getAllCredentials(asyncCallback);
	}

}
