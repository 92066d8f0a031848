/*
 * Opens a popup with the injected add-server form. On save, it builds a CStandaloneServer from the
 * form's address, host name, OS choice and optional credentials, and sends it to the service. A
 * failure shows an error dialog, and success asks the table controller for its page again. The
 * command is a singleton, so the same form and service instances are reused on every execute.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.commands;

import com.google.common.base.Strings;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CStandaloneServer;
import com.branovia.vmanage.server.client.modules.servers.actions.widgets.AddStandaloneServerForm;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

@Singleton
public class AddStandaloneServerCommand extends AbstractCommand {

    private final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    /**
     * Replaced on each execute. The save and cancel handlers hide whichever popup was created
     * last.
     */
    private PopupPanel popup;
    
    private final AddStandaloneServerForm form;
    private final GwtServiceAsync service;
    
    @Inject
	public AddStandaloneServerCommand(final GwtServiceAsync service, final AddStandaloneServerForm form) {
		this.service = service;
		this.form = form;
	}
	
    
	@Override
	public String getName() {
		return messages.serversAddStandaloneServerCommand();
	}

	@Override
	public void execute() {
		
	    // The form is shared, so it is reconfigured and given a fresh save handler before each
	    // showing.
	    form.configure();
	    form.setSaveHandler(new AddServerFormHandler());
	    
	    popup = new TitledPopupPanel(messages.serversAddStandaloneServerCommand());
	    popup.setWidget(form);
	    // show and center popup
	    popup.center();
		
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	
	/**
	 * An inner class so that it can reach the command's popup, form and service.
	 */
	private final class AddServerFormHandler implements AddStandaloneServerForm.Handler{
		
		public void save() {
			// The popup closes before the request is sent, so the form is gone whether the call
			// succeeds or fails.
			popup.hide();
			final CStandaloneServer standaloneServer = new CStandaloneServer();
			standaloneServer.setIpAddress(form.getIpAddress());
			standaloneServer.setHostName(form.getHostName());
			standaloneServer.setOsFullName(form.getOsSupportSelection().getValue());
			standaloneServer.setOsInfo(form.getOsSupportSelection().getOsInfo());
			// Credentials are attached only when an account name is filled in. Otherwise the
			// server is sent without them.
			if(!Strings.isNullOrEmpty(form.getSelectedCCredentials().getAccountName())){
				standaloneServer.setCredentials(form.getSelectedCCredentials());
			}
			service.addStandaloneServer(standaloneServer, new DefaultAsyncCallback<Void>(){
				public void onFailureDo(Throwable caught) {
					new ErrorDialog(messages.serversAddStandaloneServerCreateError()).center();
				};
				@Override
				public void onSuccess(Void result) {
					GinInjector.INSTANCE.getVmsTableController().getPage();
				}
			});
		}		
		public void cancel() {
			popup.hide();
		}
	}

}
