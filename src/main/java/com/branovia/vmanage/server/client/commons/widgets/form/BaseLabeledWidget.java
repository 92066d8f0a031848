/*
 * Wraps one input widget with a name label from a UiBinder template and marks it invalid by style.
 * Subclasses call addWidget to place the input, after which setValid and clearInvalid toggle the
 * invalid style on that widget; the required flag is fixed at construction.
 */
package com.branovia.vmanage.server.client.commons.widgets.form;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;

public abstract  class BaseLabeledWidget <T> extends Composite implements FormField<T>{
	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	interface MyUiBinder extends UiBinder<Widget, BaseLabeledWidget> {
	}
	
	@UiField
	protected FlowPanel container; 
	
	@UiField
	protected Label nameLabel;
	
	private boolean isRequired;
	private Widget widget;
	
	private CommonCssResources css = CommonResources.INSTANCE.css();
	
	public BaseLabeledWidget(String label, boolean isRequired){
		this.isRequired = isRequired;
		// nameLabel and container are only set by createAndBindUi, so this must run before either
		// is used.
		initWidget(uiBinder.createAndBindUi(this));
		nameLabel.setText(label);
		// A null or empty label hides the label element instead of showing a blank one.
		if (Strings.isNullOrEmpty(label)) {
			nameLabel.setVisible(false);
		}
		else {
			nameLabel.setText(label);
		}
	}
	
	public void addWidget(Widget widget) {
		widget.addStyleName(CommonResources.INSTANCE.css().bePut());
		// setValid and clearInvalid act on the widget kept here, so addWidget has to be called
		// before them; a later call moves that role to the newer widget.
		this.widget = widget;
		container.add(widget);
	}
	
	@Override
	public boolean isRequired() {
		return isRequired;
	}
	
	public void setValid(Boolean valid) {
		if (!valid) {
			widget.addStyleName(css.textInputInvalid());
		}
		else {
			clearInvalid();
		}
	}
	
	public void clearInvalid() {
		widget.removeStyleName(css.textInputInvalid());
	}

}
