package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style.Display;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONNull;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.Header;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.view.client.AsyncDataProvider;
import com.google.gwt.view.client.HasData;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.AgentTaskStatus;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.Facet;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.vmanage.server.client.commons.ExportReportType;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.events.FilterChangedEvent;
import com.branovia.vmanage.server.client.model.CBaseEntity;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.CColumnConfiguration.FilterType;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.CNativeAgent;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CTableConfiguration;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.model.ColumnConfigurationDto;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.model.ServerPageResult;
import com.branovia.vmanage.server.client.model.ServerPageResult.OsType;
import com.branovia.vmanage.server.client.model.TextEllipsisColumn;
import com.branovia.vmanage.server.client.modules.servers.VmsTableController;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.FilterMenuHeader;
import com.branovia.vmanage.server.client.widgets.FilterMenuHeader.DateFilterMenuHandler;
import com.branovia.vmanage.server.client.widgets.FilterMenuHeader.FilterMenuHandler;
import com.branovia.vmanage.server.client.widgets.FilterMenuHeader.PageFilterMenuHandler;
import com.branovia.vmanage.server.client.widgets.InfoDialog;
import com.branovia.vmanage.server.client.widgets.BranoviaPager;
import com.branovia.vmanage.server.client.widgets.SortMenuHeader;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.client.widgets.popup.FilterValue;
import com.branovia.vmanage.server.client.widgets.popup.TableSettingsPanel;
import com.branovia.vmanage.server.shared.Tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * The Class PageConfigurableTableController.
 *
 * @param <T>
 *            the generic type
 */
public abstract class PageConfigurableTableController<T extends CBaseEntity> extends PageBaseTableController<T> {

	/** The Constant FACET_DELIMITER. */
	public static final String FACET_DELIMITER = ",";

	private static final String COLUMN_DYNAMIC_AGENT_FILTER_KEY = "agentInstallations";

	private static final String COLUMN_DYNAMIC_NATIVE_AGENT_FILTER_KEY = "nativeAgentInstallations";

	private static final String COLUMN_DYNAMIC_AGENT_NAME = "name";

	private static final String COLUMN_DYNAMIC_AGENT_VERSION = "version";

	private static final String COLUMN_DYNAMIC_AGENT_STATUS = "status";

	/** The facet descriptors. */
	protected Map<String, FacetDescriptor> facetDescriptors = new HashMap<String, FacetDescriptor>();

	/** The Constant COLUMN_SORT_ASC. */
	protected static final String COLUMN_SORT_ASC = "ASCENDING";

	/** The Constant COLUMN_SORT_DESC. */
	protected static final String COLUMN_SORT_DESC = "DESCENDING";

	/** The Constant COLUMN_AGENT_NAME. */
	private static final String COLUMN_AGENT_NAME = "agentName";

	/** The Constant COLUMN_AGENT_VERSION. */
	private static final String COLUMN_AGENT_VERSION = "agentVersion";

	/** The Constant FILTER_QUERY_IN. */
	protected static final String FILTER_QUERY_IN = "$in";

	/** The Constant FILTER_QUERY_NIN. */
	protected static final String FILTER_QUERY_NIN = "$nin";

	/** The Constant FILTER_QUERY_EQUALS. */
	protected static final String FILTER_QUERY_EQUALS = "$eq";

	/** The Constant FILTER_QUERY_LIKE. */
	protected static final String FILTER_QUERY_LIKE = "$like_nocase";

	/** The Constant FILTER_QUERY_OR. */
	protected static final String FILTER_QUERY_OR = "$or";

	/** The Constant FILTER_QUERY_AND. */
	private static final String FILTER_QUERY_AND = "$and";

	/** The Constant FILTER_FACET_BLANKS. */
	public static final String FILTER_FACET_BLANKS = "(Blanks)";

	/** The Constant COLUMN_AGENT_KEY. */
	private static final String COLUMN_AGENT_KEY = "agent";

	/**
	 * Facet keys are field names joined by commas; the server's facet labels use the same order,
	 * which the split-by-index code relies on.
	 */
	private static final String COLUMN_AGENT_FACET_KEY = COLUMN_AGENT_NAME + FACET_DELIMITER + COLUMN_AGENT_VERSION;

	private static final String COLUMN_TAG_NAME_KEY = "tagName";

	private static final String COLUMN_TAG_SOURCE_KEY = "source";

	private static final String COLUMN_TAG_FACET_KEY = COLUMN_TAG_SOURCE_KEY + FACET_DELIMITER + COLUMN_TAG_NAME_KEY;

	private static final String FILTER_QUERY_GTE = "$gte";

	private static final String FILTER_QUERY_LTE = "$lte";

	private static final String COLUMN_AGENT_INSTALLATION_STATUS = "installationStatus";

	private static final String COLUMN_DYNAMIC_AGENT_FACET_PACKAGE_NAME = "packageName";

	private static final String COLUMN_DYNAMIC_AGENT_FACET_KEY = COLUMN_AGENT_NAME + FACET_DELIMITER
			+ COLUMN_AGENT_VERSION + FACET_DELIMITER + COLUMN_DYNAMIC_AGENT_FACET_PACKAGE_NAME + FACET_DELIMITER
			+ COLUMN_AGENT_INSTALLATION_STATUS;

	// Server status column and its facets
	private static final String COLUMN_ENDPOINT_STATUS_TASK_ITEM_KEY = "lastTaskItemStatus";

	private static final String COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY = "powerState";

	private static final String COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY = "status";

	private static final String COLUMN_ENDPOINT_STATUS_VLINK_STATUS_KEY = "vlinkStatus";

	private static final String COLUMN_ENDPOINT_STATUS_VLINK_STATE_KEY = "vlinkState";

	private static final String COLUMN_FACET_NATIVE_AGENT_NAME = "nativeAgentName";

	private static final String COLUMN_FACET_NATIVE_AGENT_VERSION = "nativeAgentVersion";

	private static final String COLUMN_FACET_NATIVE_AGENT_STATUS = "nativeAgentStatus";

	private static final String COLUMN_DYNAMIC_NATIVE_AGENT_FACET_KEY = COLUMN_FACET_NATIVE_AGENT_NAME
			+ FACET_DELIMITER + COLUMN_FACET_NATIVE_AGENT_VERSION + FACET_DELIMITER + COLUMN_FACET_NATIVE_AGENT_STATUS;

	/**
	 * Indices into the comma-split server status facet label; they must follow the field order of
	 * COLUMN_ENDPOINT_STATUS_FACET_KEY.
	 */
	private final static int ENDPOINT_TASK_ITEM_INDEX = 0;

	private final static int ENDPOINT_POWER_STATE_INDEX = 1;

	private final static int ENDPOINT_SERVER_STATUS_INDEX = 2;

	private final static int ENDPOINT_VLINK_STATUS_INDEX = 3;

	private final static int ENDPOINT_VLINK_STATE_INDEX = 4;

	private static final String COLUMN_ENDPOINT_STATUS_FACET_KEY = COLUMN_ENDPOINT_STATUS_TASK_ITEM_KEY + FACET_DELIMITER
			+ COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY + FACET_DELIMITER + COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY
			+ FACET_DELIMITER + COLUMN_ENDPOINT_STATUS_VLINK_STATUS_KEY + FACET_DELIMITER
			+ COLUMN_ENDPOINT_STATUS_VLINK_STATE_KEY;

	private static final String COLUMN_SERVER_ACCOUNT_KEY = "assignedAccount";

	private static final String COLUMN_SERVER_PROTOCOL_KEY = "protocolInUse";

	private static final String COLUMN_SERVER_VLINK_VERSION_KEY = "vlinkVersion";

	private static final String COLUMN_SERVERS_MACHINE_TYPE = "machineType";

	private static final String VMWARE_MACHINE_LABEL = "VMware";

	private static final String COLUMN_ACTION_KEY = "action";

	// Jobs management
	private static final String COLUMN_BECKENDS_ENDPOINT_SERVER_NAME = "endPointServerName";
	private static final String COLUMN_BECKENDS_ENDPOINT_SERVER_IP = "endPointServerIp";

	private final Class<T> type;

	/** The columns configuration. */
	protected List<CColumnConfiguration<T>> columnsConfiguration = Lists.newArrayList();

	/** The filters map. */
	protected Map<CColumnConfiguration<T>, FilterMenuHandler> filtersMap = Maps.newHashMap();

	/** The configuration columns map. */
	private final Map<CColumnConfiguration<T>, Column<T, ?>> configColumnsMap = Maps.newHashMap();

	/** The columns map. */
	protected Map<String, Column<T, ?>> columnsMap = Maps.newHashMap();

	/** The headers map. */
	protected Map<String, Header<?>> headersMap = Maps.newHashMap();

	private int totalRowsSize;

	/**
	 * Gets the total rows size.
	 *
	 * @return the total rows size
	 */
	public int getTotalRowsSize() {
		return totalRowsSize;
	}

	/**
	 * Sets the total rows size.
	 *
	 * @param totalRowsSize
	 *            the new total rows size
	 */
	public void setTotalRowsSize(int totalRowsSize) {
		this.totalRowsSize = totalRowsSize;
	}

	/** The list. */
	protected List<T> list = new ArrayList<T>();

	/** The default filter menu handler. */
	private PageFilterMenuHandler defaultFilterMenuHandler;

	/** The table pager. */
	private final BranoviaPager tablePager;

	/** The table settings popup. */
	private final TitledPopupPanel tableSettingsPopup = new TitledPopupPanel(messages.popupTableSettings());

	/** The client table. */
	private final ClientTable clientTable;

	/** The service. */
	protected GwtServiceAsync service;

	/** The resize manager. */
	protected ColumnResizeManager<T> resizeManager;

	/** The data provider. */
	protected AsyncDataProvider<T> dataProvider;

	/** The table configuration. */
	protected CTableConfiguration<T> tableConfiguration;

	/** The column facets map. */
	private Map<String, Map<String, FilterValue>> columnFacetsMap;

	/** The request query id. */
	private long requestQueryId;

	/** True if this request triggered by user or false id triggerd automatically by the application. */
	protected boolean initiatedByUser = true;

	private final EventBus eventBus;

	/** The dynamic agent facets. */
	protected Map<String, ArrayList<Facet>> dynamicAgentColumnsFacets;

	private Map<String, Facet> serverStatusColumnsFacets;

	/** OS types detected in our servers. */
	protected boolean[] osType = new boolean[] { false, false, false, false, false };

	/** Win OS type. */
	protected static final int winOsType = 0;

	/** Linux OS type. */
	protected static final int linuxOsType = 1;

	/** Solaris OS type. */
	protected static final int solarisOsType = 2;

	/** AIX OS type. */
	protected static final int aixOsType = 3;

	/** Mac OS type. */
	protected static final int macOsType = 4;

	/**
	 * Should be true when several os types are found.
	 */
	protected boolean isCombinedOsType;

	/**
	 * Should be true in case we have only AWS servers.
	 */
	protected boolean isAllAws;

	/** Should be true in case all servers have assigned account. */
	protected boolean allServerWithAssignedAccount;

	/** Should be true in case all servers have web protocol. */
	protected boolean allServerWithWebProtocol;

	/** Should be true in case all servers have vLink with connector. */
	protected boolean allServersWithConnector;

	/** Should be true in case partial servers have vLink with connector. */
	protected boolean partialServersWithConnector;

	/** The smart filter query. */
	protected CSmartGroup smartFilterQuery;

	/** Contains facets to all pages in tags table. */
	protected Map<String, Integer> tagsToAllSelectedPages;

	/** The timer. */
	private Timer timer;

	/** The dialog. */
	public final InfoDialog dialog = new InfoDialog("Please wait while downloading the report");

	private final Map<String, JSONObject> serverStatusFacetToFilter = new HashMap<>();

	/** Maps of CColumnConfiguration to agents. */
	protected Map<CVAgent, CColumnConfiguration<CVm>> agentColumnConfigsToAgents = new HashMap<>();

	/** Maps of CColumnConfiguration to nativeAgents. */
	protected Map<CNativeAgent, CColumnConfiguration<CVm>> nativeAgentColumnConfigsToAgents = new HashMap<>();

	// True until the first relevant page result has been handled
	private boolean isFirstLoad = true;

	private Map<String, Long> tagsFacetsForCurrentFilter;

	private List<Facet> powerStateFacets;

	/** The is periodic refresh on. */
	protected boolean isPeriodicRefreshOn;

	protected boolean isActiveTab;

	/**
	 * Blank tag facets arrive as "null,null" and blank native agent or status fields as "null".
	 */
	private static final String BLANKS_VALUE = "null,null";
	private static final String NATIVE_BLANKS_VALUE = "null";

	private static final String START_AGENT_LABEL = "start";
	private static final String STOP_AGENT_LABEL = "stop";
	private static final String REMOVE_AGENT_LABEL = "remove";

	/** The Constant REFRESH_SCHEDULER_IN_MILIS. */
	protected static final Integer REFRESH_SCHEDULER_IN_MILIS = 30 * 1000;

	protected Integer timeoutCycle;

	/**
	 * Gets the tags facets for current filter.
	 *
	 * @return the tags facets for current filter
	 */
	public Map<String, Long> getTagsFacetsForCurrentFilter() {
		return tagsFacetsForCurrentFilter;
	}

	/**
	 * Instantiates a new page configurable table controller.
	 *
	 * @param table
	 *            the table
	 * @param clientTable
	 *            the client table
	 * @param type
	 *            the type
	 */
	public PageConfigurableTableController(final AbstractCellTable<T> table, ClientTable clientTable, Class<T> type) {
		this(table, clientTable, type, REFRESH_SCHEDULER_IN_MILIS);
	}

	public PageConfigurableTableController(final AbstractCellTable<T> table, ClientTable clientTable, Class<T> type,
			Integer timeoutCycle) {
		super(table);
		this.type = type;
		this.service = GinInjector.INSTANCE.getService();
		this.clientTable = clientTable;
		this.tablePager = new BranoviaPager();
		tablePager.setDisplay(baseTable);
		this.timeoutCycle = timeoutCycle;

		// Create event bus for controller
		this.eventBus = GinInjector.INSTANCE.getEventBus();

		setRangeChangeHandler();
		setColumnSortHandler();
		setTableConfig(clientTable);
		setAttachHandler(table);
		resizeManager = new ColumnResizeManager<T>(table, configColumnsMap);

		buildServerStatusFacetToFilter();

		// init Timer & Handlers
		createTimer();
	}

	private void createTimer() {
		this.timer = new Timer() {
			public void run() {
				// Timer refreshes are marked as not user-initiated so no loading image is shown
				// for them.
				initiatedByUser = false;
				getPage();
			}
		};
	}

