/*
 * Renders a task status cell as a 14-pixel icon plus a localized message, choosing both from the
 * row's status. The icon and text elements each get a DOM id built from the row's name, server
 * description and creation time, passed through MainLayout.escapeDomId.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.Column;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CAgentTaskElement;
import com.branovia.vmanage.server.client.widgets.MainLayout;

public final class AgentTaskStatusColumn extends Column<CAgentTaskElement, SafeHtml> {

	/**
	 * Fetched once when the class loads and shared by every column instance.
	 */
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	private static final String SERVERS_TAB_RECENT_ACTIVITIES_TABLE_ID_PREFIX = "activitiesTable_";
	/**
	 * Gives every status id the prefix "activitiesTable_status_".
	 */
	private static final String RECENT_ACTIVITIES_STATUS_COLUMN_ID_PREFIX  = SERVERS_TAB_RECENT_ACTIVITIES_TABLE_ID_PREFIX  + "status_";

	public AgentTaskStatusColumn(Cell<SafeHtml> cell) {
		super(cell);
	}

	@Override
	public SafeHtml getValue(CAgentTaskElement activity) {
		SafeHtmlBuilder sb = new SafeHtmlBuilder();

		sb.appendHtmlConstant("<span class=\"icon icon_14\">");

		String imageName;
		String comment;
		
		// Calling equals on the constant keeps a null status from throwing; a null status or any
		// status not listed takes the final branch.
		if (AgentTaskItemStatus.DONE.equals(activity.getStatus())) {
			imageName = "style/icons/task_completed.png";
			comment = messages.controllersTaskCompleted();
		} else if (AgentTaskItemStatus.FAILED.equals(activity.getStatus())) {
			imageName = "style/icons/task_failed.png";
			comment = messages.controllersTaskFailed();
		} else if (AgentTaskItemStatus.CANCELLED.equals(activity.getStatus())) {
			imageName = "style/icons/task_cancelled.png";
			comment = messages.controllersTaskCancelled();
		} else if (AgentTaskItemStatus.QUEUED.equals(activity.getStatus())) {
			imageName = "style/icons/task_in_progress.gif";
			comment = messages.controllersTaskRunning();
		} else {
			imageName = "style/icons/task.gif";
			comment = messages.controllersTaskInQueue();
		}

		// The icon and text ids differ only in the type part, "icon" versus "text".
		sb.appendHtmlConstant("<img width=\"14\" height=\"14\" src=\"" + imageName + "\" id=\"" + generateDomIdPrefix(activity, "icon") + "\">");
		sb.appendHtmlConstant("<div id=\"" + generateDomIdPrefix(activity, "text") + "\">" + comment + "</div>");
		sb.appendHtmlConstant("</span>");

		return sb.toSafeHtml();
	}

	private String generateDomIdPrefix(CAgentTaskElement activity, String type) {
		// For a task named "backup" on server "web1" created at 1000 ms, the text id is
		// "activitiesTable_status_backup_text_web1_1000" before escaping; getCreateDate must not
		// return null.
		String str =
				RECENT_ACTIVITIES_STATUS_COLUMN_ID_PREFIX
				+ activity.getName()
				+ "_" + type
				+ "_" + activity.getServerDescription()
				+ "_" + activity.getCreateDate().getTime();
		return MainLayout.escapeDomId(str);
	}
}
