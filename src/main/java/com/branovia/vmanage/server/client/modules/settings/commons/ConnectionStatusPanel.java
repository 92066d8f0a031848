/*
 * Builds the widget that shows a connection-test result: a success or failure line followed by an
 * optional detail line, or a loading image while the status is still null. The two-argument
 * constructor fills in the default vCenter test messages and delegates to the four-argument one.
 * That constructor builds one of the two widgets and passes it to initWidget.
 */
package com.branovia.vmanage.server.client.modules.settings.commons;

import com.google.common.base.Strings;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.messages.DiscoverySourcesMessages;

public class ConnectionStatusPanel extends Composite{
	/**
	 * Looked up once, when the class loads, from the shared injector; only the two-argument
	 * constructor uses it.
	 */
	private static DiscoverySourcesMessages messages = GinInjector.INSTANCE.getDiscoverySourcesMessages();
	public ConnectionStatusPanel(ConnectionStatus status, String detailedMsg) {
		this(status, messages.vCenterFormTestSuccess(), messages.vCenterFormTestFail(), detailedMsg);
	}
	public ConnectionStatusPanel(ConnectionStatus status, String successMsg, String failureMsg, String detailedMsg) {
		Widget newPanel;
		if (status != null){
			SafeHtmlBuilder sb = new SafeHtmlBuilder();
			String styleName = ""; 
			String messageId = "settingsTab_DISCOVERY_SOURCE_POPUP_";
			String iconId = "settingsTab_DISCOVERY_SOURCE_POPUP_";
			
			// RUNNING_WITH_ERRORS counts as success here, so it gets the ok style and successMsg.
			if (ConnectionStatus.OK.equals(status) || ConnectionStatus.RUNNING_WITH_ERRORS.equals(status)){
				styleName = "v_info_ok";
				messageId = messageId + "_test_connection_success";
				iconId = iconId + "_success_icon";
				// The id is built only from constants, so it goes in as raw HTML; caller text goes
				// through appendEscaped, so any markup in a message is shown literally.
				sb.appendHtmlConstant("<i>&nbsp;</i><div id=\"" + messageId + "\" class=\"in\">");
				sb.appendEscaped(successMsg);
				sb.appendHtmlConstant("</div>");
			}
			else if (ConnectionStatus.ERROR.equals(status)){
				styleName = "v_info_bad";
				messageId = messageId + "_test_connection_falied";
				iconId = iconId + "_failed_icon";
				sb.appendHtmlConstant("<i>&nbsp;</i><div id=\"" + messageId + "\" class=\"in\">");
				sb.appendEscaped(failureMsg);
				sb.appendHtmlConstant("</div>");
			}

			// This runs whatever the status branch was. A status other than OK,
			// RUNNING_WITH_ERRORS or ERROR gives only this line, an empty style name and the bare
			// prefix as the debug id.
			if (!Strings.isNullOrEmpty(detailedMsg)){
				sb.appendHtmlConstant("<div class=\"v_info_list\">");
				sb.appendEscaped("- " + detailedMsg);
				sb.appendHtmlConstant("</div>");
			}
			InlineHTML html = new InlineHTML(sb.toSafeHtml());
			html.setStyleName(styleName);
			html.ensureDebugId(iconId);
			newPanel = html;
		}else{
			// status is null => show a loading indicator
			SimplePanel simplePanel = new SimplePanel();
			simplePanel.setStyleName("v_info_loading");
			Image loadingImg = new Image();
			loadingImg.setUrl("style/icons/task_in_progress.gif");
			simplePanel.add(loadingImg);
			newPanel = simplePanel;
		}
		
		// Composite needs initWidget called once, with whichever widget was chosen above.
		initWidget(newPanel);
	}

}
