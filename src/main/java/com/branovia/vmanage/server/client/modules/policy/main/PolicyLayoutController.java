/*
 * Controls the policy tab. A menu click becomes navigation to a PolicyPlace for that section.
 * setSection highlights the section's menu point, fetches its sub-controller from the GinInjector
 * and shows that sub-controller's widget. Start and stop calls pass through to the current
 * sub-controller.
 */
package com.branovia.vmanage.server.client.modules.policy.main;

import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.places.PolicyPlace;

@Singleton
public class PolicyLayoutController implements ActivatableController {
	/**
	 * PolicyLayout uses this prefix to build the debug ids of its menu points.
	 */
	public static final String POLICY_TAB_PREFIX_DEBUG_ID = "policyTab_";

	private PolicyLayout layout;
	private PlaceController placeController;
	private ActivatableController currentController;

	final GinInjector injector = GinInjector.INSTANCE;

	@Inject
	public PolicyLayoutController(final PolicyLayout policyLayout, PlaceController pc) {
		this.layout = policyLayout;
		this.placeController = pc;
		addHandlers();
	}

	private void addHandlers() {

		layout.setMenuClickHandler(new PolicyLayout.MenuClickHandler() {

			@Override
			public void clicked(PolicyPlace.Section section) {
				// A click does not swap content itself; it only asks the place controller to go to
				// the section's place.
				placeController.goTo(new PolicyPlace(section));
			}
		});

	}

	public void setSection(PolicyPlace.Section section) {
		layout.setMenuSection(section);
		switch (section) {
		case accounts:
			currentController = injector.getPolicyAccountController();
			break;
		case branoviaServices:
			currentController = injector.getPolicyBranoviaController();
			break;
		// Other sections keep the previous sub-controller, so its widget is shown again.
		default:
			break;
		}

		// currentController stays null until setSection has picked a sub-controller, and then
		// nothing is shown.
		if (currentController != null) {
			layout.setWidget(currentController.getWidget());
		}
	}

	@Override
	public IsWidget getWidget() {
		return layout;
	}

	@Override
	public void onStop() {
		// Before any section is chosen there is no sub-controller, so stop and start do nothing.
		if (currentController != null) {
			currentController.onStop();
		}

	}

	@Override
	public void onStart() {
		if (currentController != null) {
			currentController.onStart();
		}
	}

}
