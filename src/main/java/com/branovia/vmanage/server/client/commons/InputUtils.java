/*
 * Validates text inputs and marks invalid ones with a CSS class, placed either on the widget
 * itself or on its parent element, and returns the result so callers can combine checks. Suffixes
 * for memory and percent values come from localized messages, and passwords are shown masked.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.TextBoxBase;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;

/*
 * Some redundancy for Validation & Converter
 *  
 */
public class InputUtils {

	/**
	 * Taken from the injector when this class is first initialized.
	 */
	private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	/**
	 * Each box gets the grayed_text class while read-only and loses it otherwise.
	 */
	public static void setReadOnly(boolean readonly, TextBoxBase ... tb){
		for (TextBoxBase currentTB : tb) {
			currentTB.setReadOnly(readonly);
			if(readonly) {
				currentTB.addStyleName("grayed_text");
			}else{
				currentTB.removeStyleName("grayed_text");
			}
		}
	}
	
	public static void setElementFiledStyle(final Element element, boolean isValid) {
		setElementWrapperStyle(element, isValid, CommonResources.INSTANCE.css().textInputInvalid());
	}
	
	public static void setFiledWrapperStyle(final FocusWidget box, boolean isValid) {
		setFiledWrapperStyle(box, isValid, CommonResources.INSTANCE.css().textInputInvalid());
	}
	
	public static void setFieldStyle(final TextBox box, boolean isValid) {
		setFiledStyle(box, isValid, CommonResources.INSTANCE.css().textInputInvalid());
	}
	
	public static void setListBoxStyle(final ValueListBox<?> box, boolean isValid) {
		setFiledStyle(box, isValid, "v_invalid_data_listbox");
	}
	
	/**
	 * Checks the class string before adding, so repeated invalid calls do not stack the class;
	 * valid input removes it.
	 */
	private static void setElementWrapperStyle(final Element element, boolean isValid, String invalidStyle) {
		if(!isValid) {
			if(!element.getClassName().contains(invalidStyle)) {
				element.addClassName(invalidStyle);
			}
		}else{
			element.removeClassName(invalidStyle);
		}
	}
	
	/**
	 * Styles the parent element rather than the widget, so the box must already have a parent
	 * element.
	 */
	private static void setFiledWrapperStyle(final Widget box, boolean isValid, String invalidStyle) {
			Element widget = box.getElement().getParentElement();
			if(!isValid) {
				if(!widget.getClassName().contains(invalidStyle)) {
					widget.addClassName(invalidStyle);
				}
			}else{
				widget.removeClassName(invalidStyle);
			}
	}
	
	private static void setFiledStyle(final Widget box, boolean isValid, String invalidStyle) {
		if(!isValid) {
			if(!box.getStyleName().contains(invalidStyle)) {
				box.addStyleName(invalidStyle);
			}
		}else{
			box.removeStyleName(invalidStyle);
		}
	}

	
	/**
	 * There is no trim here, so whitespace-only text counts as filled, unlike isFilledBox.
	 */
	public static boolean validateEmptyness(TextBox textBox) {
		boolean isValid = !Strings.isNullOrEmpty(textBox.getText());
		setFieldStyle(textBox, isValid);
		return isValid;
	}
	

	/**
	 * Bounds are inclusive, and a null bound is not checked; with low 1 and high 10, "11" passes
	 * the low check and then fails the high check. Text that is empty, untrimmed, non-numeric or
	 * beyond int range fails to parse and is invalid.
	 */
	public static boolean isIntegerValid(TextBox box, Integer low, Integer high){
		boolean result = true;
		try{
			int value = Integer.parseInt(box.getText());
			if (low!= null){
				result = (value >= low);
			}
			if (high!= null){
				result &= (value <= high);
			}
			
		} catch (NumberFormatException e) {
			result = false;
		}
		setFiledWrapperStyle(box, result);
		return result;
	}
	
	public static boolean isMemoryValid(TextBox box) {
		boolean result;
		try {
			// Any trailing localized MB suffix is stripped first; the value must then be at least
			// 1.
			int value = Integer.parseInt(removeMb(box.getText()));
			result =  value >= 1;
		} catch (NumberFormatException e) {
			result = false;
		}
		setFiledWrapperStyle(box, result);
		return result;
	}
	
	/**
	 * Trims before parsing and requires a positive value, but sets no style on the box.
	 */
	public static boolean isMonitoringValid(TextBox box) {
		boolean result;
		try {
			
			int value = Integer.parseInt(box.getText().trim());
			result = value > 0;
		} catch (NumberFormatException e) {
			result = false;
		}
		return result;
	}
	
	public static boolean isPercentsValid(TextBox box) {
		boolean result;
		try {
			// Valid values run from 1 to 100 inclusive, after the percent suffix is removed.
			int value = Integer.parseInt(removePercents(box.getText()));
			result = (value >= 1 && value <= 100);
		} catch (NumberFormatException e) {
			result = false;
		}
		setFiledWrapperStyle(box, result);
		return result;
	}
	
	/**
	 * Trims, drops a trailing suffix equal to messages.baseMB, then trims again; any other text is
	 * returned trimmed.
	 */
	public static String removeMb(String text) {
		text = text.trim();
		final String mb = messages.baseMB();
		if(text.endsWith(mb)) {
			return text.substring(0, text.length() - mb.length()).trim();
		}
		return text;
	}
	
	public static String removePercents(String text) {
		text = text.trim();
		final String precent = messages.basePercent();
		if(text.endsWith(precent)) {
			return text.substring(0, text.length() - precent.length());
		}
		return text;
	}

	public static boolean isFilledBox(TextBox box) {
		final boolean result = !Strings.isNullOrEmpty(box.getText().trim());
		InputUtils.setFieldStyle(box, result);				
		return result;
	}
	
	/**
	 * Null or empty input gives an empty string; anything else gives ten asterisks, whatever the
	 * real length.
	 */
	public static String getPasswordStirng(String password) {
		String emptyPassword = "";
		return password == null || password.length() == 0 ? emptyPassword : Strings.repeat("*", 10);
	}

}
