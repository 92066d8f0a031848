/*
 * Asks handlers on the GWT event bus to resize a table, naming a Place and an integer reduction
 * width, and dispatch calls each Handler's resizeTable with the event.
 */
package com.branovia.vmanage.server.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.place.shared.Place;

public class TableResizeEvent extends GwtEvent<TableResizeEvent.Handler> {
  public interface Handler extends EventHandler
  {
    void resizeTable(TableResizeEvent event);
  }

  /**
   * The static key shared by every instance and returned from getAssociatedType, so the bus routes
   * all resize events to the same registered handlers.
   */
  public static final Type<Handler> TYPE = new Type<>();

  private Place place;
  private int reductionWidth;
  
  
  public TableResizeEvent(Place place, int reductionWidth)
  {
	  this.place = place;
	  this.reductionWidth = reductionWidth;
  }
  
  public Place getPlace()
  {
	  return place;
  }
  
  public int getReductionWidth()
  {
	  return reductionWidth;
  }
  
  @Override
  public Type<Handler> getAssociatedType()
  {
    return TYPE;
  }

	@Override
	protected void dispatch(Handler handler)
	{
		handler.resizeTable(this);
	}
}
