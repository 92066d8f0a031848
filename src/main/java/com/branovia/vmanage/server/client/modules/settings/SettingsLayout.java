/*
 * Builds the settings page shell: a side menu of sections, a title label and a container for the
 * active section's widget. At construction it adds one menu point for each section the current
 * user may see, keyed by section in a sorted map. Clicks on a point go to the single
 * MenuClickHandler set from outside. setMenuSection highlights a point and sets the title,
 * setWidget swaps the content, and getSection maps a requested section onto one that is actually
 * in the menu.
 */
package com.branovia.vmanage.server.client.modules.settings;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessagesWithLookup;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.places.SettingsPlace;
import com.branovia.vmanage.server.client.places.SettingsPlace.Section;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.SideMenuPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@Singleton
public class SettingsLayout extends Composite {

	private ManagerMessagesWithLookup lookup = GinInjector.INSTANCE.getMessagesWithLookup();

	interface MyUiBinder extends UiBinder<Widget, SettingsLayout> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	// sections shown only to users who can manage settings
	private static final List<SettingsPlace.Section> SETTINGS_SECTIONS = Arrays.asList(Section.snmp, Section.syslog, Section.mailLog, Section.email,
			Section.other, Section.serverAccess, Section.throttling);

	@Inject
	public SettingsLayout() {
		// Binding must come first, because addMenuRow adds points to sideMenu, which is only
		// assigned by createAndBindUi.
		initWidget(uiBinder.createAndBindUi(this));
		addSections();
	}

	private void addSections() {
		// Endpoints need server-management rights, server_push is shown to every user, and the
		// sections in SETTINGS_SECTIONS need settings-management rights; any other section
		// constant is never added.
		for (SettingsPlace.Section section : SettingsPlace.Section.values()) {
			boolean addSection = false;
			if (section.equals(Section.endpoints) && Permissions.canManageServers()) {
				addSection = true;
			} else if (section.equals(Section.server_push)) {
				// all users can see the server push credentials view
				addSection = true;
			} else if (SETTINGS_SECTIONS.contains(section) && Permissions.canManageSettings()) {
				addSection = true;
			}
			if (addSection) {
				addMenuRow(section);
			}
		}
	}

	@UiField
	HTMLPanel sideMenu;
	@UiField
	HTMLPanel mainContainer;
	@UiField
	Label sectionName;

	public interface MenuClickHandler {
		void clicked(SettingsPlace.Section section);
	}

	private MenuClickHandler menuClickHandler;

	private class MenuPointClickHandler implements ClickHandler {
		private SettingsPlace.Section section;

		public MenuPointClickHandler(SettingsPlace.Section section) {
			this.section = section;
		}

		@Override
		public void onClick(ClickEvent event) {
			// Clicks that happen before setMenuClickHandler is called are ignored.
			if (menuClickHandler != null) {
				menuClickHandler.clicked(section);
			}
		}
	}

	public void setMenuClickHandler(MenuClickHandler menuClickHandler) {
		this.menuClickHandler = menuClickHandler;
	}

	/**
	 * TreeMap orders keys by enum declaration order, so the first entry is the earliest declared
	 * visible section, whatever order the sections were added in.
	 */
	private Map<SettingsPlace.Section, SideMenuPoint> points = new TreeMap<SettingsPlace.Section, SideMenuPoint>();

	private void addMenuRow(SettingsPlace.Section section) {
		SideMenuPoint point = new SideMenuPoint();
		// The debug id is the shared prefix followed by the localized label, so it changes with
		// the message text.
		MainLayout.setDebugId(point.getRef(), SettingsLayoutController.SETTINGS_TAB_PREFIX_DEBUG_ID + this.getLabel(section));
		points.put(section, point);
		point.setText(getLabel(section));
		point.setClickHandler(new MenuPointClickHandler(section));
		sideMenu.add(point);
	}

	private String getLabel(SettingsPlace.Section section) {
		return lookup.getString("settingSideMenu_" + section.name());
	}

	private SideMenuPoint selectedPoint = null;

	public void setMenuSection(SettingsPlace.Section section) {
		if (selectedPoint != null) {
			selectedPoint.setCurrent(false);
		}
		// A section missing from the menu falls back to the first visible point, but the title
		// below still shows the requested section's label.
		selectedPoint = points.get(section) != null ? points.get(section) : getTheFirstPoint();
		selectedPoint.setCurrent(true);
		sectionName.setText(getLabel(section));
	}

	private SideMenuPoint getTheFirstPoint() {
		List<SideMenuPoint> sideMenuPoints = new ArrayList<SideMenuPoint>(points.values());
		// points is never empty here, because server_push is added for every user, so get(0)
		// always finds a point.
		return sideMenuPoints.get(0);
	}

	public void setWidget(IsWidget widget) {
		mainContainer.clear();
		mainContainer.add(widget);
	}

	public Section getSection(Section section) {
		List<Section> sections = new ArrayList<Section>(points.keySet());
		// For example, with only endpoints and server_push visible, asking for snmp gives index -1
		// and returns whichever of those two is declared first.
		int sectionIndex = sections.indexOf(section);
		// if the section we are looking for does not exist we return another section.
		return sectionIndex != -1 ? section : sections.get(0);

	}
}
