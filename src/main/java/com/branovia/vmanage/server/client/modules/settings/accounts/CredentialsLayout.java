/*
 * Wraps the read-only credentials table and an edit button in a UiBinder layout, created once per
 * injector as a singleton. The template uses the injected table as a provided field, so it must be
 * assigned before createAndBindUi. The owner supplies the edit action through
 * setEditButtonHandler.
 */
package com.branovia.vmanage.server.client.modules.settings.accounts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class CredentialsLayout extends Composite {

  private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

  interface MyUiBinder extends UiBinder<Widget, CredentialsLayout> {
  }

  @UiField(provided = true)
  CredentialsReadonlyTable table;

  @UiField
  Button editButton;

  public static final String SERVER_ACCOUNTS_PREFIX_DEBUG_ID = "settingsTab_serverAccounts_";

  @Inject
  public CredentialsLayout(CredentialsReadonlyTable readonlyTable) {
    // Assigned before binding, because UiBinder uses provided fields as given rather than creating
    // them.
    table = readonlyTable;
    initWidget(uiBinder.createAndBindUi(this));
    MainLayout.setDebugId(editButton, SERVER_ACCOUNTS_PREFIX_DEBUG_ID + "editButton");
  }

  /**
   * Each call adds another click handler, and earlier ones stay registered.
   */
  public void setEditButtonHandler(ClickHandler handler) {
    editButton.addClickHandler(handler);
  }
}
