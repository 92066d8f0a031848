/*
 * Composite widget whose two password boxes come from its UiBinder template. The getters and
 * setters read and write the boxes' text directly, so the widget keeps no copy of the values. It
 * does not compare the password with its confirmation.
 */
package com.branovia.vmanage.server.client.modules.settings.accounts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.Widget;

/**
 * Widget of password authentication: the password and its confirmation.
 */
public class PasswordAuth extends Composite {

    /**
     * Created once for the whole class; each instance is bound separately in the constructor.
     */
    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField
    PasswordTextBox password;
    @UiField
    PasswordTextBox confirmPassword;

    interface MyUiBinder extends UiBinder<Widget, PasswordAuth> {
    }

    public PasswordAuth() {
        // Fills the @UiField boxes from the template; initWidget must run here, before the widget
        // is attached or used.
        initWidget(uiBinder.createAndBindUi(this));
    }

    public String getPassword() {
        return password.getText();
    }

    public void setPassword(String password) {
        this.password.setText(password);
    }

    public String getConfirmPassword() {
        return confirmPassword.getText();
    }

    public void setConfirmPassword(String confirmPassword) {
        this.confirmPassword.setText(confirmPassword);
    }
}
