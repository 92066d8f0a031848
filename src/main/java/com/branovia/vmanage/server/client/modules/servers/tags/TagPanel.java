/*
 * Provides a text box with an OK button for entering a tag name; OK or Enter passes the trimmed
 * name to the handler, with blank input passed as null.
 */
package com.branovia.vmanage.server.client.modules.servers.tags;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

public class TagPanel extends Composite {
	interface MyUiBinder extends UiBinder<Widget, TagPanel> {
	}

	private static final int ENTER_KEY = 13;

	public interface Handler {
        void onOk(String tag);
    }
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	private Handler handler;
	
	@UiField TextBox name;

	@UiHandler("okButton")
    protected void onAddButtonClick(ClickEvent event) {
		doOnOK();
    }
	
	private void doOnOK() {
		if (handler != null) {
    		// Trims first, so a name made only of spaces reaches the handler as null.
    		handler.onOk(Strings.emptyToNull(name.getText().trim()));
    	}
	}
	
	public TagPanel() {
		initWidget(uiBinder.createAndBindUi(this));
	}
	
	/**
	 * Each call adds another key handler, so calling it twice makes Enter call onOk twice; key
	 * code 13 is Enter.
	 */
	public void initTextField() {
		name.setFocus(true);
		name.addKeyPressHandler(new KeyPressHandler() {
			@Override
			public void onKeyPress(KeyPressEvent event) {
				if (event.getCharCode() == ENTER_KEY) {
					doOnOK();
				}
			}});
		
	}
    
	/**
	 * Pre-fills the box; the value is trimmed only when OK fires.
	 */
	public TagPanel(String tagName) {
		this();
    	name.setText(tagName);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
