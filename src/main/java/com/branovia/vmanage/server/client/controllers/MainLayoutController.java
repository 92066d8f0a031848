/*
 * Wires the main layout's tab selection and search box to place navigation and the VMs table
 * filter. At construction it fires independent async service calls that fill in the logo,
 * navigation buttons, library tab, user name, admin message, version, idle limit and license
 * state. Their answers can arrive in any order, so fields they set (currentUser, userIdleTimeout,
 * timeoutCicle) hold defaults or null until then. A timer polls isSessionAlive: a live session
 * whose last user click is older than the idle limit is logged out, and more than ten consecutive
 * failed checks reload the page.
 */
package com.branovia.vmanage.server.client.controllers;

import com.google.common.base.Strings;
import com.google.gwt.debug.client.DebugInfo;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.RpcRequestBuilder;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.vmanage.server.client.commons.CustomRpcRequestBuilder;
import com.branovia.vmanage.server.client.commons.EntryPoint;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CAdminMessage;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.places.ActivitiesPlace;
import com.branovia.vmanage.server.client.places.DashboardPlace;
import com.branovia.vmanage.server.client.places.LibraryPlace;
import com.branovia.vmanage.server.client.places.LogsPlace;
import com.branovia.vmanage.server.client.places.PolicyPlace;
import com.branovia.vmanage.server.client.places.SettingsPlace;
import com.branovia.vmanage.server.client.places.UserMngmtPlace;
import com.branovia.vmanage.server.client.places.VmsPlace;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.MainLayout;
import com.branovia.vmanage.server.client.widgets.MainTabs;

import java.util.Date;

@Singleton
public class MainLayoutController {
    private static final ManagerMessages messages = GinInjector.INSTANCE.getMessages();
    private final MainLayout ml;
    private final PlaceController pc;
    private VmsFilter vmsFilter;
    private CAdminMessage currentAdminMessage;
    private CUser currentUser;
    private final GwtServiceAsync service;
    /**
     * Poll interval in milliseconds as given by getUserSessionTimeout; null until that call
     * answers.
     */
    private Integer timeoutCicle;
    private Timer sessionTimeoutResponseTimer;
    /**
     * Milliseconds in one minute, used to convert minute values from the server.
     */
    private final Integer MINUTE = 60000;
    /**
     * Idle limit in milliseconds; 15 * 60000 = 900000 until getUserIdleTimeout replaces it.
     */
    private Integer userIdleTimeout = 15 * MINUTE;
    /**
     * Consecutive failed session checks; reset only when a check answers alive.
     */
    int failcounter = 0;
    private String productTypeStr;

    private Boolean showLibraryTab = false;

    @Inject
    public MainLayoutController(final MainLayout mainLayout, final PlaceController pc, final GwtServiceAsync service) {
        this.ml = mainLayout;
        this.pc = pc;
        this.service = service;
        // An empty prefix makes widget debug ids appear exactly as set, without GWT's default
        // prefix.
        DebugInfo.setDebugIdPrefix("");

        ml.addSelectionHandler(event -> MainLayoutController.this.activateTab(event.getSelectedItem()));
        ml.addSearchButtonHandler(event -> MainLayoutController.this.doSearch(mainLayout.getSearchText()));
        // Enter in the search box runs the same search as the button.
        ml.addSearchTextKeyDownHandler(event -> {
                    if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
                        MainLayoutController.this.doSearch(mainLayout.getSearchText());
                    }
                }
        );
        // Installed on the service proxy before the calls below, so each of them is sent through
        // CustomRpcRequestBuilder.
        RpcRequestBuilder currentRpcRequestBuilder = new CustomRpcRequestBuilder();
        ((ServiceDefTarget) service).setRpcRequestBuilder(currentRpcRequestBuilder);


        service.getProductType(new DefaultAsyncCallback<String>() {
            @Override
            public void onSuccess(String productType) {
                productTypeStr = productType;
                mainLayout.setLogoByProductType(productType);
            }
        });

