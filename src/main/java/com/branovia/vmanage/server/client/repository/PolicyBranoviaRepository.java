/*
 * Caches the Branovia policy rule list shared by client views, loaded through
 * PolicyGwtServiceAsync.getBranoviaRules. When no listener is registered, a POLICY_RULE event
 * clears the cache rather than calling the server.
 */
package com.branovia.vmanage.server.client.repository;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.commons.CustomRpcRequestBuilder;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CRule;
import com.branovia.vmanage.server.client.modules.policy.service.PolicyGwtServiceAsync;

import java.util.List;

@Singleton
public class PolicyBranoviaRepository extends AbstractRepository<List<CRule>> {

	private PolicyGwtServiceAsync policyService;

	@Inject
	public PolicyBranoviaRepository(final PolicyGwtServiceAsync policyService, final EventBus eventBus) {
		// Casting the injected service to ServiceDefTarget works for GWT RPC proxies and routes
		// its calls through CustomRpcRequestBuilder; this runs before the bus handler is
		// registered, so event-driven reloads already use the builder.
		this.policyService = policyService;
		((ServiceDefTarget)this.policyService).setRpcRequestBuilder(new CustomRpcRequestBuilder());
		setupEventBusHandlers(eventBus);
	}

	private void setupEventBusHandlers(final EventBus bus) {
		bus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				// Reloads only on POLICY_RULE events, and then always fetches the full Branovia
				// rule list.
				if(RefreshEventType.POLICY_RULE.equals(event.getEventType())) {
					modelChangedAtServer(event.getDetails());
				}
			}
		});
	}

	@Override
	protected void updateModelFromServer(RefreshEventDetails details, final DefaultAsyncCallback<List<CRule>> asyncCallback) {
		// The details argument is ignored, including the null passed on the first listener's
		// initial load.
		policyService.getBranoviaRules(asyncCallback);
	}

}
