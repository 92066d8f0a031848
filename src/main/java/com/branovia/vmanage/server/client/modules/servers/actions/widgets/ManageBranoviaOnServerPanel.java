/*
 * Builds a GWT panel for switching a connector between deployed and not deployed on the selected
 * servers, and for choosing the package to deploy. A caller registers a Handler and then calls
 * fillData. fillData fills the package list and the installed-package label, derives the starting
 * status from the selection, stores it as initialState and draws a three-state checkbox image.
 * Clicking the image flips the status held in operations and redraws it. That click and package
 * changes in the list both recompute whether the OK anchor is enabled. OK reports the current
 * status and selected package id to the Handler, and clearAndDisabledFields empties and hides the
 * controls.
 */
package com.branovia.vmanage.server.client.modules.servers.actions.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.OptionElement;
import com.google.gwt.dom.client.SelectElement;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.PrettyTooltipComponent;
import com.branovia.vmanage.server.client.model.CBranoviaInfo;
import com.branovia.vmanage.server.client.model.CBranoviaPackage;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.CVm;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Marked singleton for the injector, so one panel instance and its fields are reused each time it
 * is filled.
 */
@Singleton
public class ManageBranoviaOnServerPanel extends Composite {

    /**
     * States of the selection: none of the servers have the connector, all have it, or only some
     * do. MIXED comes only from the selection, because a click never produces it.
     */
    public static enum BranoviaOnServerStatus {
        NON_INSTALLED,
        INSTALLED,
        MIXED;
    }

    public static interface Handler {

        /**
         * servicePackageId is the value of the selected list entry, which is -1 when the empty
         * first entry is selected.
         */
        void onApply(BranoviaOnServerStatus status,long servicePackageId);

        void onCancel();

    }

    /**
     * Tooltip source for the endpointsMore anchor, listing the installed packages after the first
     * one, which is shown in the label.
     */
    private final class ShowMoreMachinesHandler
            implements
            MouseOverHandler {
        private SafeHtml description = SafeHtmlUtils.fromString("");

        @Override
        public void onMouseOver(MouseOverEvent event) {
            prettyTooltipComponent.onMouseOver(endpointsMore.getElement(), "Packages List", description);
        }

        /**
         * Each name is escaped and followed by a line break. Once more than
         * MAX_MACHINES_TO_SHOW_IN_TOOLTIP names have been seen, "..." replaces the rest. For 12
         * names, the first 10 appear, then the 11th triggers "..." and the loop stops.
         */
        public void setPackagesName(List<String> packagesName) {
            SafeHtmlBuilder builder = new SafeHtmlBuilder();
            int index = 0;
            for (String name : packagesName) {
                index++;
                if (index > MAX_MACHINES_TO_SHOW_IN_TOOLTIP) {
                    builder.appendEscaped(MORE);
                    break;
                }
                builder.appendEscaped(name);
                builder.appendHtmlConstant(BR);
            }
            description = builder.toSafeHtml();
        }

    }

    interface MyUiBinder
            extends
            UiBinder<Widget, ManageBranoviaOnServerPanel> {
    }

    @UiField
    ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    private static final String MORE = "...";
    private static final String BR = "<br/>";
    private static final int MAX_MACHINES_TO_SHOW_IN_TOOLTIP = 10;
    /**
     * Created in the constructor and given names by setPackagesLabel.
     */
    private ManageBranoviaOnServerPanel.ShowMoreMachinesHandler showMoreMachinesHandler;
    private PrettyTooltipComponent prettyTooltipComponent;

    @UiField
    SimplePanel deployBranoviaOnServer;
    @UiField
    ListBox branoviaPackages;
    @UiField
    Anchor cancelButton;
    @UiField
    Anchor okButton;
    /**
     * Not bound by UiBinder; setCheckboxWidget replaces it with a new panel every time the
     * checkbox is drawn.
     */
    HTMLPanel checkboxPanel;
    @UiField
    Anchor endpointsMore;
    @UiField
    InlineLabel endpointsLabel;
    /**
     * Null until setHandler is called, and while null both click handlers do nothing.
     */
    private Handler handler = null;
    /**
     * Created by fillData. It holds the status that the checkbox click changes and that OK sends.
     */
    private ManageBranoviaOnServerPanel.BranoviaOnServerOperations operations;
    /**
     * The status at the last fillData. A checkbox click enables OK only when the current status
     * differs from it.
     */
    private ManageBranoviaOnServerPanel.BranoviaOnServerStatus initialState;

