/*
 * Contract for form fields that get, set and check a typed value.
 */
package com.branovia.vmanage.server.client.commons.widgets.form;

import com.branovia.vmanage.server.client.model.commons.IsUiRepresented;

public interface FormField<T> extends IsUiRepresented{
	 T getValue();
	 void setValue(T value);
	 boolean isValid();
}
