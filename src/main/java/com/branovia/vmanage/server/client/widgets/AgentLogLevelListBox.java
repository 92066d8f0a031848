/*
 * Wraps a list box for picking one AgentLogLevel, which callers read and set as the enum
 * constant's name string. Every constant is offered, shown with only its first letter capitalised,
 * and ERROR is selected until another value is set. After setWrapper supplies an outer element,
 * focusing the list box adds a highlight class to that element and blurring removes it; until then
 * focus and blur change nothing.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiFactory;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.AgentLogLevel;

import java.io.IOException;
import java.util.Arrays;

public class AgentLogLevelListBox extends Composite {

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	@UiField
	FocusableValueListBox<AgentLogLevel> logLevel;
	private static final AgentLogLevel DEFAULT_LOG_LEVEL = AgentLogLevel.ERROR;

	/**
	 * UiBinder calls this factory to build logLevel, so the default value and the full set of
	 * choices are in place as soon as binding finishes.
	 */
	@UiFactory
	protected FocusableValueListBox<AgentLogLevel> createValueListBox() {
		FocusableValueListBox<AgentLogLevel> valueListBox = new FocusableValueListBox<AgentLogLevel>(new Renderer<AgentLogLevel>() {

			@Override
			public String render(AgentLogLevel object) {
				if (object != null) {
					return getRepresentation(object);
				} else {
					return "";
				}
			}

			@Override
			public void render(AgentLogLevel object, Appendable appendable) throws IOException {
				String s = this.render(object);
				appendable.append(s);
			}
		});
		valueListBox.setValue(DEFAULT_LOG_LEVEL);
		valueListBox.setAcceptableValues(Arrays.asList(AgentLogLevel.values()));
		return valueListBox;
	}

	private Element wrapper;
	private String focusStyle;

	public AgentLogLevelListBox() {
		initWidget(uiBinder.createAndBindUi(this));
		focusStyle = "n_window_data_item_input_cont_in_settings_focus";
		logLevel.addDomHandler(new FocusHandler() {

			@Override
			public void onFocus(FocusEvent event) {
				if (null != wrapper) {
					wrapper.addClassName(focusStyle);
				}
			}
		}, FocusEvent.getType());
		logLevel.addDomHandler(new BlurHandler() {

			@Override
			public void onBlur(BlurEvent event) {
				if (null != wrapper) {
					wrapper.removeClassName(focusStyle);
				}
			}
		}, BlurEvent.getType());
	}

	public String getAgentLogLevelString() {
		return logLevel.getValue().name();
	}

	/**
	 * The name must match a constant exactly, case included; an unknown name makes valueOf throw
	 * IllegalArgumentException and a null name throws NullPointerException, and both select ERROR.
	 */
	public void setAgentLogLevel(String value) {
		try {
			logLevel.setValue(AgentLogLevel.valueOf(AgentLogLevel.class, value));
		} catch (IllegalArgumentException | NullPointerException ex) {
			logLevel.setValue(DEFAULT_LOG_LEVEL);
		}

	}

	public void setWrapper(Element wrapper) {
		this.wrapper = wrapper;
	}

	/**
	 * Sets the DOM disabled property on the list box element directly, as the inverse of enabled.
	 */
	public void setEnabled(boolean enabled) {
		Element element = logLevel.getElement();
		element.setPropertyBoolean("disabled", !enabled);
	}


	private String getRepresentation(AgentLogLevel object) {
		if (Strings.isNullOrEmpty(object.name())) {
			return "";
		}
		// Example: ERROR becomes "E" plus "rror", giving "Error".
		return object.name().substring(0, 1).toUpperCase() + object.name().substring(1).toLowerCase();
	}


	interface MyUiBinder extends UiBinder<Widget, AgentLogLevelListBox> {
	}

}
