/*
 * Shows a titled yes/no popup in which both buttons close it. An optional Handler, which may be
 * set after construction, is told which button was clicked before the popup hides. The shorter
 * constructors fill in a localized warning title and localized OK and Cancel labels.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.ProvidesResize;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

public class DecisionDialog extends TitledPopupPanel implements ProvidesResize {

    private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    public static interface Handler {

        void onYes();

        void onNo();
        
    }

    /**
     * May stay null. The button handlers read this field at click time, so a handler set after
     * construction still applies, and without one the buttons only close the dialog.
     */
    private Handler handler;
    private DecisionDialogContent dialogContent = new DecisionDialogContent();

    public DecisionDialog(String message) {
        this(messages.baseWarning(), message);
    }

    public DecisionDialog(String title, String message) {
        this(title, message, messages.baseOkButton(), messages.baseCancelButton());
    }

    public DecisionDialog(String title, String message, String yesLabel, String noLabel) {
        super(title);

        dialogContent.setMessage(message);

        dialogContent.initOkButton(yesLabel, new ClickHandler() {
            
            @Override
            public void onClick(ClickEvent event) {
                if (handler != null) {
                    handler.onYes();
                }
                // Runs after the callback, so the handler is called while the dialog is still
                // showing; true is passed to PopupPanel as the autoClosed flag seen by its close
                // handlers.
                hide(true);
            }
        });
        
        dialogContent.initCancelButton(noLabel, new ClickHandler() {
            
            @Override
            public void onClick(ClickEvent event) {
                if (handler != null) {
                    handler.onNo();
                }
                hide(true);
            }
        });

        
        add(dialogContent);
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public DecisionDialog setDecisionHandler (Handler aHandler) {
        this.handler = aHandler;        
        return this;
    }

  
}
