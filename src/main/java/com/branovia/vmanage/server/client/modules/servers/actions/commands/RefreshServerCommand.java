/*
 * Asks the service to refresh the selected servers after a push-account check, then lets the table
 * controller run its post-activity processing. It is enabled whenever the selection is non-empty,
 * with no power-state check. The filter is built inside proceed, so it reflects the selection when
 * the check finishes.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.commands;

import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.AbstractCommand;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.PushAccountChecker;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;

import java.util.Collection;

public class RefreshServerCommand extends AbstractCommand {

    @Override
    public String getName() {
        return GinInjector.INSTANCE.getMessages().serversRefreshCommand();
    }

    @Override
    public void execute() {
        Collection<CVm> vms = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
        // A null or empty selection does nothing, with no dialog.
        if (vms != null && vms.size() > 0){
            new PushAccountChecker() {
                @Override
                protected void proceed() {
                    JSONQueryFilter filterQuery = GinInjector.INSTANCE.getVmsTableController().getSelectionModelFilter(null);
                    try {
                        GinInjector.INSTANCE.getService().refreshServers(filterQuery, new DefaultAsyncCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                GinInjector.INSTANCE.getVmsTableController().processAfterCreateActivity();
                            }
                        });
                    } catch (BranoviaException ignored) {}
                }
            }.checkPushAccount();
        }
    }

    @Override
    public boolean isEnabled() {
        Collection<CVm> vms = GinInjector.INSTANCE.getVmsTableController().getSelectedVms();
        return vms != null && !vms.isEmpty();
    }

}
