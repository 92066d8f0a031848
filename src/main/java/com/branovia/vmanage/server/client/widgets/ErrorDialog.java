/*
 * Builds error popups in three layouts: a plain message box, a message with an expandable details
 * area, and a restyled server-exception view made by a static factory. Each layout wraps a content
 * widget whose close button hides the dialog. The one-argument and Throwable constructors default
 * the title to the localized error caption.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

public class ErrorDialog extends TitledPopupPanel implements ProvidesResize {

    private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    public ErrorDialog(String message) {
        this(messages.baseError(), message, null);
    }
    
    /**
     * Specially formatted error dialog for server exceptions.
     */
    public static ErrorDialog makeServerSideExceptionError(String title, String shortDescription, String longDescription) {
        // Uses the private no-argument constructor, so no title reaches the parent; the exception
        // content shows its own title instead.
        final ErrorDialog ed = new ErrorDialog ();
        ExceptionDialogContent cnt = new ExceptionDialogContent ();
        cnt.setContent(title, shortDescription, longDescription);
        
        cnt.addCloseHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                ed.hide(true);
            }
        });
        CommonCssResources css = CommonResources.INSTANCE.css();
        // Drops the standard popup class and GWT's default popup class, then adds a z-index class
        // and the clean popup style before the content is attached.
        ed.removeStyleName(css.standardPopup());
        ed.removeStyleName("gwt-PopupPanel");
        ed.addStyleName("zindex1000");
        ed.addStyleName(css.cleanPopup());
        ed.add(cnt);
        return ed;
    }

    private ErrorDialog() {
        /**
         * It shouldn't be public.
         */
    }
        
    /**
     * The Void parameter only tells this constructor apart from the (message, details) one;
     * callers pass null.
     */
    public ErrorDialog(String title, String message, Void spearator) {
        super(title);

        MessageDialogContent cnt = new MessageDialogContent();
        cnt.setMessage(message);
        
        cnt.addCloseHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                hide(true);
            }
        });

        
        add(cnt);
    }
    
    /**
     * Wraps ErrorWithDetailsDialogContent, so the details text appears only after its Details
     * button is pressed.
     */
    public ErrorDialog(String message, String details) {
        super(messages.baseError());
        
        ErrorWithDetailsDialogContent cnt = new ErrorWithDetailsDialogContent();
        cnt.setErrorInfo(message, details);
        
        cnt.addCloseHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                hide(true);
            }
        });

        
        add(cnt);
    }
    
    public ErrorDialog(Throwable caught) {
        this(toMessage(caught));
    }
    
    /**
     * Uses only the throwable's message; the stack trace and the cause are not shown.
     */
    private static String toMessage(Throwable caught) {
        return caught.getMessage();
    }
    
}
