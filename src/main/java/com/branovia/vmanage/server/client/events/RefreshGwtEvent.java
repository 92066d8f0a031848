/*
 * The local GWT bus form of a refresh notification, pairing a refresh type with its details
 * object, and dispatch hands it to each Handler's onRefresh.
 */
package com.branovia.vmanage.server.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;

public class RefreshGwtEvent extends GwtEvent<RefreshGwtEvent.Handler> {
  public interface Handler extends EventHandler
  {
    void onRefresh(RefreshGwtEvent event);
  }

  public static final Type<Handler> TYPE = new Type<>();

  private RefreshEventType eventType;
  private RefreshEventDetails details;
  
  
  public RefreshGwtEvent(RefreshEventType eventType, RefreshEventDetails details)
  {
	  this.eventType = eventType;
	  this.details = details;
  }
  
  @Override
  public Type<Handler> getAssociatedType()
  {
    return TYPE;
  }
  
  public RefreshEventType getEventType()
  {
  	return eventType;
  }

	@Override
	protected void dispatch(Handler handler)
	{
		handler.onRefresh(this);
	}

	public RefreshEventDetails getDetails() {
		return details;
	}

	/**
	 * Unlike the type, the details can be replaced after construction; because every handler in
	 * one firing gets this same object, a handler that replaces them changes what later handlers
	 * read.
	 */
	public void setDetails(RefreshEventDetails details) {
		this.details = details;
	}
}
