/*
 * Offers a drop-down for choosing the UI strategy, using a list box that the UiBinder template
 * gets from this class's factory method. Every enum constant is offered, with the usual UI passed
 * in as the default, and each constant gets a localised label where one exists. The chosen value
 * is read and set through the getter and setter.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiFactory;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.ValueListBox;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;
import com.branovia.model.shared.UIStrategyType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

@Singleton
public class UIStrategySelector extends Composite {

  /**
   * An instance field, so it is set before the constructor body runs and is ready when binding
   * calls the factory and its renderer.
   */
  private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

  private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

  @UiField
  protected ValueListBox<UIStrategyType> uiStrategyType;

  private static final UIStrategyType DEFAULT_UI_STRATEGY_TYPE = UIStrategyType.USUAL_UI;

  /**
   * UiBinder calls this to create the uiStrategyType field instead of instantiating the field
   * itself.
   */
  @UiFactory
  protected ValueListBox<UIStrategyType> createValueListBox() {
    return new ObjectListBox<UIStrategyType>(
        new ObjectListBox.ListBoxRenderer<UIStrategyType>() {
          @Override
          public String render(UIStrategyType object) {
            // A null value renders as an empty string, and a constant without its own case falls
            // back to its toString text.
            String result = "";
            if (object != null) {
              switch (object) {
              case USUAL_UI:
                result = messages.settingsStandard();
                break;
              case EXPERIMENTAL_UI:
                result = messages.settingsExperimental();
                break;
              default:
                result = object.toString();
                break;
              }
            }
            return result;
          }
        }, UIStrategyType.values(), DEFAULT_UI_STRATEGY_TYPE);
  }

  public UIStrategySelector() {
    initWidget(uiBinder.createAndBindUi(this));
  }

  public UIStrategyType getUIStrategyType() {
    return uiStrategyType.getValue();
  }

  public void setUIStrategyType(UIStrategyType value) {
    this.uiStrategyType.setValue(value);
  }

  interface MyUiBinder extends UiBinder<Widget, UIStrategySelector> {
  }

  /**
   * The handler to handle the change of the selected UI strategy.
   * 
   */
  public interface UIStrategyChangeHandler {
    /**
     * Notifies the handler that the UI strategy changed.
     * 
     * @param strategy
     *          the selected UI strategy
     */
    void uiStrategyChanged(UIStrategyType strategy);
  }

}
