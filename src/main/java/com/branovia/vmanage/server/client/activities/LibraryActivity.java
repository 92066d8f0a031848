/*
 * Shows the library layout opened at the section named by the place it was built with. On stop, it
 * forwards to the layout controller's onStop. Both methods fetch the controller from the injector
 * rather than keeping it.
 */
package com.branovia.vmanage.server.client.activities;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.branovia.vmanage.server.client.modules.library.LibraryLayoutController;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.places.LibraryPlace;

public class LibraryActivity extends AbstractActivity {

	private LibraryPlace place;


	public LibraryActivity(LibraryPlace place) {

		this.place = place;

	}

	@Override
	public void onStop() {
		// Relies on the injector returning the same controller that start used, so the stop
		// reaches the layout that was started.
		ActivatableController layoutController = getLibraryLayoutController();
		layoutController.onStop();
	}
	
	@Override
	public void start(AcceptsOneWidget panel, EventBus eventBus) {
		LibraryLayoutController layoutController = getLibraryLayoutController();
		// The section is set before the widget is attached and before onStart runs.
		layoutController.setSection(place.getSection());

		panel.setWidget(layoutController.getWidget());

		layoutController.onStart();
	}

	private LibraryLayoutController getLibraryLayoutController() {
		return injector.getLibraryLayoutController();
	}
	

}