    @UiHandler("cancelButton")
    void handleCancelClick(final ClickEvent e) {
        if (handler != null) {
            handler.onCancel();
        }
    }

    @UiHandler("okButton")
    void handleApplyClick(final ClickEvent e) {
        // The guard drops clicks while OK is disabled and before fillData has created operations.
        if (okButton.isEnabled() && handler != null && operations != null) {
            handler.onApply(operations.branoviaOnServerStatus, getSelectedPackageId());
        }
    }

    /**
     * Reads the value string of the selected option, so the first entry yields -1.
     */
    private Long getSelectedPackageId() {
        return Long.valueOf(branoviaPackages.getValue(branoviaPackages.getSelectedIndex()));
    }

    private static ManageBranoviaOnServerPanel.MyUiBinder uiBinder = GWT.create(ManageBranoviaOnServerPanel.MyUiBinder.class);
    private static final String MANAGE_BRANOVIA_SERVERS = "serversTab_serversTable_manageBranoviaOnServer_";

    /**
     * Constructor
     */
    @Inject
    public ManageBranoviaOnServerPanel() {
        initWidget(uiBinder.createAndBindUi(this));
        prettyTooltipComponent = GinInjector.INSTANCE.getPrettyTooltipComponent();
        // The tooltip opened on mouse over is hidden again when the pointer leaves the anchor.
        endpointsMore.addMouseOutHandler(new MouseOutHandler() {

            @Override
            public void onMouseOut(MouseOutEvent event) {
                prettyTooltipComponent.hidePopup();
            }
        });
        showMoreMachinesHandler = new ShowMoreMachinesHandler();
        endpointsMore.addMouseOverHandler(showMoreMachinesHandler);
        // OK starts disabled and greyed until a change is made.
        setApplyButtonEnabled(false);
        //set the debug Ids
        MainLayout.setDebugId(okButton, MANAGE_BRANOVIA_SERVERS + "okButton");
        MainLayout.setDebugId(cancelButton, MANAGE_BRANOVIA_SERVERS + "cancelButton");
    }

    /**
     * Sets the handler.
     * 
     * @param handler
     *            the handler to set
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Initialize the UI
     */
    public void fillData(CBranoviaInfo result, List<CVm> selectedVMs) {
        // The fields are shown again here after any clearAndDisabledFields. operations must exist
        // before the checkbox is drawn, because calcImgSrc reads its status.
        setEnabledDisabledFields(true);
        setApplyButtonEnabled(false);
        int numberOfInstalledPackages = 0;
        // The label and tooltip are updated only when at least one package is installed; otherwise
        // they keep their earlier content.
        if (result.getInstalledPackages() != null && !result.getInstalledPackages().isEmpty()) {
            numberOfInstalledPackages = result.getInstalledPackages().size();
            setPackagesLabel(result.getInstalledPackages());
        }
        setPackagesList(result.getBranoviaPackageList(), selectedVMs, numberOfInstalledPackages);
        operations = new BranoviaOnServerOperations(selectedVMs);
        initialState = operations.branoviaOnServerStatus;
        initiateAndAddDeployBranoviaOnServerCheckbox();
    }

    private void initiateAndAddDeployBranoviaOnServerCheckbox() {
        deployBranoviaOnServer.clear();
        this.setCheckboxWidget();
        deployBranoviaOnServer.add(checkboxPanel);
    }

