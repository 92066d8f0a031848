/*
 * Shows a bulleted list of warnings. Each new list replaces any earlier one, and hiding the panel
 * also discards the list.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Singleton;

@Singleton
public class ValidationPanel extends Composite {

  private static ValidationPanelUiBinder uiBinder = GWT
      .create(ValidationPanelUiBinder.class);

  interface ValidationPanelUiBinder extends UiBinder<Widget, ValidationPanel> {
  }

  @UiField
  HTMLPanel htmlPanel;

  @UiField
  VerticalPanel verticalPanel;

  public ValidationPanel() {
    initWidget(uiBinder.createAndBindUi(this));
    // Runs after binding, because the overridden setVisible uses the bound fields.
    this.setVisible(false);
    htmlPanel.ensureDebugId("validationPanel_errorsContainer");
  }

  public void setWarnings(String[] warnings) {
    verticalPanel.clear();

    SafeHtmlBuilder htmlBuilder = new SafeHtmlBuilder();
    // Each warning is escaped and wrapped in a list item, so "a<b" becomes "<li>a&lt;b</li>"; an
    // empty array still shows the panel, with no items.
    for (String warning : warnings) {
      htmlBuilder.appendHtmlConstant("<li>");
      htmlBuilder.appendEscaped(warning);
      htmlBuilder.appendHtmlConstant("</li>");
    }

    verticalPanel.add(new HTML(htmlBuilder.toSafeHtml()));
    this.setVisible(true);
  }

  @Override
  public void setVisible(boolean visible) {
    // Only the inner panel is toggled; the composite itself stays visible.
    if (!visible) {
      verticalPanel.clear();
    }
    htmlPanel.setVisible(visible);
  }

}
