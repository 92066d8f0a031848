/*
 * Lays out the policy tab as a side menu next to a main container. Building it adds one menu point
 * for each PolicyPlace.Section in enum order, except the accounts section when the user lacks both
 * rule permissions. Menu clicks go to a single MenuClickHandler, and setMenuSection moves the
 * highlight between points through the section-to-point map. setWidget swaps whatever the main
 * container shows.
 */
package com.branovia.vmanage.server.client.modules.policy.main;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessagesWithLookup;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.modules.library.resources.LibraryResources;
import com.branovia.vmanage.server.client.places.PolicyPlace;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.SideMenuPoint;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class PolicyLayout extends Composite {

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);


	interface MyUiBinder extends UiBinder<Widget, PolicyLayout> {
	}
	

	
	@UiField
	HTMLPanel sideMenu;
	@UiField
	HTMLPanel mainContainer;

	private MenuClickHandler menuClickHandler;
	/**
	 * Holds only the sections that got a menu point, so a skipped accounts section has no entry.
	 */
	private Map<PolicyPlace.Section, SideMenuPoint> points = new HashMap<PolicyPlace.Section, SideMenuPoint>();
	/**
	 * The currently highlighted point, or null before the first setMenuSection call.
	 */
	private SideMenuPoint selectedPoint = null;
	
	private ManagerMessagesWithLookup lookup=GinInjector.INSTANCE.getMessagesWithLookup();
	
	@Inject
	public PolicyLayout() {
		initWidget(uiBinder.createAndBindUi(this));
		LibraryResources.INSTANCE.css().ensureInjected();
		addSections();
	}

	private void addSections() {
		for (PolicyPlace.Section section : PolicyPlace.Section.values()) {
			// Permissions are checked only while the menu is built, and both rule permissions are
			// required to show accounts.
			if (section.equals(PolicyPlace.Section.accounts) && !hasAccountRulesPermission()) {
				continue;
			}

			addMenuRow(section);
		}

	}

	private boolean hasAccountRulesPermission() {
		return Permissions.canAssignGlobalAccounts() && Permissions.canManageRules();
	}

	private void addMenuRow(PolicyPlace.Section section) {
		SideMenuPoint point = new SideMenuPoint();
		// The debug id is the tab prefix plus the lowercased label, so a section with an empty
		// label gets just "policyTab_".
		MainLayout.setDebugId(point.getRef(), PolicyLayoutController.POLICY_TAB_PREFIX_DEBUG_ID + getLabel(section).toLowerCase());
		points.put(section, point);
		point.setText(getLabel(section));
		point.setClickHandler(new MenuPointClickHandler(section));
		sideMenu.add(point);
	}

	public void setWidget(IsWidget widget) {
		// Clearing first leaves exactly one widget in the container at a time.
		mainContainer.clear();
		mainContainer.add(widget);
	}

	public interface MenuClickHandler {
		void clicked(PolicyPlace.Section section);
	}

	private class MenuPointClickHandler implements ClickHandler {
		private PolicyPlace.Section section;

		public MenuPointClickHandler(PolicyPlace.Section section) {
			this.section = section;
		}

		@Override
		public void onClick(ClickEvent event) {
			// Clicks that arrive before a handler is set are ignored.
			if (menuClickHandler != null) {
				menuClickHandler.clicked(section);
			}
		}
	}

	public void setMenuClickHandler(MenuClickHandler menuClickHandler) {
		this.menuClickHandler = menuClickHandler;
	}

	private String getLabel(PolicyPlace.Section section) {
		switch (section) {
		case branoviaServices:
			return lookup.baserulesSideMenu_branoviaServices();
		case accounts:
			return lookup.baserulesSideMenu_accounts();
		// Any section other than these two gets an empty label.
		default:
			return "";
		}
	}

	public void setMenuSection(final PolicyPlace.Section section) {
		// The previous point is unmarked first, so at most one point shows as current.
		if (selectedPoint != null) {
			selectedPoint.setCurrent(false);
		}
		// The section must have a menu point; a section with no entry, such as accounts when it
		// was skipped, leaves selectedPoint null for the call below.
		selectedPoint = points.get(section);
		selectedPoint.setCurrent(true);
	}
}
