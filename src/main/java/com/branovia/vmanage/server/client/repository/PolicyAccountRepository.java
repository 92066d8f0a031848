/*
 * Caches the account policy rules, reloaded through AccountRuleGwtServiceAsync.read on
 * account-rule, credentials or smart-group refresh events. RPC calls from this service go through
 * a CustomRpcRequestBuilder installed in the constructor.
 */
package com.branovia.vmanage.server.client.repository;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.commons.CustomRpcRequestBuilder;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CAccountRule;
import com.branovia.vmanage.server.client.modules.policy.service.AccountRuleGwtServiceAsync;

import java.util.List;

@Singleton
public class PolicyAccountRepository extends AbstractRepository<List<CAccountRule>> {

	private final AccountRuleGwtServiceAsync policyService;

	@Inject
	public PolicyAccountRepository(final AccountRuleGwtServiceAsync policyService, final EventBus eventBus) {
		// The injected async service is then cast to ServiceDefTarget, which GWT RPC proxies
		// implement, so its requests use CustomRpcRequestBuilder; an injected object that is not
		// such a proxy throws ClassCastException there.
		this.policyService = policyService;
		((ServiceDefTarget)this.policyService).setRpcRequestBuilder(new CustomRpcRequestBuilder());
		setupEventBusHandlers(eventBus);
	}

	private void setupEventBusHandlers(final EventBus bus) {
		bus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				// Switching on the enum requires a non-null event type; all other types fall to
				// default and are ignored.
				switch (event.getEventType()) {
				case POLICY_ACCOUNT_RULES:
				case CREDENTIALS: // Update policy on credentials change
				case SMART_GROUPS: // Update policy on Smart Group change
					modelChangedAtServer(event.getDetails());
				break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void updateModelFromServer(RefreshEventDetails refreshEventDetails, final DefaultAsyncCallback<List<CAccountRule>> asyncCallback) {
		policyService.read(asyncCallback);
	}

}