	private void buildServerStatusFacetToFilter() {
		serverStatusFacetToFilter.put(messages.facetTaskStatusQueuedInstallations(),
				new JsonBuilder().eq(COLUMN_ENDPOINT_STATUS_TASK_ITEM_KEY, AgentTaskItemStatus.UNKNOWN).build());
		serverStatusFacetToFilter.put(messages.facetTaskStatusActiveInstallations(),
				new JsonBuilder().eq(COLUMN_ENDPOINT_STATUS_TASK_ITEM_KEY, AgentTaskItemStatus.QUEUED).build());
		serverStatusFacetToFilter.put(messages.facetPowerStateOff(),
				new JsonBuilder().eq(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY, EndpointServerPowerState.OFF).build());
		serverStatusFacetToFilter.put(messages.facetPowerStateSuspended(),
				new JsonBuilder().eq(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY, EndpointServerPowerState.SUSPENDED)
						.build());
		// Untested servers are powered on with an unknown or missing server status and no task
		// item pending, that is done, failed, cancelled or missing.
		serverStatusFacetToFilter.put(messages.facetEndpointUntested(),
				new JsonBuilder().eq(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY, EndpointServerPowerState.ON)
						.in(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY, EndpointServerStatus.UNKNOWN, (Enum<?>) null)
						.in(COLUMN_ENDPOINT_STATUS_TASK_ITEM_KEY, AgentTaskItemStatus.DONE, AgentTaskItemStatus.FAILED,
								AgentTaskItemStatus.CANCELLED, (Enum<?>) null)
						.build());
		serverStatusFacetToFilter.put(messages.facetPowerStatusBlockedByQuestion(),
				new JsonBuilder().eq(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY, EndpointServerPowerState.ON)
						.eq(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY, EndpointServerStatus.BLOCKED_BY_QUESTION)
						.build());
		serverStatusFacetToFilter.put(messages.facetPowerStatusInvalidCredentials(),
				new JsonBuilder().eq(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY, EndpointServerPowerState.ON)
						.eq(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY, EndpointServerStatus.INVALID_CREDENTIALS)
						.build());
		serverStatusFacetToFilter.put(messages.facetPowerStatusNotAvailable(),
				new JsonBuilder().eq(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY, EndpointServerPowerState.ON)
						.eq(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY, EndpointServerStatus.UNACCESSIBLE).build());
		// The vLink facets require a task item that is neither queued nor unknown, or none at all,
		// so servers with pending work are counted only under the installation facets.
		serverStatusFacetToFilter.put(messages.facetVlinkStatusConnected(),
				new JsonBuilder()
						.ninOrNull(COLUMN_ENDPOINT_STATUS_TASK_ITEM_KEY, AgentTaskItemStatus.QUEUED,
								AgentTaskItemStatus.UNKNOWN)
						.eq(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY, EndpointServerPowerState.ON)
						.eq(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY, EndpointServerStatus.OK)
						.eq(COLUMN_ENDPOINT_STATUS_VLINK_STATUS_KEY, VLinkStatus.INSTALLED)
						.eq(COLUMN_ENDPOINT_STATUS_VLINK_STATE_KEY, VLinkState.CONNECTED).build());
		serverStatusFacetToFilter.put(messages.facetVlinkStatusConnectorDown(),
				new JsonBuilder()
						.ninOrNull(COLUMN_ENDPOINT_STATUS_TASK_ITEM_KEY, AgentTaskItemStatus.QUEUED,
								AgentTaskItemStatus.UNKNOWN)
						.eq(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY, EndpointServerPowerState.ON)
						.eq(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY, EndpointServerStatus.OK)
						.eq(COLUMN_ENDPOINT_STATUS_VLINK_STATUS_KEY, VLinkStatus.INSTALLED)
						.eq(COLUMN_ENDPOINT_STATUS_VLINK_STATE_KEY, VLinkState.CONNECTOR_DOWN).build());
		serverStatusFacetToFilter.put(messages.facetVlinkStatusDisconnected(),
				new JsonBuilder()
						.ninOrNull(COLUMN_ENDPOINT_STATUS_TASK_ITEM_KEY, AgentTaskItemStatus.QUEUED,
								AgentTaskItemStatus.UNKNOWN)
						.eq(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY, EndpointServerPowerState.ON)
						.eq(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY, EndpointServerStatus.OK)
						.eq(COLUMN_ENDPOINT_STATUS_VLINK_STATUS_KEY, VLinkStatus.INSTALLED)
						.eq(COLUMN_ENDPOINT_STATUS_VLINK_STATE_KEY, VLinkState.NOT_CONNECTED).build());
		// Available means powered on, server status OK and vLink not installed or missing.
		serverStatusFacetToFilter.put(messages.facetVlinkStateAvailable(),
				new JsonBuilder()
						.ninOrNull(COLUMN_ENDPOINT_STATUS_TASK_ITEM_KEY, AgentTaskItemStatus.QUEUED,
								AgentTaskItemStatus.UNKNOWN)
						.eq(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY, EndpointServerPowerState.ON)
						.eq(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY, EndpointServerStatus.OK)
						.in(COLUMN_ENDPOINT_STATUS_VLINK_STATUS_KEY, VLinkStatus.NOT_INSTALLED, (Enum<?>) null)
						.build());
	}

	/**
	 * Builds one JSON filter object; each call adds one key. Calling ninOrNull twice replaces the
	 * earlier $or because both use the same key.
	 */
	private class JsonBuilder {
		private final JSONObject jsonObject = new JSONObject();

		JsonBuilder eq(String key, Enum<?> value) {
			JSONValue jsonValue;
			if (value != null) {
				// Enum names are sent as text, and null as JSON null, so a filter can match a
				// missing field.
				jsonValue = new JSONString(value.name());
			} else {
				jsonValue = JSONNull.getInstance();
			}
			jsonObject.put(key, jsonValue);

			return this;
		}

		JsonBuilder in(String key, Enum<?>... values) {
			JSONArray jsonValue = getJsonArray(values);

			JSONObject operatorObject = new JSONObject();
			operatorObject.put(FILTER_QUERY_IN, jsonValue);
			jsonObject.put(key, operatorObject);

			return this;
		}

		/**
		 * Matches records whose field is outside the given values or is null:
		 * {"$or":[{key:{"$nin":[...]}},{key:null}]}.
		 */
		JsonBuilder ninOrNull(String key, Enum<?>... values) {
			JSONArray jsonValue = getJsonArray(values);

			JSONObject operatorObject = new JSONObject();
			operatorObject.put(FILTER_QUERY_NIN, jsonValue);

			JSONObject nin = new JSONObject();
			nin.put(key, operatorObject);

			JSONObject orNull = new JSONObject();
			orNull.put(key, JSONNull.getInstance());

			JSONArray ninOrNull = new JSONArray();
			ninOrNull.set(0, nin);
			ninOrNull.set(1, orNull);

			jsonObject.put(FILTER_QUERY_OR, ninOrNull);

			return this;
		}

		/**
		 * Elements are set by index from zero, so the resulting array follows the order of the
		 * arguments.
		 */
		JSONArray toArray(JSONObject... objects) {
			JSONArray objArray = new JSONArray();
			for (int i = 0; i < objects.length; i++) {
				objArray.set(i, objects[i]);
			}
			return objArray;
		}

		JSONObject build() {
			return jsonObject;
		}
	}

	/**
	 * Returns null for an empty array, so callers must pass at least one value.
	 */
	private JSONArray getJsonArray(Enum<?>[] values) {
		JSONArray jsonValue = null;
		if (0 < values.length) {
			jsonValue = new JSONArray();
			for (int i = 0; i < values.length; i++) {
				JSONValue value;
				if (values[i] != null) {
					value = new JSONString(values[i].name());
				} else {
					value = JSONNull.getInstance();
				}
				jsonValue.set(i, value);
			}
		}
		return jsonValue;
	}

	private void setAttachHandler(final AbstractCellTable<T> table) {
		// The table redraws whenever it is attached, so a table built while hidden is laid out
		// again when shown.
		table.addAttachHandler(event -> table.redraw());
	}

	/**
	 * Sets the table config.
	 *
	 * @param clientTable
	 *            the new table config
	 */
	private void setTableConfig(ClientTable clientTable) {
		// The table configuration arrives asynchronously; the columns are created in the callback
		// so saved positions, widths and filters can be applied to them before the table is drawn.
		service.getTableConfig(clientTable, new DefaultAsyncCallback<CTableConfiguration<T>>() {
			@Override
			public void onSuccess(CTableConfiguration<T> result) {
				tableConfiguration = result;
				createColumns();
				// With a saved configuration the data provider sends the first search as it is
				// attached; with none, it is attached once the default configuration is saved.
				if (result != null) {
					updatePage(result.getPageSize());
					setColumnConfigurations(result.getColumnConfigurations());
					dataProvider.addDataDisplay(baseTable);
				} else {
					applyAndSaveFilters();
				}
				// Columns are ordered by saved position before they are re-added to the table, and
				// widths are applied after the column set is final.
				sortColumns();
				updateTableColumns();
				resizeColumns();
			}
		});
	}

	/**
	 * Sets the column sort handler.
	 */
	private void setColumnSortHandler() {
		baseTable.addColumnSortHandler(event -> {
			CColumnConfiguration<T> cColumnConfiguration = getColumnConfigByColumn(event.getColumn());
			if (cColumnConfiguration != null && cColumnConfiguration.isShouldDisplaySorting()) {
				resetSelectionAndInitiateSearch();
			}
		});
	}

	/**
	 * Reset selection and initiate search.
	 */
	protected void resetSelectionAndInitiateSearch() {
		// On the servers tab the selection is cleared first so it never refers to rows of the
		// previous result.
		if (isServerTab()) {
			GinInjector.INSTANCE.getVmsTableController().resetSelection();
		}
		// On the first page the search is sent directly; otherwise moving to the first page
		// changes the range, and the data provider's range handler sends it.
		if (getPager().getCurrentPage() == 1) {
			getPage();
		} else {
			goToFirstPageAndInitiateSearch();
		}
	}

	/**
	 * Sets the range change handler.
	 */
	private void setRangeChangeHandler() {
		this.dataProvider = new AsyncDataProvider<T>() {
			@Override
			protected void onRangeChanged(HasData<T> display) {
				getPage();
			}
		};
	}

	/**
	 * Requests the current page from the server.
	 */
	protected abstract void getPage();

	/**
	 * Creates the columns.
	 */
	protected abstract void createColumns();

	/**
	 * Gets the pager.
	 *
	 * @return the pager
	 */
	protected BranoviaPager getPager() {
		return tablePager;
	}

	/**
	 * Checks if is relevant response.
	 *
	 * @param requestId
	 *            the request id
	 * @return true, if is relevant response
	 */
	protected boolean isRelevantResponse(long requestId) {
		return requestId == this.requestQueryId;
	}

	/**
	 * Update content.
	 *
	 * @param pageResult
	 *            the page result
	 */
	protected void updateContent(PageResult<T> pageResult) {
		// Responses whose id is not the latest request id, or that arrive while the tab is
		// inactive, are dropped whole: no timer rescheduling, no facet rebuilding, no row update.
		if (isActiveTabAndRelevantResponse(pageResult)) {
			if (isPeriodicRefreshOn) {
				scheduleNewRequestTime(timeoutCycle);
			}

			if (initiatedByUser) {
				displayOrRemoveLoadingTableImage(false);
			}
			if (isServerTab()) {
				determineIsCombinedOs((ServerPageResult<T>) pageResult);
				determineIsAllAws((ServerPageResult<T>) pageResult);
				storeTagsFacetsForCurrentFilter((ServerPageResult<T>) pageResult);
			}

			// Reset here, after the loading image decision above, so that a timer-driven refresh
			// only suppresses the loading image for its own round trip.
			initiatedByUser = true;
			int totalCount = pageResult.getTotalCount();
			tablePager.getDisplay().setRowCount(totalCount);
			setTotalRowsSize(totalCount);
			buildColumnFacetsMapFromResponse(pageResult.getColumnFacets(), pageResult.getDynamicFacets());
			// On the first load with a filter on a per-agent column, the result is discarded and a
			// second request is sent, so the rows shown are from a query built after the column
			// facets of this response were known.
			if (isFirstLoad && (agentColumnsHasFilter() || nativeAgentColumnsHasFilter())) {
				getPage();
			} else {
				list.clear();
				list.addAll(pageResult.getEntries());
				applyFilters(false);
				// When the page start equals the total count the current page is past the last
				// row, as happens after rows are removed from the end; step back one page size and
				// request again instead of drawing an empty page. With 40 rows and a page size of
				// 20, a start of 40 becomes 20.
				if (totalCount != 0 && baseTable.getPageStart() == totalCount) {
					baseTable.setPageStart(totalCount - getPager().getPageSize());
					getPage();
				} else {
					baseTable.setRowData(baseTable.getPageStart(), list);
				}
			}
			isFirstLoad = false;
		}
	}

	protected boolean isActiveTabAndRelevantResponse(PageResult<T> pageResult) {
		return isActiveTab && isRelevantResponse(pageResult.getRequestQueryId());
	}

	private void storeTagsFacetsForCurrentFilter(ServerPageResult<T> pageResult) {
		tagsFacetsForCurrentFilter = pageResult.getTagsFacets();
	}

	/**
	 * Cancel timer if it was set.
	 * 
	 */
	protected void cancelTimer() {
		timer.cancel();
	}

	/**
	 * Schedule new request in a given time ammount.
	 * 
	 * @param timeToWait
	 *            - time to wait before the request will be initiated
	 */
	protected void scheduleNewRequestTime(Integer timeToWait) {
		if (timer.isRunning()) {
			timer.cancel();
		}
		// Scheduling always replaces a pending run, so at most one refresh is waiting at a time.
		timer.schedule(timeToWait);
	}

	private void displayOrRemoveLoadingTableImage(boolean shouldDisplayLoadingImage) {
		NodeList<Element> eleList = getTbodyElementsFromMainTable();
		if (eleList != null) {
			if (shouldDisplayLoadingImage) {
				// The first tbody of the element with id "mainTable" holds the rows and the second
				// the loading image; the two are always toggled together. Fewer than two tbody
				// elements would make getItem return null.
				eleList.getItem(0).getStyle().setDisplay(Display.NONE);
				eleList.getItem(1).getStyle().clearDisplay();
			} else {
				eleList.getItem(0).getStyle().setDisplay(Display.BLOCK);
				eleList.getItem(1).getStyle().setDisplay(Display.NONE);
			}
		}
	}

	private NodeList<Element> getTbodyElementsFromMainTable() {
		Element element = DOM.getElementById("mainTable");
		NodeList<Element> eleList = null;
		if (element != null) {
			eleList = element.getElementsByTagName("tbody");
		}
		return eleList;
	}

	/**
	 * Adds the facet.
	 *
	 * @param columKey
	 *            the colum key
	 * @param type
	 *            the type
	 */
	private void addFacet(String columKey, FilterType type) {
		if (FilterType.FACETS.equals(type)) {
			facetDescriptors.put(columKey, new FacetDescriptor(columKey));
		}
	}

