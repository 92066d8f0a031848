/*
 * Inline editor for renaming a smart group: a text box prefilled with the current name, a cancel
 * image and a set button. Nothing happens on click until setHandler is called; it then forwards
 * cancel clicks to onCancel and set clicks to onRename with the box's current text.
 */
package com.branovia.vmanage.server.client.modules.servers.smartgroups;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

public class SmartGroupRename extends Composite {

    interface MyUiBinder extends UiBinder<Widget, SmartGroupRename> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField
    TextBox name;

    @UiField
    Image cancel;

    @UiField
    Button set;

    public SmartGroupRename(String name) {
	initWidget(uiBinder.createAndBindUi(this));

	this.name.setText(name);
    }

    /**
     * Each call adds new click handlers without removing older ones, so calling it twice fires
     * both handlers on each click.
     */
    public void setHandler(final RenameHandler rh) {
	cancel.addClickHandler(new ClickHandler() {
	    @Override
	    public void onClick(ClickEvent event) {
		rh.onCancel();
	    }
	});

	set.addClickHandler(new ClickHandler() {
	    @Override
	    public void onClick(ClickEvent event) {
		// The text is passed as typed, possibly empty or unchanged; any checks are left to the
		// handler.
		rh.onRename(name.getText());
	    }
	});
    }

    public interface RenameHandler {
	public void onCancel();

	public void onRename(String name);

    }
}
