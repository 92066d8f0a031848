/*
 * Sends a batch of activity commands for servers to the service, first asking for a ticket id when
 * settings require one. doExecute either shows a ticket popup whose handler creates the activity,
 * or creates it at once with a null ticket. On success doAfterActivityCreation drops the server
 * collection, notifies the table controller and may show a notice for large selections. commands
 * and vms come from the ServersCommand constructor.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.commands;

import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CActivityCommand;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.NeedCoreServerUrlException;
import com.branovia.vmanage.server.client.modules.servers.actions.widgets.TicketIdPanel;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.InfoDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.Collection;

public class CreateActivityCommand extends ServersCommand {

    private final ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    public CreateActivityCommand(CActivityCommand[] commands, Collection<CVm> vms) {
        super(commands, vms);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public void doExecute() {
        if (needToRequestTicketId()) {
            final TitledPopupPanel popup = new TitledPopupPanel(messages.serversTicketId());
            final TicketIdPanel ticketIdPanel = new TicketIdPanel();
            // Entering an id hides the popup and then starts the request with that id.
            ticketIdPanel.setHandler(ticketId -> {
                popup.hide();
                createActivity(ticketId);
            });
            popup.setWidget(ticketIdPanel);
            popup.center();
        } else {
            createActivity(null);
        }
    }

    protected void doAfterActivityCreation() {
        // Evaluated first, from the controller's selection, before the controller is told of the
        // new activity.
        boolean shouldDisplayMessage = shouldDisplayLargeNumberOfServersMessage();
        // After this vms is null, so this instance completes only one creation.
        vms.clear(); vms = null;
        GinInjector.INSTANCE.getVmsTableController().processAfterCreateActivity();
        if (shouldDisplayMessage) { new InfoDialog(messages.createActivityForLargeNumberOfServers());}
    }

    private boolean shouldDisplayLargeNumberOfServersMessage() {
        // Threshold of 100 targets: 100 servers show the notice, 99 do not.
        return (numberOfEndpoits() >= 100 ) ? true : false;
    }

    private int numberOfEndpoits() {
        final int numberOfEndpoint;
        // With all pages selected the total row count is used, since the selected collection need
        // not cover every page.
        if (GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()){
            numberOfEndpoint = GinInjector.INSTANCE.getVmsTableController().getTotalRowsSize();
        } else {
            numberOfEndpoint = GinInjector.INSTANCE.getVmsTableController().getSelectedVms().size();
        }
        return numberOfEndpoint;
    }

    private void createActivity(String ticketId) {
        GinInjector.INSTANCE.getService().createActivity(ticketId, commands, new DefaultAsyncCallback<Void>() {
               @Override
               public void onSuccess(Void result) {
                   doAfterActivityCreation();
                }

               @Override
               public void onFailureDo(Throwable caught) {
                   // A missing core server URL gets its own error dialog; any other failure goes
                   // to the default handling.
                   if (caught instanceof NeedCoreServerUrlException) {
                       String errorTitle = messages.needCoreServerUrlTitle();
                       String msg = messages.needCoreServerUrlMessage();
                       new ErrorDialog(errorTitle, msg, null).center();
                   } else {
                       super.onFailureDefault(caught);
                   }
               }
        });
    }

    private boolean needToRequestTicketId() {
        final SystemSettings settings = GinInjector.INSTANCE.getSystemSettingsRepository().getModelUnsafe();
        // Null settings or a null flag mean no ticket. With the flag on, any REMOVE command needs
        // one, and a START needs one only when its package map is non-empty.
        if (settings != null && Boolean.TRUE.equals(settings.getUseTicketIdReferenceForActivities())) {
            for (CActivityCommand command : commands) {
                if (AgentTaskAction.REMOVE.equals(command.getAction())) {
                    return true;
                } else if (AgentTaskAction.START.equals(command.getAction())) {
                    if (command.getAgentPackages() != null && !command.getAgentPackages().isEmpty()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
