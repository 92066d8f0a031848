/*
 * Renders the service packages of a VM's agents as a table column cell. Agents whose package name
 * is null are skipped; the first package that has a name is drawn inline, and the rest are packed
 * into a string handed to a "more" link. The constructor installs global window functions that the
 * hover attributes call. mouseOverPackage fills a lazily created AgentSettingsPopup from the
 * package the management packages controller finds, and mouseOverMorePackages decodes the packed
 * string into a list sorted by name. Width measurement follows the agents column, with its own
 * static counter and maximum.
 */
package com.branovia.vmanage.server.client.modules.servers.columns;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.VLinkState;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.shared.Tool;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class PackagesColumn extends AgentRelatedColumn{

	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static final int DISPLAYED_PACKAGES_COUNT = 1;
	private static final String MORE_ELEMENTS_SEPARATOR = ";;";
	private static final String AGENT_PACKAGE_ID_SEPARATOR = ";";
	
	private final PopupPanel detailsPopup;
	/**
	 * Created on the first hover over a package, then reused and reconfigured on each later hover.
	 */
	private AgentSettingsPopup settingsPanel;

	/**
	 * Static and separate from the agents column's counter. Cells get the ids "package_main_div"
	 * plus n, and the counter is never reset.
	 */
	private static int divNumber = 0;
	private static final String DIV_NAME = "package_main_div";
	private static final int WIDTH_RESERVE = 15;
	private static final int MIN_WIDTH = 50;
	private static int lastMaxValue = 0; //the last max value for all the agents cells. Used to find the biggest cell
	private CommonCssResources css = CommonResources.INSTANCE.css();
	
	public PackagesColumn(Cell<SafeHtml> cell) {
		super(cell);
		this.detailsPopup = new PopupPanel(true,false);
		exportJsMethods(this);
	}

	@Override
	public SafeHtml getValue(CVm object) {
		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		List<CVAgent> agents = object.getvAgents();
		// Counts only agents whose package name is not null. Because it is incremented before the
		// comparison, the first such package is drawn inline.
		int counter = 0;
		if (agents != null ) {
			sb.appendHtmlConstant("<div id=\""+DIV_NAME+divNumber+"\" class=\"packages_column_base"+(VLinkState.CONNECTED.equals(object.getVlinkState())?"":" grey_icon_and_text")+"\">");
			divNumber++;
			StringBuilder moreElements = null;
			for(CVAgent agent:agents){
				// A null name drops the agent entirely. An empty name is still listed, and the
				// "more" popup shows it as the no-service-name message.
				if (agent.getPackageName()==null) {
					continue;
				}
				counter++;
				if(counter>DISPLAYED_PACKAGES_COUNT) {
					if (moreElements == null) {
						moreElements = new StringBuilder();
					} else {
						moreElements.append(MORE_ELEMENTS_SEPARATOR);
					}
					// Each extra entry is tool id, ";", package name, and entries are joined by
					// ";;". mouseOverMorePackages splits on the same two separators, so the two
					// formats must change together.
					moreElements.append(Tool.toId(agent.getTool()));
					moreElements.append(AGENT_PACKAGE_ID_SEPARATOR);
					moreElements.append(Strings.isNullOrEmpty(agent.getPackageName()) ? messages.noServiceName(): agent.getPackageName());
				} else {
					// Hovering is wired only when a package id exists. The first argument is the
					// tool id, even though the exported wrapper names it vmId.
					if(agent.getPackageId()!=null){
						sb.appendHtmlConstant("<span class=\"packages_column_inner\" onmouseover=\"javascript:mouseOverPackage('" 
											  + Tool.toId(agent.getTool()) + "', '" + agent.getPackageId() + "', this);\" " + "onmouseout=\"javascript:mouseOutPackageElement(this)\">");// FIXME: just pass id to controller
					} else {
						sb.appendHtmlConstant("<span class=\"packages_column_inner\">");
					}
					sb.appendHtmlConstant("<img class=\"packages_column_image\" height=\"20\" src=\""  + ImagesRegistry.getAgentVendor20Icon(agent) + "\" width=\"20\"/>&nbsp;");// FIXME: just pass id to controller
                    sb.appendHtmlConstant(getAdditionalIconsHTML(agent, false));
					sb.appendHtmlConstant("<span class=\"packages_column_text\">");
					sb.appendEscaped(agent.getPackageName());
					sb.appendHtmlConstant("</span>");
					sb.appendHtmlConstant("</span>");
				}
			}
			// Exactly one package is inline, so counter-1 is the number of extra packages: 4 named
			// packages show "3 more".
			if(counter>DISPLAYED_PACKAGES_COUNT && moreElements!=null){
				// package names go into a quoted JS string inside an HTML attribute, so escape for both
				String moreElementsArg = SafeHtmlUtils.htmlEscape(moreElements.toString().replace("\\", "\\\\").replace("'", "\\'"));
				sb.appendHtmlConstant("<div class=\"packages_more\" onmouseover=\"javascript:mouseOverMorePackages('" 
									  + object.getId()+ "','"+ moreElementsArg +"',this);\" onmouseout=\"javascript:mouseOutPackageElement(this)\"><a>"
									  + (counter-1) + " "+ messages.baseMoreResults() + "</a></div>");
			}
			// Unlike the agents column, this runs only when the agent list is not null. The
			// measurement is deferred, so running it before the closing div is written does no
			// harm.
			updateSizes();
			sb.appendHtmlConstant("</div>");
		}
		return sb.toSafeHtml();
	}
	
	private void updateSizes() {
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
				if(maxValue<MIN_WIDTH){
					maxValue = MIN_WIDTH;
				}
				// Here the maximum is stored before the subclass is notified, the reverse of the
				// agents column. Either order leaves the same stored value.
				if(maxValue > lastMaxValue){
					lastMaxValue = maxValue;
					PackagesColumn.this.onSizeChanged(maxValue + WIDTH_RESERVE);
				}
			}
		});
	}

	protected abstract void onSizeChanged(int size);

	@SuppressWarnings("unused")
	private void mouseOverPackage(String agentIdStr, String packageIdStr, final Element element){
		// Both ids are required, and Long.valueOf throws on a package id that is not numeric. When
		// the package is not found nothing is shown; otherwise the popup opens 80 px to the right
		// of the element.
		if(!Strings.isNullOrEmpty(agentIdStr) && !Strings.isNullOrEmpty(packageIdStr)) {
			Tool tool = Tool.getAgentfromIdWithoutDisplayName(agentIdStr);
			Long packageId = Long.valueOf(packageIdStr);
			CAgentService agentPackage = GinInjector.INSTANCE.getManagementPackagesController().getAgentPackage(tool, packageId);
			if(null == agentPackage){
				return;
			}
			if(settingsPanel==null) {
				settingsPanel = new AgentSettingsPopup();
			}
			settingsPanel.configure(agentPackage);
			detailsPopup.setWidget(settingsPanel);
			detailsPopup.addStyleName(css.standardPopup());
			detailsPopup.setPopupPositionAndShow(
				new PopupPanel.PositionCallback() {
					  public void setPosition(int offsetWidth, int offsetHeight) {
							detailsPopup.setPopupPosition(element.getAbsoluteLeft()+80,  element.getAbsoluteTop()+25);
					  }
				});
		}
	}
	
	@SuppressWarnings("unused")
	private void mouseOverMorePackages(String vmId, String moreElements, final Element element){
		// Each entry is split on ";", and a missing name becomes "". The TreeMap keys on the
		// package name, so the popup lists packages in name order, and for duplicate names only
		// the last agent is kept.
		if(!Strings.isNullOrEmpty(moreElements)){
			TreeMap<String, CVAgent> packagesMap = Maps.newTreeMap();
			for(String el:Splitter.on(MORE_ELEMENTS_SEPARATOR).split(moreElements)){
				Iterator<String> vals = Splitter.on(AGENT_PACKAGE_ID_SEPARATOR).split(el).iterator();
				Tool tool = Tool.getAgentfromIdWithoutDisplayName(vals.next());
				CVAgent vAgent = GinInjector.INSTANCE.getVmsTableController().getAgent(Long.valueOf(vmId), tool);
				String packageName = vals.hasNext() ? vals.next() : "";
				packagesMap.put(packageName, vAgent);
			}
			if(packagesMap.size()>0){
				detailsPopup.setWidget(getMorePackagesPopup(packagesMap));
				detailsPopup.addStyleName(css.standardPopup());
				detailsPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
					public void setPosition(int offsetWidth, int offsetHeight) {
						detailsPopup.setPopupPosition(element.getAbsoluteLeft() + 50, element.getAbsoluteTop() + 25);
					}
				});
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void mouseOutPackageElement(){
		detailsPopup.hide();
	}
	
	/**
	 * JSNI that binds three window functions to the given controller and forwards each call to the
	 * matching private method.
	 */
	public native void exportJsMethods(PackagesColumn controller) /*-{
		$wnd.mouseOverPackage = function(vmId, packageId, element) {
			controller.@com.branovia.vmanage.server.client.modules.servers.columns.PackagesColumn::mouseOverPackage(Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(vmId ,packageId, element);
		};
		$wnd.mouseOverMorePackages = function(vmId, moreElements, element) {
			controller.@com.branovia.vmanage.server.client.modules.servers.columns.PackagesColumn::mouseOverMorePackages(Ljava/lang/String;Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(vmId, moreElements, element);
		};
		$wnd.mouseOutPackageElement = function() {
			controller.@com.branovia.vmanage.server.client.modules.servers.columns.PackagesColumn::mouseOutPackageElement()();
		};
	}-*/;	

	private Widget getMorePackagesPopup(TreeMap<String, CVAgent> packagesMap) {
		SafeHtmlBuilder builder = new SafeHtmlBuilder();
		builder.appendHtmlConstant("<div class=\"more_drop\"><div class=\"more_drop_tail\">&nbsp;</div>");//FIXME: tail = &nbsp;
		builder.appendHtmlConstant("<ul class=\"list overflow_visible\">");//FIXME: no_margin?
		for(Map.Entry<String, CVAgent> entry:packagesMap.entrySet()){
			// Entries whose agent has no tool are skipped. An empty key is shown as the
			// no-service-name message, and all names are escaped.
			if(entry.getValue().getTool()!=null){
				builder.appendHtmlConstant("<li><span class=\"icon icon20 wordBreak\"><img src=\""+ImagesRegistry.getAgentVendor20Icon(entry.getValue().getTool())+"\" alt=\"icon\" height=\"20\" width=\"20\">&nbsp;"+getAdditionalIconsHTML(entry.getValue(), false));
				builder.appendEscaped(Strings.isNullOrEmpty(entry.getKey()) ? messages.noServiceName() : entry.getKey());
				builder.appendHtmlConstant("</span></li>");
			}
		}
		builder.appendHtmlConstant("</ul></div>");
        return new HTML(builder.toSafeHtml());
	}
}
