/*
 * Makes a menu entry that shows an arbitrary widget in a popup beside it on hover, instead of
 * opening a real submenu. The entry gets an empty MenuBar as its submenu, and the parent menu
 * attaches and detaches that bar as the entry opens and closes; those attach events show and hide
 * the popup. Mouse-over and mouse-out handlers on the parent menu keep a flag saying whether the
 * pointer is over the parent. When the submenu detaches, the popup is hidden only if that flag is
 * set, and it is hidden in every case when the parent menu itself is detached.
 */
package com.branovia.vmanage.server.client.modules.servers.account;

import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonResources;

public class AssignAccountMenuItem extends MenuItem {
    private boolean mouseOverParrentMenu = false;

	public AssignAccountMenuItem(MenuBar parrentMenu, String name, Widget widget) {
		// The empty MenuBar is created here so the private constructor can keep a final reference
		// to it for the handlers below.
		this(parrentMenu, name, widget, new MenuBar());
	}

	private AssignAccountMenuItem(MenuBar parrentMenu, String name, final Widget widget, final MenuBar fakeSubmenu) {
		super(name, fakeSubmenu);

		// With auto-hide off, clicks outside do not close the popup; only the handlers below hide
		// it.
		final PopupPanel panel = new PopupPanel(false);
		panel.addStyleName(CommonResources.INSTANCE.css().standardPopup());

		fakeSubmenu.addAttachHandler(new AttachEvent.Handler() {
			@Override
			public void onAttachOrDetach(AttachEvent event) {
				// The isAttached check stops a repeated attach from re-showing or moving a popup
				// that is already visible. The popup is placed 10 pixels right of the entry's
				// right edge, level with its top.
				if (event.isAttached() && !panel.isAttached()) {
					panel.setWidget(widget);
					panel.setPopupPosition(getAbsoluteLeft() + getOffsetWidth() + 10, getAbsoluteTop());
					panel.show();
				} else if (!event.isAttached() && mouseOverParrentMenu) {
					panel.hide();
				}
			}
		});

		// The MenuBar must sink mouse events, or the handlers added through addHandler would not
		// receive them.
		parrentMenu.sinkEvents(Event.MOUSEEVENTS);
		parrentMenu.addHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                mouseOverParrentMenu = true;
                // A hover on the parent while this entry's submenu is closed means another item is
                // active, so a leftover popup is closed.
                if (!fakeSubmenu.isAttached() && panel.isAttached()) panel.hide();
            }
        }, MouseOverEvent.getType());
		parrentMenu.addHandler(new MouseOutHandler() {
            @Override
            public void onMouseOut(MouseOutEvent event) {
                mouseOverParrentMenu = false;
            }
        }, MouseOutEvent.getType());
        parrentMenu.addAttachHandler(new AttachEvent.Handler() {
            @Override
            public void onAttachOrDetach(AttachEvent event) {
                if (!event.isAttached()) panel.hide();
            }
        });
	}
}