	/**
	 * Apply sorting if one of table columns is already sorted.
	 *
	 * @return the JSON object
	 */
	protected JSONObject buildColumnSortingJsonQueryRequest() {
		JSONObject jsonSort = new JSONObject();
		boolean hasSort = false;
		// Every sorted column that displays sorting is added; when none is, the subclass default
		// column and order are used. The agent column sorts on both name and version, and the
		// backend server column on both name and IP.
		for (CColumnConfiguration<T> columnConfig : configColumnsMap.keySet()) {
			if (columnConfig.getSorting() != null && columnConfig.isShouldDisplaySorting()) {
				hasSort = true;
				JSONString sort = new JSONString(
						Boolean.TRUE.equals(columnConfig.getSorting()) ? COLUMN_SORT_ASC : COLUMN_SORT_DESC);
				if (columnConfig.getKey().equals(COLUMN_AGENT_KEY)) {
					jsonSort.put(COLUMN_AGENT_NAME, sort);
					jsonSort.put(COLUMN_AGENT_VERSION, sort);
				} else if (columnConfig.getKey().equals(COLUMN_BECKENDS_ENDPOINT_SERVER_NAME)) {
					jsonSort.put(COLUMN_BECKENDS_ENDPOINT_SERVER_NAME, sort);
					jsonSort.put(COLUMN_BECKENDS_ENDPOINT_SERVER_IP, sort);
				} else {
					jsonSort.put(columnConfig.getKey(), sort);
				}
			}
		}

		if (!hasSort) {
			jsonSort.put(getDefaultSortColumn(), new JSONString(getDefaultSortingOrder()));
		}

		return jsonSort;
	}

	/**
	 * Returns the key of column by which request data.
	 *
	 * @return the default sort column
	 */
	protected abstract String getDefaultSortColumn();

	/**
	 * Gets the default sorting order.
	 *
	 * @return the default sorting order
	 */
	protected String getDefaultSortingOrder() {
		return COLUMN_SORT_DESC;
	}

	/**
	 * Do add column.
	 *
	 * @param columnConfig
	 *            the column config
	 * @param column
	 *            the column
	 */
	protected void doAddColumn(CColumnConfiguration<T> columnConfig, Column<T, ?> column) {
		addColumnToTable(columnConfig, column, null);
	}

	/**
	 * Do add column.
	 *
	 * @param columnConfig
	 *            the column config
	 * @param column
	 *            the column
	 * @param filterMenuHandler
	 *            the filter menu handler
	 */
	protected void doAddColumn(CColumnConfiguration<T> columnConfig, Column<T, ?> column,
			FilterMenuHandler filterMenuHandler) {
		// Only facet handlers register a facet descriptor, which is what makes the column request
		// facets from the server.
		if (filterMenuHandler != null && FilterType.FACETS.equals(filterMenuHandler.getFilterType())) {
			addFacet(columnConfig.getKey(), filterMenuHandler.getFilterType());
		}
		addColumnToTable(columnConfig, column, filterMenuHandler);
	}

	protected void doAddColumn(CColumnConfiguration<T> columnConfig, Column<T, ?> column,
			DateFilterMenuHandler dateFilterMenuHandler) {
		addColumnToTable(columnConfig, column, dateFilterMenuHandler);
	}

	private void addColumnToTable(CColumnConfiguration<T> columnConfig, Column<T, ?> column,
			FilterMenuHandler filterMenuHandler) {
		// The filter type is copied from the handler so the query builder knows how to read this
		// column's filter string or values.
		if (filterMenuHandler != null) {
			columnConfig.setFilterType(filterMenuHandler.getFilterType());
		}

		// A null handler is stored for columns with no filter menu.
		filtersMap.put(columnConfig, filterMenuHandler);
		configColumnsMap.put(columnConfig, column);

		Header<?> columnHeader;
		if (filterMenuHandler != null) {
			columnConfig.setFilterType(filterMenuHandler.getFilterType());
			columnHeader = new FilterMenuHeader<T>(baseTable, column, columnConfig, columnsConfiguration,
					filterMenuHandler);
		} else {
			columnHeader = new SortMenuHeader(columnConfig);
		}

		// Disabled columns are still registered in every map, so they can be shown later without
		// being recreated.
		if (columnConfig.isEnabled()) {
			baseTable.addColumn(column, columnHeader);
		}

		columnsConfiguration.add(columnConfig);
		columnsMap.put(columnConfig.getKey(), column);
		headersMap.put(columnConfig.getKey(), columnHeader);
	}

	/**
	 * The Class NumericFilterMenuHandler.
	 */
	public class NumericFilterMenuHandler implements PageFilterMenuHandler {

		@Override
		public FilterValue[] getFilterValues() {
			return null;
		}

		@Override
		public void apply() {
			PageConfigurableTableController.this.applyAndSaveFilters();
		}

		@Override
		public void columnsResized() {
			PageConfigurableTableController.this.resizeColumnsAndSaveConfig();
		}

		@Override
		public void resizeColumn(CColumnConfiguration<?> columnConfig, double ratio) {
			resizeManager.resizeColumn(columnConfig, ratio);
		}

		@Override
		public FilterType getFilterType() {
			return FilterType.NUMERIC;
		}

		@Override
		public DateFilterValue getDateFilterValue() {
			return null;
		}

		@Override
		public void setFilterValues(List<FilterValue> filterValues) {

		}
	}

	/**
	 * The Class FilterValuesMenuHandler.
	 */
	public class FilterValuesMenuHandler implements PageFilterMenuHandler {

		/** The filter values. */
		private List<FilterValue> filterValues = new ArrayList<FilterValue>();

		@Override
		public FilterValue[] getFilterValues() {
			return filterValues.toArray(new FilterValue[0]);
		}

		@Override
		public void apply() {
			applyAndSaveFilters();
		}

		@Override
		public void columnsResized() {
			resizeColumnsAndSaveConfig();
		}

		@Override
		public void resizeColumn(CColumnConfiguration<?> columnConfig, double ratio) {
			resizeManager.resizeColumn(columnConfig, ratio);
		}

		@Override
		public FilterType getFilterType() {
			return FilterType.FACETS;
		}

		@Override
		public void setFilterValues(List<FilterValue> filterValues) {
			this.filterValues = filterValues;
		}

		@Override
		public DateFilterValue getDateFilterValue() {
			return null;
		}
	}

	public class DateFilterValuesMenuHandler implements DateFilterMenuHandler {
		private DateFilterValue dateFilterValue;

		@Override
		public void setDateFilterValue(DateFilterValue dateFilterValue) {
			this.dateFilterValue = dateFilterValue;
		}

		@Override
		public DateFilterValue getDateFilterValue() {
			return dateFilterValue;
		}

		@Override
		public FilterValue[] getFilterValues() {
			return null;
		}

		@Override
		public void apply() {
			applyAndSaveFilters();
		}

		@Override
		public void columnsResized() {
			resizeColumnsAndSaveConfig();
		}

		@Override
		public void resizeColumn(CColumnConfiguration<?> columnConfig, double ratio) {
			resizeManager.resizeColumn(columnConfig, ratio);
		}

		@Override
		public FilterType getFilterType() {
			return FilterType.DATE;
		}

	}

	/**
	 * Clear filters.
	 */
	public void clearFilters() {
		for (CColumnConfiguration<T> conf : columnsConfiguration) {
			conf.setFilterString(null);
			conf.setFilterValues(null);
			conf.setDateFilterValue(null);
		}
		if (isServerTab()) {
			GinInjector.INSTANCE.getMainLayoutContorller().clearVmsFilterString();

			applyAndSaveFilters();
		}
	}

	/**
	 * Apply and save filters.
	 */
	private void applyAndSaveFilters() {
		// The saved configuration is sent before searching; the search runs only after the save
		// succeeds, so the server reads the saved filters. Attaching the data provider sends it,
		// and the pages the user turns to later.
		applyFilters(false);
		service.updateTableConfig(getTableConfiguration(), new DefaultAsyncCallback<Void>() {
			@Override
			public void onSuccess(Void result) {
				super.onSuccess(result);
				dataProvider.addDataDisplay(baseTable);
			}
		});
	}

	/**
	 * Go to first page and initiate search.
	 */
	private void goToFirstPageAndInitiateSearch() {
		if (getPager() != null) {
			getPager().firstPage();
		}
	}

	/**
	 * Apply filters.
	 *
	 * @param goToFirstPage
	 *            the go to first page
	 */
	protected void applyFilters(boolean goToFirstPage) {
		List<Filter<T>> filters;
		filters = collectFilters();
		// Only the servers table publishes the filter count on the event bus.
		if (filters != null && this instanceof VmsTableController) {
			eventBus.fireEvent(new FilterChangedEvent(filters.size(), type));
		}

		// Go to first page
		BranoviaPager pgr = getPager();
		if (pgr != null && goToFirstPage) {
			pgr.firstPage();
		}
	}

	/**
	 * Collect filters.
	 *
	 * @return the list
	 */
	protected List<Filter<T>> collectFilters() {
		return collectFilters(null);
	}

	/**
	 * Collect filters.
	 *
	 * @param exceptByConfig
	 *            the except by config
	 * @return the list
	 */
	protected List<Filter<T>> collectFilters(CColumnConfiguration<T> exceptByConfig) {
		List<Filter<T>> result = new ArrayList<Filter<T>>();
		for (CColumnConfiguration<T> conf : columnsConfiguration) {
			// A column is skipped when it has no filter or when it is the excluded one, so a
			// column's own facet choices can be computed without its own filter.
			if (Objects.equal(exceptByConfig, conf) || !conf.hasFilter()) {
				continue;
			}

			result.add(conf.getFilter());
		}
		return result;
	}

	/**
	 * Gets the default filter menu handler.
	 *
	 * @return the default filter menu handler
	 */
	protected PageFilterMenuHandler getDefaultFilterMenuHandler() {
		if (defaultFilterMenuHandler == null) {
			defaultFilterMenuHandler = new PageFilterMenuHandler() {
				/** The filter values. */
				List<FilterValue> filterValues = null;

				@Override
				public FilterValue[] getFilterValues() {
					if (filterValues == null) {
						return null;
					}
					return filterValues.toArray(new FilterValue[0]);
				}

				@Override
				public void apply() {
					applyAndSaveFilters();
				}

				@Override
				public void columnsResized() {
					resizeColumnsAndSaveConfig();
				}

				@Override
				public void resizeColumn(CColumnConfiguration<?> columnConfig, double ratio) {
					resizeManager.resizeColumn(columnConfig, ratio);
				}

				@Override
				public FilterType getFilterType() {
					return FilterType.TEXT;
				}

				@Override
				public void setFilterValues(List<FilterValue> filterValues) {
					this.filterValues = filterValues;
				}

				@Override
				public DateFilterValue getDateFilterValue() {
					return null;
				}
			};
		}
		return defaultFilterMenuHandler;
	}

	/**
	 * Sets the column configurations.
	 *
	 * @param columnConfigDtoList
	 *            the new column configurations
	 */
	protected void setColumnConfigurations(List<ColumnConfigurationDto<T>> columnConfigDtoList) {
		// Saved entries that are null, or whose key no longer matches a column, are skipped.
		for (ColumnConfigurationDto<T> e : columnConfigDtoList) {
			if (e == null) {
				continue;
			}
			CColumnConfiguration<T> updatingElement = getColumnConfigByKey(e.getKey());
			if (updatingElement != null) {
				updateConfigValues(e, updatingElement);
			}
		}
		applyFilters(false);
	}

	/**
	 * Update config values.
	 *
	 * @param source
	 *            the source
	 * @param target
	 *            the target
	 */
	protected void updateConfigValues(ColumnConfigurationDto<T> source, CColumnConfiguration<T> target) {
		target.setWidth(source.getWidth());
		target.setPosition(source.getPosition());
		target.setState(source.getState());
		target.setFilterString(source.getFilterString());
		target.setFilterValues(source.getFilterValues());
	}

	/**
	 * Gets the table configuration.
	 *
	 * @return the table configuration
	 */
	protected CTableConfiguration<T> getTableConfiguration() {
		CTableConfiguration<T> tableConfig = new CTableConfiguration<T>();
		List<ColumnConfigurationDto<T>> columnConfigsDto = new ArrayList<ColumnConfigurationDto<T>>();

		for (CColumnConfiguration<T> e : columnsConfiguration) {
			columnConfigsDto.add(convertColumnConfigurationToDto(e));
		}

		tableConfig.setColumnConfigurations(columnConfigsDto);
		tableConfig.setClientTable(clientTable);
		tableConfig.setPageSize(this.baseTable.getPageSize());

		return tableConfig;
	}

	/**
	 * Gets the column config by key.
	 *
	 * @param key
	 *            the key
	 * @return the column config by key
	 */
	protected CColumnConfiguration<T> getColumnConfigByKey(String key) {
		// A null key never matches, and a duplicate key returns the first column in list order.
		if (null == key) {
			return null;
		}

		for (CColumnConfiguration<T> e : columnsConfiguration) {
			if (key.equals(e.getKey())) {
				return e;
			}
		}

		return null;
	}

	/**
	 * Sort columns.
	 */
	private void sortColumns() {
		columnsConfiguration.sort((o1, o2) -> {
			Integer i1 = o1.getPosition();
			Integer i2 = o2.getPosition();
			// Positions are unboxed; a configuration with a null position throws here.
			return i1.compareTo(i2);
		});
	}

	/**
	 * Update table columns.
	 */
	protected void updateTableColumns() {
		// Only columns this controller registered are removed, walking backwards so indices stay
		// valid; other columns in the table stay in place.
		for (int i = baseTable.getColumnCount() - 1; i >= 0; i--) {
			if (columnsMap.containsValue(baseTable.getColumn(i)))
				baseTable.removeColumn(i);
		}

		for (CColumnConfiguration<?> conf : columnsConfiguration) {
			Column<T, ?> column = columnsMap.get(conf.getKey());
			if (conf.isEnabled()) {
				if (headersMap.containsKey(conf.getKey())) {
					// Columns are re-added in configuration order, using the stored header when
					// one exists, and only when enabled.
					baseTable.addColumn(column, headersMap.get(conf.getKey()));
				} else {
					baseTable.addColumn(column, conf.getLabel());
				}
			}
		}
	}

	/**
	 * Resize columns and save updated table configuration.
	 */
	protected void resizeColumnsAndSaveConfig() {
		resizeColumns();
		service.updateTableConfig(getTableConfiguration(), new DefaultAsyncCallback<Void>());
	}

	/**
	 * Resize columns.
	 */
	public void resizeColumns() {
		resizeManager.resizeColumns();
	}

	/** The click handler. */
	final ClickHandler clickHandler = new ClickHandler() {
		@Override
		public void onClick(final ClickEvent event) {
			tableSettingsPopup.hide();
		}
	};

	/**
	 * The Class TableSettingsHandler.
	 */
	protected class TableSettingsHandler implements ClickHandler {

