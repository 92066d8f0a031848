/*
 * Binds a CProperty to the text input from BaseCustomText, filling in the label, value, tooltip
 * and read-only state from it; the two-argument base constructor fixes the input type at STRING.
 */
package com.branovia.vmanage.server.client.commons.widgets.form.text;

import com.google.common.base.Strings;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.model.commons.CProperty;

public class CustomTextProperty extends BaseCustomText<CProperty> {

	public CustomTextProperty(boolean isPassword, boolean isTextArea) {
		super(isPassword, isTextArea);
	}

	@Override
	public void setProperty(String key, CProperty property, boolean readOnly) {
		super.setProperty(key, property, readOnly);
		nameLabel.setText(property.getLabel());
		valueTextBox.setText(property.getValue());

		// A null or empty description leaves any existing tooltip in place.
		if (!Strings.isNullOrEmpty(property.getDescription())) {
			valueTextBox.setTitle(property.getDescription());
		}

		// Only switches read-only on; a false flag does not undo an earlier true.
		if (readOnly) {
			InputUtils.setReadOnly(true, valueTextBox);
		}
	}

	@Override
	public boolean belongsToOsType(VariableOsType osType) {
		return property != null && property.belongsToOsType(osType);
	}
}
