/*
 * Renders a management packages row either as a group or as a single management tool, passing the
 * work to ManagementToolCellUtils. For group rows it can add an info icon, built as an HTML div
 * with a tooltip, when the group's first child service has an agent whose isBranovia() is true. It
 * consumes click and keydown events, but passes only a click to the value updater, and only in a
 * cell whose first child element's class contains "icon".
 */
package com.branovia.vmanage.server.client.modules.library.managementpackages;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.GroupManagementTool;
import com.branovia.vmanage.server.client.commons.ManagementToolCellUtils;
import com.branovia.vmanage.server.client.commons.ManagementToolGroupLayout;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.ManagementTool;
import com.branovia.vmanage.server.client.modules.policy.messages.PolicyMessages;
import com.branovia.vmanage.server.client.modules.policy.resources.PolicyResources;

public class ServiceGroupCell<T> extends AbstractCell<T>
{
    /**
     * Its isManagementToolGroupped answer changes how plain tool rows render.
     */
    ManagementToolGroupLayout managementToolGroupLayout;
    /**
     * When false, group rows never get the info icon.
     */
    boolean shouldDisplayAdditionalInfo;
    protected PolicyMessages messages = GinInjector.INSTANCE.getPolicyMessages();
    private ManagementToolCellUtils managementToolCellUtils =  GinInjector.INSTANCE.getManagementToolCellUtils();

    /**
     * Defaults to no additional info.
     */
    public ServiceGroupCell(ManagementToolGroupLayout managementToolGroupLayout)
    {
        this(managementToolGroupLayout, false);
    }

    public ServiceGroupCell(ManagementToolGroupLayout managementToolGroupLayout, boolean shouldDisplayAdditionalInfo)
    {
        // Event types this cell receives from the table.
        super("click", "keydown");
        this.managementToolGroupLayout = managementToolGroupLayout;
        this.shouldDisplayAdditionalInfo = shouldDisplayAdditionalInfo;
    }

    @Override
    public void render(Context context, T value, SafeHtmlBuilder sb)
    {
        // The group check comes first, so a value implementing both interfaces renders as a group;
        // a value of neither type renders nothing.
        if (value instanceof GroupManagementTool)
        {
            GroupManagementTool groupManagementTool = (GroupManagementTool)value;
            managementToolCellUtils.renderGroupManagementToolCell(groupManagementTool, sb, getAdditionalInfoStyle(groupManagementTool));
        }
        else if (value instanceof ManagementTool)
        {
            ManagementTool managementTool = (ManagementTool)value;
            managementToolCellUtils.renderManagementToolCell(managementTool, sb, managementToolGroupLayout.isManagementToolGroupped());
        }
    }

    /**
     * Returns null when additional info is off or the icon is not wanted, and otherwise the icon
     * markup. For example, with the flag on and a first child agent whose isBranovia() is true, it
     * yields a div carrying both CSS classes, with the explanation message as its title.
     */
    private String getAdditionalInfoStyle(GroupManagementTool groupManagementTool)
    {
        String additionalInfoStyle = null;
        if(shouldDisplayAdditionalInfo)
        {
            boolean shouldDisplayBranoviaInfoIcon = shouldDisplayInfoImage(groupManagementTool);
            String tooltipText = shouldDisplayBranoviaInfoIcon ? messages.branoviaRulesAppliedExplaination() : "";
            if(shouldDisplayBranoviaInfoIcon)
            {
                String infoContainerStyle = PolicyResources.INSTANCE.css().infoIconContainer();
                String infoImage = " " + PolicyResources.INSTANCE.css().infoIcon();
                additionalInfoStyle = "<div class=\"" + infoContainerStyle +" " + infoImage + "\" "  + "  title=\"" + tooltipText +"\"></div>" ;
            }
        }
        return additionalInfoStyle;
    }

    private boolean shouldDisplayInfoImage(GroupManagementTool groupManagementTool)
    {
        boolean shouldDisplay = false;
        CAgentService agentService = groupManagementTool.getAgentService();
        // Shows the icon only when the group's first child has an agent that is Branovia. Empty
        // groups and agentless children get no icon.
        if (agentService != null && agentService.getAgent() != null)
        {
            shouldDisplay = agentService.getAgent().isBranovia();
        }

        return shouldDisplay;
    }

    @Override
    public void onBrowserEvent(Context context, Element parent, T value, NativeEvent event, ValueUpdater<T> valueUpdater)
    {
        // The test uses the class of the cell's first child element, not the event target, so any
        // click in such a cell counts. Keydown events are consumed but never reach the updater.
        super.onBrowserEvent(context, parent, value, event, valueUpdater);
        Element child = parent.getFirstChildElement();
        if (child.getClassName().contains("icon"))
        {
            if (BrowserEventUtils.getInstance().isEventClick(event))
            {
                if (valueUpdater != null)
                {
                    valueUpdater.update(value);
                }
            }
        }

    }

}
