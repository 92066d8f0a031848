package com.branovia.vmanage.server.client.modules.servers.columns;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.AgentStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.DriftState;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.shared.Tool;

/**
 * Grid column that renders one managed agent's icons per VM row and shows a details popup on
 * hover; each instance carries the agent whose tool it looks up in every row.
 */
public class SingleAgentColumn extends Column<CVm, SafeHtml> {

    /**
     * Auto-hide popup (first argument true), non-modal; one instance per column, reused for every
     * hover.
     */
    private final PopupPanel detailsPopup = new PopupPanel(true, false);

    private CVAgent agent;
    private AgentSettingsPopup settingsPanel;
    private CColumnConfiguration<CVm> config;

    public SingleAgentColumn(CVAgent agent,
                             CColumnConfiguration<CVm> config) {
        super(new SafeHtmlCell());
        // Registers window-level hover functions bound to this instance, so the column created
        // last receives the hover callbacks from every rendered row.
        exportJsMethods(this);
        this.agent = agent;
        this.config = config;
    }

    @Override
    public SafeHtml getValue(CVm vm) {
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        // A drifted installation of the tool takes precedence over the deployed one.
        CVAgent vmAgent = getAgentInstallation(vm, agent.getTool());
        if (vmAgent != null) {
            String representation = getRepresentation(vmAgent);
            sb.append(renderPackageHtml(vm, vmAgent, representation));
            // A non-empty tooltip text greys and italicises the cell's inner div.
            String textStyle = representation.isEmpty() ? "" : "grayed_italic";
            sb.appendHtmlConstant("<div class=\"package_agents " + textStyle
                    + " icon_packages icon20\">");

            String additionalIconsHtml = renderAdditionalIconsHTML(vmAgent, vm);
            sb.append(renderDriftedAgentHtml(vm, vmAgent, additionalIconsHtml));
            sb.appendHtmlConstant(renderComplianceIcon(vmAgent));

            // Closes both the inner div opened above and the outer div opened by
            // renderPackageHtml.
            sb.appendHtmlConstant("</div></div>");
        }
        return sb.toSafeHtml();
    }

    /**
     * Opens the outer div, left unclosed here and closed by getValue. Hover handlers are attached
     * only when the agent has a package id or is Branovia.
     */
    private SafeHtml renderPackageHtml(CVm vm, CVAgent vmAgent, String representation) {
        String style = renderStyleHtml(vm, vmAgent);
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        String escapedRepresentation = SafeHtmlUtils.htmlEscape(representation);

        if (vmAgent.getPackageId() == null && !vmAgent.isBranovia()) {
            sb.appendHtmlConstant("<div class=\"" + style
                    + "\" title=\"" + escapedRepresentation + "\">");
        } else {
            sb.appendHtmlConstant("<div class=\"" + style
                    + "\" title=\"" + escapedRepresentation + "\""
                    + " onmouseover=\"javascript:mouseOverSinglePackage('"
                    + vm.getId() + "', " + jsStringAttribute(Tool.toId(vmAgent.getTool())) + ", '"
                    + vmAgent.getPackageId() + "', this);\""
                    + " onmouseout=\"javascript:mouseOutSinglePackage(this)\">");

        }

        return sb.toSafeHtml();
    }

    /**
     * Escapes for a JS string literal first, then for the HTML attribute. Reversing the order
     * would let quotes break out of the attribute.
     */
    private static String jsStringAttribute(String value) {
        return SafeHtmlUtils.htmlEscape(JsonUtils.escapeValue(value));
    }

