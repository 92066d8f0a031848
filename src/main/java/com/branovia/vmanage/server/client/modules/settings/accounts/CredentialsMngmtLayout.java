/*
 * Singleton layout that combines the editable credentials table, a pager bound to it, a close link
 * and the CredentialsForm. The table and pager are provided to UiBinder, so both are set up in the
 * constructor before binding. The form is created by UiBinder and exposed through
 * getCredentialsForm so the owner can configure it. The close link forwards to Handler.cancel when
 * a handler is set.
 */
package com.branovia.vmanage.server.client.modules.settings.accounts;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.SimplePager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.widgets.BranoviaSimplePager;
import com.branovia.vmanage.server.client.widgets.MainLayout;

@Singleton
public class CredentialsMngmtLayout extends Composite {

  private Handler handler;

  interface MyUiBinder extends UiBinder<Widget, CredentialsMngmtLayout> {
  }

  private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

  @UiField(provided = true)
  protected CredentialsTable table;

  @UiField(provided = true)
  protected SimplePager pager;

  @UiField
  protected Anchor closeButton;

  @UiField
  protected CredentialsForm credentialsForm;

  @UiHandler("closeButton")
  protected void handleCancelButtonClick(final ClickEvent event) {
    if (handler != null) {
      handler.cancel();
    }
  }

  @Inject
  public CredentialsMngmtLayout(CredentialsTable table) {
    this.table = table;
    // The pager is attached to the table before binding, so the template receives a pager that
    // already pages this table.
    pager = new BranoviaSimplePager();
    pager.setDisplay(table);
    initWidget(uiBinder.createAndBindUi(this));
    setDebugIds();
  }

  private void setDebugIds() {
    // Builds the id from the shared server-accounts prefix plus credentialsForm_.
    MainLayout.setDebugId(closeButton, CredentialsLayout.SERVER_ACCOUNTS_PREFIX_DEBUG_ID + "credentialsForm_" + "closeButton");
  }

  public CredentialsForm getCredentialsForm() {
    return credentialsForm;
  }

  public static interface Handler {
    void cancel();
  }

  public void setHandler(final Handler handler) {
    this.handler = handler;
  }
}
