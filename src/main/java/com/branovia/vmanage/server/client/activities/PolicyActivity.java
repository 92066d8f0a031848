/*
 * Shows the policy layout opened at the section held by the place, then calls its onStart. Unlike
 * the library and settings activities, there is no onStop override, so leaving the page never
 * calls the layout's onStop.
 */
package com.branovia.vmanage.server.client.activities;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.branovia.vmanage.server.client.modules.policy.main.PolicyLayoutController;
import com.branovia.vmanage.server.client.places.PolicyPlace;

public class PolicyActivity extends AbstractActivity {

	private PolicyPlace place;


	public PolicyActivity(PolicyPlace place) {
		this.place = place;

	}

	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		PolicyLayoutController layoutController = getPolicyLayoutController();
		layoutController.setSection(place.getSection());

		panel.setWidget(layoutController.getWidget());

		layoutController.onStart();
	}

	private PolicyLayoutController getPolicyLayoutController() {
		return injector.getPolicyLayoutController();
	}

}