		/**
		 * Instantiates a new table settings handler.
		 */
		public TableSettingsHandler() {
		}

		@Override
		public void onClick(final ClickEvent event) {
			openSettingsPopup();
		}

		/**
		 * Open settings popup.
		 */
		public void openSettingsPopup() {
			final TableSettingsPanel settingsPanel = new TableSettingsPanel();
			// bind duplicated list
			List<CColumnConfiguration<?>> configList = Lists.newArrayList();
			for (CColumnConfiguration<?> cc : columnsConfiguration) {
				configList.add(cc.duplicate());
			}

			settingsPanel.setConfiguration(baseTable.getPageSize(), DEFAULT_PAGE_SIZE, configList);
			settingsPanel.addCancelHandler(clickHandler);
			settingsPanel.addApplyHandler((pageSize, configuration) -> {
				// sync original columns with the settings changes
				for (CColumnConfiguration<?> tempConf : configuration) {
					for (CColumnConfiguration<?> baseConf : columnsConfiguration) {
						if (baseConf.getKey().equals(tempConf.getKey())) {
							// A null state from the popup leaves the current visibility as it is.
							if (tempConf.getState() != null) {
								baseConf.setState(tempConf.getState());
							}
							baseConf.setWidth(tempConf.getWidth());
							baseConf.setPosition(tempConf.getPosition());
							break;
						}
					}
				}

				sortColumns();
				updateTableColumns();
				updatePage(pageSize);
				// hide the popup
				tableSettingsPopup.hide();
				// save
				service.updateTableConfig(getTableConfiguration(), new DefaultAsyncCallback<Void>());
				// refresh columns
				resizeColumns();

			});

			tableSettingsPopup.setWidget(settingsPanel);
			tableSettingsPopup.center();
		}
	}

	/**
	 * Change column visibility.
	 *
	 * @param key
	 *            the key
	 * @param visibility
	 *            the visibility
	 */
	protected void changeColumnVisibility(String key, boolean visibility) {
		boolean changed = false;
		for (CColumnConfiguration<?> baseConf : columnsConfiguration) {
			if (baseConf.getKey().equals(key)) {
				// check if we really changed the state
				changed = baseConf.getState() == null ? true : baseConf.getState().booleanValue() != visibility;
				baseConf.setState(visibility);
				break;
			}
		}
		// refresh if necessary
		if (changed) {
			sortColumns();
			updateTableColumns();
			resizeColumns();
		}
	}

	/**
	 * Update page.
	 *
	 * @param pageSize
	 *            the page size
	 */
	private void updatePage(int pageSize) {
		// Changing the page size returns to the first page; an equal size changes nothing.
		if (baseTable.getPageSize() != pageSize) {
			baseTable.setPageSize(pageSize);

			BranoviaPager pgr = getPager();
			if (pgr != null) {
				pgr.firstPage();
			}
		}
	}

	/**
	 * Gets the facets for page query.
	 *
	 * @return the facets for page query
	 */
	private List<String> getFacetsForPageQuery() {
		Set<String> facets = new HashSet<String>();
		for (CColumnConfiguration<T> columnConfig : configColumnsMap.keySet()) {
			// getState() is unboxed here, so a column configuration with a null state throws a
			// NullPointerException.
			if (columnConfig.getState() && facetDescriptors.get(columnConfig.getKey()) != null) {
				String facet = null;
				// On the servers tab the agent facet also carries the installation status, which
				// isAgentColumnKey expects when the response comes back.
				if (columnConfig.getKey().equals(COLUMN_AGENT_KEY)) {
					facet = COLUMN_AGENT_FACET_KEY;
					if (isServerTab()) {
						facet += FACET_DELIMITER + COLUMN_AGENT_INSTALLATION_STATUS;
					}
				} else if (columnConfig.getKey().equals(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY)
						&& isServerTab()) {
					facet = COLUMN_ENDPOINT_STATUS_FACET_KEY;
				} else if (!isDynamicColumn(columnConfig)) {
					facet = facetDescriptors.get(columnConfig.getKey()).getColumnKey();
				}
				if (facet != null) {
					facets.add(facet);
				}
			}
		}
		// Server tab facets are always requested, whether or not their columns are shown, because
		// flags such as account, protocol, connector and power state are derived from them.
		if (isServerTab()) {
			getServerTabFacets(facets);
		}

		return new ArrayList<String>(facets);
	}

	/**
	 * Checks if is dynamic column.
	 *
	 * @param columnConfig
	 *            the column config
	 * @return true, if is dynamic column
	 */
	public boolean isDynamicColumn(CColumnConfiguration<T> columnConfig) {
		return columnConfig.isDynamicColumn();
	}

	/**
	 * Adds all server tab facets.
	 *
	 * @param facets
	 *            the facets
	 */
	private void getServerTabFacets(Set<String> facets) {
		facets.add(COLUMN_DYNAMIC_AGENT_FACET_KEY);
		facets.add(COLUMN_DYNAMIC_NATIVE_AGENT_FACET_KEY);
		facets.add(COLUMN_SERVER_ACCOUNT_KEY);
		facets.add(COLUMN_SERVER_PROTOCOL_KEY);
		facets.add(COLUMN_SERVER_VLINK_VERSION_KEY);
		facets.add(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY);
		facets.add(COLUMN_TAG_FACET_KEY);
	}

	/**
	 * Gets the column config by column.
	 *
	 * @param column
	 *            the column
	 * @return the column config by column
	 */
	private CColumnConfiguration<T> getColumnConfigByColumn(Column<?, ?> column) {
		CColumnConfiguration<T> sortedColumn = null;
		// The last matching entry wins; null when the column is not registered.
		for (Entry<CColumnConfiguration<T>, Column<T, ?>> currentEntry : configColumnsMap.entrySet()) {
			if (currentEntry.getValue().equals(column)) {
				sortedColumn = currentEntry.getKey();
			}
		}
		return sortedColumn;
	}

	/**
	 * Builds the column facets map from response.
	 *
	 * @param columnFacets
	 *            the column facets
	 * @param dynamicColumnsFacets
	 *            the dynamic columns facets
	 */
	private void buildColumnFacetsMapFromResponse(List<ColumnFacet> columnFacets, List<ColumnFacet> dynamicColumnsFacets) {
		// Init returned filterValues object
		Map<String, Map<String, FilterValue>> columnFilterValues = new HashMap<String, Map<String, FilterValue>>();

		// Dynamic column facets are stored before the static column loop so that getFacets can
		// find them by column key.
		dynamicAgentColumnsFacets = new HashMap<>();
		for (ColumnFacet dynamicColumnFacet : dynamicColumnsFacets) {
			dynamicAgentColumnsFacets.put(dynamicColumnFacet.getColumnKey(),
					new ArrayList<Facet>(dynamicColumnFacet.getFacets()));
			buildFilterValueFromFacets(columnFilterValues, dynamicColumnFacet,
					new HashMap<String, FilterValue>(), dynamicColumnFacet.getColumnKey());
		}

		for (ColumnFacet columnFacet : columnFacets) {
			Map<String, FilterValue> labelToFacetsMap = new HashMap<String, FilterValue>();
			String columnKey = getColumnKeyFromColumnFacet(columnFacet);
			List<Facet> facets = columnFacet.getFacets();
			switch (columnKey) {
			case COLUMN_SERVER_VLINK_VERSION_KEY:
				determineIfAllServersWithConnector(facets);
				break;
			case COLUMN_SERVER_ACCOUNT_KEY:
				determinIfAllServersWithAssignedAccountAndCountNumberOfServersWitoutAccount(facets);
				break;
			case COLUMN_SERVER_PROTOCOL_KEY:
				determineIfAllServersUsesWebProtocol(facets);
				break;
			case COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY:
				powerStateFacets = facets;
				break;
			case COLUMN_TAG_FACET_KEY:
				createTagsResultsToAllPages(facets);
				break;
			default:
				break;
			}
			CColumnConfiguration<T> currentColumnConfiguration = getColumnConfigByKey(columnKey);
			// Filter values are only built for columns that are configured and visible; the flags
			// set by the switch above are updated for hidden columns too.
			if (currentColumnConfiguration != null && currentColumnConfiguration.getState()) {
				buildFilterValueFromFacets(columnFilterValues, columnFacet, labelToFacetsMap, columnKey);
			}
		}
		columnFacetsMap = columnFilterValues;
		setFilterValuesInHeaderHandler();
	}

	private void createTagsResultsToAllPages(List<Facet> facets) {
		tagsToAllSelectedPages = new HashMap<String, Integer>();
		for (Facet currentFacet : facets) {
			if (hasAccount(currentFacet)) {
				tagsToAllSelectedPages.put(currentFacet.getLabel(), currentFacet.getTotal());
			}
		}
	}

	/**
	 * Determine if all servers with connector.
	 *
	 * @param facets
	 *            the facets
	 */
	private void determineIfAllServersWithConnector(List<Facet> facets) {
		int total = 0;
		for (Facet currentFacet : facets) {
			if (hasAccount(currentFacet)) {
				total += currentFacet.getTotal();
			}
		}

		// Facets with a null label are servers without a value; the rest are summed and compared
		// with the total row count from this response. Example: labelled totals 5 and 3 with 8
		// rows set the all-connector flag, and any total above 0 sets the partial flag.
		allServersWithConnector = totalRowsSize == total;
		partialServersWithConnector = total > 0;
	}

	/**
	 * Determine if all servers with web protocol.
	 *
	 * @param protocolInUseFacets
	 *            the protocol in use facets
	 */
	private void determineIfAllServersUsesWebProtocol(List<Facet> protocolInUseFacets) {
		allServerWithWebProtocol = false;
		for (Facet protocolInUseFacet : protocolInUseFacets) {
			if (hasWebProtocol(protocolInUseFacet)) {
				// Only the facet labelled "web" decides the flag: it is true when that facet
				// counts every row.
				allServerWithWebProtocol = getTotalRowsSize() == protocolInUseFacet.getTotal();
			}
		}
	}

	/**
	 * All with account.
	 *
	 * @return true, if successful
	 */
	protected boolean allWithAccount() {
		return allServerWithAssignedAccount || allServerWithWebProtocol;
	}

	/**
	 * Determin if all servers with assigned account and count number of servers witout account.
	 *
	 * @param assignedAccountFacets
	 *            the assigned account facets
	 */
	private void determinIfAllServersWithAssignedAccountAndCountNumberOfServersWitoutAccount(
			List<Facet> assignedAccountFacets) {
		int numberOfServersWithAccount = 0;
		for (Facet currentFacet : assignedAccountFacets) {
			if (hasAccount(currentFacet)) {
				numberOfServersWithAccount += currentFacet.getTotal();
			}
		}

		// True only when the labelled account facets add up to the total row count; an empty
		// result with zero rows also counts as true.
		allServerWithAssignedAccount = getTotalRowsSize() == numberOfServersWithAccount;
	}

	/**
	 * Checks for account.
	 *
	 * @param currentFacet
	 *            the current facet
	 * @return true, if successful
	 */
	private boolean hasAccount(Facet currentFacet) {
		return currentFacet.getLabel() != null;
	}

	/**
	 * Checks for web protocol.
	 *
	 * @param currentFacet
	 *            the current facet
	 * @return true, if successful
	 */
	protected boolean hasWebProtocol(Facet currentFacet) {
		return "web".equalsIgnoreCase(currentFacet.getLabel());
	}

	/**
	 * Builds the filter value from facets.
	 *
	 * @param columnFilterValues
	 *            the column filter values
	 * @param columnFacet
	 *            the column facet
	 * @param labelToFacetsMap
	 *            the label to facets map
	 * @param columnKey
	 *            the column key
	 */
	private void buildFilterValueFromFacets(Map<String, Map<String, FilterValue>> columnFilterValues,
			ColumnFacet columnFacet, Map<String, FilterValue> labelToFacetsMap, String columnKey) {

		CColumnConfiguration<T> columnConfiguration = getColumnConfigByKey(columnKey);
		if (columnConfiguration == null) {
			// no column, no facets.
			return;
		}
		List<Facet> facets = getFacets(columnKey, columnFacet);

		FilterValue blanksFilter = null;
		for (Facet currentFacet : facets) {
			// Facets of the combined dynamic agent facet key are stored under the column key, so
			// the filter value is built against that column rather than the shared facet key.
			String facetKey = isDynamicAgentColumnKey(columnFacet.getColumnKey()) ? columnKey
					: columnFacet.getColumnKey();
			FilterValue filterValue = setFacetInfoInFilterValue(columnConfiguration, currentFacet, facetKey);
			if (filterValue.getLabel().equals(FILTER_FACET_BLANKS)) {
				blanksFilter = filterValue;
			} else {
				labelToFacetsMap.put(filterValue.getLabel(), filterValue);
			}
		}
		// The blanks entry is put into the map last, after all other labels.
		if (blanksFilter != null) {
			labelToFacetsMap.put(blanksFilter.getLabel(), blanksFilter);
		}
		columnFilterValues.put(columnKey, labelToFacetsMap);
	}

	/**
	 * Gets the facets.
	 *
	 * @param columnKey
	 *            the column key
	 * @param columnFacet
	 *            the column facet
	 * @return the facets
	 */
	private List<Facet> getFacets(String columnKey, ColumnFacet columnFacet) {
		List<Facet> facets;
		String columnFacetKey = columnFacet.getColumnKey();
		// For the server status column the facets are the aggregated labels built in
		// buildServerStatusFacetMap, not the raw combinations from the response, so that method
		// must run first; getColumnKeyFromColumnFacet does that.
		if (COLUMN_ENDPOINT_STATUS_FACET_KEY.equals(columnFacetKey)) {
			facets = new ArrayList<Facet>(serverStatusColumnsFacets.values());
		} else if (isDynamicColumn(getColumnConfigByKey(columnKey))) {
			facets = dynamicAgentColumnsFacets.get(columnKey);
		} else {
			facets = columnFacet.getFacets();
		}
		return facets;
	}

    /**
     * Determine is combined os.
     *
     * @param pageResult the page result
     */
    private void determineIsCombinedOs(final ServerPageResult<T> pageResult) {
		// Flags are cleared first so OS types from an earlier response do not carry over. The loop
		// stops at the second distinct OS type, so the flags after that point may be incomplete.
		Arrays.fill(osType, false);
		isCombinedOsType = false;
		for (final OsType currentOsType : pageResult.getOsTypes()) {
			if (currentOsType == null) {
				continue;
			}

			if (currentOsType.equals(OsType.WINDOWS)) {
				osType[winOsType] = true;
			} else if (currentOsType.equals(OsType.LINUX)) {
				osType[linuxOsType] = true;
			} else if (currentOsType.equals(OsType.SOLARIS)) {
				osType[solarisOsType] = true;
			} else if (currentOsType.equals(OsType.AIX)) {
				osType[aixOsType] = true;
			} else if (currentOsType.equals(OsType.MAC)) {
				osType[macOsType] = true;
			}

			int osCnt = 0;
			for (boolean hasOs : osType) {
				if (hasOs) {
					osCnt++;
				}
			}

			if (osCnt > 1) {
				isCombinedOsType = true;
				break;
			}
		}
	}

