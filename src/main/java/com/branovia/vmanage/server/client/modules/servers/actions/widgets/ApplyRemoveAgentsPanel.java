/*
 * Lets a user choose which agents to start (install) or remove across a set of selected machines,
 * with a package picked per agent. Package options come from ManagementPackagesRepository through
 * onModelChanged, which must run before fillData because updatePackages reads the stored model.
 * fillData loads the agent rows, fills the endpoint label and builds an AgentOperations that works
 * out each tool's starting status across the machines. Checkbox clicks and package picks move
 * agents between that object's start and remove sets, which decide the checkbox image and whether
 * the apply button is enabled. Apply passes the same AgentOperations to the registered Handler.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.widgets;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.Facet;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.controllers.PrettyTooltipComponent;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CModel;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.client.modules.servers.VmsTableController;
import com.branovia.vmanage.server.client.repository.ManagementPackagesRepository;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.widgets.AppSelectionCell;
import com.branovia.vmanage.server.client.widgets.ClickableCell;
import com.branovia.vmanage.server.client.widgets.BranoviaSimplePager;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.shared.RevisionComparator;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One shared instance, so rows, selection and pending operations stay from one fillData call to
 * the next until they are replaced or clearData runs.
 */
@Singleton
public class ApplyRemoveAgentsPanel extends Composite implements ModelChangeListener<ManagementPackagesRepository.ManagementPackagesModel> {

	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	private static final int DEFAULT_PAGE_SIZE = 10;
	private static final String PANEL_ID_PREFIX = "serversTab_manageEndpointServices_";
	private static final String AGENT_CHECKBOX_ID_PREFIX = PANEL_ID_PREFIX + "checkbox_";
	
	/**
	 * Limits for the machine tooltip: at most ten names, each followed by a line break, then the
	 * ellipsis.
	 */
	private static final String MORE = "...";
	private static final String BR = "<br/>";
	private static final int MAX_MACHINES_TO_SHOW_IN_TOOLTIP = 10;

	private static final int SELECT_COLUMN_WIDTH = 15;
	private static final int AGENT_COLUMN_WIDTH = 300;
	private static final int PACKAGE_COLUMN_WIDTH = 260;

	/**
	 * The label shows the first selected machine's name; the anchor stands for the rest and shows
	 * their names in a tooltip on hover.
	 */
	@UiField InlineLabel endpointsLabel;
	@UiField Anchor  endpointsMore;

	/**
	 * Provided by the binder's owner, so the constructor must create the table before
	 * createAndBindUi runs.
	 */
	@UiField(provided=true) CellTable<CVAgent> table;
	@UiField Anchor cancelButton;
	@UiField Anchor okButton;

	@UiField BranoviaSimplePager pager; 
	
	/**
	 * Holds a prebuilt tooltip body so hovering does no work; setEndpointsLabel refreshes it each
	 * time the selection changes, and it is empty until then.
	 */
	private final class ShowMoreMachinesHandler implements MouseOverHandler{
		private SafeHtml description = SafeHtmlUtils.fromString("");

		@Override public void onMouseOver(MouseOverEvent event){
			prettyTooltipComponent.onMouseOver(endpointsMore.getElement(), "Machine List", description);
		}

		public void setMachines(Collection<CVm> vms){
			SafeHtmlBuilder builder = new SafeHtmlBuilder();
			int i = 0;
			for(CVm vm : vms){
				// With twelve machines, names one to ten are added, the eleventh adds the ellipsis
				// and the loop stops; with exactly ten machines no ellipsis appears.
				if (++i > MAX_MACHINES_TO_SHOW_IN_TOOLTIP){
					builder.appendEscaped(MORE);
					break;
				}
				builder.appendEscaped(CModel.getVmName(vm));
				builder.appendHtmlConstant(BR);
			}
			description = builder.toSafeHtml();
		}
	}

	
	/**
	 * Callback for the panel's owner: onApply gets the pending start and remove sets, and onCancel
	 * closes without changes.
	 */
	public interface Handler {
		void onApply(AgentOperations operations);
		void onCancel();
	}

