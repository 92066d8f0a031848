/*
 * Makes a prefilled password field clear itself on the first typed character and select its whole
 * content on focus.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.ui.TextBoxBase;

public class PasswordHandler {
    
    /**
     * One flag for every field passed to this instance, so only the first keypress among them
     * clears a field.
     */
    private boolean isPasswordEdited = false;

    public void addPasswordHandler(final TextBoxBase password) {
        password.addKeyPressHandler(new KeyPressHandler() {

            public void onKeyPress(KeyPressEvent event) {
                char keyPress = event.getCharCode();
                // A zero char code is skipped, so only a key producing a character clears the box,
                // and only once; later keys type normally.
                if (keyPress != 0 && !isPasswordEdited) {
                    password.setText("");
                    isPasswordEdited = true;
                }
            }
        });
        password.addFocusHandler(new FocusHandler() {
            @Override
            public void onFocus(FocusEvent event) {
                password.getElement().getParentElement().addClassName("n_window_data_item_input_cont_in_settings_focus");
                password.selectAll();
            }
        });
    }
    
}