	/**
	 * Determine is all aws.
	 *
	 * @param pageResult
	 *            the page result
	 */
	private void determineIsAllAws(final ServerPageResult<T> pageResult) {
		List<MachineType> machineTypes = pageResult.getMachineTypes();
		// True only when exactly one machine type is reported and it is AWS.
		if ((machineTypes.size()) != 1) {
			isAllAws = false;
		} else {
			isAllAws = machineTypes.contains(MachineType.AWS);
		}
	}

	/**
	 * Gets the column key from column facet.
	 *
	 * @param columnFacet
	 *            the column facet
	 * @return the column key from column facet
	 */
	private String getColumnKeyFromColumnFacet(ColumnFacet columnFacet) {
		String columnFacetKey = columnFacet.getColumnKey();
		String columnKey = columnFacet.getColumnKey();
		if (isAgentColumnKey(columnFacetKey)) {
			columnKey = COLUMN_AGENT_KEY;
		}
		// Besides returning the column key, this fills the server status facet map as a side
		// effect.
		if (columnFacetKey.equals(COLUMN_ENDPOINT_STATUS_FACET_KEY)) {
			buildServerStatusFacetMap(columnFacet.getFacets());
			columnKey = COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY;
		}
		return columnKey;
	}

	/**
	 * Checks if is agent column key.
	 *
	 * @param columnKey
	 *            the column key
	 * @return true, if is agent column key
	 */
	private boolean isAgentColumnKey(String columnKey) {
		boolean isAgentKey;
		if (isServerTab()) {
			// Must match the key built in getFacetsForPageQuery for the same tab, or agent facets
			// are not mapped back to the agent column.
			String serverAgentKey = COLUMN_AGENT_FACET_KEY + FACET_DELIMITER + COLUMN_AGENT_INSTALLATION_STATUS;
			isAgentKey = (columnKey.equals(serverAgentKey));
		} else {
			isAgentKey = (COLUMN_AGENT_FACET_KEY.equals(columnKey));
		}
		return isAgentKey;
	}

	/**
	 * Builds the server status facet map.
	 *
	 * @param facets
	 *            the facets
	 */
	private void buildServerStatusFacetMap(List<Facet> facets) {
		// The status facet map is rebuilt on every response with every known label at 0, so labels
		// with no matching servers still appear with a count of zero.
		initServerStatusFacetValues();
		for (Facet currentFacet : facets) {
			Facet calculateFacet = getServerStatusFacet(currentFacet);
			Facet serverStatusFacet = serverStatusColumnsFacets.get(calculateFacet.getLabel());
			int total;
			// Several raw combinations can map to one label; their totals are added together.
			// Example: two raw facets of 3 and 4 that both map to "Off" give a total of 7.
			if (serverStatusFacet != null) {
				total = serverStatusFacet.getTotal();
				total += currentFacet.getTotal();
			} else {
				serverStatusFacet = new Facet();
				serverStatusFacet.setLabel(calculateFacet.getLabel());
				total = currentFacet.getTotal();
				serverStatusFacet.setFacetFilter(calculateFacet.getFacetFilter());
			}
			serverStatusFacet.setTotal(total);
			serverStatusColumnsFacets.put(serverStatusFacet.getLabel(), serverStatusFacet);
		}
	}

	/**
	 * Inits the server status facet values.
	 */
	protected void initServerStatusFacetValues() {

		Set<String> facetsNames = serverStatusFacetToFilter.keySet();
		serverStatusColumnsFacets = new HashMap<String, Facet>();

		for (String facetsName : facetsNames) {
			Facet serverStatusFacet = new Facet();
			serverStatusFacet.setLabel(facetsName);
			serverStatusFacet.setFacetFilter(facetsName);
			serverStatusFacet.setTotal(0);
			serverStatusColumnsFacets.put(facetsName, serverStatusFacet);
		}
	}

	/**
	 * Gets the server status facet.
	 *
	 * @param currentFacet
	 *            the current facet
	 * @return the server status facet
	 */
	private Facet getServerStatusFacet(Facet currentFacet) {
		// The raw status facet label is five comma-separated values in the order of the facet key:
		// task item status, power state, server status, vLink status and vLink state, read by the
		// ENDPOINT_*_INDEX constants.
		String[] facetContentArray = splitFacetRawString(currentFacet.getLabel());
		String itemStatus = facetContentArray[ENDPOINT_TASK_ITEM_INDEX];
		Facet statusFacet;
		// A queued task item wins over every other field of the combination.
		if (AgentTaskItemStatus.QUEUED.name().equalsIgnoreCase(itemStatus)) {
			String filterValue = getSerevrStatusToPretyName(itemStatus);
			statusFacet = new Facet(filterValue, currentFacet.getTotal());
			statusFacet.setFacetFilter(filterValue);
		} else {
			statusFacet = calculateServerPowerStatusFacet(currentFacet.getTotal(), facetContentArray);
		}
		return statusFacet;
	}

	/**
	 * Calculate server power status facet.
	 *
	 * @param total
	 *            the total
	 * @param facetContentArray
	 *            the facet content array
	 * @return the facet
	 */
	private Facet calculateServerPowerStatusFacet(int total, String[] facetContentArray) {
		String powerState = facetContentArray[ENDPOINT_POWER_STATE_INDEX];
		Facet facet;
		// A power state of "null" is handled like ON, so servers with no recorded power state are
		// classified by their server and vLink status.
		if (powerState.equalsIgnoreCase(NATIVE_BLANKS_VALUE)
				|| EndpointServerPowerState.ON.name().equalsIgnoreCase(powerState)) {
			facet = calculateServerPowerOnFacet(total, facetContentArray);
		} else {
			facet = getEndpointPowerStateFacet(total, powerState);
		}
		return facet;
	}

	/**
	 * Calculate server power on facet.
	 *
	 * @param total
	 *            the total
	 * @param facetContentArray
	 *            the facet content array
	 * @return the facet
	 */
	private Facet calculateServerPowerOnFacet(int total, String[] facetContentArray) {
		String endpointStatus = facetContentArray[ENDPOINT_SERVER_STATUS_INDEX];
		Facet facet;
		// Any server status other than OK, including "null", is mapped through
		// getSerevrStatusToPretyName, which falls back to the vLink-available label for
		// unrecognised text.
		if (!EndpointServerStatus.OK.name().equalsIgnoreCase(endpointStatus)) {
			facet = getEndpointStatusFacet(total, endpointStatus);
		} else {
			facet = calculateVlinkStateAndStatus(total, facetContentArray);
		}
		return facet;
	}

	/**
	 * Calculate vlink state and status.
	 *
	 * @param total
	 *            the total
	 * @param facetContentArray
	 *            the facet content array
	 * @return the facet
	 */
	private Facet calculateVlinkStateAndStatus(int total, String[] facetContentArray) {
		String vlinkStatus = facetContentArray[ENDPOINT_VLINK_STATUS_INDEX];
		Facet facet;
		// Only an installed vLink reads the state field; any other vLink status, "null" included,
		// counts as vLink available.
		if (VLinkStatus.INSTALLED.name().equalsIgnoreCase(vlinkStatus)) {
			String vlinkState = facetContentArray[ENDPOINT_VLINK_STATE_INDEX];
			facet = getVlinkStateFacet(total, vlinkState);
		} else {
			facet = new Facet(messages.facetVlinkStateAvailable(), total);
			facet.setFacetFilter(messages.facetVlinkStateAvailable());
		}
		return facet;
	}

	/**
	 * Gets the sevrer status to pretyname.
	 *
	 * @param serverStatus
	 *            the server status
	 * @return the sevrer status to pretyname
	 */
	public String getSerevrStatusToPretyName(String serverStatus) {
		// Text matching none of the names falls back to the vLink-available label. The checks are
		// case-insensitive and run in this order, so a name shared by two enums takes the first
		// match.
		String fixedstatus = messages.facetVlinkStateAvailable();
		if (AgentTaskItemStatus.QUEUED.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetTaskStatusActiveInstallations();
		} else if (EndpointServerPowerState.OFF.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetPowerStateOff();
		} else if (EndpointServerPowerState.SUSPENDED.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetPowerStateSuspended();
		} else if (EndpointServerPowerState.UNKNOWN.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetEndpointUntested();
		} else if (EndpointServerStatus.BLOCKED_BY_QUESTION.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetPowerStatusBlockedByQuestion();
		} else if (EndpointServerStatus.INVALID_CREDENTIALS.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetPowerStatusInvalidCredentials();
		} else if (EndpointServerStatus.UNACCESSIBLE.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetPowerStatusNotAvailable();
		} else if (EndpointServerStatus.UNKNOWN.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetEndpointUntested();
		} else if (VLinkState.CONNECTED.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetVlinkStatusConnected();
		} else if (VLinkState.CONNECTOR_DOWN.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetVlinkStatusConnectorDown();
		} else if (VLinkState.NOT_CONNECTED.name().equalsIgnoreCase(serverStatus)) {
			fixedstatus = messages.facetVlinkStatusDisconnected();
		}
		return fixedstatus;
	}

	private Facet getVlinkStateFacet(int total, String vlinkState) {
		String vlinkStateFacet = getSerevrStatusToPretyName(vlinkState);
		final Facet statusFacet = new Facet(vlinkStateFacet, total);
		statusFacet.setFacetFilter(vlinkStateFacet);
		return statusFacet;
	}

	private Facet getEndpointStatusFacet(int total, String endpointStatus) {
		String endpointStatusFacet = getSerevrStatusToPretyName(endpointStatus);
		final Facet statusFacet = new Facet(endpointStatusFacet, total);
		statusFacet.setFacetFilter(endpointStatusFacet);
		return statusFacet;
	}

	private Facet getEndpointPowerStateFacet(int total, String powerState) {
		String endpointPowerStateFacet = getSerevrStatusToPretyName(powerState);
		final Facet statusFacet = new Facet(endpointPowerStateFacet, total);
		statusFacet.setFacetFilter(endpointPowerStateFacet);
		return statusFacet;
	}

	/**
	 * Sets the facet info in filter value.
	 *
	 * @param columnConfiguration
	 *            the column configuration
	 * @param currentFacet
	 *            the current facet
	 * @param columnFacetKey
	 *            the column facet key
	 * @return the filter value
	 */
	private FilterValue setFacetInfoInFilterValue(CColumnConfiguration<T> columnConfiguration, Facet currentFacet,
			String columnFacetKey) {
		FilterValue currentFilterValue = new FilterValue();
		currentFilterValue.setCount(currentFacet.getTotal());
		String facetLabel = hasAccount(currentFacet) ? currentFacet.getLabel() : FILTER_FACET_BLANKS;
		if (isDynamicColumn(columnConfiguration)) {
			setDynamicAgentFacet(columnFacetKey, facetLabel, currentFilterValue);
		} else if (columnConfiguration.getKey().equals(COLUMN_AGENT_KEY)) {
			setAgentFacet(facetLabel, currentFilterValue);
		} else if (columnConfiguration.getKey().equals(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY)
				&& COLUMN_ENDPOINT_STATUS_FACET_KEY.equals(columnFacetKey)) {
			setEndpointStatus(facetLabel, currentFilterValue, currentFacet.getFacetFilter());
		} else if ("agentTaskItemStatus".equals(columnConfiguration.getKey())) {
			setJobsManagementProgressFacet(facetLabel, currentFilterValue);
		} else {
			String facetValue = facetLabel;
			// The raw machine type "VM" is shown with the VMware label; the stored value stays
			// "VM".
			if (columnFacetKey.equals(COLUMN_SERVERS_MACHINE_TYPE)
					&& facetLabel.equals("VM")) {
				facetLabel = VMWARE_MACHINE_LABEL;
			}
			if (columnFacetKey.equals(COLUMN_TAG_FACET_KEY)) {
				if (facetLabel.equals(BLANKS_VALUE) || NATIVE_BLANKS_VALUE.equals(facetLabel)) {
					facetLabel = FILTER_FACET_BLANKS;
					facetValue = FILTER_FACET_BLANKS;
				} else {
					// Tag labels from the "BRANOVIA" source show only the text after the first
					// comma; other sources show "source:name". Example: "aws,env" is labelled
					// "aws:env". The value keeps the raw "source,name" form that getTagFilter
					// splits again.
					if (facetLabel.startsWith("BRANOVIA")) {
						facetLabel = facetLabel.substring(facetLabel.indexOf(",") + 1, facetLabel.length());
					} else {
						facetLabel = facetLabel.replace(",", ":");
					}

				}
			}
			if (COLUMN_TAG_FACET_KEY.equals(columnConfiguration.getKey())) {
				// For the tag column the label is also written to the filter value here; the same
				// label is set again below after getPrettyFacetLabel.
				facetLabel = setBlanksLabel(facetLabel, currentFilterValue);
			}
			if (columnFacetKey.equals(COLUMN_ACTION_KEY)) {
				// Raw action names are compared case-insensitively and replaced by translated
				// labels; unmatched actions keep their raw name.
				if (facetLabel.equalsIgnoreCase("update state"))
					facetLabel = messages.facetServerStatusRefreshInformation();
				else if (facetLabel.equalsIgnoreCase("set groups"))
					facetLabel = messages.facetSetGroups();
				else if (facetLabel.equalsIgnoreCase("install vlink"))
					facetLabel = messages.facetInstallVlink();
				else if (facetLabel.equalsIgnoreCase("remove vlink"))
					facetLabel = messages.facetRemoveVlink();
				else if (facetLabel.equalsIgnoreCase("upgrade vlink"))
					facetLabel = messages.facetUpgradeVlink();
				else if (facetLabel.equalsIgnoreCase("reconfigure vlink"))
					facetLabel = messages.facetReconfigureVlink();
				else if (facetLabel.equalsIgnoreCase("invoke runnable"))
					facetLabel = messages.controllersRunDiscovery();
			} else if (COLUMN_ENDPOINT_STATUS_VLINK_STATUS_KEY.equals(columnFacetKey)) {
				// Blank vLink status is shown as unknown management, "INSTALLED" as managed, and
				// any other value as not managed.
				if (facetLabel.equals(FILTER_FACET_BLANKS)) {
					facetLabel = messages.facetServerUnknownManaged();
				} else if (VLinkStatus.INSTALLED.name().equalsIgnoreCase(facetLabel)) {
					facetLabel = messages.facetServerManaged();
				} else {
					facetLabel = messages.facetServerNotManaged();
				}
			}

			String fixedLabel = getPrettyFacetLabel(columnConfiguration, facetLabel);
			currentFilterValue.setLabel(fixedLabel);
			currentFilterValue.setValue(facetValue);
		}
		// With no saved selection every value starts checked; otherwise only values that appear in
		// the saved filter values are checked.
		if (columnConfiguration.getFilterValues() == null) {
			currentFilterValue.setChecked(true);
		} else {
			currentFilterValue.setChecked(
					Arrays.asList(columnConfiguration.getFilterValues()).contains(currentFilterValue.getValue()));
		}
		return currentFilterValue;
	}

