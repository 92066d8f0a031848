/*
 * Binds a CVariable to the typed text input from BaseCustomText, using its title as both the label
 * and the tooltip and its default value as the starting text. The input type passed in selects the
 * base class's validation pattern.
 */
package com.branovia.vmanage.server.client.commons.widgets.form.text;

import com.google.common.base.Strings;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.model.CCustomConfig.CVariableType;
import com.branovia.vmanage.server.client.model.commons.CVariable;

public class CustomTextVariable extends BaseCustomText<CVariable> {

	public CustomTextVariable(boolean isPassword, boolean isTextArea, CVariableType inputType) {
		super(isPassword, isTextArea, inputType);
	}

	@Override
	public void setProperty(String key, CVariable variable, boolean readOnly) {
		super.setProperty(key, variable, readOnly);
		super.setProperty(key, variable, readOnly);
		nameLabel.setText(variable.getTitle());
		valueTextBox.setText(variable.getDefaultValue());

		// An empty or null title leaves any existing tooltip in place.
		if (!Strings.isNullOrEmpty(variable.getTitle())) {
			valueTextBox.setTitle(variable.getTitle());
		}

		if (readOnly) {
			InputUtils.setReadOnly(true, valueTextBox);
		}
	}

	/**
	 * Matches only when a variable is set and its OS type list is present and contains osType; a
	 * null list counts as no match.
	 */
	@Override
	public boolean belongsToOsType(VariableOsType osType) {
		return property != null &&
				property.getOsTypes() != null &&
				property.getOsTypes().contains(osType);
	}
}
