/*
 * Builds one row of a column settings list from a column configuration: a drag handle, a checkbox
 * labelled with the column's label, and a width field. The width field is editable only while the
 * checkbox is ticked. The constructor sets this rule and the checkbox's change handler keeps it.
 * Callers read the key, the checkbox and the raw width text back, and flag the width with the mark
 * methods.
 */
package com.branovia.vmanage.server.client.widgets.popup;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.InputUtils;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;

/**
 * Panel used to configure columns in one sub-table.
 */
public class ColumnConfigPanel extends Composite {

  @UiField(provided = true)
  Image dragImage;

  @UiField
  CheckBox checkBox;

  @UiField
  TextBox widthTextBox;

  private String key;

  private CommonCssResources css = CommonResources.INSTANCE.css();

  interface Binder extends UiBinder<Widget, ColumnConfigPanel> {
  }

  private static final Binder binder = GWT.create(Binder.class);

  public ColumnConfigPanel(CColumnConfiguration<?> conf) {
    // Created before binding because the field is provided to the template, not built by it.
    dragImage = new Image("style/icons/move_dots.png");

    initWidget(binder.createAndBindUi(this));

    this.key = conf.getKey();

    widthTextBox.setText(String.valueOf(conf.getWidth()));
    checkBox.setText(conf.getLabel());
    
    // A null state forces the column on: ticked, locked and with a read-only width. Otherwise the
    // state sets the tick and whether the width can be edited, and isChangeable decides whether
    // the tick can be changed.
    if (conf.getState()!=null) {
    	checkBox.setValue(conf.getState());
      InputUtils.setReadOnly(!conf.getState(), widthTextBox);
      checkBox.setEnabled(conf.isChangeable());
  	
    }
    else {
    	//default state
    	checkBox.setValue(true);
    	checkBox.setEnabled(false);
    	InputUtils.setReadOnly(true, widthTextBox);
    }

    checkBox.setName(conf.getKey());
    this.setStyleName("padd_l_5");

    checkBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {

      @Override
      public void onValueChange(ValueChangeEvent<Boolean> event) {
        InputUtils.setReadOnly(!checkBox.getValue(), widthTextBox);
      }
    });
  }

  public Widget getDragWidget() {
    return dragImage;
  }

  public CheckBox getCheckBox() {
    return checkBox;
  }

  public String getKey() {
    return key;
  }

  /**
   * Returns the raw text, e.g. "120" for a width of 120, without parsing or checking it.
   */
  public String getWidth() {
    return widthTextBox.getText();
  }

  protected void markInvalid() {
    widthTextBox.addStyleName(css.textInputInvalid());
  }

  protected void markValid() {
    widthTextBox.removeStyleName(css.textInputInvalid());
  }

}
