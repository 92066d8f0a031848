/*
 * The library area's layout: a side menu with one SideMenuPoint per LibrarySection and a main
 * container for the chosen section's content. The constructor builds every menu row, and the
 * points map holds each row by its section. Each row's clicks go through MenuPointClickHandler to
 * the MenuClickHandler set from outside. setMenuSection moves the highlight, setWidget swaps the
 * content, and updateViewByUserRole hides tabs.
 */
package com.branovia.vmanage.server.client.modules.library;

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
import com.branovia.vmanage.server.client.modules.library.resources.LibraryResources;
import com.branovia.vmanage.server.client.places.LibraryPlace.LibrarySection;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.SideMenuPoint;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class LibraryLayout extends Composite {

	interface MyUiBinder extends UiBinder<Widget, LibraryLayout> { }
	
	@UiField HTMLPanel sideMenu;
	@UiField HTMLPanel mainContainer;
	
	private ManagerMessagesWithLookup lookup;
	
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	
	private MenuClickHandler menuClickHandler;
	
	private Map<LibrarySection, SideMenuPoint> points = new HashMap<LibrarySection, SideMenuPoint>();
	private SideMenuPoint selectedPoint = null;
	
	public interface MenuClickHandler {
		void clicked(LibrarySection section);
	}

	private class MenuPointClickHandler implements ClickHandler {
		
		private LibrarySection section;
		
		public MenuPointClickHandler(final LibrarySection section) {
			this.section = section;
		}
		
		@Override
		public void onClick(ClickEvent event) {
			
			// A click that comes before setMenuClickHandler has run is dropped.
			if (menuClickHandler != null) {
				menuClickHandler.clicked(section);
			}
		}
	}
	
	@Inject
	public LibraryLayout() {
		// This must be set before the loop below, because addMenuRow reads labels through it.
		lookup =  GinInjector.INSTANCE.getMessagesWithLookup();
		// The stylesheet is injected before the template is bound and rows are added, so the
		// styles apply from the first render.
		LibraryResources.INSTANCE.css().ensureInjected();
		initWidget(uiBinder.createAndBindUi(this));
		
		
		for (LibrarySection section : LibrarySection.values()) {
			addMenuRow(section);
		}
	}
	
	public void setMenuClickHandler(final MenuClickHandler clickHandler) {
		menuClickHandler = clickHandler;
	}
	
	
	private void addMenuRow(final LibrarySection section) {
		
		SideMenuPoint point = new SideMenuPoint();
		points.put(section, point);
		String sectionLabel = getLabel(section);
		point.setText(sectionLabel);
		// The debug id is built from the message text and not the enum name, so the id follows the
		// text looked up for that section.
		MainLayout.setDebugId(point.getRef(), LibraryLayoutController.LIBRARY_TAB_PREFIX_DEBUG_ID + sectionLabel);
		point.setClickHandler(new MenuPointClickHandler(section));
		sideMenu.add(point);
	}

	private String getLabel(final LibrarySection section) {
		// The lookup key is the prefix plus the enum constant name; for example, consoles gives
		// "librarySideMenu_consoles".
		return lookup.getString("librarySideMenu_" + section.name());
	}

	public void setMenuSection(final LibrarySection section) {
		
		// The old point is cleared first, so at most one point is marked current at a time.
		if (selectedPoint != null) {
			selectedPoint.setCurrent(false);
		}
		
		// The constructor fills the map for every section, so this finds a point for any non-null
		// section.
		selectedPoint = points.get(section);
		selectedPoint.setCurrent(true);
	}
	
	public void setWidget(final IsWidget widget) {
		mainContainer.clear();
		mainContainer.add(widget);
	}
	
	public void updateViewByUserRole(final Boolean isAdmin) {

		// isAdmin is a boxed Boolean, so a null value throws here when it is unboxed.
		if (!isAdmin) {
			SideMenuPoint consoleTab = points.get(LibrarySection.consoles);
			consoleTab.setVisible(false);
		}
		
		// The packages tab is hidden for every user, whatever the role.
		SideMenuPoint packageTab = points.get(LibrarySection.packages);
		packageTab.setVisible(false);
		
	}
}
