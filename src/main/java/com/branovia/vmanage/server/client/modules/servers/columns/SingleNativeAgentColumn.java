/*
 * Renders each VM's cell for one native agent, chosen by its exact name, and shows a details popup
 * while the pointer is over it. getValue finds the agent among the VM's native agents and builds
 * two nested divs. The outer div carries the width and link-state style classes and a title made
 * of the full name and discovery time. The inner div holds the vendor icon, an optional status
 * icon and the unmanaged marker. The inner div's mouse handlers call page-level JavaScript
 * functions bound by exportJsMethods; these look the agent up again through the VMs table
 * controller and then show or hide the shared popup.
 */
package com.branovia.vmanage.server.client.modules.servers.columns;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.dom.client.Element;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.CNativeAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.shared.Tool;

public class SingleNativeAgentColumn extends Column<CVm, SafeHtml> {
    /**
     * Name of the native agent shown by this column, compared exactly with CNativeAgent.getName()
     * and also used to pick the vendor icon.
     */
    private String agent;
    private CColumnConfiguration<CVm> config;
    /**
     * Auto-hiding, non-modal popup shared by every cell in this column; each hover replaces its
     * content.
     */
    private final PopupPanel detailsPopup = new PopupPanel(true, false);
    /**
     * One content widget, reconfigured on every hover instead of being rebuilt.
     */
    private SingleNativeAgentPopup singleNativeAgentPopup = new SingleNativeAgentPopup();

    private static final String NON_BREAKING_SPACE = "&nbsp;";

    public SingleNativeAgentColumn(String agent,
                                   CColumnConfiguration<CVm> config) {
        super(new SafeHtmlCell());
        // Each construction reassigns the global handler functions, so they run on the most
        // recently built column. This works because the VM id and agent name arrive as arguments.
        exportJsMethods(this);
        this.agent = agent;
        this.config = config;
    }

    @Override
    public SafeHtml getValue(CVm vm) {
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        // Null when the VM has no native agent with this name, which leaves the cell empty.
        CNativeAgent vmAgent = getAgentInstallation(vm, agent);
        if (vmAgent != null) {
            String representation = getRepresentation(vmAgent);
            sb.append(renderAgentHtml(vm, vmAgent, representation));
            String textStyle = representation.isEmpty() ? "" : "grayed_italic";
            // The VM id is inserted raw between single quotes, while the agent name goes through
            // jsStringAttribute; 'this' passes the inner div so the popup can be placed beside it.
            sb.appendHtmlConstant("<div class=\"package_agents " + textStyle
                    + " icon_packages icon20\" onmouseover=\"javascript:mouseOverSingleNativeAgent('" + vm.getId()
                    + "'," + jsStringAttribute(agent) + ", this);\" onmouseout=\"javascript:mouseOutSingleNativeAgent(this)\">");
            // The status icon is shown only when the title text is non-empty.
            String additionalIconsHtml = representation.isEmpty() ? "" : renderAdditionalIconsHTML(vmAgent);
            sb.append(renderIcons(vm, vmAgent, additionalIconsHtml));
            // Closes the inner div and the outer div that renderAgentHtml left open.
            sb.appendHtmlConstant("</div></div>");
        }
        return sb.toSafeHtml();
    }

    private SafeHtml renderAgentHtml(CVm vm, CNativeAgent vmAgent, String representation) {
        String style = renderStyleHtml(vm, vmAgent);

        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        // The outer div is deliberately left unclosed so the inner div nests inside it; getValue
        // closes both.
        sb.appendHtmlConstant("<div class=\"" + style + "\" title=\"" + SafeHtmlUtils.htmlEscape(representation) + "\"" + ">");
        return sb.toSafeHtml();
    }

    private static String jsStringAttribute(String value) {
        // escapeValue yields a double-quoted JS string literal, and htmlEscape then turns its
        // quotes into entities so it fits inside the double-quoted onmouseover attribute. For
        // example, a"b becomes "a\"b", which becomes &quot;a\&quot;b&quot;, and the browser
        // decodes it back before running the script.
        return SafeHtmlUtils.htmlEscape(JsonUtils.escapeValue(value));
    }

