/*
 * The library area's controller. It turns side-menu clicks into navigation to a LibraryPlace. For
 * each section it highlights the menu point, takes that section's sub-controller from the
 * GinInjector and shows the sub-controller's widget in the layout. onStart and onStop go on to the
 * current sub-controller, and only a BackendsController also has its active tab toggled. The admin
 * check happens once, at construction.
 */
package com.branovia.vmanage.server.client.modules.library;

import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.modules.library.backends.BackendsController;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.places.LibraryPlace;
import com.branovia.vmanage.server.client.places.LibraryPlace.LibrarySection;

@Singleton
public class LibraryLayoutController implements ActivatableController {
	
	private LibraryLayout layout;
	private PlaceController placeController;
	public ActivatableController currentController;
	
	final GinInjector injector = GinInjector.INSTANCE;
	public static final String LIBRARY_TAB_PREFIX_DEBUG_ID = "libraryTab_";
	
	@Inject
	public LibraryLayoutController(final LibraryLayout layout, final PlaceController pc) {
		this.layout = layout;
		this.placeController = pc;
		addHandlers(layout);
		layout.updateViewByUserRole(Permissions.isAdminUser());
	}
	
	private void addHandlers(final LibraryLayout layout) {

		layout.setMenuClickHandler(new LibraryLayout.MenuClickHandler() {

			@Override
			public void clicked(LibrarySection section) {
				// A click only asks for navigation; the content changes when setSection is later
				// called with the section.
				placeController.goTo(new LibraryPlace(section));
			}
		});
	}
	
	@Override
	public IsWidget getWidget() {
		return layout;
	}
	
	public void setSection(final LibrarySection section) {
		layout.setMenuSection(section);
		switch (section) {
		case packages:
			currentController = injector.getManagementPackagesController();
			break;
		case consoles:
			currentController = injector.getBackendsController();
			break;
		case healthTests:
			currentController = injector.getHealthTestsController();
			break;

		// For any section not listed, currentController keeps its previous value, and that
		// controller's widget is shown again.
		default:
			break;
		}
		if (currentController != null) {
			layout.setWidget(currentController.getWidget());
		}
	}
	
	@Override
	public void onStop() {
		if (currentController != null) {
			currentController.onStop();
			// The tab is marked inactive after the sub-controller has stopped, the reverse of the
			// order in onStart.
			setIsActive(false);
		}
	}

	private void setIsActive(final boolean isActive) {
		// Only a BackendsController tracks whether its tab is active, and other sub-controllers
		// are left alone.
		if (currentController instanceof BackendsController) {
			BackendsController backendsController =  (BackendsController)currentController;
			backendsController.setActiveTab(isActive);
		}
	}
	
	@Override
	public void onStart() {
		if (currentController != null) {
			currentController.onStart();
			setIsActive(true);
		}
	}
}