    /**
     * Creates the HTML-code for icons and symbols of an agent
     *
     * @return SafeHtml object of agent details
     */
    private SafeHtml renderDriftedAgentHtml(CVm cvm, CVAgent vmAgent, String additionalIconsHtml) {
        String packageIcon = ImagesRegistry.getAgentVendor20Icon(vmAgent);
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        // A drifted-none-deployed agent shows neither the vendor icon nor the status icons; the
        // compliance icon is added separately.
        if (!DriftState.DRIFTED_NONE_DEPLOYED.equals(vmAgent.getDriftState())) {
            if (!Strings.isNullOrEmpty(packageIcon)) {
                sb.appendHtmlConstant(
                        "<img alt=\"icon\" height=\"20\" src=\"" + packageIcon + "\" "
                                + "id=\""
                                + SafeHtmlUtils.htmlEscape("serversTab_serversTable_dynamicColumn_" + cvm.getName() + "_"
                                + vmAgent.getTool().getName() + "_" + vmAgent.getTool().getVersion()) + "\""
                                + " width=\"20\"/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            }
            sb.appendHtmlConstant(additionalIconsHtml);
        }
        return sb.toSafeHtml();
    }

    /**
     * Creates the style response of an agent according agnet installation settings and current state
     *
     * @return string with name of style for agent
     */
    private String renderStyleHtml(CVm vm, CVAgent vmAgent) {
        StringBuilder style = new StringBuilder("");
        // Ellipsis truncation is used only when the column width differs from its minimum.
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

    /**
     * Defines text of agent tooltip response
     *
     * @return name for tooltip
     */
    private String getRepresentation(CVAgent vmAgent) {
        // Drifted agents show their drift representation and others their package name; null
        // becomes "", which getValue treats as no grey styling.
        return vmAgent.getDriftState().isDrifted() ? Strings.nullToEmpty(vmAgent.getDriftRepresentation()) :
                Strings.nullToEmpty(vmAgent.getPackageName());
    }

    /**
     * Checks if vmAgent is unmanaged
     *
     * @param vm       current VM machine
     * @param vmAgent  current vagent
     */
    private boolean isAgentUnmanaged(CVm vm, CVAgent vmAgent) {
        // Greyed only when not drifted, the VM's vLink is not CONNECTED, and the column's package
        // is not agentless.
        return !vmAgent.getDriftState().isDrifted() && !VLinkState.CONNECTED.equals(vm.getVlinkState())
                && !isAgentless();
    }

    /**
     * determines is agent is Agentless
     */
    private boolean isAgentless() {
        // Looks up the column's own agent package, not the row's, so the result is the same for
        // every row.
        CAgentService agentPackage = GinInjector.INSTANCE.getManagementPackagesController().getAgentPackage(agent.getPackageId());

        return (agentPackage != null && CAgentService.Type.AGENT_LESS.equals(agentPackage.getType()));
    }

    /**
     * Creates the statuses symbols html code to agent names
     *
     * @param vmAgent  current vagent
     */
    private String renderComplianceIcon(CVAgent vmAgent) {

        String notComplianceIcon = "";
        // Any drifted state, including none-deployed, gets the compliance badge.
        if ((vmAgent.getDriftState().isDrifted())) {
            notComplianceIcon = "<img style=\"position: absolute; left: 11px; top: 6px;\" alt=\"icon\" height=\"16\" "
                    + "src=\"style/icons30/compliance_c.png\" width=\"17\"/>&nbsp;";
        }
        return notComplianceIcon;
    }

    /**
     * Creates the html icons code to agent names
     *
     * @param agent  current vagent
     */
    private String renderAdditionalIconsHTML(CVAgent agent, CVm vm) {
        String agentStatusIcon = getAgentStatusIcon(agent, vm);

        if (!Strings.isNullOrEmpty(agentStatusIcon)) {
            return "<img style=\"position: absolute; left: -3px; top: 13px;\" alt=\"icon\" height=\"16\" src=\""
                    + agentStatusIcon + "\" width=\"17\"/>&nbsp;";
        }
        return "";
    }

    /**
     * Retrieves the type of alert icon to agents names
     *
     * @param agent  current CVAgent object
     * @param vm     current CVm object
     * @return string with representation of agent icon
     */
    private String getAgentStatusIcon(CVAgent agent, CVm vm) {
        // Returns null when no icon applies. The not-running check wins over the alerted check,
        // and an ERROR or AS_PACKAGE status on the agent itself picks a specific icon even when
        // the trigger was the similar agent.
        String agentStatusIcon = null;
        CVAgent checkedAgent = getSimilarDeployedAgentOnEndpointByCurrentAgent(vm, agent);

        // A null status on this agent falls through to the similar-agent check rather than meaning
        // "not running".
        if ((agent.getStatus() != null && !agent.getStatus().isRunningOrAlerted())
                || isSimilarAgentIsDeployedAndNotRunning(checkedAgent)) {
            if (EndpointVagentStatus.ERROR.equals(agent.getStatus())) {
                agentStatusIcon = "style/icons30/agent_error.png";
            } else if (EndpointVagentStatus.AS_PACKAGE.equals(agent.getStatus())) {
                agentStatusIcon = "style/icons30/agent_as_package.png";
            } else {
                // Also reached when only the similar deployed agent is not running, whatever this
                // agent's own status.
                agentStatusIcon = "style/icons30/agent_stopped.png";
            }
        } else if (AgentStatus.ALERTED.equals(agent.getAgentStatus())
                || isSimilarAgentIsDeployedAndAlerted(checkedAgent)) {
            agentStatusIcon = "style/icons30/alerted_agent.png";
        }

        return agentStatusIcon;
    }

    /**
     * checks if similar deployed agent on endpoint is in Alerted state
     *
     * @param checkedAgent  similar deployed agent, may be null
     * @return true is agent is in Alerted state otherwise false
     */
    private boolean isSimilarAgentIsDeployedAndAlerted(CVAgent checkedAgent) {
        boolean isAlerted = false;
        if (checkedAgent != null && AgentStatus.ALERTED.equals(checkedAgent.getAgentStatus())) {
            isAlerted = true;
        }
        return isAlerted;
    }

    /**
     * checks if similar deployed agent on endpoint is not running
     *
     * @param checkedAgent  similar deployed agent, may be null
     * @return true is agent is not running otherwise false
     */
    private boolean isSimilarAgentIsDeployedAndNotRunning(CVAgent checkedAgent) {
        boolean isNotRunning = false;
        if (checkedAgent != null &&
                checkedAgent.getStatus() != null
                && !checkedAgent.getStatus().isRunningOrAlerted()) {
            isNotRunning = true;
        }
        return isNotRunning;
    }

    /**
     * Retrieves the most relevant current CVAgent instance by current agent
     *
     * @param vm      current VM machine
     * @param currentAgent  current agent
     * @return current active installed agent for current vagent if exists otherwise null
     */
    private CVAgent getSimilarDeployedAgentOnEndpointByCurrentAgent(CVm vm, CVAgent currentAgent) {
        // First deployed agent with an equal tool, or null. When the row agent came from the
        // deployed list, this is usually that same agent.
        CVAgent deployedCvagent = null;
        for (CVAgent checkedAgent : vm.getvAgents()) {
            if (currentAgent.getTool().equals(checkedAgent.getTool())) {
                deployedCvagent = checkedAgent;
                break;
            }
        }
        return deployedCvagent;
    }

    public native void exportJsMethods(SingleAgentColumn cr) /*-{
        $wnd.mouseOverSinglePackage = function (vmIdStr, agentIdStr, packageIdStr, elem) {
            cr.@com.branovia.vmanage.server.client.modules.servers.columns.SingleAgentColumn::mouseOverSinglePackage(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(vmIdStr, agentIdStr, packageIdStr, elem);
        };

        $wnd.mouseOutSinglePackage = function () {
            cr.@com.branovia.vmanage.server.client.modules.servers.columns.SingleAgentColumn::mouseOutSinglePackage()();
        };
    }-*/;

    /**
     * Ignored unless both the tool id and package id are non-empty; note that "null" arrives as a
     * non-empty string. Branovia agents show the core server URL, alerted agents show their
     * message, and all others show package settings.
     */
    private void mouseOverSinglePackage(String vmIdStr, String agentIdStr, String packageIdStr, final Element element) {
        if (!Strings.isNullOrEmpty(agentIdStr) && !Strings.isNullOrEmpty(packageIdStr)) {
            Tool tool = Tool.getAgentfromIdWithoutDisplayName(agentIdStr);
            // Created lazily on first hover and then reused.
            if (settingsPanel == null) {
                settingsPanel = new AgentSettingsPopup();
            }
            CVAgent cAgent = GinInjector.INSTANCE.getVmsTableController().getAgentInstallation(Long.valueOf(vmIdStr), tool);
            if (cAgent != null && cAgent.isBranovia()) {
                // The VM is assumed to exist for an id taken from a rendered row.
                CVm vm = GinInjector.INSTANCE.getVmsTableController().getCVmById(Long.valueOf(vmIdStr));
                String coreServerUrl = vm.getCoreServerUrl();
                detailsPopup.setWidget(getCoreServerUrlTooltip(coreServerUrl));
            } else if (cAgent != null && AgentStatus.ALERTED.equals(cAgent.getAgentStatus())) {
                // getAlertedTooltip returns null when there is no message, leaving the popup with
                // no widget.
                detailsPopup.setWidget(getAlertedTooltip(cAgent));
            } else {
                // Throws NumberFormatException if the package id is the literal "null".
                Long packageId = Long.valueOf(packageIdStr);
                CAgentService agentPackage = GinInjector.INSTANCE.getManagementPackagesController().getAgentPackage(tool, packageId);
                if (null == agentPackage) {
                    // No popup is shown when the package is unknown.
                    return;
                }
                settingsPanel.configure(agentPackage);
                detailsPopup.setWidget(settingsPanel);
            }
            // Adding the same style name again has no extra effect.
            detailsPopup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
            detailsPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
                @Override
                public void setPosition(int offsetWidth, int offsetHeight) {
                    // Placed 35px right of and 25px below the hovered cell, whatever the popup's
                    // size.
                    detailsPopup.setPopupPosition(element.getAbsoluteLeft() + 35, element.getAbsoluteTop() + 25);
                }
            });
        }
    }

    private void mouseOutSinglePackage() {
        detailsPopup.hide();
    }

    /**
     * Provides deployed agents installation by specific tool and vagent model
     *
     * @param vm     current VM machine
     * @param tool   current tool
     * @return drifted or deployed agent for the tool if exists otherwise null
     */
    private CVAgent getAgentInstallation(CVm vm, Tool tool) {

        // Drifted entries are searched first, so a drifted installation hides a deployed one for
        // the same tool.
        CVAgent driftAgentInstallation = getDriftedAgent(vm, tool);
        if (driftAgentInstallation != null) {
            return driftAgentInstallation;
        }

        for (CVAgent e : vm.getvAgents()) {
            if (e.getTool().equals(tool)) {
                return e;
            }
        }
        return null;
    }

    private CVAgent getDriftedAgent(CVm vm, Tool tool) {
        CVAgent cvAgent = null;
        for (CVAgent driftedAgent : vm.getDriftedVAgents()) {
            if (driftedAgent.getTool().equals(tool)) {
                cvAgent = driftedAgent;
                break;
            }
        }
        return cvAgent;
    }


    /**
     * get Agent's alerted message tooltip
     *
     * @param cAgent - current agent
     * @return Widget, or null if the agent has no status message
     */
    private Widget getAlertedTooltip(CVAgent cAgent) {
        String statusMessage = cAgent.getAgentStatusMessage();

        if (!Strings.isNullOrEmpty(statusMessage)) {
            SafeHtmlBuilder builder = new SafeHtmlBuilder();
            builder.appendHtmlConstant("<div class=\"agent_details_drop\"><div class=\"agent_details_drop_tail\">&nbsp;</div><ul class=\"list\">");
            builder.appendHtmlConstant("<li><span class=\"package_tooltip_title\">Message</span></li>");
            builder.appendHtmlConstant("</ul>");
            builder.appendHtmlConstant("<div class=\"agent_details_message\">");
            // Line breaks in the message become <br> and the text is escaped.
            builder.appendEscapedLines(statusMessage);
            builder.appendHtmlConstant("</div>");
            builder.appendHtmlConstant("</div>");
            return new HTML(builder.toSafeHtml());
        }

        return null;
    }

    /**
     * get Agent's core server url tooltip
     *
     * @param coreServerUrl - core server url string
     * @return Widget
     */
    private Widget getCoreServerUrlTooltip(String coreServerUrl) {
        // A null or empty URL is shown as "Not reported".
        String finalText = !Strings.isNullOrEmpty(coreServerUrl) ? coreServerUrl : "Not reported";

        SafeHtmlBuilder builder = new SafeHtmlBuilder();
        builder.appendHtmlConstant("<div class=\"agent_details_drop\"><div class=\"agent_details_drop_tail\">&nbsp;</div><ul class=\"list\">");
        builder.appendHtmlConstant("<li><span class=\"package_tooltip_title\">Connected via:</span></li>");
        builder.appendHtmlConstant("</ul>");
        builder.appendHtmlConstant("<div class=\"agent_details_message\">");
        builder.appendEscapedLines(finalText);
        builder.appendHtmlConstant("</div>");
        builder.appendHtmlConstant("</div>");
        return new HTML(builder.toSafeHtml());
    }

}
