/*
 * Shows a compact pager of four arrow links around a "page N/M" label and moves the attached
 * display between pages through the paging methods inherited from AbstractPager. The links and
 * their click handlers are created once. Every range or row count change rebuilds the panel from
 * those same links plus a new label, so the handlers survive each rebuild.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.cellview.client.AbstractPager;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Panel;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;

public class TinyPager extends AbstractPager {

  /**
   * Static, so every pager shares one message bundle taken from the injector.
   */
  private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
  private Anchor firstPage= new Anchor();
  private Anchor prevPage;
  private Anchor nextPage;
  private Anchor lastPage;
  private Panel panel;

  public TinyPager() {

    firstPage.setStyleName("prevx");
    firstPage.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        setPage(0);

      }
    });

    prevPage = new Anchor();
    prevPage.setStyleName("prev");
    prevPage.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        // On page 0 the click does nothing, so the index never drops below zero.
        if (getPage() > 0) {
          setPage(getPage() - 1);

        }

      }
    });

    nextPage = new Anchor();
    nextPage.setStyleName("next");
    nextPage.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        if (getPage() < getPageCount()) {
          setPage(getPage() + 1);
        }

      }
    });

    lastPage = new Anchor();
    lastPage.setStyleName("nextx");
    lastPage.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        setPage(getPageCount() - 1);

      }
    });

    panel = new FlowPanel();
    panel.addStyleName("t_pager white_space_nowrap");
    initWidget(panel);
    update();
  }

  @Override
  public void firstPage() {
    super.firstPage();
  }

  /**
   * Rebuilds the pager controls and the page info.
   */
  @Override
  protected void onRangeOrRowCountChanged() {
    update();
  }

  private void update() {
    // Clearing first leaves exactly one label after each rebuild; the links are added again, not
    // recreated.
    panel.clear();
    panel.add(firstPage);
    panel.add(prevPage);
    panel.add(new InlineHTML(getPageIntfo()));
    panel.add(nextPage);
    panel.add(lastPage);
  }

  private String getPageIntfo() {
    String res = messages.page();
    res += " ";
    // getPage is zero-based, so page index 2 of 5 pages is shown as "3/5" after the message
    // prefix.
    res += String.valueOf(getPage() + 1);
    res += "/";
    int pageCount = getPageCount();
    // With no rows the page count is 0; raising it to 1 shows "1/1" instead of "1/0".
    if (pageCount == 0) {
      pageCount = 1;
    }
    res += String.valueOf(pageCount);
    return res;
  }
}
