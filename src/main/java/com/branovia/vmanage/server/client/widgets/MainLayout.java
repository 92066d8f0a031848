/*
 * Builds the main page shell from a UiBinder template: tab bar, content display, search box, admin
 * message and footer labels. Each updateInterface call from the UI strategy controller swaps in a
 * strategy that clears and refills the tab bar, records tab positions in tabIndexes, and reselects
 * selectedTab or else the dashboard. Tab clicks go back through the inverse map and are fired
 * again from the layout as a SelectionEvent of MainTabs.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.common.base.Strings;
import com.google.common.collect.EnumHashBiMap;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.UlTabBar;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.UIStrategyType;
import com.branovia.vmanage.server.client.commons.CookiesUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.controllers.UITypeListener;

@Singleton
public class MainLayout extends Composite implements HasSelectionHandlers<MainTabs>, UITypeListener {

	/**
	 * Read only when a USUAL_UI strategy is built in updateInterface, so a change reaches the tab
	 * bar only at the next such call.
	 */
	private boolean showLibraryTab = false;

	public void setShowLibraryTab(Boolean showLibraryTab) {
		this.showLibraryTab = showLibraryTab;
	}

	/**
	 * Subclasses only choose tabs in fillTabBar; the order of their addTab calls fixes each tab's
	 * index.
	 */
	private abstract class UIStrategy {

		public void setTabBarStyle() {
			tabBar.setSelectedStyleName("current");
		}

		/**
		 * Clearing first makes addTab count from zero again; selectedTab is then reapplied to the
		 * new positions.
		 */
		public void resetTabBar() {
			clearTabBar();
			fillTabBar();
			updateSelection();
		}

		protected abstract void fillTabBar();

		public MainTabs getDefaultTab() {
			return MainTabs.DASHBOARD;
		}

		public void addSelectionHandler() {
			tabBar.addSelectionHandler(event -> {
				// The bar reports a position; the inverse map turns it back into the MainTabs
				// value that this layout's handlers receive.
				int tabIndex = (Integer) event.getSelectedItem();
				MainTabs tab = tabIndexes.inverse().get(tabIndex);
				SelectionEvent.fire(MainLayout.this, tab);
			});
		}

		/**
		 * A tab absent from the current bar, e.g. one hidden for lack of permission, falls back to
		 * the default tab, which is stored back into selectedTab; only the known-tab path passes
		 * false for the event flag.
		 */
		protected void updateSelection() {
			Integer tabIndex = tabIndexes.get(selectedTab);
			if (null != tabIndex) {
				tabBar.selectTab(tabIndex, false);
			} else {
				selectedTab = getDefaultTab();
				tabIndex = tabIndexes.get(selectedTab);
				tabBar.selectTab(tabIndex);
			}
		}

		/**
		 * Size is read before clearing because the map holds the tab count; removing from the last
		 * index down keeps each index valid while removal runs.
		 */
		protected void clearTabBar() {
			int tabBarSize = tabIndexes.size();
			tabIndexes.clear();

			for (int i = tabBarSize - 1; i >= 0; i--)
				tabBar.removeTab(i);
		}

		/**
		 * The new tab's index is the map size before insertion, so positions run 0, 1, 2 in call
		 * order; e.g. without the library tab or any permission, the usual bar maps DASHBOARD 0,
		 * RULEBASE 1, VMS 2, SETTINGS 3.
		 */
		protected void addTab(String tabName, MainTabs tab) {
			tabBar.addTab(tabName);
			tabIndexes.put(tab, tabIndexes.size());
		}

	}

	private class UsualUIStrategy extends UIStrategy {

		private boolean showLibraryTab;

		public boolean isShowLibraryTab() {
			return showLibraryTab;
		}

		public UsualUIStrategy setShowLibraryTab(boolean showLibraryTab) {
			this.showLibraryTab = showLibraryTab;
			return this;
		}

		/**
		 * Optional tabs are inserted in place, so leaving one out shifts every later index down;
		 * Settings always comes last.
		 */
		@Override
		protected void fillTabBar() {
			addTab(consts.widgetsDashboardTab(), MainTabs.DASHBOARD);
			addTab(consts.widgetsRulebaseTab(), MainTabs.RULEBASE);
			addTab(consts.widgetsServersTab(), MainTabs.VMS);
			if (showLibraryTab) {
				addTab(consts.widgetsLibraryTab(), MainTabs.LIBRARY);
			}
			if(Permissions.canViewActivities()) {
				addTab(consts.widgetsActivitiesTab(), MainTabs.ACTIVITIES);
			}
			if (Permissions.canViewLogsAndAlerts()) {
				addTab(consts.widgetsLogsAndAlertsTab(), MainTabs.LOGS);
			}
			if (Permissions.canManageUsers()) {
				addTab(consts.widgetsUsersTab(), MainTabs.USER_MNGMT);
			}
			addTab(consts.widgetsSettingsTab(), MainTabs.SETTINGS);
		}

	}

	private class ExperimentalUIStrategy extends UIStrategy {

		/**
		 * Shows all eight tabs without consulting the library flag or any permission, and puts
		 * Users before Activities and Logs.
		 */
		@Override
		protected void fillTabBar() {
			addTab(consts.widgetsDashboardTab(), MainTabs.DASHBOARD);
			addTab(consts.widgetsRulebaseTab(), MainTabs.RULEBASE);
			addTab(consts.widgetsServersTab(), MainTabs.VMS);
			addTab(consts.widgetsLibraryTab(), MainTabs.LIBRARY);

			addTab(consts.widgetsUsersTab(), MainTabs.USER_MNGMT);
			addTab(consts.widgetsActivitiesTab(), MainTabs.ACTIVITIES);
			addTab(consts.widgetsLogsAndAlertsTab(), MainTabs.LOGS);
			addTab(consts.widgetsSettingsTab(), MainTabs.SETTINGS);

		}

	}

	private UIStrategy uiStrategy;

	interface MyUiBinder extends UiBinder<Widget, MainLayout> {
	}

	private static final MyUiBinder uiBinder = GWT.create(MyUiBinder.class);
	@UiField SimplePanel display;
	@UiField SimplePanel rightSideBarParent;
	@UiField SimplePanel rightSideBarPanel;
	@UiField UlTabBar tabBar;

	public static final String HOME_PAGE_ID_PREFIX = "homePage_";
	/**
	 * Values stay unique because each strategy adds a tab at most once, using the current size as
	 * its index.
	 */
	private final EnumHashBiMap<MainTabs, Integer> tabIndexes = EnumHashBiMap
			.create(MainTabs.class);

	@UiField Label adminMessage;
	@UiField Label username;
	@UiField Image logoImage;
	@UiField InlineHTML appVersionLabel;
	@UiField InlineHTML currentYear;
	@UiField TextBox searchText;
	@UiField Button searchButton;
	@UiField ScrollPanel scrollPanel;
	@UiField FormPanel reportDownloadForm;
	@UiField Anchor jetPatchConsoleButton;
	@UiField Anchor toolsOverviewButton;

	/**
	 * Provided fields must be set before createAndBindUi, which is why the constructor reads them
	 * from cookies first.
	 */
	@UiField(provided = true) String csrfParameterName;
	@UiField(provided = true) String csrfToken;

	private final ManagerMessages consts;
	private MainTabs selectedTab;

	@Inject
	public MainLayout(ManagerMessages consts) {
		this.consts = consts;
		// The tab bar stays empty until the controller calls updateInterface.
		GinInjector.INSTANCE.getUIStrategyController().addUITypeListener(this);
		CookiesUtils cookiesUtils = new CookiesUtils();
		csrfParameterName = cookiesUtils.getCrf_html_param();
		csrfToken = cookiesUtils.getCSRFToken();
		initWidget(uiBinder.createAndBindUi(this));
		addHandlerForSearchTextClearance();
	}

	private void addHandlerForSearchTextClearance() {
		// Emptying the box while a VM filter is active reruns the search with the empty value to
		// drop the filter; with no filter set, key ups on an empty box trigger nothing.
		searchText.addKeyUpHandler(event -> {
			String currentValue = searchText.getValue();
			if (Strings.isNullOrEmpty(currentValue) && !Strings.isNullOrEmpty(GinInjector.INSTANCE.getMainLayoutContorller().getVmsFilterString())) {
				GinInjector.INSTANCE.getMainLayoutContorller().doSearch(currentValue);
			}
		});
	}

	/**
	 * Both anchors get the console style, then exactly one is hidden: the tools overview anchor
	 * stays visible when the flag is true, the other console anchor when it is false.
	 */
	public void showHideNavigationButtonsByLegacyJetAgent(boolean isLegacyJetAgentEnabled) {
		toolsOverviewButton.addStyleName("console_but");
		jetPatchConsoleButton.addStyleName("console_but");
		if (isLegacyJetAgentEnabled) {
			jetPatchConsoleButton.setVisible(false);
		} else {
			toolsOverviewButton.setVisible(false);
		}
	}

	@Override
	public void updateInterface(UIStrategyType uiStrategyType) {
		// Each call builds a fresh strategy and rebuilds the bar; an unlisted type keeps the
		// previous strategy.
		switch (uiStrategyType) {
		case USUAL_UI:
			uiStrategy = new UsualUIStrategy().setShowLibraryTab(showLibraryTab);
			break;
		case EXPERIMENTAL_UI:
			uiStrategy = new ExperimentalUIStrategy();
			break;
		default:
			break;
		}
		uiStrategy.setTabBarStyle();
		uiStrategy.resetTabBar();
		uiStrategy.addSelectionHandler();
	}

	public AcceptsOneWidget getDisplay() {
		return display;
	}

	@Override
	public HandlerRegistration addSelectionHandler(
			SelectionHandler<MainTabs> handler) {
		return addHandler(handler, SelectionEvent.getType());
	}

	/**
	 * Stores the tab even before any strategy exists, so the first updateInterface call selects it
	 * once the bar is built.
	 */
	public void markSelected(MainTabs whichTab) {
		selectedTab = whichTab;
		if (null != uiStrategy)
			uiStrategy.updateSelection();
	}

	public void setAdminMessage(String adminMessage) {
		this.adminMessage.setText(adminMessage);
		MainLayout.setDebugId(this.adminMessage, HOME_PAGE_ID_PREFIX
				+ "adminMessage");

		// Null or empty hides the message and removes the container highlight class. The container
		// is the label's parent, the element with id "adminMessage".
		boolean visible = (null != adminMessage && !"".equals(adminMessage));
		Element adminMessageContainer = this.adminMessage.getElement().getParentElement();
		if (visible) {
			adminMessageContainer.addClassName("have_admin_message");
		} else {
			adminMessageContainer.removeClassName("have_admin_message");
		}
		this.adminMessage.setVisible(visible);
	}

	public void setUsername(String username) {
		this.username.setText(username);
		MainLayout.setDebugId(this.username, HOME_PAGE_ID_PREFIX + "username");
	}

	/**
	 * Surrounding whitespace is dropped, so a box holding only spaces reads as empty.
	 */
	public String getSearchText() {
		return searchText.getText().trim();
	}

	public void clearSearchText() {
		searchText.setText("");
	}

	public void addSearchButtonHandler(ClickHandler handler) {
		searchButton.addClickHandler(handler);
	}

	public void addSearchTextKeyDownHandler(KeyDownHandler handler) {
		searchText.addKeyDownHandler(handler);
	}

	public void setAppVersion(String appVersion) {
		appVersionLabel.setText(appVersion);
	}

	public void setCurrentYear(String year) {
		currentYear.setText(year);
	}

	// Supported product types:  "JetPatchPro", "JetPatch", JetSuite, "JetAgent"
	public void setLogoByProductType(String productType) {
		// Three product types share one logo, a fourth has its own, and any other value gets the
		// default logo.
		switch (productType) {
			case "JetPatchPro":
			case "JetPatch":
			case "JetSuite":
				logoImage.setUrl("style/jet_patch_logo.png");
				break;
			case "JetAgent":
				logoImage.setUrl("style/jet_agent_logo.png");
				break;
			default:
				logoImage.setUrl("style/jet_suite_logo.png");
				break;
		}
	}

	public void setSearchTextAndButtonState(boolean visible) {
		// Looked up by id in the page document rather than through the template, so the layout
		// must already be attached; the class toggle and both widgets follow the same flag.
		Element search = DOM.getElementById("searchInput");
		if (visible) {
			search.addClassName("search_input");
		} else {
			search.removeClassName("search_input");
		}
		searchText.setVisible(visible);
		searchButton.setVisible(visible);
	}

	public FormPanel getReportDownloadForm() {
		return reportDownloadForm;
	}

	public static void setDebugId(UIObject uiObject, String debugId) {
		if (uiObject != null)
			uiObject.ensureDebugId(escapeDomId(debugId));
	}

	/**
	 * Strips spaces rather than encoding them, e.g. "admin Message" becomes "adminMessage"; null
	 * or empty input gives "_", while an all-space string gives an empty result.
	 */
	public static String escapeDomId(Object debugId) {
		if ((debugId != null) && (!String.valueOf(debugId).isEmpty()))
			return String.valueOf(debugId).replaceAll(" ", "");
		return "_";
	}

}
