/*
 * Lays out an error message with Close and Details buttons. The details text is held back until
 * Details is first pressed, when a read-only text area holding it is appended below the message.
 * The owner calls setErrorInfo and attaches its own close action.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class ErrorWithDetailsDialogContent extends Composite {

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    interface MyUiBinder extends UiBinder<Widget, ErrorWithDetailsDialogContent> {
    }

    @UiField
    VerticalPanel centerPanel;
    
    @UiField
    Button closeButton;

    @UiField
    Button detailsButton;
    
    /**
     * Read only when the text area is first built, so the value from the most recent setErrorInfo
     * call is the one shown.
     */
    private String details;
    private TextArea detailsTextArea;
    

    public ErrorWithDetailsDialogContent() {
        initWidget(uiBinder.createAndBindUi(this));
    }

    /**
     * Each call appends another message block and registers another click handler, so calling it
     * twice shows both messages.
     */
    public void setErrorInfo(String message, String details) {
        HTML messageHTML = new HTML ();
        messageHTML.setHTML(message);
        centerPanel.add(messageHTML);
        
        this.details = details;
        
        detailsButton.addClickHandler(new ClickHandler() {
            
            @Override
            public void onClick(ClickEvent event) {
                // Builds the text area only once; later clicks leave it in place, so the button
                // never hides it again.
                if (detailsTextArea == null) {
                    detailsTextArea = new TextArea ();
                    detailsTextArea.setText(ErrorWithDetailsDialogContent.this.details);
                    detailsTextArea.setVisibleLines(7);
                    detailsTextArea.setSize("390px", "150px");
                    detailsTextArea.setReadOnly(true);
                    detailsTextArea.addStyleName("error_details_area");
                    centerPanel.add(detailsTextArea);
                }
                
            }
        });
        
    }

    public void addCloseHandler(ClickHandler handler) {
        closeButton.addClickHandler(handler);
    }
    
}
