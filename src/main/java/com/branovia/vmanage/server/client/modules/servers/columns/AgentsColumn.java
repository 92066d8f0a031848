/*
 * Renders a VM's agents as the HTML of a table column cell. The first two agents get an icon, a
 * status overlay and an escaped name, and the rest collapse into an "N more" link that carries
 * their tool ids as one comma-joined string. Hovering works through global window functions that
 * the constructor installs: the inline onmouseover attributes call them, and they route back into
 * this instance, which looks up agents through the VMs table controller and shows one shared
 * popup. After each render, a deferred pass measures every rendered cell and reports a growing
 * width to the subclass.
 */
package com.branovia.vmanage.server.client.modules.servers.columns;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.VLinkState;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.List;

public abstract class AgentsColumn extends AgentRelatedColumn{

	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static final int DISPLAYED_AGENTS_COUNT = 2;
	private static final String MORE_AGENTS_ID_SEPARATOR = ",";
	
	/**
	 * One popup is reused for every hover. It is created with autoHide on and modal off, so a
	 * click outside it also closes it.
	 */
	private final PopupPanel detailsPopup;

	/**
	 * The counter is static, so it is shared by all instances and never reset. Each rendered cell
	 * takes the next id, "agents_main_div" plus n, and updateSizes scans every id issued so far.
	 */
	private static int divNumber = 0;
	private static final String DIV_NAME = "agents_main_div";
	private static final int WIDTH_RESERVE = 15;
	private static final int MIN_WIDTH = 50;
	/**
	 * Only ever rises, so the reported column width can grow but never shrink.
	 */
	private static int lastMaxValue = 0; //the last max value for all the agents cells. Used to find the biggest cell
	
	public AgentsColumn(Cell<SafeHtml> cell) {
		super(cell);
		this.detailsPopup = new PopupPanel(true,false);
		// Overwrites the global window functions, so the most recently constructed AgentsColumn
		// receives every hover event.
		exportJsMethods(this);
	}
	
	@Override
	public SafeHtml getValue(CVm object) {
		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		List<CVAgent> agents = object.getvAgents();
		// The counter starts at 1 and is compared with a literal 2, which shows the same two
		// agents as DISPLAYED_AGENTS_COUNT. With 5 agents, agents 1 and 2 are drawn inline, the
		// ids of agents 3 to 5 are joined with commas, and the link shows 3.
		int counter = 1;
		if (agents != null ) {
			// When the VM's link state is not CONNECTED, the whole cell is drawn greyed. A null
			// agent list produces empty HTML.
			sb.appendHtmlConstant("<div id=\""+DIV_NAME+divNumber+"\" class=\"agents"+(VLinkState.CONNECTED.equals(object.getVlinkState())?"": " grey_icon_and_text")+"\">"); //FIXME: use css classes
			divNumber++;
			StringBuilder moreIds = null;
			for(CVAgent agent:agents) {
				if(counter>2){
					if(moreIds==null) {
						moreIds = new StringBuilder();
					} else {
						moreIds.append(MORE_AGENTS_ID_SEPARATOR);
					}
					moreIds.append(Tool.toId(agent.getTool()));
				} else {
					// Hovering passes the VM id, the tool id and the span itself to the exported
					// mouseoverAgent function.
					sb.appendHtmlConstant("<span class=\"icon icon20\""
							+ " onmouseover=\"javascript:mouseoverAgent('" + object.getId()
							+ "', '" + Tool.toId(agent.getTool()) + "', this);\""
							+ " onmouseout=\"javascript:mouseoutAgentElement(this)\">");
					sb.appendHtmlConstant("<img alt=\"icon\" height=\"20\" src=\"" + ImagesRegistry.getAgentVendor20Icon(agent) + "\" width=\"20\"/>&nbsp;");
					sb.appendHtmlConstant(getAdditionalIconsHTML(agent, true));
					sb.appendEscaped(agent.getFullName());
					sb.appendHtmlConstant("</span>");
				}
				counter++;
			}
			// moreIds is non-null exactly when there are more than two agents, so both conditions
			// agree.
			if(agents.size()>DISPLAYED_AGENTS_COUNT && moreIds != null){
				sb.appendHtmlConstant("<div class=\"more\""
						+ " onmouseover=\"javascript:mouseoverMoreAgents('" + object.getId()+ "', '"+ moreIds.toString() +"',this);\""
						+ " onmouseout=\"javascript:mouseoutAgentElement(this)\"><a>" + (agents.size() - DISPLAYED_AGENTS_COUNT) + " "+ messages.baseMoreResults() +"</a></div>");						
			}
			sb.appendHtmlConstant("</div>");
		}
		// Runs even when the agent list is null, which only schedules another measurement.
		updateSizes();
		return sb.toSafeHtml();
	}
	
