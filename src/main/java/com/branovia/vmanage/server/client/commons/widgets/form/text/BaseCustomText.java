/*
 * Provides a labelled text input for a form property that is built as a password box, a three-line
 * text area or a single-line box, then checks the entered text against the property's required
 * flag and the input type. Each value change calls validate. It either marks the parent container
 * element with the invalid CSS class and shows the error label, or clears both. Subclasses fill in
 * the label and text in setProperty, and validate reads the inherited property, so setProperty
 * must run before any value change or explicit check. Focus and blur toggle a highlight class on
 * the same parent element.
 */
package com.branovia.vmanage.server.client.commons.widgets.form.text;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.widgets.form.CustomPropertyComposite;
import com.branovia.vmanage.server.client.model.CCustomConfig.CVariableType;
import com.branovia.vmanage.server.client.model.commons.IsUiRepresented;
import com.branovia.vmanage.server.client.widgets.PasswordHandler;

public abstract class BaseCustomText<V extends IsUiRepresented> extends CustomPropertyComposite<V> {

	/**
	 * Marked as provided, so UiBinder uses the instance the constructor assigns; it must be set
	 * before createAndBindUi runs.
	 */
	@UiField(provided = true)
	protected TextBoxBase valueTextBox;

	@UiField
	protected Label nameLabel;

	@UiField
	protected Label errorLabel;

	/**
	 * Selects which pattern inputValidation applies; the two-argument constructor passes STRING,
	 * which gets no pattern check.
	 */
	private CVariableType inputType;

	private ManagerMessages managerMessages;

	private CommonCssResources css = CommonResources.INSTANCE.css();

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, BaseCustomText> {
	}

	public BaseCustomText(boolean isPassword, boolean isTextArea) {
		this(isPassword, isTextArea, CVariableType.STRING);
	}

	public BaseCustomText(boolean isPassword, boolean isTextArea, final CVariableType inputType) {
		managerMessages = GinInjector.INSTANCE.getMessages();
		this.inputType = inputType;

		// A password flag or a PASSWORD input type takes priority over isTextArea, so passing both
		// flags as true still gives a password box.
		if (isPassword || inputType.equals(CVariableType.PASSWORD)) {
			valueTextBox = new PasswordTextBox();
			PasswordHandler passwordHandler = new PasswordHandler();
			passwordHandler.addPasswordHandler(valueTextBox);
		}
		else {
			if (isTextArea) {
				TextArea textArea = new TextArea();
				textArea.setVisibleLines(3);
				textArea.setSize("100%", "100%");
				valueTextBox = textArea;
			}
			else {
				valueTextBox = new TextBox();
			}
		}

		valueTextBox.addValueChangeHandler(new ValueChangeHandler<String>() {
			@Override
			public void onValueChange(ValueChangeEvent<String> event) {
				validate();
			}

		});

		valueTextBox.addFocusHandler(new FocusHandler() {
			@Override
			public void onFocus(FocusEvent event) {
				valueTextBox.getElement().getParentElement()
						.addClassName("n_window_data_item_input_cont_in_settings_focus");
			}
		});

		valueTextBox.addBlurHandler(new BlurHandler() {
			@Override
			public void onBlur(BlurEvent event) {
				valueTextBox.getElement().getParentElement()
						.removeClassName("n_window_data_item_input_cont_in_settings_focus");
			}
		});

		// Runs last because valueTextBox is a provided field that must exist before binding, and
		// the handlers above are already attached to it by then.
		initWidget(uiBinder.createAndBindUi(this));
	}

	@Override
	public String getValue() {
		return valueTextBox.getText();
	}

	/**
	 * Returns false for an empty required field or a failed number or IP check on a filled field;
	 * the invalid marker and error label show the reason.
	 */
	@Override
	public boolean validate() {
		if (property.isRequired()) {
			if (Strings.isNullOrEmpty(valueTextBox.getText())) {
				markInvalid(managerMessages.emptyField());
				return false;
			}
			else {
				return inputValidation();
			}
		}
		else {
			// inputValidation is evaluated first, so it always runs and updates the markers; an
			// optional field also passes when its text is empty, whatever its type.
			return inputValidation() || Strings.isNullOrEmpty(valueTextBox.getText());
		}
	}

	/**
	 * STRING and any other type fall through and are marked valid; only NUMBER and IP_ADDRESS are
	 * checked against a regex.
	 */
	private boolean inputValidation() {
		if (inputType.equals(CVariableType.NUMBER)) {
			return validateNumber();
		}
		else if (inputType.equals(CVariableType.IP_ADDRESS)) {
			return validateIp();
		}

		markValid();
		return true;
	}

	protected void markInvalid(String error) {
		Element widget = valueTextBox.getElement().getParentElement();
		// Checks the class name string first so the invalid class is not added a second time when
		// validation fails repeatedly.
		if (!widget.getClassName().contains(css.textInputInvalid())) {
			widget.addClassName(css.textInputInvalid());
		}

		setError(error);
	}

	protected void markValid() {
		Element widget = valueTextBox.getElement().getParentElement();
		widget.removeClassName(css.textInputInvalid());

		clearError();
	}

	private boolean validateNumber() {
		// String.matches needs the whole text to match, so "123" passes while "12a" and "-5" fail,
		// and an empty string passes because * allows zero digits.
		return isValidateInput("[0-9]*", managerMessages.enterNumberValue());
	}

	private boolean validateIp() {
		return isValidateInput("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
						+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
						+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
						+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$",
				managerMessages.enterIpAddress());
	}

	private boolean isValidateInput(String pattern, String errorMessage) {
		String input = valueTextBox.getText();
		if (!input.matches(pattern)) {
			markInvalid(errorMessage);
			return false;
		}
		else {
			markValid();
			return true;
		}
	}

	private void setError(String error) {
		// An empty message leaves the label as it was instead of showing a blank error.
		if (!error.isEmpty()) {
			errorLabel.setText(error);
			errorLabel.setVisible(true);
		}
	}

	private void clearError() {
		errorLabel.setText("");
		errorLabel.setVisible(false);
	}

}
