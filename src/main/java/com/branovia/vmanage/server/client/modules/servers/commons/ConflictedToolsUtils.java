package com.branovia.vmanage.server.client.modules.servers.commons;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.branovia.model.shared.Facet;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The conflict is with same tools but different version. 
 */
public class ConflictedToolsUtils {
	
	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	
	
	/**
	 * Check if the tools has a conflict with dynamic agents and facets.
	 * @param tools tool to check
	 * @param agentFacetMap map of existing agent and facet
	 * @return the conflict result, with a message naming the conflicting tools if any
	 */
	public ConflictedTools isConflictToolsByDynamicAgentsFacetsExist(Set<Tool> tools, Map<String, ArrayList<Facet>> agentFacetMap) {
		List<Tool> conflictTools = getConflictToolsByDynamicAgentsFacets(tools, agentFacetMap);
		return processConflictedToolsResult(conflictTools);
	}
	
	
	/**
	 * Check if the tools has a conflict with selected VMs.
	 * @param tools to check
	 * @param vms selected
	 * @return The String output is message of the tools which is in conflict.  
	 */
	public ConflictedTools isConflictToolsBySelectedVmsExist(Collection<Tool> tools, Collection<CVm> vms) {
		List<Tool> conflictTools = getConflictToolsBySelectedVms(tools, vms);
		return processConflictedToolsResult(conflictTools);
	}
	
	/**
	 * @param agentFacetMap - key - agent name and version separated by a comma, value - list of facets
	 */
	private List<Tool> getConflictToolsByDynamicAgentsFacets(Collection<Tool> tools, Map<String, ArrayList<Facet>> agentFacetMap) {
		List<Tool> conflictTools = new ArrayList<Tool>();
		// Keys are "name,version" strings; only the keys are used, the facet lists are ignored.
		List<String> existTools = new ArrayList<String>(agentFacetMap.size());
		existTools.addAll(agentFacetMap.keySet());
		
		for (Tool tool : tools) {
			// Each tool is added at most once, even if several agents conflict with it.
			if (isAgentWithDifferentVersionExist(tool, existTools) && !conflictTools.contains(tool)) {
				conflictTools.add(tool);
			}
		}
		return conflictTools;
	}
	
	private ConflictedTools processConflictedToolsResult(Collection<Tool> conflictTools) {
		// No conflicts gives an empty message and exist set to false.
		if (conflictTools.isEmpty()) {
			return new ConflictedTools(false, "");
		}
		String conflictAgents = getConflictAgentsName(conflictTools);
		return new ConflictedTools(true, messages.serversApplyMultiServicesConflict(conflictAgents));
	}

	private List<Tool> getConflictToolsBySelectedVms(Collection<Tool> tools, Collection<CVm> selectedVms) {
		List<Tool> conflictTools = new ArrayList<Tool>();
		// The same tool can be added once per VM and installed agent that conflicts, so this list
		// may hold duplicates.
		for (CVm currentVms : selectedVms) {

			 for (CVAgent installedCVAgent : currentVms.getvAgents()) {
				 // Agents installed only as a package are not counted as installed tools.
				 if (installedCVAgent.getStatus().isAsPackage()) // Ignore Agent as package
					 continue;
		         Tool installedTool = installedCVAgent.getTool();
		         for (Tool tool : tools) {
		        	 if (isSameToolAndDifferentVersion(tool, installedTool)) {
		        		 conflictTools.add(tool);
		        		 // Stops after the first match for this installed agent, so one agent adds
		        		 // at most one tool.
		        		 break;
		               }
		         }
		     }
		}
		return conflictTools;
	}
	
	
	private String getConflictAgentsName(Collection<Tool> conflictTools) {
		// Names are collected into a set so duplicates appear once, then formatted like "[a, b]".
		return FluentIterable.from(conflictTools)
				.transform(new Function<Tool, String>() {
					@Override
					public String apply(Tool input) {
						return input.getName();
					}
			}).toSet().toString();
	}
	
	// See if exist in existTools list agent same as the specific tool, but with different version. 
	private boolean isAgentWithDifferentVersionExist(final Tool tool, List<String> existTools) {
		boolean isExist = false;
		for (String currentTool : existTools) {
			// A key without a comma leaves only one element, and reading index 1 then throws.
			String [] toolNameAndVersion = currentTool.split(",");
			String existingToolName = toolNameAndVersion[0];
			String existingToolVersion = toolNameAndVersion[1];
			if (isSameToolAndDifferentVersion(tool, existingToolName, existingToolVersion )) {
				isExist = true;
				break;
			}
		}
			
	   return isExist;
	}
	
	private boolean isSameToolAndDifferentVersion(Tool toInstall, Tool installedTool) {
		return isSameToolAndDifferentVersion(toInstall, installedTool.getName(), installedTool.getVersion());
	}
	
	private boolean isSameToolAndDifferentVersion(final Tool toInstall, String existingToolName,String existingToolVersion) {
		// A conflict means the same tool name with a different version; a matching version is no
		// conflict.
		return isSameTool(toInstall, existingToolName) && !isSameVersion(toInstall, existingToolVersion);
	   }
	
	
	private boolean isSameTool(final Tool tool, String name) {
		// Name and version match exactly and are case sensitive.
		return tool.getName().equals(name);
	}
	
	private boolean isSameVersion(final Tool toInstall, String existingToolVersion) {
		return toInstall.getVersion().equals(existingToolVersion);
	}

}