	/**
	 * Gets the pretty facet label.
	 *
	 * @param columnConfiguration
	 *            the column configuration
	 * @param facetLabel
	 *            the facet label
	 * @return the pretty facet label
	 */
	private String getPrettyFacetLabel(CColumnConfiguration<T> columnConfiguration, String facetLabel) {
		String fixedLabel = getFacetLabel(facetLabel);
		if ("agentTaskStatus".equals(columnConfiguration.getKey())) {
			if (AgentTaskStatus.IN_PROGRESS.name().equals(facetLabel)) {
				fixedLabel = messages.activitiesInProgressFacetLabel();
			} else if (AgentTaskStatus.NONE.name().equals(facetLabel)) {
				fixedLabel = messages.activitiesPendingFacetLabel();
			}
		} else if (COLUMN_TAG_FACET_KEY.equals(columnConfiguration.getKey())) {
			// Tag labels skip the case change so tag names keep the case they were created with.
			fixedLabel = facetLabel;
		} else if (columnConfiguration.getKey().equals(COLUMN_SERVER_PROTOCOL_KEY)) {
			fixedLabel = getProtocolInUsedPrettyLabel(facetLabel);
		} else if (COLUMN_ACTION_KEY.equals(columnConfiguration.getKey()) && isVAgentAction(facetLabel)) {
			fixedLabel += " " + messages.facetAgent();
		}
		return fixedLabel;
	}

	/**
	 * Checks if is v agent action.
	 *
	 * @param facetLabel the facet label
	 * @return true, if is v agent action
	 */
	private boolean isVAgentAction(String facetLabel) {
		return START_AGENT_LABEL.equalsIgnoreCase(facetLabel) || STOP_AGENT_LABEL.equalsIgnoreCase(facetLabel) || REMOVE_AGENT_LABEL.equalsIgnoreCase(facetLabel);
	}

	/**
	 * Sets the jobs management progress facet.
	 *
	 * @param facetLabel the facet label
	 * @param currentFilterValue the current filter value
	 */
	private void setJobsManagementProgressFacet(String facetLabel, FilterValue currentFilterValue) {
		currentFilterValue.setLabel(getFacetLabel(getPrettyJobsManagementProgressLabel(facetLabel)));
		currentFilterValue.setValue(facetLabel);
	}

	/**
	 * Gets the pretty jobs management progress label.
	 *
	 * @param facetLabel the facet label
	 * @return the pretty jobs management progress label
	 */
	private String getPrettyJobsManagementProgressLabel(String facetLabel) {
		String prettyFacetName = facetLabel;
		if (AgentTaskItemStatus.QUEUED.name().equals(facetLabel)) {
			prettyFacetName = messages.jobsManagementQueuedFacetLabel();
		} else if (AgentTaskItemStatus.DONE.name().equals(facetLabel)) {
			prettyFacetName = messages.jobsManagementDoneFacetLabel();
		}
		else if (AgentTaskItemStatus.UNKNOWN.name().equals(facetLabel)) {
			prettyFacetName = messages.activitiesPendingFacetLabel();
		}
		return prettyFacetName;
	}

	/**
	 * Gets the protocol in used for pretty label.
	 *
	 * @param label the label
	 * @return the protocol in used for pretty label
	 */
	private String getProtocolInUsedPrettyLabel(String label) {
		String facetLabel = label;
		if (!facetLabel.equals(FILTER_FACET_BLANKS)) {
			facetLabel = CVm.GetProtocolInUse.getPrettyNameOfProtocolInUse(label);
		}
		return facetLabel;
	}

	/**
	 * Sets the endpoint status.
	 *
	 * @param facetLabel
	 *            the facet label
	 * @param currentFilterValue
	 *            the current filter value
	 * @param filterValue
	 *            the filter value
	 */
	private void setEndpointStatus(String facetLabel, FilterValue currentFilterValue, String filterValue) {
		currentFilterValue.setLabel(getFacetLabel(facetLabel));
		currentFilterValue.setValue(filterValue);
	}

	/**
	 * Checks if is dynamic agent column key.
	 *
	 * @param columnFacetKey
	 *            the column facet key
	 * @return true, if is dynamic agent column key
	 */
	private boolean isDynamicAgentColumnKey(String columnFacetKey) {
		return (COLUMN_DYNAMIC_AGENT_FACET_KEY.equals(columnFacetKey));
	}

	/**
	 * Sets the blanks label.
	 *
	 * @param facetLabel
	 *            the facet label
	 * @param currentFilterValue
	 *            the current filter value
	 * @return the string
	 */
	private String setBlanksLabel(String facetLabel, FilterValue currentFilterValue) {
		currentFilterValue
				.setLabel(facetLabel.equals(BLANKS_VALUE) || NATIVE_BLANKS_VALUE.equals(facetLabel) ? FILTER_FACET_BLANKS
						: facetLabel);
		return currentFilterValue.getLabel();
	}

	/**
	 * Sets the dynamic agent facet.
	 *
	 * @param columnFacetKey
	 *            the column facet key
	 * @param facetLabel
	 *            the facet label
	 * @param currentFilterValue
	 *            the current filter value
	 */
	private void setDynamicAgentFacet(String columnFacetKey, String facetLabel, FilterValue currentFilterValue) {
		setBlanksLabel(facetLabel, currentFilterValue);

		// The column key of a dynamic column holds "name" or "name,version"; the facet label then
		// holds "version,status" or "package,status" respectively.
		final String[] agentNameAndVersion = splitFacetRawString(columnFacetKey);
		final String[] dynamicAgentFacetArray = splitFacetRawString(facetLabel);

		final String agentName = agentNameAndVersion[0];
		// Example: column key "a,1.0" with facet "pkg,OK" gives name "a", version "1.0", package
		// "pkg" and status "OK"; column key "a" with facet "1.0,OK" gives version "1.0" and no
		// package.
		final String agentVersion = getAgentVersion(agentNameAndVersion, dynamicAgentFacetArray);
		final String packageName = getPackageName(agentNameAndVersion, dynamicAgentFacetArray);
		final String packageStatus = getAgentStatus(dynamicAgentFacetArray);

		StringBuilder sb = new StringBuilder();
		final String DELIMITER = ":";
		final String COMMA = ", ";
		sb.append(COLUMN_DYNAMIC_AGENT_NAME).append(DELIMITER).append(agentName).append(COMMA)
				.append(COLUMN_DYNAMIC_AGENT_VERSION).append(DELIMITER).append(agentVersion).append(COMMA);

		// The package part is written only when present, which keeps the value at three parts for
		// native agents and four for dynamic agents, as getFilterKey relies on.
		if (!Strings.isNullOrEmpty(packageName)) {
			sb.append(COLUMN_DYNAMIC_AGENT_FACET_PACKAGE_NAME).append(DELIMITER).append(packageName).append(COMMA);
		}
		sb.append(COLUMN_DYNAMIC_AGENT_STATUS).append(DELIMITER).append(packageStatus);

		currentFilterValue.setValue(sb.toString());
	}

	/**
	 * Gets the package name.
	 *
	 * @param agentNameAndVersion the agent name and version
	 * @param dynamicAgentFacetArray the dynamic agent facet array
	 * @return the package name
	 */
	private String getPackageName(String[] agentNameAndVersion, String[] dynamicAgentFacetArray) {
		if (agentNameAndVersion.length > 1) {
			return dynamicAgentFacetArray[0];
		} else {
			return null;
		}
	}

	/**
	 * Gets the agent status.
	 *
	 * @param dynamicAgentFacetArray
	 *            the dynamic agent facet array
	 * @return the agent status
	 */
	private String getAgentStatus(String[] dynamicAgentFacetArray) {
		return dynamicAgentFacetArray[1];
	}

	/**
	 * Gets the agent version.
	 *
	 * @param agentNameAndVersion
	 *            the agent name and version
	 * @param dynamicAgentFacetArray
	 *            the dynamic agent facet array
	 * @return the agent version
	 */
	private String getAgentVersion(String[] agentNameAndVersion, String[] dynamicAgentFacetArray) {
		if (agentNameAndVersion.length > 1) {
			return agentNameAndVersion[1];
		} else {
			return dynamicAgentFacetArray[0];
		}
	}

	/**
	 * Gets the facet label.
	 *
	 * @param label
	 *            the label
	 * @return the facet label
	 */
	private String getFacetLabel(String label) {
		String facetLabel = label;
		// "(Blanks)", the VMware label and the translated vLink action labels keep their case;
		// every other label is reduced to first letter upper case, the rest lower case. Example:
		// "POWERED_ON" becomes "Powered_on".
		if (!facetLabel.equals(FILTER_FACET_BLANKS) && !facetLabel.equals(VMWARE_MACHINE_LABEL)
				&& !isBranoviaActionFacet(label)) {
				facetLabel = getLabelInCamelCase(label);
		}
		return facetLabel;
	}

	/**
	 * Checks if is branovia action facet.
	 *
	 * @param label
	 *            the label
	 * @return true, if is branovia action facet
	 */
	private boolean isBranoviaActionFacet(String label) {
		return label.equals(messages.facetInstallVlink()) || label.equals(messages.facetRemoveVlink())
				|| label.equals(messages.facetUpgradeVlink()) || label.equals(messages.facetReconfigureVlink());
	}

	/**
	 * Gets the label in camel case.
	 *
	 * @param label
	 *            the label
	 * @return the label in camel case
	 */
	public String getLabelInCamelCase(String label) {
		// Null or empty input gives an empty string.
		if (!Strings.isNullOrEmpty(label)) {
			return label.substring(0, 1).toUpperCase() + label.substring(1).toLowerCase();
		}
		return "";
	}

	/**
	 * Sets the agent facet.
	 *
	 * @param agentFacet
	 *            the agent facet
	 * @param currentFilterValue
	 *            the current filter value
	 */
	private void setAgentFacet(String agentFacet, FilterValue currentFilterValue) {
		// Any agent facet containing the text "null" is shown and filtered as blanks.
		if (agentFacet.contains("null")) {
			agentFacet = FILTER_FACET_BLANKS;
		}
		currentFilterValue.setLabel(agentFacet);
		currentFilterValue.setValue(agentFacet);
		if (!FILTER_FACET_BLANKS.equals(agentFacet)) {
			// Agent facets are "name,version" and on the servers tab "name,version,status"; fewer
			// parts throw ArrayIndexOutOfBoundsException. Example: "x,2.1,OK" on the servers tab
			// gives the value "agentName:x, agentVersion:2.1, installationStatus:OK".
			final String[] agentFacetArray = splitFacetRawString(agentFacet);
			final String agentName = agentFacetArray[0];
			final String agentVersion = agentFacetArray[1];
			final String agentStatus = isServerTab() ? agentFacetArray[2] : Strings.nullToEmpty(null);
			String productName = getAgentProductName(agentName, agentVersion);
			currentFilterValue.setLabel(productName + " " + agentVersion + getAgentStatusForLabel(agentStatus));
			currentFilterValue.setValue(COLUMN_AGENT_NAME + ":" + agentName + ", " + COLUMN_AGENT_VERSION + ":"
					+ agentVersion + getAgentStatusForValue(agentStatus));
		}
	}

	/**
	 * Gets the agent product name.
	 *
	 * @param agentName the agent name
	 * @param agentVersion the agent version
	 * @return the agent product name
	 */
	private String getAgentProductName(String agentName, String agentVersion) {
		Tool tool = new Tool(agentName, agentVersion);
		return tool.getProductName();
	}

	/**
	 * Split facet raw string.
	 *
	 * @param agentFacet the agent facet
	 * @return the string[]
	 */
	private String[] splitFacetRawString(String agentFacet) {
		return agentFacet.split(FACET_DELIMITER);
	}

	/**
	 * Gets the agent status for label.
	 *
	 * @param agentStatus the agent status
	 * @return the agent status for label
	 */
	private String getAgentStatusForLabel(String agentStatus) {
		// An empty status adds nothing to the label or value; otherwise the label gets "
		// (status)".
		return Strings.isNullOrEmpty(agentStatus) ? agentStatus : (" (" + agentStatus + ")");
	}

	/**
	 * Gets the agent status for value.
	 *
	 * @param agentStatus the agent status
	 * @return the agent status for value
	 */
	private String getAgentStatusForValue(String agentStatus) {
		return Strings.isNullOrEmpty(agentStatus) ? agentStatus
				: (", " + COLUMN_AGENT_INSTALLATION_STATUS + ":" + agentStatus);
	}

	/**
	 * Sets the filter values in header handler.
	 */
	private void setFilterValuesInHeaderHandler() {
		for (Header<?> colHeader : headersMap.values()) {
			if (colHeader instanceof FilterMenuHeader) {
				FilterMenuHeader<?> filterMenuHeader = (FilterMenuHeader<?>) colHeader;
				if (filterMenuHeader.getHandler() instanceof DateFilterMenuHandler) {
					DateFilterMenuHandler dateHeaderHandler = (DateFilterMenuHandler) filterMenuHeader.getHandler();
					// The header key is the column configuration; date handlers get its date value
					// on every response.
					DateFilterValue dateFilterValue = ((CColumnConfiguration) colHeader.getKey()).getDateFilterValue();
					dateHeaderHandler.setDateFilterValue(dateFilterValue);
				} else {
					PageFilterMenuHandler headerHandler = (PageFilterMenuHandler) filterMenuHeader.getHandler();

					String colkey = ((CColumnConfiguration) colHeader.getKey()).getKey();
					if (FilterType.FACETS.equals(headerHandler.getFilterType())) {
						Map<String, FilterValue> currentColumnMap = columnFacetsMap.get(colkey);
						// Facet handlers get the sorted values for their column; a column with no
						// facets in this response keeps its previous values.
						if (currentColumnMap != null) {
							headerHandler.setFilterValues(getSortedFilterValues(new ArrayList<>(currentColumnMap.values())));
						}
					}
				}
			}
		}

	}

	/**
	 * Gets the sorted filter values.
	 *
	 * @param values
	 *            the values
	 * @return the sorted filter values
	 */
	private List<FilterValue> getSortedFilterValues(List<FilterValue> values) {
		// Labels equal to "(Blanks)" sort after all others; two blank labels compare as 1, so
		// their relative order is not stable. The other labels compare ignoring case.
		Comparator<FilterValue> comparator = (filterValue1, filterValue2) -> {
			int result = 1;
			// Keep blanks at the bottom of the list
			if (!filterValue1.getLabel().equals(FILTER_FACET_BLANKS)
					&& !filterValue2.getLabel().equals(FILTER_FACET_BLANKS)) {
				result = filterValue1.getLabel().toLowerCase().compareTo(filterValue2.getLabel().toLowerCase());
			} else {
				if (!filterValue1.getLabel().equals(FILTER_FACET_BLANKS)) {
					result = -1;
				}
			}
			return result;
		};
		values.sort(comparator);
		return values;
	}