    /**
     * Creates the HTML-code for icons and symbols of an agent
     *
     * @return SafeHtml object of agent details
     */
    private SafeHtml renderIcons(CVm vm, CNativeAgent vmAgent, String additionalIconsHtml) {
        // The vendor icon is looked up with a Tool built from the column's agent name and a fixed
        // version of "0"; a null or empty result means no icon.
        String packageIcon = ImagesRegistry.getAgentVendor20Icon(new Tool(agent, "0"));
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        if (!Strings.isNullOrEmpty(packageIcon)) {
            sb.appendHtmlConstant("<img alt=\"icon\" height=\"20\" src=\"" + packageIcon + "\""
                    + " width=\"20\"/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        }
        sb.appendHtmlConstant(additionalIconsHtml);
        // The unmanaged marker is added for every agent that is found, whatever its link state;
        // its id combines the VM name, agent name and version, HTML-escaped.
        sb.appendHtmlConstant("<img style=\"position: absolute;left: -3px;to;top: 15px;\" alt=\"icon\" height=\"13\" "
                + "src=\"style/icons30/unmanaged.png\" width=\"13\" "
                + "id=\"" + SafeHtmlUtils.htmlEscape("serversTab_serversTable_nativeColumn_" + vm.getName()
                + "_" + vmAgent.getName() + "_" + vmAgent.getVersion()) + "\""
                + "/>&nbsp;");

        return sb.toSafeHtml();
    }

    private String renderStyleHtml(CVm vm, CNativeAgent vmAgent) {
        StringBuilder style = new StringBuilder("");
        // Ellipsis truncation is used unless the column's minimum width equals its width.
        if (config.getMinWidth() != config.getWidth()) {
            style.append("cut_long_strings");
        } else {
            style.append("cut_long_strings_without_ellipsis");
        }
        style.append(" shift_to_left");
        if (isAgentUnmanaged(vm, vmAgent)) {
            style.append(" ");
            style.append("grey_icon_and_text");
        }
        return style.toString();
    }

    private String getRepresentation(CNativeAgent vmAgent) {
        // When a last-discovered time exists, it is added on a new line in the locale's medium
        // date-time format; otherwise only the full name is used.
        String discovered = vmAgent.getLastDiscovered() == null ? "" : "\nDiscovered: "
                + DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM).
                format(vmAgent.getLastDiscovered());
        return vmAgent.getFullName() + discovered;
    }

    /**
     * Checks if vmAgent is unmanaged
     *
     * @param vm        current VM machine
     * @param vmAgent   current vagent
     */
    private boolean isAgentUnmanaged(CVm vm, CNativeAgent vmAgent) {
        // Any link state other than CONNECTED, including null, counts as unmanaged.
        return !VLinkState.CONNECTED.equals(vm.getVlinkState());
    }

    /**
     * Creates the html icons code to agent names
     *
     * @param agent  current agent
     */
    private String renderAdditionalIconsHTML(CNativeAgent agent) {
        String agentStatusIcon = getAgentStatusIcon(agent);

        if (!Strings.isNullOrEmpty(agentStatusIcon)) {
            return "<img style=\"position: absolute; left: -3px; top: 13px;\" alt=\"icon\" height=\"16\" src=\""
                    + agentStatusIcon + "\" width=\"17\"/>&nbsp;";
        }
        return "";
    }

    /**
     * Retrieves the type of alert icon to agents names
     *
     * @param agent  current CNativeAgent object
     * @return string with representation of agent icon
     */
    private String getAgentStatusIcon(CNativeAgent agent) {
        String agentStatusIcon = null;
        // Every status other than RUNNING, including null, gets an icon: ERROR gets the error icon
        // and everything else gets the stopped icon. RUNNING returns null, so
        // renderAdditionalIconsHTML adds nothing.
        if (!EndpointVagentStatus.RUNNING.equals(agent.getStatus())) {
            if (EndpointVagentStatus.ERROR.equals(agent.getStatus())) {
                agentStatusIcon = "style/icons30/agent_error.png";
            } else {
                agentStatusIcon = "style/icons30/agent_stopped.png";
            }
        }
        return agentStatusIcon;
    }

    public native void exportJsMethods(SingleNativeAgentColumn cr) /*-{
        $wnd.mouseOverSingleNativeAgent = function (vmIdStr, agentNameStr, elem) {
            cr.@com.branovia.vmanage.server.client.modules.servers.columns.SingleNativeAgentColumn::mouseOverSingleNativeAgent(Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(vmIdStr, agentNameStr, elem);
        };

        $wnd.mouseOutSingleNativeAgent = function () {
            cr.@com.branovia.vmanage.server.client.modules.servers.columns.SingleNativeAgentColumn::mouseOutSingleNativeAgent()();
        };
    }-*/;

    private void mouseOverSingleNativeAgent(String vmIdStr, String agentNameStr, final Element element) {
        // Long.valueOf throws NumberFormatException if the id string is not numeric.
        CNativeAgent cAgent = GinInjector.INSTANCE.getVmsTableController().getNativeAgentInstallation(Long.valueOf(vmIdStr), agentNameStr);
        // No popup appears when the controller no longer holds this agent.
        if (cAgent == null) {
            return;
        }
        singleNativeAgentPopup.configure(cAgent);

        detailsPopup.setWidget(singleNativeAgentPopup);
        // Adding the same style name again on later hovers has no further effect.
        detailsPopup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
        detailsPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
            @Override
            public void setPosition(int offsetWidth, int offsetHeight) {
                // Places the popup 35 px right of and 25 px below the hovered element's absolute
                // position; the popup's own size is ignored.
                detailsPopup.setPopupPosition(element.getAbsoluteLeft() + 35, element.getAbsoluteTop() + 25);
            }
        });
    }

    private void mouseOutSingleNativeAgent() {
        detailsPopup.hide();
    }

    /**
     * Provides deployed native agents installation by specific agent and vagent model
     *
     * @param vm     current VM machine
     * @param agent  current agent
     * @return native agent with the given name if exists otherwise null
     */
    private CNativeAgent getAgentInstallation(CVm vm, String agent) {
        // Returns the first agent whose name matches exactly, which is case-sensitive.
        for (CNativeAgent a : vm.getNativeAgents()) {
            if (a.getName().equals(agent)) {
                return a;
            }
        }
        return null;
    }
}
