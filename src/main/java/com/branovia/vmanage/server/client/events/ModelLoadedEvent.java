/*
 * Signals over the GWT event bus that data for a model class was loaded, with a flag telling
 * handlers whether this is the first load, and dispatch forwards the event to each Handler's
 * onModelLoad.
 */
package com.branovia.vmanage.server.client.events;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class ModelLoadedEvent extends GwtEvent<ModelLoadedEvent.Handler> {
    public interface Handler extends EventHandler
    {
        void onModelLoad(ModelLoadedEvent event);
    }

    /**
     * The single static key shared by all instances, so handlers registered under it receive every
     * ModelLoadedEvent fired on that bus.
     */
    public static final Type<Handler> TYPE = new Type<>();
    
    private Class<?> loadedModel;
    private boolean isFirstTime;
    
    public ModelLoadedEvent(Class<?> loadedModel, boolean isFirstTime)
    {
        this.loadedModel = loadedModel;
        this.isFirstTime = isFirstTime;
    }
    
    @Override
    public Type<Handler> getAssociatedType()
    {
        return TYPE;
    }
    
    public Class<?> getLoadedModel()
    {
    	return loadedModel;
    }
    
    public boolean isFirstTime()
    {
    	return isFirstTime;
    }
    
    @Override
    protected void dispatch(Handler handler)
    {
        handler.onModelLoad(this);
    }
}
