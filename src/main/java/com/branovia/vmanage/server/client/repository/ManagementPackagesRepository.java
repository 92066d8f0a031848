/*
 * Caches the agent packages for the library and, beside the raw list, indexes them by the Tool of
 * each package's agent. LIBRARY refresh events from the bus trigger a reload through
 * AbstractRepository; the first load passes null details and fetches everything, while
 * event-driven loads ask the server for the packages tied to the event's details and pass those
 * details on to listeners.
 */
package com.branovia.vmanage.server.client.repository;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.shared.Tool;

import java.util.List;

@Singleton
public class ManagementPackagesRepository extends AbstractRepository<ManagementPackagesRepository.ManagementPackagesModel> {

	/**
	 * Pairs the list as returned by the server with a per-Tool index built from it; packages
	 * without an agent appear only in the list.
	 */
	public static class ManagementPackagesModel {
		private List<CAgentService> list;
		private Multimap<Tool, CAgentService> map;

		public ManagementPackagesModel(List<CAgentService> list, Multimap<Tool, CAgentService> map) {
			this.list = list;
			this.map = map;
		}

		public List<CAgentService> getList() {
			return list;
		}

		public Multimap<Tool, CAgentService> getMap() {
			return map;
		}
		
	}


	private GwtServiceAsync service;

	@Inject
	public ManagementPackagesRepository(final GwtServiceAsync service, final EventBus eventBus) {
		this.service = service;
		setupEventBusHandlers(eventBus);
	}

	private void setupEventBusHandlers(final EventBus bus) {
		bus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				if(RefreshEventType.LIBRARY.equals(event.getEventType())) {
					modelChangedAtServer(event.getDetails());
				}
			}
		});
	}

	@Override
	protected void updateModelFromServer(RefreshEventDetails details, final DefaultAsyncCallback<ManagementPackagesModel> asyncCallback) {
		// Null details come from the initial load in addListener, so the full package list is
		// requested.
		if (details == null) {
			service.getAgentPackages(new DefaultAsyncCallback<List<CAgentService>>() {

				@Override
				public void onFailureDo(Throwable caught) {
					// Failures are handed to the outer callback's default failure handling.
					asyncCallback.onFailureDefault(caught);
				}

				@Override
				public void onSuccess(List<CAgentService> result) {
					asyncCallback.onSuccess(new ManagementPackagesModel(result, prepareMap(result)));
				}
			});
		} else {
			service.getAgentPackagesForRefreshEventDetails(details, new DefaultAsyncCallback<List<CAgentService>>() {

				@Override
				public void onFailureDo(Throwable caught) {
					asyncCallback.onFailureDefault(caught);
				}

				@Override
				public void onSuccess(List<CAgentService> result, RefreshEventDetails details) {
					asyncCallback.onSuccess(new ManagementPackagesModel(result, prepareMap(result)), details);

				}
				
				@Override
				public void onSuccess(List<CAgentService> result) {
					asyncCallback.onSuccess(new ManagementPackagesModel(result, prepareMap(result)));
				}

			});
		}
	}
	
	/**
	 * Groups packages by their agent's Tool in an ArrayListMultimap, which keeps insertion order
	 * and duplicates per key. For example, A and C on tool X and B with no agent give {X: [A, C]};
	 * an empty list gives an empty map.
	 */
	private static Multimap<Tool, CAgentService> prepareMap(List<CAgentService> result) {
		Multimap<Tool, CAgentService> agentPackagesMap = ArrayListMultimap.create();
		for (CAgentService agentPackage : result) {
			if (agentPackage.getAgent() != null) {
				agentPackagesMap.put(agentPackage.getAgent().getTool(), agentPackage);				
			}
		}
		return agentPackagesMap;
	}

}