        service.isLegacyJetAgentEnabled(new DefaultAsyncCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isLegacyJetAgentEanbled) {
                mainLayout.showHideNavigationButtonsByLegacyJetAgent(isLegacyJetAgentEanbled);
            }
        });

        service.getShowLibraryTab(new DefaultAsyncCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean showLibraryTabValue) {
                showLibraryTab = showLibraryTabValue;
                mainLayout.setShowLibraryTab(showLibraryTab);
            }
        });

        service.getCurrentUser(new DefaultAsyncCallback<CUser>() {
            @Override
            public void onSuccess(CUser user) {
                currentUser = user;
                mainLayout.setUsername(user.getFullName());
                // The admin message is fetched only after the user arrives, because showing it
                // depends on currentUser.isAdmin().
                getAdminMessage();

            }

            private void getAdminMessage() {
                service.getCurrentAdminMessage(new DefaultAsyncCallback<CAdminMessage>() {
                    @Override
                    public void onSuccess(CAdminMessage adminMessage) {
                        currentAdminMessage = adminMessage;
                        String messageText = "";
                        boolean haveMessage = adminMessage != null;
                        // A null message or a non-admin user both clear the banner to empty text.
                        if (haveMessage && currentUser.isAdmin()) {
                            messageText = currentAdminMessage.getMessage();
                            ml.setAdminMessage(messageText);
                        } else {
                            ml.setAdminMessage("");
                        }
                    }
                });
            }
        });

        service.getAppVersion(new DefaultAsyncCallback<String>() {
            @Override
            public void onSuccess(String version) {
                // nullToEmpty keeps a missing version from rendering as the text "null".
                mainLayout.setAppVersion(", " + messages.controllersAppVersion(Strings.nullToEmpty(version)));
            }
        });

        service.getUserIdleTimeout(new DefaultAsyncCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                // The server value is in minutes; for example 30 becomes 30 * 60000 = 1800000 ms.
                userIdleTimeout = result * MINUTE;
                super.onSuccess(result);
            }
        });

        mainLayout.setCurrentYear(DateTimeFormat.getFormat("yyyy").format(new Date()));
        // Starts the session polling; the timer only exists once getUserSessionTimeout answers.
        initSessionTimers();

        service.isLicenseTrialExpired(new DefaultAsyncCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean trialExpired) {
                if (trialExpired) {
                    GinInjector.INSTANCE.getLogoutController().forceAppLogout(messages.controllersLicenseTrialExpired());
                }
            }
        });
    }

    public CAdminMessage getCurrentAdminMessage() {
        return currentAdminMessage;
    }

    public void setCurrentAdminMessage(CAdminMessage currentAdminMessage) {
        this.currentAdminMessage = currentAdminMessage;
    }

    public CUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(CUser user) {
        this.currentUser = user;
    }

    /**
     * Maps the current place to its tab by type; any other place yields null, which never equals
     * VMS in the checks below.
     */
    private MainTabs getCurrentTab() {
        Place place = pc.getWhere();
        if (place instanceof UserMngmtPlace) {
            return MainTabs.USER_MNGMT;
        } else if (place instanceof VmsPlace)
            return MainTabs.VMS;
        else if (place instanceof SettingsPlace)
            return MainTabs.SETTINGS;
        else if (place instanceof LogsPlace)
            return MainTabs.LOGS;
        else if (place instanceof LibraryPlace)
            return MainTabs.LIBRARY;
        else if (place instanceof PolicyPlace)
            return MainTabs.RULEBASE;
        else if (place instanceof ActivitiesPlace)
            return MainTabs.ACTIVITIES;
        else if (place instanceof DashboardPlace)
            return MainTabs.DASHBOARD;
        return null;

    }

    private void activateTab(MainTabs tab) {
        // The search box is enabled only on the VMS tab and disabled on every other one.
        activateSearchTextAndButton(tab.equals(MainTabs.VMS));

        // Each case navigates to a new place, passing an empty token to the places whose
        // constructors take one.
        switch (tab) {
            case USER_MNGMT:
                pc.goTo(new UserMngmtPlace(""));
                break;
            case VMS:
                pc.goTo(new VmsPlace(""));
                break;
            case SETTINGS:
                pc.goTo(new SettingsPlace());
                break;
            case LOGS:
                pc.goTo(new LogsPlace(""));
                break;
            case LIBRARY:
                pc.goTo(new LibraryPlace());
                break;
            case RULEBASE:
                pc.goTo(new PolicyPlace());
                break;
            case ACTIVITIES:
                pc.goTo(new ActivitiesPlace(""));
                break;
            case DASHBOARD:
                pc.goTo(new DashboardPlace(""));
                break;
        }
    }

    public void activateSearchTextAndButton(boolean visible) {
        ml.setSearchTextAndButtonState(visible);
    }

    public void markTabSelected(MainTabs mt) {
        ml.markSelected(mt);
    }

    public void doSearch(String filterString) {
        // Navigation happens first so that the current place is VMS when setVmsFilterString checks
        // it and pushes the filter to the table.
        if (!MainTabs.VMS.equals(getCurrentTab())) {
            activateTab(MainTabs.VMS);
        }

        setVmsFilterString(filterString);
        // The VMs table controller then clears its selection and reruns the search with the stored
        // filter.
        GinInjector.INSTANCE.getVmsTableController().resetSelectionAndInitiateSearch();
    }

    public void setVmsFilterString(String filterString) {
        // The filter is created lazily and always stores the string; it is handed to the table
        // only while the VMS tab is current.
        if (vmsFilter == null)
            vmsFilter = new VmsFilter();
        vmsFilter.setFilter(filterString);
        if (MainTabs.VMS.equals(getCurrentTab()))
            GinInjector.INSTANCE.getVmsTableController().setDataFilter(vmsFilter);
    }

    public void clearVmsFilterString() {
        // Replaces the filter and empties the search box, then stores an empty string, which
        // reaches the table if VMS is current.
        clearVmsFilter();
        setVmsFilterString("");
    }

    public void clearVmsFilter() {
        vmsFilter = new VmsFilter();
        ml.clearSearchText();
    }

    /**
     * Carries the search string only; isValid accepts every VM, so no row is filtered out by this
     * class itself.
     */
    public static class VmsFilter implements Filter<CVm> {

        private String filterString;

        public void setFilter(String filter) {
            filterString = filter;
        }

        public String getFilterString() {
            return filterString;
        }

        @Override
        public boolean isValid(final CVm cVm) {
            return true;
        }
    }


    /**
     * The first check runs once after the server-given number of milliseconds; from then on
     * isSessionAlive keeps the timer repeating.
     */
    public void initSessionTimers() {
        service.getUserSessionTimeout(new DefaultAsyncCallback<Integer>() {
            @Override
            public void onSuccess(Integer timeout) {
                timeoutCicle = timeout;
                sessionTimeoutResponseTimer = new Timer() {
                    public void run() {
                        isSessionAlive();
                    }
                };
                sessionTimeoutResponseTimer.schedule(timeout);
            }
        });
    }

    /**
     * Every answer, success or failure, cancels and reschedules the timer at timeoutCicle, so
     * polling continues indefinitely.
     */
    private void isSessionAlive() {
        service.isSessionAlive(new DefaultAsyncCallback<Boolean>() {

            @Override
            public void onSuccess(Boolean alive) {
                sessionTimeoutResponseTimer.cancel();
                // The one-shot timer is turned into a repeating one on the first answer;
                // cancelling first stops it from being scheduled twice.
                sessionTimeoutResponseTimer.scheduleRepeating(timeoutCicle);
                // A false answer only reschedules; it neither logs out nor resets failcounter.
                if (alive) {
                    failcounter = 0;
                    final Date now = new Date();
                    // Idle time is now minus the last recorded click; e.g. a click 16 minutes ago
                    // gives 960000 ms, above the default 900000, so the user is logged out.
                    final long l = now.getTime() - EntryPoint.lastuserclick.getTime();
                    if (l > userIdleTimeout) {
                        GinInjector.INSTANCE.getLogoutController().forceAppLogout();
                    }
                }
            }

            @Override
            public void onFailureDo(Throwable caught) {
                // Failures count upward across checks until a live answer resets them; the
                // eleventh consecutive failure triggers the reload.
                failcounter++;
                sessionTimeoutResponseTimer.cancel();
                sessionTimeoutResponseTimer.scheduleRepeating(timeoutCicle);

                // A failed check keeps the repeating schedule, and after more than 10 consecutive
                // failures the page reloads.
                if (failcounter > 10)
                    Window.Location.reload();
            }
        });
    }

    /**
     * Reads the filter created by setVmsFilterString or clearVmsFilter.
     */
    public String getVmsFilterString() {
        return vmsFilter.getFilterString();
    }
}
