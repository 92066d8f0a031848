/*
 * Shows one active filter as a name label and a value label, built from a UiBinder template.
 */
package com.branovia.vmanage.server.client.modules.servers.smartgroups;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;

public class FilterRow extends Composite {

    interface MyUiBinder extends UiBinder<Widget, FilterRow> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    @UiField
    InlineLabel filterName;

    @UiField
    InlineLabel filterValue;

    public FilterRow(String name, String values) {
	// The labels only exist after binding, so their text is set afterwards.
	initWidget(uiBinder.createAndBindUi(this));

	filterName.setText(name);
	filterValue.setText(values);

    }

}