	private void updateSizes() {
		// Takes a copy of the counter when the pass is scheduled, so cells rendered later are not
		// measured in this pass. The pass is deferred so the browser has laid out the cell before
		// widths are read.
		final int count = divNumber;
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				int maxValue = 0;
				for(int i=0; i<count; i++) {
					Element div = DOM.getElementById(DIV_NAME+i);
					if(null != div){
						int width = div.getOffsetWidth();
						if(width>maxValue){
							maxValue = width;
						}
					}
				}
				// Widths 40, 120 and 90 give 120. If lastMaxValue was 100, the subclass gets 135
				// and 120 is stored. When every width is below 50, the value becomes 50, which is
				// reported as 65 the first time.
				if(maxValue<MIN_WIDTH) {
					maxValue = MIN_WIDTH;
				}
				if(maxValue > lastMaxValue){
					AgentsColumn.this.onSizeChanged(maxValue + WIDTH_RESERVE);
					lastMaxValue = maxValue;
				}
			}
		});
	}

	protected abstract void onSizeChanged(int size);

	@SuppressWarnings("unused")
	private void mouseoverAgent(String vmIdStr, String agentIdStr, final Element element){
		if(!Strings.isNullOrEmpty(agentIdStr)){
			Tool tool =  Tool.getAgentfromIdWithoutDisplayName(agentIdStr);
			CVAgent cAgent = GinInjector.INSTANCE.getVmsTableController().getAgentInstallation(Long.valueOf(vmIdStr), tool);
			CAgentService agentPackage = null;
			if(cAgent!=null && cAgent.getPackageId() != null){
				agentPackage = GinInjector.INSTANCE.getManagementPackagesController().getAgentPackage(tool, cAgent.getPackageId());
			}
			Widget detailsTooltip = getAgentInstallationDetailsTooltip(cAgent, agentPackage);
			if(detailsTooltip!=null){
				detailsPopup.setWidget(detailsTooltip);
				detailsPopup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
				detailsPopup.setPopupPositionAndShow(
					new PopupPanel.PositionCallback() {
						  public void setPosition(int offsetWidth, int offsetHeight) {
							  // Places the popup 350 px to the right of and 25 px below the
							  // hovered element.
							  detailsPopup.setPopupPosition(element.getAbsoluteLeft()+350,  element.getAbsoluteTop()+25);
						  }
					});
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void mouseoverMoreAgents(String vmId, String agentsIds, final Element element){
		if(!Strings.isNullOrEmpty(agentsIds)){
			List<CVAgent> agents = new ArrayList<>();
			for(String id:Splitter.on(",").split(agentsIds)){ // FIXME: separator
				CVAgent agent = GinInjector.INSTANCE.getVmsTableController().getAgent(Long.valueOf(vmId), Tool.getAgentfromIdWithoutDisplayName(id));
				if(agent!=null){
					agents.add(agent);
				}
			}
			if(agents.size()>0){
				detailsPopup.setWidget(getMoreAgentsPopup(agents));
				detailsPopup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
				detailsPopup.setPopupPositionAndShow(
					new PopupPanel.PositionCallback() {
						  public void setPosition(int offsetWidth, int offsetHeight) {
							  detailsPopup.setPopupPosition(element.getAbsoluteLeft()+50, element.getAbsoluteTop()+25);
						  }
					});
			}
		}
		
	}

	@SuppressWarnings("unused")
	private void mouseoutAgentElement(){
		detailsPopup.hide();
	}
	
	/**
	 * JSNI that binds three window functions to the given controller. Each forwards its arguments
	 * to the matching private method, so the method signatures in these strings must match the
	 * Java ones exactly.
	 */
	public native void exportJsMethods(AgentsColumn controller) /*-{
			$wnd.mouseoverAgent = function(vmId, agent, element) {
				controller.@com.branovia.vmanage.server.client.modules.servers.columns.AgentsColumn::mouseoverAgent(Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(vmId, agent, element);
			};
			$wnd.mouseoverMoreAgents = function(vmId, agentList, element) {
				controller.@com.branovia.vmanage.server.client.modules.servers.columns.AgentsColumn::mouseoverMoreAgents(Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(vmId, agentList, element);
			};
			$wnd.mouseoutAgentElement = function() {
				controller.@com.branovia.vmanage.server.client.modules.servers.columns.AgentsColumn::mouseoutAgentElement()();
			};
	}-*/;	
	private Widget getMoreAgentsPopup(List<CVAgent> agents) {
		SafeHtmlBuilder builder = new SafeHtmlBuilder();
		builder.appendHtmlConstant("<div class=\"more_drop_agents\"><div class=\"more_drop_tail_agents\">&nbsp;</div>"); // FIXME: tail = &nbsp;
		builder.appendHtmlConstant("<ul class=\"list overflow_visible\">"); // FIXME: "list no_margin" ??
		for(CVAgent agent:agents){
			// Agent names are escaped, while icon paths and the status overlay are added as
			// constants; the icons here are 15 px.
			builder.appendHtmlConstant("<li><span style=\"font-size:10px;line-height:18px\" class=\"icon icon20\"><img src=\""+ImagesRegistry.getAgentVendor20Icon(agent)+"\" alt=\"icon\" style=\"padding:2px\" height=\"15\" width=\"15\">&nbsp;"+getAdditionalIconsHTML(agent, true));
			builder.appendEscaped(agent.getFullName());
			builder.appendHtmlConstant("</span></li>");
		}
		builder.appendHtmlConstant("</ul></div>");
        return new HTML(builder.toSafeHtml());
	}
	
	
	/**
	 * Returns null unless there is a package or a status message. A status message is read only
	 * when the endpoint status is ALERTED.
	 */
	private Widget getAgentInstallationDetailsTooltip(CVAgent cAgent, CAgentService agentPackage) {
		String statusMessage = null;
		if(cAgent !=null && EndpointVagentStatus.ALERTED.equals(cAgent.getStatus())){
			statusMessage = cAgent.getAgentStatusMessage();
		}
		if (agentPackage == null && Strings.isNullOrEmpty(statusMessage)) {
			return null;
		}
		SafeHtmlBuilder builder = new SafeHtmlBuilder();
		builder.appendHtmlConstant("<div class=\"agent_details_drop\"><div class=\"agent_details_drop_tail\">&nbsp;</div>");//FIXME: = &nbsp
		builder.appendHtmlConstant("<ul class=\"list\">");
		if(agentPackage !=null){
			builder.appendHtmlConstant("<li><span class=\"package_tooltip_title\">"+messages.controllersService()+"</span></li>");
			builder.appendHtmlConstant("<li><span class=\"package_tooltip_content\">");
			builder.appendEscaped(agentPackage.getFullName());
			builder.appendHtmlConstant("</span></li>");
		}
		if(!Strings.isNullOrEmpty(statusMessage)){
			builder.appendHtmlConstant("<li><span class=\"package_tooltip_title\">Message</span></li>"); // FIXME: ..._title no_margin
			builder.appendHtmlConstant("</ul>");
			builder.appendHtmlConstant("<div class=\"agent_details_message\">");
			// appendEscapedLines escapes the message and turns its line breaks into br tags, so a
			// multi-line message keeps its lines.
			builder.appendEscapedLines(statusMessage);
			builder.appendHtmlConstant("</div>");
		}
		builder.appendHtmlConstant("</div>");
        return new HTML(builder.toSafeHtml());
	}

	
}
