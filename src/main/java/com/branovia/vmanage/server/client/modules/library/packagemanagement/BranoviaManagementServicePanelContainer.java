/*
 * Creates the three Branovia panels once and drives them as a group. configureAllTabs hands the
 * same config to each panel. isAllTabsValid gathers from them in a fixed order (container, server,
 * then communication) and stops at the first one that fails.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.branovia.vmanage.server.client.model.CAgentService;

/**
 * Holds the three Branovia tabs and configures and validates them as a group.
 */
public class BranoviaManagementServicePanelContainer {

    private final BranoviaContainerPanel branoviaContainerPanel = new BranoviaContainerPanel();
    private final BranoviaServerPanel branoviaServerPanel = new BranoviaServerPanel();
    private final BranoviaCommunicationPanel branoviaCommunicationPanel = new BranoviaCommunicationPanel();

    public BranoviaContainerPanel getBranoviaContainerPanel() { return branoviaContainerPanel; }
    public BranoviaServerPanel getBranoviaServerPanel() { return branoviaServerPanel; }
    public BranoviaCommunicationPanel getBranoviaCommunicationPanel() { return branoviaCommunicationPanel; }


    public void configureAllTabs(CAgentService config, boolean readOnly) {

        branoviaContainerPanel.configure(config, readOnly);
        branoviaServerPanel.configure(config, readOnly);
        branoviaCommunicationPanel.configure(config, readOnly);
    }

    /**
     * Stops at the first failing panel and switches to its tab. Later panels are not gathered,
     * while earlier panels have already written their properties into config. The save button call
     * receives the negation of the result.
     */
    public boolean isAllTabsValid(CAgentService config, PackageManagementPanel packageManagementPanel) {

        boolean valid = true;
        if (!branoviaContainerPanel.gatherConfig(config)) {
            packageManagementPanel.switchToBranoviaContainerTab();
            valid = false;
        } else if (!branoviaServerPanel.gatherConfig(config)) {
            packageManagementPanel.switchToBranoviaServerTab();
            valid = false;
        } else if (!branoviaCommunicationPanel.gatherConfig(config)) {
            packageManagementPanel.switchToBranoviaCommunicationTab();
            valid = false;
        }
        packageManagementPanel.enableDisableSaveButton(!valid);
        return valid;
    }

}
