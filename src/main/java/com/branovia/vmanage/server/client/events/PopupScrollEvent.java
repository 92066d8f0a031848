/*
 * Carries an integer scroll value over the GWT event bus to handlers registered under TYPE,
 * delivering it through onPopupScroll; the value is stored unchanged, with no range check.
 */
package com.branovia.vmanage.server.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class PopupScrollEvent extends GwtEvent<PopupScrollEvent.Handler> {
  public interface Handler extends EventHandler
  {
    void onPopupScroll(PopupScrollEvent event);
  }

  public static final Type<Handler> TYPE = new Type<>();

  private int scroll;
  
  public PopupScrollEvent(int scroll)
  {
    this.scroll = scroll;
  }
  
  @Override
  public Type<Handler> getAssociatedType()
  {
    return TYPE;
  }

  @Override
  protected void dispatch(Handler handler)
  {
    handler.onPopupScroll(this);
  }

  public int getScroll()
  {
    return scroll;
  }
}
