/*
 * Starts the client: onModuleLoad records user activity, hooks window closing, logs uncaught
 * exceptions, hides the loading element and asks the server for the current user. Only when that
 * call succeeds does configure run, which builds the place and activity machinery, attaches the
 * main layout, registers remote event listeners and updates the interface; none of this exists
 * before the user is known. The stylesheet is injected synchronously at the end of onModuleLoad,
 * before the asynchronous callback can run. The public static lastuserclick holds the time of the
 * latest user activity.
 */
package com.branovia.vmanage.server.client.commons;

import com.google.gwt.activity.shared.ActivityManager;
import com.google.gwt.activity.shared.ActivityMapper;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.MainLayoutController;
import com.branovia.vmanage.server.client.controllers.UIStrategyController;
import com.branovia.vmanage.server.client.events.Domains;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.places.DashboardPlace;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import de.novanic.eventservice.client.event.RemoteEventService;
import de.novanic.eventservice.client.event.RemoteEventServiceFactory;
import de.novanic.eventservice.client.event.listener.unlisten.UnlistenEvent;
import de.novanic.eventservice.client.event.listener.unlisten.UnlistenEventListener;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntryPoint implements com.google.gwt.core.client.EntryPoint
{
	private final Logger logger = Logger.getLogger("branovia-ms"); 
	
	/**
	 * Time of the latest native event seen by the preview handler; it is static, so it can be read
	 * without an instance.
	 */
	public static Date lastuserclick = new Date();

     @Override
     public void onModuleLoad()
     {
    	 // Every previewed native event, not only clicks, refreshes the timestamp.
    	 Event.addNativePreviewHandler(event->{
    		 EntryPoint.lastuserclick = new Date(); 
    	 });
        Window.addWindowClosingHandler( event-> DefaultAsyncCallback.onWindowClosing());
 		final GinInjector injector = GinInjector.INSTANCE;
 		
         // Every uncaught exception is logged as SEVERE; a JavaScript TypeError is then logged a
         // second time as WARNING.
         GWT.setUncaughtExceptionHandler(e -> {
             logger.log(Level.SEVERE, "unexpected exception", e);
             if (e instanceof JavaScriptException)
             {
             	JavaScriptException je = (JavaScriptException)e;
             	if("TypeError".equals(je.getName()))
             	{
             		logger.log(Level.WARNING, "JS TypeError: exception" , je);
             	}
             }
         });
         
         // The host page must provide an element with the id loading for this step to succeed.
         Element el = DOM.getElementById("loading");
         el.getStyle().setProperty("display", "none");  

 		final EventBus eventBus = injector.getEventBus();
 		final MainLayoutController mlc = injector.getMainLayoutContorller();
 		
 		// configure runs only inside onSuccess, after the user has been stored on the main layout
 		// controller; failures are left to DefaultAsyncCallback.
 		injector.getService().getCurrentUser(new DefaultAsyncCallback<CUser>(){
			@Override
			public void onSuccess(CUser user) {
				mlc.setCurrentUser(user);
				EntryPoint.this.configure(eventBus,injector);
			}
 		});
 		// This runs before the callback above can fire, so the styles are present when the layout
 		// is attached.
 		CommonResources.INSTANCE.css().ensureInjected();
     }
     
     /**
      * Order matters here: the display must be set on the ActivityManager, and the layout added to
      * the root panel, before handleCurrentHistory fires the first place change.
      */
     private void configure(final EventBus eventBus, final GinInjector injector) 
     {
         final MainLayout ml = injector.getMainLayout();

         PlaceController placeController = injector.getPlaceController();
         // Used when the URL has no history token, or has one the mapper cannot parse.
         Place defaultPlace = new DashboardPlace("default");

         // Start ActivityManager for the main widget with our ActivityMapper
         ActivityMapper activityMapper = new MSActivityMapper(injector.getMainLayoutContorller());
         ActivityManager activityManager = new ActivityManager(activityMapper, eventBus);
       
         activityManager.setDisplay(ml.getDisplay());
         MSPlaceHistroryMapper historyMapper= GWT.create(MSPlaceHistroryMapper.class);

         // Start PlaceHistoryHandler with our PlaceHistoryMapper
         PlaceHistoryHandler historyHandler = new PlaceHistoryHandler(historyMapper);
         historyHandler.register(placeController, eventBus, defaultPlace);
         RootLayoutPanel.get().addStyleName("root_backround");
         RootLayoutPanel.get().add(ml);
         // Navigates to the place named in the current URL token, or to the default place.
         historyHandler.handleCurrentHistory();
         
       final RemoteEventService remoteEventService = RemoteEventServiceFactory.getInstance().getRemoteEventService();
       // Remote events are subscribed only after the layout exists.
       registerListeners(eventBus, remoteEventService, new ReconnectUnlistenEventListener(eventBus));
       
       final UIStrategyController uiController = GinInjector.INSTANCE.getUIStrategyController();
       uiController.updateInterface();
     }

    private void registerListeners(final EventBus eventBus, final RemoteEventService remoteEventService, final ReconnectUnlistenEventListener reconnectUnlistenEventListener) {
       remoteEventService.addListener(Domains.EVENT_DOMAIN_DEFAULT, GinInjector.INSTANCE.getRemoteEventListener());
        // NullAsyncCallback discards both the success and the failure of registering the unlisten
        // listener.
        remoteEventService.addUnlistenListener(reconnectUnlistenEventListener, new NullAsyncCallback());
    }

    /**
     * Receives unlisten notifications from the remote event service; apply and onUnlisten take no
     * action.
     */
    private static final class ReconnectUnlistenEventListener implements UnlistenEventListener
    {
        private ReconnectUnlistenEventListener(final EventBus eventBus) {
        }

        public void apply(final de.novanic.eventservice.client.event.Event anEvent) {
        }

        public void onUnlisten(final UnlistenEvent anUnlistenEvent) {
            //Nothing to do.
        }
    }

    private static final class NullAsyncCallback implements AsyncCallback<Void>
    {
        @Override
        public void onSuccess(final Void result) {}

        public void onFailure(final Throwable caught) {}
    }
}