	/**
	 * Builds the JSON query filter.
	 *
	 * @return the JSON object
	 */
	public JSONObject buildColumnsFilterJsonQuery() {
		JSONObject filtersJson = new JSONObject();
		List<JSONObject> orList = new ArrayList<JSONObject>();
		for (CColumnConfiguration<T> currentColumnConfiguration : configColumnsMap.keySet()) {
			if (currentColumnConfiguration.hasFilter()) {
				String columnKey = currentColumnConfiguration.getKey();

				JSONArray agentFilterArray = null, backendsServerFilterArray = null, tagsFilterArray = null;

				JSONObject columnFilter = new JSONObject();

				FilterType currentFilterType = currentColumnConfiguration.getFilterType();
				if (currentColumnConfiguration.getFilterValues() != null) {
					// Dynamic Agent Filters
					if (isDynamicColumn(currentColumnConfiguration)) {
						agentFilterArray = getDynamicAgentFilter(currentColumnConfiguration);
					} else if (currentColumnConfiguration.getKey().equals(COLUMN_AGENT_KEY)) {
						agentFilterArray = getAgentFilter(currentColumnConfiguration);
					} else if (currentColumnConfiguration.getKey().equals(COLUMN_TAG_FACET_KEY)) {
						tagsFilterArray = getTagFilter(currentColumnConfiguration);
					} else if (currentColumnConfiguration.getKey().equals(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY)) {
						// server status filter is built below from the status facets
					} else if (!currentColumnConfiguration.isDynamicColumn()) {
						columnFilter.put(FILTER_QUERY_IN, getColumnFilters(currentColumnConfiguration));
					}

				} else if (FilterType.TEXT.equals(currentFilterType)) {
					if (currentColumnConfiguration.getKey().equals(COLUMN_BECKENDS_ENDPOINT_SERVER_NAME)) {
						backendsServerFilterArray = getBackendServerFilter(currentColumnConfiguration);
					} else {
						columnFilter.put(FILTER_QUERY_LIKE, new JSONString(currentColumnConfiguration.getFilterString()));
					}
				} else if (FilterType.NUMERIC.equals(currentFilterType)) {
					// The numeric filter string must parse as a double; a non-numeric string
					// throws NumberFormatException while building the query.
					columnFilter.put(FILTER_QUERY_EQUALS,
							new JSONNumber(Double.parseDouble(currentColumnConfiguration.getFilterString())));
				} else if (FilterType.DATE.equals(currentColumnConfiguration.getFilterType())) {
					// A date filter restored from a saved configuration has only a filter string;
					// it is converted once and stored, so later queries reuse the parsed dates.
					if (currentColumnConfiguration.getDateFilterValue() == null) {
						currentColumnConfiguration.setDateFilterValue(convertFilterStringToDateFilterValue(currentColumnConfiguration));
					}
					setDateFilter(columnFilter, currentColumnConfiguration.getDateFilterValue());
				}

				// Agent, server status, backend server and tag filters each become their own $or
				// object; only columns outside these cases are put directly into the combined
				// object under their key.
				if (agentFilterArray != null && agentFilterArray.size() > 0) {
					JSONObject orObj = new JSONObject();
					orObj.put(FILTER_QUERY_OR, agentFilterArray);
					orList.add(orObj);
				} else if (currentColumnConfiguration.getKey().equals(COLUMN_ENDPOINT_STATUS_SERVER_STATUS_KEY)) {
					JSONObject orObj = new JSONObject();
					orObj.put(FILTER_QUERY_OR, getServerStatusFilter(currentColumnConfiguration));
					orList.add(orObj);
				} else if (backendsServerFilterArray != null && backendsServerFilterArray.size() > 0) {
					JSONObject orObj = new JSONObject();
					orObj.put(FILTER_QUERY_OR, backendsServerFilterArray);
					orList.add(orObj);
				} else if (tagsFilterArray != null && tagsFilterArray.size() > 0) {
					JSONObject orObj = new JSONObject();
					orObj.put(FILTER_QUERY_OR, tagsFilterArray);
					orList.add(orObj);
				} else {
					filtersJson.put(columnKey, columnFilter);
				}
			}
		}
		// The subclass hook runs before the $and wrapping, so anything it appends ends up inside
		// the plain column object rather than beside the $and.
		appendSpecifiedFilter(filtersJson);

		// When any $or group exists, all groups and the plain column object are wrapped under one
		// $and, so a key-to-filter object and several $or objects never collide in one JSON
		// object.
		if (!orList.isEmpty()) {
			orList.add(filtersJson);
			final JSONArray newFilter = new JsonBuilder().toArray(orList.toArray(new JSONObject[0]));

			filtersJson = new JSONObject();
			filtersJson.put(FILTER_QUERY_AND, newFilter);
		}

		return filtersJson;
	}

	/**
	 * Gets the server status filter array.
	 *
	 * @param currentColumnConfiguration
	 *            the current column configuration
	 * @return the server status filter array
	 */
	private JSONArray getServerStatusFilter(CColumnConfiguration<T> currentColumnConfiguration) {
		final String[] facets = currentColumnConfiguration.getFilterValues();
		final List<JSONObject> objects = new ArrayList<>(facets.length);
		for (String facet : currentColumnConfiguration.getFilterValues()) {
			// Each selected facet label is looked up in the label-to-filter map built at
			// construction; a label that is not a key adds null to the array.
			objects.add(serverStatusFacetToFilter.get(facet));
		}

		JSONArray array = new JsonBuilder().toArray(objects.toArray(new JSONObject[0]));
		return array;
	}

	/**
	 * Gets the backend server filter array.
	 *
	 * @param currentColumnConfiguration
	 *            the current column configuration
	 * @return the backend server filter array
	 */
	private JSONArray getBackendServerFilter(CColumnConfiguration<T> currentColumnConfiguration) {

		String filter = currentColumnConfiguration.getFilterString();
		JSONArray serverFilterArray = new JSONArray();
		serverFilterArray.set(0, getLikeFilter(filter, COLUMN_BECKENDS_ENDPOINT_SERVER_NAME));
		serverFilterArray.set(1, getLikeFilter(filter, COLUMN_BECKENDS_ENDPOINT_SERVER_IP));

		return serverFilterArray;
	}

	/**
	 * Gets the like filter.
	 *
	 * @param filterStr
	 *            the filter str
	 * @param key
	 *            the key
	 * @return the like filter
	 */
	private JSONObject getLikeFilter(String filterStr, String key) {
		JSONObject likeFilter = new JSONObject();
		JSONObject valueFilter = new JSONObject();

		likeFilter.put(FILTER_QUERY_LIKE, new JSONString(filterStr));
		valueFilter.put(key, likeFilter);

		return valueFilter;
	}

	/**
	 * Convert filter string to DateFilterValue.
	 *
	 * @param currentColumnConfiguration
	 *            the current column configuration
	 * @return the date filter value
	 */
	private DateFilterValue convertFilterStringToDateFilterValue(
			CColumnConfiguration<T> currentColumnConfiguration) {
		DateFilterValue dateFilterValue = null;
		if (currentColumnConfiguration.getFilterString() != null) {
			dateFilterValue = new DateFilterValue();
			dateFilterValue.setFromDate(getDateFromFilterString(currentColumnConfiguration.getFilterString(), true));
			dateFilterValue.setToDate(getDateFromFilterString(currentColumnConfiguration.getFilterString(), false));
		}
		return dateFilterValue;
	}

	/**
	 * Gets the date from filter string in specific group
	 * @param dateFilter - The text from filter string
	 * @param isFromDate - From group (true) / to group (false)
	 * @return the date from filter string.
	 */
	private Date getDateFromFilterString(String dateFilter, boolean isFromDate) {
		final String[] dateFilterArray = splitFacetRawString(dateFilter);
		return getDateFromArray(dateFilterArray, isFromDate) ;
	}


	/**
	 * Get date from array.
	 *
	 * @param dateFilterArray  - Array of dates
	 * @param isFromDate - Group from(true)/to(false)
	 * @return Date
	 */
	private Date getDateFromArray(String[] dateFilterArray, boolean isFromDate) {
		Date date = null;
		if (isFromDate) {
			final String dateString = dateFilterArray[0];
			if (!Strings.isNullOrEmpty(dateString)) {
				// The first comma part must hold "fromDate:" followed by epoch milliseconds, and
				// the second "toDate:" likewise. Example: "fromDate:1000,toDate:2000" gives dates
				// 1000 and 2000 ms after the epoch.
				date = new Date(Long.parseLong(dateString.split("fromDate:")[1]));
			}
		} else {
			// A string with no second part yields no upper bound.
			if (dateFilterArray.length > 1) {
				final String dateString = dateFilterArray[1];
				if (!Strings.isNullOrEmpty(dateString)) {
					date = new Date(Long.parseLong(dateString.split("toDate:")[1]));
				}
			}
		}
		return date;
	}

	/**
	 * Sets the filter.
	 *
	 * @param columnFilter
	 *            the column filter
	 * @param dateFilterValue
	 *            the date filter value
	 */
	private void setDateFilter(JSONObject columnFilter, DateFilterValue dateFilterValue) {
		// Each bound is optional: only the set ones are written as $gte and $lte in epoch
		// milliseconds, so an empty date value adds an empty column filter.
		if (dateFilterValue.getFromDate() != null) {
			long fromDate = dateFilterValue.getFromDate().getTime();
			columnFilter.put(FILTER_QUERY_GTE, new JSONNumber(fromDate));
		}
		if (dateFilterValue.getToDate() != null) {
			long toDate = dateFilterValue.getToDate().getTime();
			columnFilter.put(FILTER_QUERY_LTE, new JSONNumber(toDate));
		}
	}

	/**
	 * Appends specific filter to json query request. Override in order to add inherit filters.
	 *
	 * @param filtersJson
	 *            the filters json
	 */
	protected void appendSpecifiedFilter(JSONObject filtersJson) {
		// Override
	}

	/**
	 * Gets the column filters.
	 *
	 * @param currentColumnConfiguration
	 *            the current column configuration
	 * @return the column filters
	 */
	private JSONArray getColumnFilters(CColumnConfiguration<T> currentColumnConfiguration) {
		String[] filterValues = currentColumnConfiguration.getFilterValues();
		JSONArray filterArray = new JSONArray();
		int index = 0;
		for (String currentFilterValue : filterValues) {
			if (currentFilterValue != null) {
				// "(Blanks)" is written as a Java null into the array, and null entries of the
				// configuration are skipped without leaving a gap in the indices.
				filterArray.set(index,
						currentFilterValue.equals(FILTER_FACET_BLANKS) ? null : new JSONString(currentFilterValue));
				index++;
			}
		}
		return filterArray;
	}

	/**
	 * Gets the tag filter.
	 *
	 * @param currentColumnConfiguration
	 *            the current column configuration
	 * @return the tag filter
	 */
	private JSONArray getTagFilter(CColumnConfiguration<T> currentColumnConfiguration) {
		String[] filterValues = currentColumnConfiguration.getFilterValues();
		int index = 0;
		JSONArray tagFilterArray = new JSONArray();
		for (String currentFilterValue : filterValues) {
			JSONObject tagValue = new JSONObject();
			// "(Blanks)", "null,null" and "null" all become a filter on a null tag name, with no
			// source.
			if (!(currentFilterValue.equals(FILTER_FACET_BLANKS) || currentFilterValue.equals(BLANKS_VALUE))
					&& !NATIVE_BLANKS_VALUE.equals(currentFilterValue)) {
				// A value without a comma gets the source "BRANOVIA" and the whole value as the tag
				// name; otherwise the text before the first comma is the source and the rest the
				// name. Example: "aws,env" gives source "aws", name "env".
				int separator = currentFilterValue.indexOf(",");
				tagValue.put(COLUMN_TAG_SOURCE_KEY, new JSONString(
						separator > -1 ? currentFilterValue.substring(0, separator) : "BRANOVIA"));
				tagValue.put(COLUMN_TAG_NAME_KEY,
						new JSONString(currentFilterValue.substring(separator + 1, currentFilterValue.length())));
			} else {
				tagValue.put(COLUMN_TAG_NAME_KEY, JSONNull.getInstance());
			}
			tagFilterArray.set(index, tagValue);
			index++;
		}
		return tagFilterArray;
	}

	/**
	 * Gets the agent filter.
	 *
	 * @param currentColumnConfiguration
	 *            the current column configuration
	 * @return the agent filter
	 */
	private JSONArray getAgentFilter(CColumnConfiguration<T> currentColumnConfiguration) {
		String[] filterValues = currentColumnConfiguration.getFilterValues();
		int index = 0;
		JSONArray agentFilterArray = new JSONArray();
		for (String currentFilterValue : filterValues) {
			JSONObject agentValue = new JSONObject();
			agentValue.put(COLUMN_AGENT_NAME, getAgentSpecifiedFilter(currentFilterValue, COLUMN_AGENT_NAME));
			agentValue.put(COLUMN_AGENT_VERSION, getAgentSpecifiedFilter(currentFilterValue, COLUMN_AGENT_VERSION));
			if (isServerTab()) {
				agentValue.put(COLUMN_AGENT_INSTALLATION_STATUS,
						getAgentSpecifiedFilter(currentFilterValue, COLUMN_AGENT_INSTALLATION_STATUS));
			}
			agentFilterArray.set(index, agentValue);
			index++;
		}
		return agentFilterArray;
	}

	/**
	 * Gets the agent specified filter.
	 *
	 * @param filterValue
	 *            the filter value
	 * @param filterKey
	 *            the filter key
	 * @return the agent specified filter
	 */
	private JSONValue getAgentSpecifiedFilter(String filterValue, String filterKey) {
		JSONValue agentFilterValue = JSONNull.getInstance();
		// "(Blanks)" maps every key to JSON null, and a key not present in the value also stays
		// JSON null.
		if (!filterValue.equals(FILTER_FACET_BLANKS)) {
			final String[] currentAgentFilterArray = splitFacetRawString(filterValue);
			int index = findIndex(currentAgentFilterArray, filterKey);
			if (index > -1) {
				// Splitting on "key:" leaves the part after the key; a value with nothing after
				// the colon gives an empty string rather than JSON null. Example: "agentName:foo"
				// with key "agentName" gives "foo".
				String[] split = currentAgentFilterArray[index].split(filterKey + ":");
				if (split.length > 1) {
					agentFilterValue = new JSONString(split[1]);
				} else {
					agentFilterValue = new JSONString("");
				}
			}
		}
		return agentFilterValue;
	}

