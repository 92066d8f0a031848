/*
 * Configures a stock GWT SimplePager with centered text, no fast-forward button and a last-page
 * button, and shares one lazily created resource bundle across all instances.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.cellview.client.SimplePager;

public class BranoviaSimplePager extends SimplePager {
  
  private static Resources DEFAULT_RESOURCES;
  
  public BranoviaSimplePager() {
    super(TextLocation.CENTER, getDefaultResources(), false, 0, true);
  }
  
  /**
   * Goes straight to setPage with no lower-bound check here.
   */
  public void previousPage() {
    setPage(getPage() - 1);
  }

  /**
   * Move to the next page.
   */
  public void nextPage() {
    setPage(getPage() + 1);
  }
 
  /**
   * Creates the bundle on the first call and reuses it for each later pager.
   */
  private static Resources getDefaultResources() {
    if (DEFAULT_RESOURCES == null) {
      DEFAULT_RESOURCES = GWT.create(Resources.class);
    }
    return DEFAULT_RESOURCES;
  }
  
}
