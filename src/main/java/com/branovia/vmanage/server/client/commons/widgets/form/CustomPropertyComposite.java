/*
 * Base for composites that edit one named custom property: setProperty stores the key and
 * property, and subclasses supply the string value, OS-type filtering and validation.
 */
package com.branovia.vmanage.server.client.commons.widgets.form;

import com.google.gwt.user.client.ui.Composite;
import com.branovia.model.shared.VariableOsType;
import com.branovia.vmanage.server.client.model.commons.IsUiRepresented;

public abstract class CustomPropertyComposite<V extends IsUiRepresented> extends Composite {
	protected String key;
	protected V property;
	
	public String getKey() {
		return key;
	}
	
	public void setProperty(String key, V property, boolean readOnly) {
		this.key = key;
		this.property = property;
	}
	
	public abstract String getValue();
	public abstract boolean belongsToOsType(VariableOsType osType);
	public abstract boolean validate();
}
