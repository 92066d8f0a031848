/*
 * Declares the localized UI strings for the package-management screens: package revisions and
 * details, container CPU and memory limits and monitoring, server directories, communication
 * server URLs and management tool types. GWT builds the implementation through GWT.create, and by
 * default each method name is the key looked up in the matching properties file, so renaming a
 * method changes which translation it returns.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement.messages;

import com.google.gwt.i18n.client.Messages;

/**
 * No method takes arguments, so each returns a fixed text with no placeholders to fill.
 */
public interface PackageManagementMessages extends Messages {

    String managementPackageRevision();

    String managementPackageDetails();

    String managementPackageDetailsOsSupport();

    String managementPackageDetailsFiles();

    String branoviaContainerAggregateCpuAndMemoryHeader();

    String branoviaContainerMonitoring();

    String branoviaContainerAggregateCheckboxLabel();

    String branoviaContainerTotalAllowedCpu();

    String branoviaContainerTotalAllowedMemory();

    String branoviaContainerMonitoringIntervals();

    String branoviaServerDirectoryOnServers();

    String branoviaServerDirectoryWinwows();

    String branoviaServerDirectoryLinux();

    String branoviaServerDirectoryLocationExplanation();

    String branoviaServerDirectoryCreationExplanation();

    String branoviaCommunicationServersUrls();

    String branoviaCommunicationServersUrlMain();

    String branoviaCommunicationServersUrlFallback();

    String agentContainerResourceLimit();

    String agentContainerAutoStartExplanation();

    String libraryManagementProduct();

    String popupKeepCPUUtilization();

    String popupLimitMemoryConsumption();

    String popupMaxAutoStartsPerDay();

    String managementServiceName();

    String managementToolType();

    String managementToolTypeAgentless();

    String managementToolTypeAgentfull();

    String troubleshooting();

    String disabledSavedButtonExplanation();
}
