/*
 * Shows one saved smart group filter as a name label and a value label, built from a UiBinder
 * template.
 */
package com.branovia.vmanage.server.client.modules.servers.smartgroups;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;

public class SmartGroupFilterRow extends Composite {

    interface MyUiBinder extends UiBinder<Widget, SmartGroupFilterRow> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField
    InlineLabel filterName;

    @UiField
    InlineLabel filterValue;

    public SmartGroupFilterRow(String name, String values) {
	// The labels are bound by the template, so text can only be set after binding.
	initWidget(uiBinder.createAndBindUi(this));

	filterName.setText(name);
	filterValue.setText(values);

    }
}
