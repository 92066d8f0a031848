/*
 * Group row for the services table: an agent service that holds child services, an expanded flag
 * and a group product name, and always answers true to isGroupRow.
 */
package com.branovia.vmanage.server.client.modules.library.managementpackages;

import com.branovia.vmanage.server.client.commons.GroupManagementTool;
import com.branovia.vmanage.server.client.model.CAgentService;

import java.util.ArrayList;
import java.util.List;

public class CGroupService extends CAgentService implements GroupManagementTool<CAgentService>
{
    private String productNameGroup;
    private boolean expanded;
    private List<CAgentService> children = new ArrayList<CAgentService>();
    
    public CGroupService()
    {
    }

    public boolean isExpanded()
    {
        return expanded;
    }

    public List<CAgentService> getChildren()
    {
        return children;
    }

    public void setExpanded(boolean expanded)
    {
        this.expanded = expanded;
    }

    public boolean isGroupRow()
    {
        return true;
    }
    
    /**
     * Returns the first child as the group's representative service, or null when the group has no
     * children.
     */
    public CAgentService getAgentService()
    {
    	CAgentService agentService = null;
    	if(!children.isEmpty())
    		agentService = children.get(0);
    	
    	return agentService;
    }

	@Override
	public String getProductNameGroup() 
	{
		return productNameGroup;
	}

	public void setProductNameGroup(String productNameGroup) 
	{
		this.productNameGroup = productNameGroup;
	}
}
