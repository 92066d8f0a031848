/*
 * Lets a user pick whether to terminate only their own tasks or all tasks, and passes the choice
 * to a Handler set by the caller. The two radio buttons are kept exclusive by their click
 * handlers, and myTasks is checked on creation. OK opens a confirmation dialog and acts only on
 * its yes answer, while cancel reports straight to the handler. With no handler set, OK only opens
 * and closes the dialog and cancel does nothing.
 */
package com.branovia.vmanage.server.client.modules.servers.recentactivity;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;

public class TerminateTasksPanel extends Composite {
	
	private static final String AGENT_TASK_TERMINATION_PREFIX = "agent_tasks_termination_";
	
    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
    
    private Handler handler;

    @UiField
    RadioButton myTasks;
    @UiField
    RadioButton allTasks;
    
    @UiField
    Anchor okButton;
    @UiField
    Anchor cancelButton;
    
    @UiHandler("myTasks")
    protected void handleWindowsClick(ClickEvent clickEvent) {
    	allTasks.setValue(false);
    }

    @UiHandler("allTasks")
    protected void handleLinuxClick(ClickEvent clickEvent) {
    	myTasks.setValue(false);
    }
    
    @UiHandler("okButton")
    protected void onAddButtonClick(ClickEvent clickEvent) {
    	// The handler is called only after the user confirms in this dialog; a no answer just
    	// hides it.
    	final DecisionDialog popup = new DecisionDialog(
				"Clicking OK will cancel all tasks which are queued for execution. Tasks which are already "
			    + "being executed by the system will not be affected by this operation");
		popup.setDecisionHandler(new DecisionDialog.Handler() {
			
			@Override
			public void onYes() {
				popup.hide();
        		if (handler != null) {
        			// A checked allTasks picks terminateAll; any other state, including neither
        			// being checked, picks the current user's tasks.
        			if (allTasks.getValue()) {
        				handler.terminateAll();
        			} else {
        				handler.terminateRunningByCurrentUser();
        			}
        		}
			}

			@Override
			public void onNo() {
				popup.hide();
			}
		});
		popup.center();
    }
    
    @UiHandler("cancelButton")
    protected void onCancelButtonClick(ClickEvent clickEvent) {
    	if (handler != null) {
    		handler.cancel();
    	}
    }

    public TerminateTasksPanel() {
        initWidget(uiBinder.createAndBindUi(this));
        // Preselects my tasks so a choice exists even if the user clicks OK right away.
        myTasks.setValue(true);
        setDebugIds();
    }

    private void setDebugIds() {
        MainLayout.setDebugId(okButton, AGENT_TASK_TERMINATION_PREFIX + "okButton");
        MainLayout.setDebugId(cancelButton, AGENT_TASK_TERMINATION_PREFIX + "cancelButton");
        MainLayout.setDebugId(myTasks, AGENT_TASK_TERMINATION_PREFIX + "myTasks");
        MainLayout.setDebugId(allTasks, AGENT_TASK_TERMINATION_PREFIX + "allTasks");
    }

    @SuppressWarnings("TypeParameterNamingConvention")
    interface MyUiBinder extends UiBinder<Widget, TerminateTasksPanel> {
    }

	/**
	 * Callback for the three outcomes; the panel never hides itself, so implementations close
	 * whatever contains it.
	 */
	public interface Handler {
		void terminateAll();
		void terminateRunningByCurrentUser();
		void cancel();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
