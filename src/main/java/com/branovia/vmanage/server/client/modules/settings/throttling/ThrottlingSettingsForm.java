/*
 * Popup form for editing the three throttling values as text. Save first checks that each box
 * holds an integer within a range, and a box that fails gets the invalid-input style on its parent
 * element; only then are the raw strings passed to the Handler. Cancel just notifies the Handler.
 * configure must be called to load the values and to link each box to its wrapper element.
 */
package com.branovia.vmanage.server.client.modules.settings.throttling;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.widgets.popup.HasWrapperTextBox;

public class ThrottlingSettingsForm extends Composite {

	interface MyUiBinder extends UiBinder<Widget, ThrottlingSettingsForm> {}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	public interface Handler {

		void save(String engageTotalCpuMachinePrecentageValue, String engageTotalCpuMachinePriodValue, String disengageTotalCpuMachinePriodValue);

		void cancel();
	}

	/**
	 * Null until setHandler is called, and both buttons do nothing while it is null.
	 */
	private Handler handler;

	@UiField HasWrapperTextBox cpuUtilizBelowValueBox;
	@UiField HasWrapperTextBox cpuUtilizPeriodValueBox;
	@UiField HasWrapperTextBox cpuDisengageTotalPeriodValueBox;

	@UiField Element cpuUtilizBelowValueBoxWrapper;
	@UiField Element cpuUtilizPeriodValueBoxWrapper;
	@UiField Element cpuDisengageTotalPeriodValueBoxWrapper;

	@UiField protected Anchor saveButton;
	@UiField protected Anchor cancelButton;

	@UiHandler("saveButton")
	protected void handleSaveClick(final ClickEvent event) {
		if (null != handler && isEnteredDataValid()) {
			handler.save(cpuUtilizBelowValueBox.getValue(), cpuUtilizPeriodValueBox.getValue(), cpuDisengageTotalPeriodValueBox.getValue());
		}
	}

	@UiHandler("cancelButton")
	protected void handleCancelClick(final ClickEvent event) {
		if (null != handler) {
			handler.cancel();
		}
	}

	public ThrottlingSettingsForm() {
		initWidget(uiBinder.createAndBindUi(this));
	}

	public void configure(final String engageTotalCpuMachinePrecentageValue, final String engageTotalCpuMachinePriodValue, final String disengageTotalCpuMachinePriodValue) {
		cpuUtilizBelowValueBox.setValue(engageTotalCpuMachinePrecentageValue);
		cpuUtilizPeriodValueBox.setValue(engageTotalCpuMachinePriodValue);
		cpuDisengageTotalPeriodValueBox.setValue(disengageTotalCpuMachinePriodValue);
		// Each text box is linked to its wrapper element from the template here, not in the
		// constructor.
		cpuUtilizBelowValueBox.setWrapper(cpuUtilizBelowValueBoxWrapper);
		cpuUtilizPeriodValueBox.setWrapper(cpuUtilizPeriodValueBoxWrapper);
		cpuDisengageTotalPeriodValueBox.setWrapper(cpuDisengageTotalPeriodValueBoxWrapper);
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	private boolean isEnteredDataValid() {
		boolean result = true;
		// Using &= keeps every box evaluated, so all invalid fields are marked in one pass instead
		// of stopping at the first failure. The percentage accepts 0 to 101 inclusive, and both
		// periods accept 0 to 360 inclusive.
		result &= isIntegerValid(cpuUtilizBelowValueBox, 0, 101);
		result &= isIntegerValid(cpuUtilizPeriodValueBox, 0, 360);
		result &= isIntegerValid(cpuDisengageTotalPeriodValueBox, 0, 360);
		return result;
	}

	/**
	 * A null bound skips that side of the range check.
	 */
	private boolean isIntegerValid(final TextBox box, final Integer low, final Integer high) {
		boolean result = true;
		try {
			// Non-numeric or empty text, such as "abc" or "", throws NumberFormatException and
			// counts as invalid; for a period, "360" passes and "361" fails.
			final Integer value = Integer.valueOf(box.getText());
			if (low != null) {
				result &= value >= low;
			}
			if (high != null) {
				result &= value <= high;
			}
		} catch (final NumberFormatException e) {
			result = false;
		}

		// The style goes on the input's parent element, not on the input itself.
		final Element widget = box.getElement().getParentElement();

		final CommonCssResources css = CommonResources.INSTANCE.css();

		if (!result) {

			// The contains check keeps the class from being added twice on repeated failed saves.
			if (!widget.getClassName().contains(css.textInputInvalid())) {
				widget.addClassName(css.textInputInvalid());
			}

		} else {
			// A valid value clears any mark left by an earlier failed attempt.
			widget.removeClassName(css.textInputInvalid());

		}

		return result;

	}
}
