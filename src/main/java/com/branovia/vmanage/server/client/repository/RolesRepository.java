/*
 * Singleton cache of the role list, fetched with RoleGwtServiceAsync.read when the first listener
 * registers and again on each ROLES_UPDATED bus event while listeners exist.
 */
package com.branovia.vmanage.server.client.repository;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtServiceAsync;

import java.util.List;

@Singleton
public class RolesRepository extends AbstractRepository<List<CRole>> {

	private RoleGwtServiceAsync service;

	@Inject
	public RolesRepository(final RoleGwtServiceAsync service, final EventBus eventBus) {
		this.service = service;
		setupEventBusHandlers(eventBus);
	}

	private void setupEventBusHandlers(final EventBus bus) {
		bus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				// Every other refresh type is ignored; constant-first equals also tolerates a null
				// type.
				if(RefreshEventType.ROLES_UPDATED.equals(event.getEventType())) {
					modelChangedAtServer(event.getDetails());
				}
			}
		});
	}

	@Override
	protected void updateModelFromServer(RefreshEventDetails details, final DefaultAsyncCallback<List<CRole>> asyncCallback) {
		// Details are not sent to the server, so each reload returns every role; listeners still
		// receive the event details captured in modelChangedAtServer.
		this.service.read(asyncCallback);
	}



}
