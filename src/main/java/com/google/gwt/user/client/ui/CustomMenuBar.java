package com.google.gwt.user.client.ui;

/**
 * This class provides a reusable menu bar widget that supports submenus and command execution upon menu item selection.
 * In addition, allows the user to bind a handler that will be notified when a menu bar item is selected and it's the menu close event
 */
public class CustomMenuBar extends MenuBar {
    private Handler handler;

    /**
     * Instantiates the custom menubar
     * @param vertical Set true to be rendered as a vertical menu bar
     * @param handler The handler that will be notified when a menu bar item is selected and it's the menu close event
     */
    public CustomMenuBar(boolean vertical, Handler handler) {
        // Only the orientation goes to the parent; the handler is optional and may be null.
        super(vertical);
        this.handler = handler;
    }

    /**
     * This overrides a package-private method, which only works because this class is declared in
     * MenuBar's own package.
     */
    @Override
    void doItemAction(MenuItem item, boolean fireCommand, boolean focus) {
        super.doItemAction(item, fireCommand, focus);

        // Runs after the parent has handled the item. The handler fires only when a command was
        // requested and the item is enabled with a command, so disabled or submenu-only items
        // never close.
        if (fireCommand && isItemValid(item) && (handler != null)) {
            handler.onClose();
        }
    }

    /**
     * Returns true only when the menu item is enabled and has a
     * {@link ScheduledCommand}
     * @param item The menu item to be tested
     * @return Returns true only when the menu item is enabled and has a
     * {@link ScheduledCommand}
     */
    private boolean isItemValid(MenuItem item) {
        return  item.isEnabled() && (item.getScheduledCommand() != null);
    }

    /**
     * This interface defines the method that all custom menubars handlers need to implement.
     */
    public static interface Handler {
        void onClose();
    }
}