	/**
	 * Find index.
	 *
	 * @param currentAgentFilterArray the current agent filter array
	 * @param name the name
	 * @return the int
	 */
	private int findIndex(String[] currentAgentFilterArray, String name) {
		for (int i = 0; i < currentAgentFilterArray.length; i++) {
			// The key is the text before the first colon with surrounding spaces removed, which
			// matches the ", " separators written by setAgentFacet and setDynamicAgentFacet.
			if (currentAgentFilterArray[i].split(":")[0].trim().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets the dynamic agent filter.
	 *
	 * @param currentColumnConfiguration
	 *            the current column configuration
	 * @return the dynamic agent filter
	 */
	private JSONArray getDynamicAgentFilter(CColumnConfiguration<T> currentColumnConfiguration) {
		String[] filterValues = currentColumnConfiguration.getFilterValues();
		int index = 0;
		JSONArray dynamicAgentFilterArray = new JSONArray();
		for (String currentFilterValue : filterValues) {
			JSONObject blanksFilter = null;
			JSONObject dynamicAgentValue = new JSONObject();

			JSONValue name = getAgentSpecifiedFilter(currentFilterValue, COLUMN_DYNAMIC_AGENT_NAME);
			// A name that could not be found in the value is left out rather than sent as a JSON
			// null.
			if (!JSONNull.getInstance().equals(name)) {
				dynamicAgentValue.put(COLUMN_DYNAMIC_AGENT_NAME, name);
			}
			JSONValue version = getAgentSpecifiedFilter(currentFilterValue, COLUMN_DYNAMIC_AGENT_VERSION);
			// A version parsed as the literal text "null" is left out of the filter, as is a
			// missing version.
			if (!JSONNull.getInstance().equals(version) && !"null".equals(((JSONString)version).stringValue())) {
				dynamicAgentValue.put(COLUMN_DYNAMIC_AGENT_VERSION, version);
			}
			// Any value containing the text "null" is treated as a blanks selection and becomes a
			// $nin on the name and version collected so far; package name and status are not added
			// in that case.
			if (currentFilterValue.contains("null")) {
				blanksFilter = new JSONObject();
				blanksFilter.put(FILTER_QUERY_NIN, dynamicAgentValue);
			} else {
				JSONValue agentPackage = getAgentSpecifiedFilter(currentFilterValue,
						COLUMN_DYNAMIC_AGENT_FACET_PACKAGE_NAME);
				if (!JSONNull.getInstance().equals(agentPackage)) {
					dynamicAgentValue.put(COLUMN_DYNAMIC_AGENT_FACET_PACKAGE_NAME, agentPackage);
				}
				JSONValue status = getAgentSpecifiedFilter(currentFilterValue, COLUMN_DYNAMIC_AGENT_STATUS);
				if (!JSONNull.getInstance().equals(status)) {
					dynamicAgentValue.put(COLUMN_DYNAMIC_AGENT_STATUS, status);
				}
			}

			JSONObject dynamicAgentFilter = new JSONObject();
			String key = getFilterKey(currentFilterValue);
			if (blanksFilter != null) {
				dynamicAgentFilter.put(key, blanksFilter);
			} else {
				dynamicAgentFilter.put(key, dynamicAgentValue);
			}

			dynamicAgentFilterArray.set(index, dynamicAgentFilter);
			index++;
		}
		return dynamicAgentFilterArray;
	}

	/**
	 * Gets the filter key.
	 *
	 * @param currentFilterValue the current filter value
	 * @return the filter key
	 */
	private String getFilterKey(String currentFilterValue) {
		// A value splitting into four comma-separated parts is treated as a dynamic agent
		// installation and any other count as a native agent installation; the part count
		// therefore decides which server field the filter targets. For example "name:a, version:1,
		// packageName:p, status:s" has four parts, while "name:a, version:1, status:s" has three.
		return currentFilterValue.split(FACET_DELIMITER).length == 4 ? COLUMN_DYNAMIC_AGENT_FILTER_KEY
				: COLUMN_DYNAMIC_NATIVE_AGENT_FILTER_KEY;
	}

	/**
	 * Gets the page query.
	 *
	 * @return the page query
	 */
	protected PageQuery<T> getPageQuery() {
		if (initiatedByUser) {
			displayOrRemoveLoadingTableImage(true);
		}
		PageQuery<T> pageQuery = new PageQuery<T>();

		pageQuery.setLimit(getPager().getPageSize());
		pageQuery.setOffset(getPager().getPageStart());
		pageQuery.setColumnKeysForFacets(getFacetsForPageQuery());

		// Apply filters
		JSONQueryFilter buildJSONQueryFilter = buildJSONQueryFilter();
		pageQuery.setJsonQueryFilter(buildJSONQueryFilter);

		// Apply sorting if one of table columns is already sorted
		pageQuery.setJsonSort(buildColumnSortingJsonQueryRequest().toString());

		// The request id is the send time in milliseconds; only a response carrying this exact id
		// is applied, so any earlier request still in flight is ignored when it returns.
		requestQueryId = System.currentTimeMillis();
		pageQuery.setRequestQueryId(requestQueryId);

		return pageQuery;
	}

	protected JSONQueryFilter buildJSONQueryFilter() {
		JSONQueryFilter jsonQueryFilter = new JSONQueryFilter();

		JSONObject columnFilterJsonQuery = buildColumnsFilterJsonQuery();
		appendFilterAndSubQueries(jsonQueryFilter, columnFilterJsonQuery);
		jsonQueryFilter.setJsonFilter(columnFilterJsonQuery.toString());
		return jsonQueryFilter;
	}

	private void appendFilterAndSubQueries(JSONQueryFilter jsonQueryFilter, JSONObject columnFilterJsonQuery) {
		appendFilterTo(columnFilterJsonQuery);
		addSubQueries(jsonQueryFilter);
	}

	/**
	 * Hook for subclasses to append filters to the column filter query.
	 */
	protected void appendFilterTo(JSONObject columnFilterJsonQuery) {
		// Nothing, just override
	}

	/**
	 * If any sub query is needed, on case we can overwrite.
	 */
	protected void addSubQueries(JSONQueryFilter jsonQueryFilter) {
		// If any sub query is needed, on case we can overwrite
	}

	/**
	 * Is server tab.
	 *
	 * @return true, if is server tab
	 */
	private boolean isServerTab() {
		// The servers tab is identified by the subclass type, which switches agent, status and tag
		// handling throughout this class.
		return this instanceof VmsTableController;
	}

	/**
	 * The Class FacetDescriptor.
	 */
	public static class FacetDescriptor {

		/** The column key. */
		String columnKey;

		/**
		 * Instantiates a new facet descriptor.
		 *
		 * @param columnKey the column key
		 */
		public FacetDescriptor(String columnKey) {
			this.columnKey = columnKey;
		}

		/**
		 * Gets the column key.
		 *
		 * @return the column key
		 */
		public String getColumnKey() {
			return columnKey;
		}

	}

	/**
	 * Stop periodic refresh.
	 */
	public void stopPeriodicRefresh() {
		this.isPeriodicRefreshOn = false;
		cancelTimer();
	}

	/**
	 * Start periodic refresh.
	 */
	public void startPeriodicRefresh() {
		this.isPeriodicRefreshOn = true;
		// The first request is scheduled only once columns exist, which is after the table
		// configuration has loaded.
		if (!columnsMap.isEmpty()) {
			scheduleNewRequestTime(0);
		}
	}

	/**
	 * Checks if is all selected severs are connected.
	 *
	 * @return true, if is all selected severs are connected
	 */
	public boolean isAllSelectedSeversAreConnected() {
		// Requires the status facets to have been built by a servers tab response; before that the
		// map is null.
		return serverStatusColumnsFacets.get(messages.facetVlinkStatusConnected()).getTotal() == getTotalRowsSize();
	}

	protected PageQuery<T> getAllEntriesPageQuery() {
		this.dialog.center();
		this.dialog.getMessageDialogContent().getCloseButton().setVisible(false);
		// Periodic refresh is paused while the report is built; it is scheduled again when a
		// report command is queued.
		cancelTimer();

		PageQuery<T> pageQuery = new PageQuery<T>();
		// Apply filters
		JSONQueryFilter buildJSONQueryFilter = buildJSONQueryFilter();
		pageQuery.setJsonQueryFilter(buildJSONQueryFilter);
		// Apply sorting if one of table columns is already sorted
		pageQuery.setJsonSort(buildColumnSortingJsonQueryRequest().toString());
		// A limit of -1 with offset 0 asks for every matching row for the report; facets and a
		// request id are not set.
		pageQuery.setOffset(0);
		pageQuery.setLimit(-1);
		return pageQuery;
	}

	/**
	 * Create and sets the necessary report command.
	 *
	 * @param entries the entries
	 * @param title the title
	 * @param reportType the report type
	 */
	protected void setReportResponse(final List<T> entries, String title,
			final ExportReportType reportType) {
		setReportResponse(getSaveReportCommand(entries, columnsConfiguration, title, reportType));
	}

	protected void setReportResponse(final PageQuery<CVm> query, String title,
			final ExportReportType reportType) {
		setReportResponse(getRetrieveReportCommand(query, title, reportType));
	}

	private void setReportResponse(AbstractCommand saveReportCommand) {
		if (saveReportCommand != null) {
			// The report command runs after the current event loop finishes.
			Scheduler.get().scheduleFinally(saveReportCommand);
			scheduleNewRequestTime(timeoutCycle);
		}
		// The wait dialog is hidden ten seconds later whether or not a report command was created.
		Timer timer = new Timer() {
			@Override
			public void run() {
				dialog.hide();
			}
		};
		timer.schedule(10000);
	}

	private AbstractCommand getSaveReportCommand(final List<T> entries, List<CColumnConfiguration<T>> columns,
			String title, final ExportReportType reportType) {
		AbstractCommand saveReportCommand = null;
		// Unsupported report types show an error and return null, which skips the report.
		switch (reportType) {
		case HTML:
			saveReportCommand = new SaveAsHTMLCommand<T>(entries, columns, title);
			break;
		case CSV:
			saveReportCommand = new SaveAsCSVCommand<T>(entries, columns);
			break;
		default:
			new ErrorDialog("Report type " + reportType + " is not supported").center();
			break;

		}
		return saveReportCommand;
	}

	private AbstractCommand getRetrieveReportCommand(final PageQuery<CVm> query, String title, final ExportReportType reportType) {
		AbstractCommand saveReportCommand = null;
		switch (reportType) {
		case HTML:
			saveReportCommand = new GetAsHTMLCommand<>(query, title);
			break;
		case CSV:
			saveReportCommand = new GetAsCSVCommand<>(query);
			break;
		default:
			new ErrorDialog("Report type " + reportType + " is not supported").center();
			break;

		}
		return saveReportCommand;
	}
	/**
	 * Gets the smart filter query.
	 *
	 * @return the smart filter query
	 */
	public CSmartGroup getSmartFilterQuery() {
		return smartFilterQuery;
	}

	/**
	 * Sets the smart filter query.
	 *
	 * @param sm  the new smart filter query
	 */
	public void setSmartFilterQuery(CSmartGroup sm) {
		this.smartFilterQuery = sm;
	}
	/**
	 * If there is a filter that is dependent on a agent,
	 * the method should return true in order reduce requests.
	 *
	 * @return true, if successful
	 */
	private boolean agentColumnsHasFilter(){
		boolean hasFilter = false;
		// Used to decide whether the first response must be discarded and the page requested
		// again.
		for (CColumnConfiguration<CVm> currentAgentColumn : agentColumnConfigsToAgents.values()) {
			if (currentAgentColumn.hasFilter()) {
				hasFilter = true;
				break;
			}
		}
		return hasFilter;
	}

	/**
	 * Returns true if has filter in any of the native agents columns.
	 *
	 * @return true, if successful
	 */
	private boolean nativeAgentColumnsHasFilter() {
		boolean hasFilter = false;
		for (CColumnConfiguration<CVm> currentAgentColumn : nativeAgentColumnConfigsToAgents.values()) {
			if (currentAgentColumn.hasFilter()) {
				hasFilter = true;
				break;
			}
		}
		return hasFilter;
	}

	/**
	 * Determines if all servers are powered on.
	 *
	 * @return true, if successful
	 */
	public boolean isAllServersPoweredOn() {
		boolean powerOn = true;
		CColumnConfiguration<T> powerColumn = getColumnConfigByKey(COLUMN_ENDPOINT_STATUS_POWER_STATE_KEY);
		// Assumes the power state column exists. With a power filter that leaves out ON, the
		// answer is false.
		if (powerColumn.hasFilter()) {
			if (!isPoweredOnSelected(powerColumn)) {
				powerOn = false;
			}
		}
		// Also needs the power state facets from a response; every row must be in the ON facet.
		return powerOn && totalRowsSize ==  getNumberOfPoweredOnServersFromPowerFacets();
	}

	/**
	 * Checks if is powered on selected.
	 *
	 * @param powerColumn the power column
	 * @return true, if is powered on selected
	 */
	private boolean isPoweredOnSelected(CColumnConfiguration<T> powerColumn) {
		boolean isPoweredOnSelected = false;
		String[] filterValues = powerColumn.getFilterValues();
		for (String currentValue : filterValues) {
			if (EndpointServerPowerState.ON.name().equalsIgnoreCase(currentValue)) {
				isPoweredOnSelected = true;
				break;
			}
		}
		return isPoweredOnSelected;
	}

	/**
	 * Gets the number of powered on servers.
	 *
	 * @return the number of powered on servers
	 */
	private int getNumberOfPoweredOnServersFromPowerFacets() {
		int numberOfPoweredOn = 0;
		// Only the first facet labelled ON, ignoring case, is counted.
		for (Facet currentFacet : powerStateFacets) {
			if (EndpointServerPowerState.ON.name().equalsIgnoreCase(currentFacet.getLabel())) {
				numberOfPoweredOn = currentFacet.getTotal();
				break;
			}
		}
		return numberOfPoweredOn;
	}

	public abstract IsWidget getWidget();

	/**
	 * Creates the text ellipsis column.
	 *
	 * @param key the key
	 * @param label the label
	 * @param size the size
	 * @param displayed the displayed
	 * @param function the function
	 */
	protected void createTextEllipsisColumn(final String key, final String label, final int size,
			final boolean displayed, Function<T, String> function) {

		// The new column's position is its index at creation, so columns keep creation order until
		// a saved configuration changes it.
		CColumnConfigurationImpl<T> columnConfig = new CColumnConfigurationImpl<T>(key, label, displayed,
				columnsConfiguration.size(), size);

		columnConfig.setValueProvider(function);

		columnConfig.setWidth(size);

		TextColumn<T> column = new TextEllipsisColumn(function);

		columnConfig.setValueProvider(function);
		doAddColumn(columnConfig, column, getDefaultFilterMenuHandler());
	}

	/**
	 * Sets the active tab.
	 *
	 * @param isActiveTab the new active tab
	 */
	public void setActiveTab(boolean isActiveTab){
		this.isActiveTab = isActiveTab;
	}

}
