/*
 * Shows one custom property as a labelled checkbox and maps its state to two caller-given strings.
 * setProperty sets the label and ticks the box when the property's value equals the checked
 * string, and getValue turns the box state back into the checked or unchecked string.
 */
package com.branovia.vmanage.server.client.commons.widgets.form.checkbox;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.client.commons.widgets.form.CustomPropertyComposite;
import com.branovia.vmanage.server.client.model.commons.CProperty;

public class CustomCheckboxProperty extends CustomPropertyComposite<CProperty> {
	interface Binder extends UiBinder<Widget, CustomCheckboxProperty> {
	}

	private static final Binder binder = GWT.create(Binder.class);

	@UiField
	CheckBox checkbox;

	@UiField
	Label nameLabel;
	
	private String checked;
	private String unchecked;

	public CustomCheckboxProperty(String checked, String unchecked) {
		this.checked = checked;
		this.unchecked = unchecked;
		initWidget(binder.createAndBindUi(this));
	}

	@Override
	public void setProperty(String key, CProperty property, boolean readOnly) {
		super.setProperty(key, property, readOnly);
		nameLabel.setText(property.getLabel());
		// The comparison is exact and case-sensitive: with checked "yes", a value of "YES" or null
		// leaves the box unticked.
		if (checked.equals(property.getValue())) {
			checkbox.setValue(true);
		} else {
			checkbox.setValue(false);
		}
		// A false readOnly leaves the enabled state as it was.
		if (readOnly) {
			checkbox.setEnabled(false);
		}
	}

	@Override
	public boolean belongsToOsType(VariableOsType osType) {
		// Before setProperty runs the property is null, so this reports false.
		return property != null && property.belongsToOsType(osType);
	}

	@Override
	public String getValue() {
		if (checkbox.getValue()) {
			return checked;
		}
		return unchecked;
	}

	@Override
	public boolean validate() {
		return true;
	}
}