	interface MyUiBinder extends UiBinder<Widget, ApplyRemoveAgentsPanel> {
	}

	@UiHandler("cancelButton")
	void handleCancelClick(final ClickEvent e) {
		if (handler != null) handler.onCancel();
	}

	@UiHandler("okButton")
	void handleApplyClick(final ClickEvent e) {
		// The enabled check matters because the anchor still fires clicks while greyed; operations
		// exist only after fillData has received at least one machine.
		if (okButton.isEnabled() && handler != null && operations != null){
			handler.onApply(operations);
		}
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	private Handler handler = null;
	/**
	 * When true, every row renders a plain disabled checkbox and clicks have no pending operations
	 * to change.
	 */
	private boolean disabled;
	/**
	 * Replaced only when fillData receives a non-empty machine list.
	 */
	private AgentOperations operations;
	
	/**
	 * Tool to row agent, rebuilt in each fillData call; a later agent with the same tool replaces
	 * an earlier one.
	 */
	private Map<Tool, CVAgent> agentsById;
	/**
	 * The ListDataProvider's live list, so clearing or filling it updates the table directly.
	 */
	private List<CVAgent> agentModel;
	private Collection<CVm> selectedVMs;
	/**
	 * Tool to package full names, sorted by name without case; the first entry is what
	 * onModelChanged preselects.
	 */
	private ArrayListMultimap<Tool, String> agentPackagesMap = ArrayListMultimap.create();
	/**
	 * Package id per getKey(tool, package name), used to turn a chosen name into an id.
	 */
	private Map<String, Long> agentPackageIds = new HashMap<String, Long>();
	private ManagementPackagesRepository.ManagementPackagesModel model; 
	private AppSelectionCell appSelectionCell;
	private ShowMoreMachinesHandler showMoreMachinesHandler;
	private PrettyTooltipComponent prettyTooltipComponent;

	@Inject
	public ApplyRemoveAgentsPanel(ManagementPackagesRepository managementPackagesRepository) {
		table = new StylefreeCellTable<CVAgent>();

		// Binding must come before createColumns and the pager setup, which use the bound fields.
		initWidget(uiBinder.createAndBindUi(this));

		createColumns();

		table.setPageSize(DEFAULT_PAGE_SIZE);
		pager.setDisplay(table); 
		// Registers for package model updates, which arrive through onModelChanged.
		managementPackagesRepository.addListener(this);
		
		prettyTooltipComponent = GinInjector.INSTANCE.getPrettyTooltipComponent();
		
		endpointsMore.addMouseOutHandler(new MouseOutHandler() {
			
			@Override
			public void onMouseOut(MouseOutEvent event) {
				prettyTooltipComponent.hidePopup();
			}
		});
		
		showMoreMachinesHandler = new ShowMoreMachinesHandler();
		endpointsMore.addMouseOverHandler(showMoreMachinesHandler);
		
		// Without the apply permission the button is hidden, so only cancel is offered.
		okButton.setVisible(Permissions.canApplyServices());

		setDebugIds();

	}


	private void setDebugIds() {
		MainLayout.setDebugId(okButton, PANEL_ID_PREFIX + "applyButton");
		MainLayout.setDebugId(cancelButton, PANEL_ID_PREFIX + "cancelButton");
	}


	/**
	 * Adds three columns (selection checkbox, agent icon and name, package picker) and connects
	 * agentModel to the table through a ListDataProvider.
	 */
	private void createColumns() {
		IdentityColumn<CVAgent> selectColumn = new IdentityColumn<CVAgent>(
				new ClickableCell<CVAgent>(new LabeledCheckboxRenderer()) {

					@Override
					public void onClick(CVAgent agent) {
						if (operations != null) {
							VAgentStatus status = operations.getStatus(agent);
							switch (status) {
							case MIXED:
							case NON_INSTALLED:
								operations.assignToStart(agent);
								break;
							case INSTALLED:
								operations.assignToRemove(agent);
								break;
							}
							// Redraw so the checkbox image reflects the new status at once.
							table.redraw();
						}
					}

				});
		
		table.addColumn(selectColumn);
		table.setColumnWidth(selectColumn, SELECT_COLUMN_WIDTH, Style.Unit.PX);

		Column<CVAgent, SafeHtml> agentColumn = new Column<CVAgent, SafeHtml>(new SafeHtmlCell()) {
			
			@Override
			public SafeHtml getValue(CVAgent agent) {
				SafeHtmlBuilder sb = new SafeHtmlBuilder();
				
		        // The icon path goes in as a constant and the agent name is escaped.
		        sb.appendHtmlConstant("<span class=\"icon icon20\">" +
		        				"<img src=\"" + ImagesRegistry.getAgentVendor20Icon(agent) + "\" alt=\"icon\" height=\"20\" width=\"20\">");
		        sb.appendEscaped(agent.getFullName());
		        sb.appendHtmlConstant("</span>");
		        
		        return sb.toSafeHtml();
			}
		};
		table.addColumn(agentColumn, messages.serversAgentTableFilesColumn());
		table.setColumnWidth(agentColumn, AGENT_COLUMN_WIDTH, Style.Unit.PX);
		
		
		appSelectionCell =  new AppSelectionCell("package_selection sel_narrow_shifted", "package_selection_menu_item width_238px") {
			
			@Override
			protected void updateTable() {
				table.redraw();
			}
			// Picking a package for an agent that currently shows INSTALLED re-queues it to start,
			// so a package change on installed machines becomes an apply operation. This assumes
			// the operations and the agent exist, and otherwise only the selection is stored.
			@Override
			protected void onSelectionChanged(Tool tool, String value){
				CVAgent agent = doPackageSelection(tool, value);
				if (agent == null || operations == null) {
					return;
				}
				
				VAgentStatus status = operations.getStatus(agent);
				if (VAgentStatus.INSTALLED.equals(status)) {
					operations.assignToStart(agent);
				}
			}

			@Override
			protected void onSelectionDeleted(Tool tool) {
				doPackageSelection(tool, "");
				if (operations != null) {
					operations.updateApplyButtonState();
				}
			}
		};
		
		Column<CVAgent,String> packageColumn = new Column<CVAgent,String>(appSelectionCell) {
		    
			@Override
		    public String getValue(CVAgent agent) {
		    	String selected = "";
		    	
				if (selectedVMs != null && selectedVMs.size() > 0){

					Set<String> packages = new HashSet<String>();
					Tool tool = null;
					for(CVm vm : selectedVMs){
						if (vm.getvAgents() != null) {
							for(CVAgent ag : vm.getvAgents()){
								if(ag.getTool().equals(agent.getTool()) && !Strings.isNullOrEmpty(ag.getPackageName())  &&
										!ag.getStatus().isAsPackage()){
									packages.add(ag.getPackageName());
									tool = ag.getTool();
								}
							}
						}
					}
					
					if (!packages.isEmpty()){
						StringBuilder builder = new StringBuilder();
						
						int count = 0;
						for(String pack : packages){
							if (builder.length() > 0) builder.append(", ");
							builder.append(pack);
							if (++count > 2){
								break;
							}
						}
						if (packages.size() > 2){
							builder.append(", ").append(MORE);
						}
						
						selected = builder.toString();
					}
				}
				
		        return selected;
		    }
		};

		table.addColumn(packageColumn, messages.serversAgentTableServiceColumn());
		table.setColumnWidth(packageColumn, PACKAGE_COLUMN_WIDTH, Style.Unit.PX);
		

		ListDataProvider<CVAgent> dataProvider = new ListDataProvider<CVAgent>();
		// Keep the backing list rather than the provider; edits to it refresh the table.
		agentModel = dataProvider.getList();
		dataProvider.addDataDisplay(table);
		
		table.setWidth("100%");
	}

	/**
	 * Returns the first, alphabetically lowest, package name for the agent's tool, or null when
	 * the tool has no packages.
	 */
	private String getPackageToPreselect(CVAgent agent) {
		List<String> allAgentPackages = Collections.emptyList();
		if (agentPackagesMap != null){
			allAgentPackages = agentPackagesMap.get(agent.getTool());
		}
		if (allAgentPackages != null && !allAgentPackages.isEmpty()){
			return allAgentPackages.get(0);
		}
		return null;			
	}

	/**
	 * Finds the row agent for the tool by a linear search, then sets its package id (looked up
	 * with the same getKey format used by updatePackages) and its package name; returns null,
	 * changing nothing, when no row has that tool.
	 */
	public CVAgent doPackageSelection(Tool tool, String value){
		CVAgent agent = getAgentById(tool);
		if(agent != null){
			if (agentPackageIds != null){
				Long packageId = agentPackageIds.get(getKey(agent, value));
				agent.setPackageId(packageId);	
			}
			agent.setPackageName(value);
		}
		return agent;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Order matters: the button is greyed first, the rows are replaced before updatePackages
	 * iterates them, and the index is built before AgentOperations reads its values.
	 */
	public void fillData(List<CVAgent> agents, Collection<CVm> selectedVMs){
		setApplyButtonEnabled(false);

		agentModel.clear();
		agentModel.addAll(agents);

		this.selectedVMs = selectedVMs;
		setEndpointsLabel(selectedVMs);
		updatePackages();
		
		agentsById= new HashMap<Tool, CVAgent>(agents.size());
		for (CVAgent agent : agents){
			agentsById.put(agent.getTool(), agent);
		}
		
		// No machines means nothing to change: checkboxes render disabled and operations is left
		// as it was.
		if (selectedVMs.isEmpty()){
			disabled = true;
		} else {
			disabled = false;
			operations = new AgentOperations(selectedVMs, agentsById.values());
		}

		table.redraw();
	}


	/**
	 * Rebuilds both package lookups from the current rows, then gives the tool-to-names map to the
	 * picker as its options.
	 */
	private void updatePackages() {
		agentPackagesMap.clear();
		agentPackageIds.clear();
		
		for(final CVAgent cAgent: agentModel){
			
			List<CAgentService> packages = getAgentPackagesToSelect(cAgent.getTool());
			
			Comparator<String> cmp = new Comparator<String>() {
				private RevisionComparator versionComparator = new RevisionComparator();
				@Override
				public int compare(String o1, String o2) {
					return -versionComparator.compare(o1, o2);
				}
			};
			// Sort by full name without case so each tool's list, and therefore the preselected
			// package, is in a stable alphabetical order.
			Collections.sort(packages, new Comparator<CAgentService>() {
				@Override public int compare(CAgentService o1, CAgentService o2) {
					return o1.getFullName().toLowerCase().compareTo(o2.getFullName().toLowerCase());
				}});
			
			for (CAgentService p : packages){
				// Keyed by the package's own agent, so the entries match the keys
				// doPackageSelection builds from the row agent.
				agentPackagesMap.put(p.getAgent().getTool(), p.getFullName());
				agentPackageIds.put(getKey(p.getAgent(), p.getFullName()), p.getId());
			}
		}
		appSelectionCell.setOptions(agentPackagesMap);
	}

	/**
	 * For three machines the label reads the prefix, the first machine's name and the word for
	 * "and", and the anchor shows two others; with one machine the anchor is hidden.
	 */
	private void setEndpointsLabel(Collection<CVm> vms) {
        StringBuilder builder = new StringBuilder();
        builder.append(messages.serversApplyRemoveEndpoints())
        .append(" ");
        if (!vms.isEmpty()){
        	// The first name shown is whichever machine the collection's iterator returns first.
        	builder.append(CModel.getVmName(vms.iterator().next()));
        }
        if (vms.size() > 1){
        	builder.append(" ").append(messages.and()).append(" ");
        }        	
		endpointsLabel.setText(builder.toString());
		if (vms.size() > 1){
			int size = vms.size() - 1;
			size = getSelectedVmsSize(size);
		
			endpointsMore.setVisible(true);
 			endpointsMore.setText(messages.serversApplyRemoveOtherEndpoints(size));
 			showMoreMachinesHandler.setMachines(vms);
		} else {
			endpointsMore.setVisible(false);
		}
	}


	/**
	 * When all pages of the machines table are selected, only some machines are loaded, so the
	 * count becomes the table's total row count instead of the loaded count minus one.
	 */
	private int getSelectedVmsSize(int selectedVmsSize) {
		int size = selectedVmsSize;
		VmsTableController vmsTableController = GinInjector.INSTANCE.getVmsTableController();
		if(vmsTableController.isAllPagesSelected()) {
			size = vmsTableController.getTotalRowsSize();
		}
		return size;
	}

	
	/**
	 * Copies into a new list so the sort in updatePackages does not reorder the collection held in
	 * the model.
	 */
	private List<CAgentService> getAgentPackagesToSelect(Tool tool){
		List<CAgentService> result = new ArrayList<CAgentService>();
		Collection<CAgentService> allPacks = getAgentPackages(tool);
		result.addAll(allPacks);
		return result;
	}

	/**
	 * Composite key of tool id and package name; updatePackages and doPackageSelection must build
	 * it the same way or the id lookup misses.
	 */
	private String getKey(CVAgent agent, String pckg){
		return Tool.toId(agent.getTool()) + "::::" + pckg;
	}

	
	private String calcImgSrc(CVAgent agent) {
		if (operations != null) {
			VAgentStatus status = operations.getStatus(agent);
			if (status != null)
				switch (status) {
				case MIXED:
					return "img/checkbox-mixed.png";
				case NON_INSTALLED:
					return "img/checkbox-unchecked.png";
				case INSTALLED:
					return "img/checkbox-checked.png";
				}
		}
		return null;
	}


	/**
	 * Renders the selection checkbox image of an agent, or a disabled checkbox.
	 */
	private class LabeledCheckboxRenderer implements SafeHtmlRenderer<CVAgent> {
		@Override
		public SafeHtml render(CVAgent agent) {
			SafeHtmlBuilder sb = new SafeHtmlBuilder();
			if (disabled){
				sb.appendHtmlConstant("<input type='checkbox' disabled/>");
			} else {
				// The DOM id combines the tool name and agent version, so each row's checkbox has
				// a stable id.
				final String id = AGENT_CHECKBOX_ID_PREFIX + MainLayout.escapeDomId(agent.getTool().getName() + "_" + agent.getVersion());
				sb.appendHtmlConstant("<img id=\"" + id + "\" src=\"" + calcImgSrc(agent) + "\"/>");
			}

			return sb.toSafeHtml();
		}

		@Override
		public void render(CVAgent object, SafeHtmlBuilder builder) {
			builder.append(render(object));
		}
	}

	/**
	 * The grey style is added only when it is missing and removed on enable, so the look follows
	 * the enabled state.
	 */
	private void setApplyButtonEnabled(boolean enabled) {
		okButton.setEnabled(enabled);
		if(enabled) {
			okButton.removeStyleName("v_but_grey");
		} else {
			if(okButton.getStyleName() == null || !okButton.getStyleName().contains("v_but_grey")) {
				okButton.addStyleName("v_but_grey");
			}			
		}
	}

	private CVAgent getAgentById(Tool tool) {
		for (CVAgent agent : agentModel){
			if (agent.getTool().equals(tool)){
				return agent;
			}
		}
		return null;
	}


	/**
	 * An agent's status across the selected machines; MIXED means installed on some and not on
	 * others.
	 */
	public enum VAgentStatus {
		NON_INSTALLED, INSTALLED, MIXED;
	}
	
	/**
	 * Pending changes for one selection. initialStatus is fixed at construction and the start and
	 * remove sets record the user's choices; getStatus gives the sets priority over the initial
	 * status.
	 */
	public class AgentOperations {
		private Set<CVAgent> assignedToStart = new HashSet<CVAgent>();
		private Set<CVAgent> assignedToRemove = new HashSet<CVAgent>();
		
		private Map<Tool, AIStatus> initialStatus;
		private Collection<CVAgent> agents;
		
		/**
		 * Starting status of a tool plus the package id its row agent had then, used by
		 * assignToStart to notice a changed package.
		 */
		private class AIStatus {
			VAgentStatus status;
			Long packageId;
		}
		
		public AgentOperations(Collection<CVm> vms, Collection<CVAgent> allAgents){
			this.agents = allAgents;
			initialStatus = new HashMap<Tool, AIStatus>();
			
			// With all pages selected, status comes from facet counts of the dynamic agent columns
			// whose key contains the tool's name and version. Blank facets and "null,null" facets
			// are skipped. With 50 total rows, counts 20 and 30 give INSTALLED, a count of 20
			// alone gives MIXED and 0 gives NON_INSTALLED.
			if(GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()) {
				for (CVAgent cAgent : allAgents){
					Tool tool = cAgent.getTool();
					AIStatus aiStatus = initialStatus.get(tool);
					if (aiStatus == null){
						aiStatus = new AIStatus();
						aiStatus.packageId =  cAgent.getPackageId();
						initialStatus.put(tool, aiStatus);
					}
					VAgentStatus status = VAgentStatus.NON_INSTALLED;

					Set<Map.Entry<String, ArrayList<Facet>>> agentFacetKey = GinInjector.INSTANCE.getVmsTableController().getDynamicAgentColumnFacets().entrySet();  
					for (Map.Entry<String, ArrayList<Facet>> currentEntry : agentFacetKey){
						if(!currentEntry.getKey().toLowerCase().contains(tool.getConcatedNameAndVersion().toLowerCase()))
							continue;
						ArrayList<Facet> facets = currentEntry.getValue();
						int total = 0;
						for(Facet facet: facets) {
							if(facet.getLabel().equals(messages.columnFilterBlanks()) || facet.getLabel().equals("null,null"))
								continue;
							total += facet.getTotal();
						}
						if(total == GinInjector.INSTANCE.getVmsTableController().getTotalRowsSize()){
							status = VAgentStatus.INSTALLED;
							aiStatus.status=status;
							// INSTALLED ends the scan, so later matching columns cannot change it.
							break;
						} else if(total > 0) {
							aiStatus.status = VAgentStatus.MIXED;
						} else {
							if (aiStatus.status == null){
								aiStatus.status = status;
							}
						}
					}
					// A tool with no matching column counts as not installed.
					if (aiStatus.status == null){
						aiStatus.status = status;
					}
				}
			} else {
				for (CVm vm : vms){
					setAgentStatus(allAgents, vm);
				}
			}
		}


		/**
		 * Merges one machine into each tool's status: installed if that machine has an agent with
		 * the same tool that does not report isAsPackage. The first machine sets the value and any
		 * later disagreement makes it MIXED; installed on the first machine but not the second
		 * gives INSTALLED, then MIXED.
		 */
		private void setAgentStatus(Collection<CVAgent> allAgents, CVm vm) {
			for (CVAgent cAgent : allAgents){
				Tool tool = cAgent.getTool();
				AIStatus aiStatus = initialStatus.get(tool);
				if (aiStatus == null){
					aiStatus = new AIStatus();
					aiStatus.packageId =  cAgent.getPackageId();
					initialStatus.put(tool, aiStatus);
				}
				
				VAgentStatus status = VAgentStatus.NON_INSTALLED;
				for(CVAgent installedAgent: vm.getvAgents()){
					if(tool.equals(installedAgent.getTool()) && !installedAgent.getStatus().isAsPackage()){
						status = VAgentStatus.INSTALLED;
						break;
					}
				}
				if (aiStatus.status == null){
					aiStatus.status = status;
				} else if(!aiStatus.status.equals(status)){
					aiStatus.status = VAgentStatus.MIXED;
				}
			}
		}
		
		/**
		 * Tools are matched by name alone, so every version of the tool, this one included, is
		 * first sent to assignToRemove, and then this agent is taken back out; other versions stay
		 * queued for removal only where their initial status was not NON_INSTALLED. The start is
		 * queued unless the tool was installed everywhere with an unchanged package id. For
		 * example, INSTALLED with id 7 still selected adds nothing.
		 */
		public void assignToStart(final CVAgent cAgent) {
			for(final CVAgent agent : agents) {
				if(cAgent.getTool().getName().equals(agent.getTool().getName())) {
					assignToRemove(agent);
				}
			}
			assignedToRemove.remove(cAgent);
			
			AIStatus aiStatus = initialStatus.get(cAgent.getTool());
			if (aiStatus.status != VAgentStatus.INSTALLED || !Objects.equal(aiStatus.packageId, cAgent.getPackageId())){
				assignedToStart.add(cAgent);
			}

			updateApplyButtonState();
		}

		/**
		 * Removal is queued only when the tool is installed on at least one machine.
		 */
		public void assignToRemove(CVAgent cAgent) {
			assignedToStart.remove(cAgent);
			if(initialStatus.get(cAgent.getTool()).status != VAgentStatus.NON_INSTALLED) {
				assignedToRemove.add(cAgent);
			}
			updateApplyButtonState();
		}
		
		/**
		 * Apply needs at least one queued change, and every queued start needs a package id; one
		 * removal plus a start with a null id leaves apply disabled.
		 */
		private void updateApplyButtonState(){
			boolean enabled = assignedToRemove.size() > 0 || assignedToStart.size() > 0;
			
			for (CVAgent cAgent: assignedToStart){
				enabled &= (cAgent.getPackageId() != null);				
			}
			
			setApplyButtonEnabled(enabled);
		}

		/**
		 * Returns the live set, which the Handler reads on apply.
		 */
		public Set<CVAgent> getAssignedToStart() {
			return assignedToStart;
		}

		public Set<CVAgent> getAssignedToRemove() {
			return assignedToRemove;
		}

		public VAgentStatus getStatus(CVAgent cAgent) {
			if(assignedToStart.contains(cAgent)) {
				return VAgentStatus.INSTALLED;
			}
			if(assignedToRemove.contains(cAgent)) {
				return VAgentStatus.NON_INSTALLED;
			}
			if (initialStatus.containsKey(cAgent.getTool())){
				return initialStatus.get(cAgent.getTool()).status;
			}
			return VAgentStatus.NON_INSTALLED;
		}		
	}


	/**
	 * Requires onModelChanged to have stored a model first.
	 */
	private Collection<CAgentService> getAgentPackages(Tool tool) {
		return model.getMap().get(tool);
	}


	@Override
	public void onModelChanged(ManagementPackagesRepository.ManagementPackagesModel model, RefreshEventDetails refreshEventDetails) {
		this.model = model;
		updatePackages();
		table.redraw();
		for (CVAgent agent: agentModel){
			String preSelected = getPackageToPreselect(agent);
			if (preSelected != null){
				doPackageSelection(agent.getTool(), preSelected);
			}
		}
		if (operations != null){
			operations.updateApplyButtonState();
		}
	}


	/**
	 * Empties the row list, the indexes and the stored machine collection, which is the caller's
	 * own collection passed to fillData. Operations and package ids stay as they are.
	 */
	public void clearData() {
		if (selectedVMs != null){
			selectedVMs.clear();
		}
		if (agentModel != null){
			agentModel.clear();
		}
		if (agentsById != null){
			agentsById.clear();
		}
		if (agentPackagesMap != null){
			agentPackagesMap.clear();
		}
	}

}
