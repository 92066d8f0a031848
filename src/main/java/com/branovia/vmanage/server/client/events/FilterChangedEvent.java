/*
 * Announces on the GWT event bus that filtering changed for a model class, carrying a filter
 * count, and dispatch calls each registered Handler's onFilterChanged with the event itself.
 */
package com.branovia.vmanage.server.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class FilterChangedEvent extends GwtEvent<FilterChangedEvent.Handler> {
  public interface Handler extends EventHandler
  {
    void onFilterChanged(FilterChangedEvent event);
  }

  public static final Type<Handler> TYPE = new Type<>();

  /**
   * Stored exactly as given, with no range check, so zero or negative counts pass through to
   * handlers.
   */
  private int filterCount;
  private Class<?> model;
  
  
  public FilterChangedEvent(int filterCount, Class<?> model)
  {
	  this.filterCount = filterCount;
	  this.model = model;
  }
  
  
  public Class<?> getModel()
  {
	  return model;
  }

  public int getFilterCount()
  {
  	return filterCount;
  }
  
  @Override
  public Type<Handler> getAssociatedType()
  {
    return TYPE;
  }
  
	@Override
	protected void dispatch(Handler handler)
	{
		handler.onFilterChanged(this);
	}
}
