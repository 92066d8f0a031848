/*
 * Builds the small status overlay image that the agent and package columns draw over each agent
 * icon. Subclasses turn a VM row into SafeHtml, and getAdditionalIconsHTML picks an icon path from
 * the agent's endpoint status and, in the agents column only, from its alert status. It returns an
 * absolutely positioned 10x10 img tag, or an empty string when no overlay applies.
 */
package com.branovia.vmanage.server.client.modules.servers.columns;

import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.cellview.client.Column;
import com.branovia.model.shared.AgentStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;

public abstract class AgentRelatedColumn extends Column<CVm, SafeHtml>{

   
	public AgentRelatedColumn(Cell<SafeHtml> cell) {
		super(cell);
	}

	protected String getAdditionalIconsHTML(CVAgent agent, boolean isAgentsColumn){
		String agentStatusIcon = null;
		// The endpoint status is checked first, and the separate agent status is looked at only
		// when the endpoint is RUNNING. ALERTED icons are chosen only when isAgentsColumn is true,
		// so in the packages column a non-running ALERTED agent falls through to the stopped icon.
		if(!EndpointVagentStatus.RUNNING.equals(agent.getStatus())){
			if(EndpointVagentStatus.ERROR.equals(agent.getStatus())) {
				agentStatusIcon = "style/icons30/agent_error.png";// agent_error
			} else if (EndpointVagentStatus.ALERTED.equals(agent.getStatus()) && isAgentsColumn) {
				agentStatusIcon = "style/icons30/alerted_agent.png";// alerted_agent
			} else if (EndpointVagentStatus.AS_PACKAGE.equals(agent.getStatus())) {
				agentStatusIcon = "style/icons30/agent_as_package.png";// agent_as_package
			} else {
				agentStatusIcon = "style/icons30/agent_stopped.png";//agent_stopped
			}
		} else if(AgentStatus.ALERTED.equals(agent.getAgentStatus()) && isAgentsColumn){
			agentStatusIcon = "style/icons30/alerted_agent.png";// alerted_agent
		}
		// A RUNNING agent with no alert overlay gets an empty string, so callers can append the
		// result without checking it.
		if(!Strings.isNullOrEmpty(agentStatusIcon)){
			return "<img style=\"position: absolute; left: -3px; top: 18px;\" alt=\"icon\" height=\"10\" src=\""+agentStatusIcon+"\" width=\"10\"/>&nbsp;";
	        
		}
		return "";
	}
	
	
}