    /**
     * The image source is fixed into the HTML, so each status change builds a new panel rather
     * than updating the old one.
     */
    private void setCheckboxWidget() {

        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        String id = MANAGE_BRANOVIA_SERVERS + "checkbox";
        sb.appendHtmlConstant("<img src=\"" + calcImgSrc() + "\" id=\"" + id
                + "\"/>");
        checkboxPanel = new HTMLPanel(sb.toSafeHtml());
        // addHandler only registers with the widget's handler manager, so the browser click must
        // be sunk explicitly for ClickEvent to reach the handler added below.
        checkboxPanel.sinkEvents(Event.ONCLICK);
        addCheckBoxHandler();
    }

    private void addCheckBoxHandler() {

        checkboxPanel.addHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // NON_INSTALLED and MIXED both go to INSTALLED and enable the package list, while
                // INSTALLED goes to NON_INSTALLED and disables it. The checkbox is then redrawn
                // with the new image and OK is re-evaluated.
                boolean enabledBranoviaPackages = false;
                if (operations.branoviaOnServerStatus == BranoviaOnServerStatus.NON_INSTALLED
                        || operations.branoviaOnServerStatus == BranoviaOnServerStatus.MIXED) {
                    operations.branoviaOnServerStatus = BranoviaOnServerStatus.INSTALLED;
                    enabledBranoviaPackages = true;
                } else { // The status is deployed 
                    operations.branoviaOnServerStatus = BranoviaOnServerStatus.NON_INSTALLED;
                }
                branoviaPackages.setEnabled(enabledBranoviaPackages);
                deployBranoviaOnServer.clear();
                setCheckboxWidget();
                deployBranoviaOnServer.add(checkboxPanel);
                setApplyButtonEnabled(getButtonStateBaseOnSelection());
            }
        }, ClickEvent.getType());

    }

    /**
     * OK is enabled only when the status differs from initialState and either it is NON_INSTALLED,
     * or it is INSTALLED with a real package selected (index not 0). Example: starting from MIXED,
     * a click to INSTALLED with nothing chosen gives false. Choosing a package afterwards is then
     * handled by the change handler.
     */
    private boolean getButtonStateBaseOnSelection() {
        boolean isEnabled = false;
        if (initialState != operations.branoviaOnServerStatus) {
            if (operations.branoviaOnServerStatus.equals(BranoviaOnServerStatus.INSTALLED)
                    && branoviaPackages.getSelectedIndex() != 0) {
                isEnabled = true;
            } else if (operations.branoviaOnServerStatus.equals(BranoviaOnServerStatus.NON_INSTALLED)) {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    private void setPackagesList(List<CBranoviaPackage> branoviaPackageList, List<CVm> selectedVMs,
            int numberOfInstalledPackages) {

        // This is -1 unless exactly one package is installed. In that case it is the package of
        // the first selected VM's connector agent.
        final long initialPackageId = getInitialPackageId(selectedVMs, numberOfInstalledPackages);
        branoviaPackages.getElement().setId(MANAGE_BRANOVIA_SERVERS + "services");
        //add the initial value
        branoviaPackages.addItem("", "-1");
        List<String> fullPackageName = new ArrayList<String>(branoviaPackageList.size());
        // Tracks the option index of the current package, offset by one for the placeholder, so
        // invalid packages can be disabled in the DOM select.
        int index = 1;
        for (CBranoviaPackage branoviaPackage : branoviaPackageList) {
            fullPackageName.add(branoviaPackage.getName());
            // The shown text is shortened; the full name goes into the option's title later.
            branoviaPackages.addItem(getEllipsisName(branoviaPackage.getName()),
                    String.valueOf(branoviaPackage.getId()));
            if (!branoviaPackage.isValid()) {
                ((OptionElement) ((SelectElement) branoviaPackages.getElement().cast()).getOptions()
                        .getItem(index)).setDisabled(true);
            }
            index++;
        }
        addTootipToPackagesList(fullPackageName);
        branoviaPackages.setVisible(true);
        branoviaPackages.setSelectedIndex(0);
        // Package changes only matter in the INSTALLED state. In the other states, the OK state
        // set by the checkbox click stands.
        branoviaPackages.addChangeHandler(new ChangeHandler() {

            @Override
            public void onChange(ChangeEvent event) {
                // only an installed state reacts to a package change
                if (isBranoviaInstalled()) {
                    if (isBranoviaSelectionChanged(initialPackageId)) {
                        setApplyButtonEnabled(true);
                    } else {
                        setApplyButtonEnabled(false);
                    }
                }
            }

            // Returns false for the placeholder. Otherwise it is true when the chosen id differs
            // from the installed one, so reselecting the installed package disables OK. The Long
            // is unboxed, so values are compared, not references.
            private boolean isBranoviaSelectionChanged(final long initialPackageId) {
                boolean isSelectionChanged = false;
                if (branoviaPackages.getSelectedIndex() != 0) {
                    isSelectionChanged =
                            Long.valueOf(branoviaPackages
                                    .getValue(branoviaPackages.getSelectedIndex())) != initialPackageId;
                }
                return isSelectionChanged;
            }

            private boolean isBranoviaInstalled() {
                return operations.branoviaOnServerStatus == BranoviaOnServerStatus.INSTALLED;
            }
        });

    }

    /**
     * Option i (from 1) maps to fullPackageName[i-1] because option 0 is the placeholder. Each
     * option gets the full name as its title, so truncated names can be read on hover. It also
     * gets a debug id made of the prefix plus the name with whitespace removed; for example, "Web
     * Pack 2" gives the suffix "WebPack2".
     */
    private void addTootipToPackagesList(List<String> fullPackageName) {
        SelectElement selectElement = SelectElement.as(branoviaPackages.getElement());
        NodeList<OptionElement> options = selectElement.getOptions();
        OptionElement currerntItem;
        for (int i = 1; i < options.getLength(); i++) {
            currerntItem = options.getItem(i);
            currerntItem.setTitle(fullPackageName.get(i - 1));
            currerntItem.setId(MANAGE_BRANOVIA_SERVERS
                    + fullPackageName.get(i - 1).replaceAll("\\s", ""));
        }

    }

    /**
     * Names longer than 35 characters keep their first 35 characters and gain "...", so a
     * 40-character name is shown as 38 characters.
     */
    private String getEllipsisName(String packageName) {
        String ellipsisName = packageName;
        if (packageName.length() > 35) {
            ellipsisName = packageName.substring(0, 35) + "...";
        }
        return ellipsisName;
    }

    private long getInitialPackageId(List<CVm> selectedVMs, int numberOfInstalledPackages) {
        long initialPackageId = -1;
        if (numberOfInstalledPackages == 1) {
            initialPackageId = getInstalledBranoviaPackage(selectedVMs.get(0));
        }
        return initialPackageId;
    }

    /**
     * Stops at the first agent flagged as the connector that has a package id.
     */
    private long getInstalledBranoviaPackage(CVm cvm) {

        // Returns the first Branovia agent with a package id, or -1 if none.
        long installedPackageId = -1;
        for (CVAgent cvAgent : cvm.getvAgents()) {
            if (cvAgent.isBranovia() && cvAgent.getPackageId() != null) {
                installedPackageId = cvAgent.getPackageId();
                break;
            }
        }
        return installedPackageId;
    }

    /**
     * Maps the status to a checkbox image path. It returns null when operations or its status is
     * null.
     */
    private String calcImgSrc() {
        String imageSrc = null;
        if (operations != null) {
            BranoviaOnServerStatus status = operations.branoviaOnServerStatus;
            if (status != null) {
                switch (status) {
                case INSTALLED:
                    imageSrc = "img/checkbox-checked.png";
                    break;
                case NON_INSTALLED:
                    imageSrc = "img/checkbox-unchecked.png";
                    break;
                case MIXED:
                    imageSrc = "img/checkbox-mixed.png";
                    break;

                default:
                    break;
                }
            }

        }
        return imageSrc;
    }

    /**
     * Enabling removes the grey style. Disabling adds it only when the current style names do not
     * already contain it, so it is not added twice.
     */
    private void setApplyButtonEnabled(boolean enabled) {
        okButton.setEnabled(enabled);
        if (enabled) {
            okButton.removeStyleName("v_but_grey");
        } else if (okButton.getStyleName() == null
                || !okButton.getStyleName().contains("v_but_grey")) {
            okButton.addStyleName("v_but_grey");
        }
    }

    /**
     * Derives the starting status each time fillData runs.
     */
    public class BranoviaOnServerOperations {

        BranoviaOnServerStatus branoviaOnServerStatus;

        public BranoviaOnServerOperations(Collection<CVm> vms) {
            // When the table reports all pages selected, the status comes from the table
            // controller's connector flags instead of from counting the passed VMs.
            if (GinInjector.INSTANCE.getVmsTableController().isAllPagesSelected()) {
                if (GinInjector.INSTANCE.getVmsTableController().isAllVmsWithConnector()) {
                    branoviaOnServerStatus = BranoviaOnServerStatus.INSTALLED;
                } else if (GinInjector.INSTANCE.getVmsTableController().isPartialVmsWithConnector()) {
                    branoviaOnServerStatus = BranoviaOnServerStatus.MIXED;
                } else {
                    branoviaOnServerStatus = BranoviaOnServerStatus.NON_INSTALLED;
                }
            } else {
                branoviaOnServerStatus = getStatusFromSelectedEndpoint(vms);
            }
        }

        /**
         * Counts the VMs whose link status is INSTALLED: all gives INSTALLED, some gives MIXED,
         * and none gives NON_INSTALLED. For 3 VMs with 2 installed, the result is MIXED. An empty
         * collection has a total of 0, equal to its size of 0, so it yields INSTALLED.
         */
        private BranoviaOnServerStatus getStatusFromSelectedEndpoint(Collection<CVm> vms) {
            int total = 0;
            for (CVm vm : vms) {
                if (VLinkStatus.INSTALLED.equals(vm.getVlinkStatus())) {
                    total++;
                }
            }
            BranoviaOnServerStatus branoviaOnServerStatus = BranoviaOnServerStatus.NON_INSTALLED;
            if (total == vms.size()) {
                branoviaOnServerStatus = BranoviaOnServerStatus.INSTALLED;
            } else if (total > 0) {
                branoviaOnServerStatus = BranoviaOnServerStatus.MIXED;
            }
            return branoviaOnServerStatus;
        }
    }

    /**
     * The label reads the select message and the first package. With more packages, the label ends
     * with " and ", endpointsMore shows the count of the rest, and their names go to the tooltip.
     * For packages A, B and C, the label ends "A and", the anchor message gets 2 and the tooltip
     * lists B and C.
     */
    private void setPackagesLabel(List<String> installedPackages) {
        endpointsLabel.setVisible(true);
        endpointsMore.setVisible(true);
        StringBuilder builder = new StringBuilder();
        builder.append(messages.serversManageBranoviaOnServerSelect());
        builder.append(" ");
        builder.append(installedPackages.get(0));
        if (installedPackages.size() > 1) {
            String and = " " + messages.and() + " ";
            builder.append(and);
        }
        endpointsLabel.setText(builder.toString());
        if (installedPackages.size() > 1) {
            endpointsMore.setVisible(true);
            endpointsMore.setText(messages.serversManageBranoviaOnServerOtherServices(installedPackages.size()-1));
            showMoreMachinesHandler.setPackagesName(installedPackages.subList(1, installedPackages.size()));
        } else {
            endpointsMore.setVisible(false);
        }
    }

    /**
     * Empties the label, the anchor text and the package list, then hides the controls; fillData
     * shows them again.
     */
    public void clearAndDisabledFields() {
        endpointsLabel.setText("");
        endpointsMore.setText("");
        branoviaPackages.clear();
        setEnabledDisabledFields(false);
    }

    /**
     * Shows or hides the checkbox container and the list together, and enables or disables the
     * list.
     */
    private void setEnabledDisabledFields(boolean isEnabled) {
        deployBranoviaOnServer.setVisible(isEnabled);
        branoviaPackages.setVisible(isEnabled);
        branoviaPackages.setEnabled(isEnabled);
    }
}
