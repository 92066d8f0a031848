/*
 * Client-side model of one managed machine that also renders its own table cells, tooltips and
 * filter values. A table calls getColumnValue, getColumnToolTip or getColumnValues with a column
 * key. The first two look the key up in the columnValue map, which the constructor fills with one
 * small Getter per fixed column and setvAgents extends with one getter per agent unique name.
 * Getters read the machine's fields plus localized text from staticMessages, so callers fill those
 * messages through setStaticMessage before rendering; most columns show an empty cell when a
 * message key is missing. Equality and hashing rest on the entity id alone.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gwt.i18n.shared.DateTimeFormat;
import com.google.gwt.i18n.shared.DateTimeFormat.PredefinedFormat;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.AgentStatus;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.MachineId;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.OsInfo;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.UnmanageCause;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.model.shared.VmToolsRunningStatus;
import com.branovia.model.shared.VmToolsStatus;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.shared.ColumnValueProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Serves ColumnValueProvider by dispatching each column key to a Getter object, and HasTags
 * through the tags set.
 */
public class CVm extends CBaseEntity implements HasTags, ColumnValueProvider {

    private static final long serialVersionUID = 9005673280155052876L;
    private String name;
    private String hostName;
    private String dnsName;
    private EndpointServerStatus status;
    private Date lastStatusCollected;
    private Date discoveryTime;
    private List<String> ips;
    private String virtualHost;
    private String hostLabel;
    private String vmxName;
    private String awsPublicDnsName;
    private String awsPublicIpAddress;
    private String awsRegion;
    /**
     * Written by setAwsLocation; there is no setter under this field's own name.
     */
    private String awsZone;
    private String awsInstanceType;
    private String awsVirtualzation;
    private Date awsLaunchTime;

    public Long getCpuCount() {
        return cpuCount;
    }

    /**
     * Fluent setter that returns this so calls can chain; several setters further down return void
     * instead, so chaining only works across the fluent ones.
     */
    public CVm setCpuCount(Long cpuCount) {
        this.cpuCount = cpuCount;
        return this;
    }

    public String getCoreServerUrl() {
        return coreServerUrl;
    }

    public CVm setCoreServerUrl(String coreServerUrl) {
        this.coreServerUrl = coreServerUrl;
        return this;
    }


    public Long getCpuUtilizationMedian() {
        return cpuUtilizationMedian;
    }

    /**
     * The stored number is shown by GetCpuUtilization with " %" appended, e.g. 37 becomes "37 %".
     */
    public CVm setCpuUtilizationMedian(Long cpuUtilization) {
        this.cpuUtilizationMedian = cpuUtilization;
        return this;
    }

    public String getMemory() {
        return memory;
    }

    public CVm setMemory(String memory) {
        this.memory = memory;
        return this;
    }

    public String getMemoryUtilizationMedian() {
        return memoryUtilizationMedian;
    }

    /**
     * Unlike the CPU median, this value is text and is shown exactly as stored, with no unit
     * added.
     */
    public CVm setMemoryUtilizationMedian(String memoryUtilization) {
        this.memoryUtilizationMedian = memoryUtilization;
        return this;
    }

    public String getStorage() {
        return storage;
    }

    public CVm setStorage(String storage) {
        this.storage = storage;
        return this;
    }

    public String getStorageUtilization() {
        return storageUtilization;
    }

    public CVm setStorageUtilization(String storageUtilization) {
        this.storageUtilization = storageUtilization;
        return this;
    }

    /**
     * Returns the stored list itself, so changes made by the caller affect this object; getIps
     * instead returns a read-only view.
     */
    public List<CPartition> getPartitions() {
        return partitions;
    }

    public CVm setPartitions(List<CPartition> partitions) {
        this.partitions = partitions;
        return this;
    }

    /**
     * This time drives all six measurement tooltips; while it is null, each of those tooltips is
     * empty even when the value is set.
     */
    public Date getMeasurementsReportedTime() {
        return measurementsReportedTime;
    }

    public CVm setMeasurementsReportedTime(Date measurementsReportedTime) {
        this.measurementsReportedTime = measurementsReportedTime;
        return this;
    }


    /**
     * Column getter for one agent, created by setvAgents under that agent's unique name; it
     * ignores the CVm passed to get and always reads the agent it captured.
     */
    static class GetIndividualAgent implements Getter {
        /**
         * Set right after construction in setvAgents; get dereferences it without a null check, so
         * a getter built any other way needs its agent set first.
         */
        private CVAgent agent;
        private static final long serialVersionUID = -8504524326396109903L;

        public CVAgent getAgent() {
            return agent;
        }

        public void setAgent(CVAgent agent) {
            this.agent = agent;
        }

        @Override
        public String get(CVm vm) {
            return agent.getPackageName();
        }

    }

    /**
     * Concatenates each agent's full name, appends "(Stopped)" with no space for STOPPED agents,
     * and follows every entry with two spaces. For a running agent A and a stopped agent B the
     * cell is "A  B(Stopped)  ". The vAgents list must be non-null here.
     */
    static class GetAgents implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        public String get(CVm vm) {
            StringBuilder res = new StringBuilder();
            for (CVAgent agent : vm.getvAgents()) {
                String status = agent.getStatus().equals(EndpointVagentStatus.STOPPED) ? "(Stopped)" : "";
                res.append(agent.getFullName()).append(status).append("  ");
            }
            return res.toString();
        }

    }

    /**
     * Picks one status message by fixed priority: active installations, then queued installations,
     * then OFF or SUSPENDED power, then credential or question causes, then the endpoint status
     * and link state, and finally the "untested" message.
     */
    static class GetStatus implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        public String get(CVm vm) {
            if (vm.hasActiveInstallations()) {
                return vm.staticMessages.get("controllersHasActiveInstallations");
            } else if (vm.hasQueuedInstallations()) {
                return vm.staticMessages.get("controllersHasQueuedInstallations");
            } else if (vm.getVmPowerState() != EndpointServerPowerState.ON) {
                switch (vm.getVmPowerState()) {
                    case OFF:
                        return vm.staticMessages.get("controllersPoweredOff");
                    case SUSPENDED:
                        return vm.staticMessages.get("controllersPowerStateSuspended");
                }
            }

            List<UnmanageCause> causes = vm.getUnmanagedCauses();
            if (causes != null && !causes.isEmpty()) {
                // Invalid credentials is checked before the question block, so a list holding both
                // causes gives the credentials message whatever their order in the list.
                if (causes.contains(UnmanageCause.NO_VALID_CREDENTIALS)) {
                    return vm.staticMessages.get("controllersInvalidCredentials");
                }
                if (causes.contains(UnmanageCause.BLOCKED_BY_QUESTION)) {
                    return vm.staticMessages.get("controllersBlockedByQuestion");
                }
            }

            if (vm.getStatus() != null) {
                switch (vm.getStatus()) {
                    case UNACCESSIBLE:
                        return vm.staticMessages.get("controllersNotAvailable");
                    case OK:
                        // With status OK, the link state decides the text only when the link is
                        // INSTALLED and its state is known; every other combination reports the
                        // plain "available" message.
                        if (vm.getVlinkStatus() == VLinkStatus.INSTALLED && vm.getVlinkState() != null) {
                            switch (vm.getVlinkState()) {
                                case CONNECTED:
                                    return vm.staticMessages.get("controllersConnected");
                                case NOT_CONNECTED:
                                    return vm.staticMessages.get("controllersDisconnected");
                                case CONNECTOR_DOWN:
                                    return vm.staticMessages.get("controllersConnectorDown");
                            }
                        }
                        return vm.staticMessages.get("controllersAvailable");
                    case INVALID_CREDENTIALS:
                        return vm.staticMessages.get("controllersInvalidCredentials");
                }
            }
            // Reached when the status is null or is none of the three handled values.
            return vm.staticMessages.get("controllersUntested");
        }
    }

    static class GetVmwareStatus implements Getter {

        private static final long serialVersionUID = -427088766196989266L;

        /**
         * Shows a message only for a powered-on machine with at least one unmanaged cause. The
         * first cause in list order that is one of the three handled kinds wins, so
         * [OLD_TOOLS_VERSION, TOOLS_NOT_RUNNING] gives the low-version message; other causes are
         * skipped. isEmpty is called directly because unmanagedCauses starts as an empty list and
         * no setter replaces it.
         */
        public String get(CVm vm) {
            if (!vm.getUnmanagedCauses().isEmpty()
                    && EndpointServerPowerState.ON.equals(vm.getVmPowerState())) {
                for (UnmanageCause e : vm.getUnmanagedCauses()) {
                    switch (e) {
                        case TOOLS_NOT_RUNNING:
                            return (vm.staticMessages.get("controllersToolsMustBeRunning"));
                        case OLD_TOOLS_VERSION:
                            return vm.staticMessages.get("controllersLowToolsVersion");
                        case BLOCKED_BY_QUESTION:
                            return vm.staticMessages.get("controllersBlockedByQuestion");
                    }
                }
            }
            return "";
        }
    }

    static class GetLastStatusCollected implements Getter {

        private static final long serialVersionUID = -2870726653307045837L;

        /**
         * Formats with the GWT medium date-time pattern of the current locale; an unset time gives
         * an empty cell.
         */
        public String get(CVm vm) {
            if (vm.getLastStatusCollected() != null) {
                return DateTimeFormat
                        .getFormat(PredefinedFormat.DATE_TIME_MEDIUM)
                        .format(vm.getLastStatusCollected());
            }
            return "";
        }

    }

    static class GetDiscoveryTime implements Getter {

        private static final long serialVersionUID = -2870726653307045837L;

        public String get(CVm vm) {
            if (vm.getDiscoveryTime() != null) {
                return DateTimeFormat
                        .getFormat(PredefinedFormat.DATE_TIME_MEDIUM)
                        .format(vm.getDiscoveryTime());
            }
            return "";
        }

    }

    static class GetVcenter implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // machineId must be set before this column is rendered; only the source name inside it
            // may be null.
            return Strings.nullToEmpty(vm.getMachineId().getDiscoverySourceName());
        }

    }

    static class GetVlinkVersion implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // Removes the localized connector word from the version text. If that message were
            // "Connector " and the version "Connector 4.1", the cell would show "4.1". A null
            // version becomes an empty string.
            String controllersConnector = vm.staticMessages.get("controllersConnector");
            String version = vm.getVlinkVersion();
            if (version != null && version.contains(controllersConnector)) {
                version = version.replace(controllersConnector, "");
            }
            return Strings.nullToEmpty(version);
        }

    }

    /**
     * Shows the CPU count as plain digits; the tooltip repeats that text and adds a "Reported:"
     * line with the measurement time.
     */
    static class GetCPU implements ToolTipGetter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            Long cpu = vm.getCpuCount();
            if (cpu == null) {
                return "";
            }
            return cpu.toString();
        }

        @Override
        public String getToolTip(CVm vm) {
            Date reportedTime = vm.getMeasurementsReportedTime();
            if (reportedTime == null) {
                return "";
            }
            // Reuses get, so a missing count leaves the tooltip empty even when a measurement time
            // exists.
            String cpuCount = this.get(vm);
            if (cpuCount == "") {
                return "";
            }
            // For a count of 4 the tooltip reads "4", a line break, then "Reported: " and the
            // medium date-time of the measurement.
            return cpuCount + "\nReported: " + DateTimeFormat.getFormat(PredefinedFormat.DATE_TIME_MEDIUM).format(reportedTime);
        }
    }

    static class GetCpuUtilization implements ToolTipGetter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            Long cpu = vm.getCpuUtilizationMedian();
            if (cpu == null) {
                return "";
            }
            return cpu.toString() + " %";
        }

        @Override
        public String getToolTip(CVm vm) {
            Date reportedTime = vm.getMeasurementsReportedTime();
            if (reportedTime == null) {
                return "";
            }
            // Built from get, so the tooltip carries the same " %" suffix, e.g. "37 %" followed by
            // the reported line.
            String cpu = this.get(vm);
            if (cpu == "") {
                return "";
            }
            return cpu + "\nReported: " + DateTimeFormat.getFormat(PredefinedFormat.DATE_TIME_MEDIUM).format(reportedTime);
        }
    }

    static class GetMemory implements ToolTipGetter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // Memory is preformatted text; only null is replaced, by an empty string.
            String memory = vm.getMemory();
            if (memory == null) {
                return "";
            }
            return memory;
        }

        @Override
        public String getToolTip(CVm vm) {
            Date reportedTime = vm.getMeasurementsReportedTime();
            if (reportedTime == null) {
                return "";
            }
            String memory = this.get(vm);
            if (memory == "") {
                return "";
            }
            return memory + "\nReported: " + DateTimeFormat.getFormat(PredefinedFormat.DATE_TIME_MEDIUM).format(reportedTime);
        }
    }

    static class GetMemoryUtilization implements ToolTipGetter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // Returned exactly as stored, with no unit added, unlike the CPU utilization column.
            String memoryUtilizationMedian = vm.getMemoryUtilizationMedian();
            if (memoryUtilizationMedian == null) {
                return "";
            }
            return memoryUtilizationMedian;
        }

        @Override
        public String getToolTip(CVm vm) {
            Date reportedTime = vm.getMeasurementsReportedTime();
            if (reportedTime == null) {
                return "";
            }
            String memory = this.get(vm);
            if (memory == "") {
                return "";
            }
            return memory + "\nReported: " + DateTimeFormat.getFormat(PredefinedFormat.DATE_TIME_MEDIUM).format(reportedTime);
        }
    }

    static class GetStorage implements ToolTipGetter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // Storage text is passed through unchanged; its tooltip follows the same pattern as
            // the other measurement columns.
            String storage = vm.getStorage();
            if (storage == null) {
                return "";
            }
            return storage;
        }

        @Override
        public String getToolTip(CVm vm) {
            Date reportedTime = vm.getMeasurementsReportedTime();
            if (reportedTime == null) {
                return "";
            }
            String storage = this.get(vm);
            if (storage == "") {
                return "";
            }
            return storage + "\nReported: " + DateTimeFormat.getFormat(PredefinedFormat.DATE_TIME_MEDIUM).format(reportedTime);
        }
    }

    static class GetStorageUtilization implements ToolTipGetter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // Null becomes an empty string; any other stored text is shown unchanged.
            String storageUtilization = vm.getStorageUtilization();
            if (storageUtilization == null) {
                return "";
            }
            return storageUtilization;
        }

        @Override
        public String getToolTip(CVm vm) {
            Date reportedTime = vm.getMeasurementsReportedTime();
            if (reportedTime == null) {
                return "";
            }
            String storage = this.get(vm);
            if (storage == "") {
                return "";
            }
            return storage + "\nReported: " + DateTimeFormat.getFormat(PredefinedFormat.DATE_TIME_MEDIUM).format(reportedTime);
        }
    }

    /**
     * Uses fixed English literals rather than staticMessages: null gives "Unknown", INSTALLED
     * "Yes", NOT_INSTALLED "No", and any other link status an empty cell.
     */
    static class GetServerManaged implements Getter {

        @Override
        public String get(CVm vm) {
            VLinkStatus vlinkStatus = vm.getVlinkStatus();
            if (vlinkStatus == null) {
                return "Unknown";
            }
            switch (vlinkStatus) {
                case INSTALLED:
                    return "Yes";
                case NOT_INSTALLED:
                    return "No";
                default:
                    return "";
            }
        }

    }

    /*
     * Maps the protocol in use to its display name; unlisted protocols show as "Unknown".
     */
    public static class GetProtocolInUse implements Getter {

        private static final long serialVersionUID = -1930980683674946777L;

        @Override
        public String get(CVm vm) {
            String protocol = vm.getProtocolInUse();
            // A null or empty protocol gives an empty cell rather than "Unknown", which is only
            // for non-empty unrecognized values.
            if (!Strings.isNullOrEmpty(protocol)) {
                return getPrettyNameOfProtocolInUse(protocol);
            }
            return "";
        }

        /**
         * Static so other code can map a protocol name without a CVm. The input is trimmed and
         * upper-cased first, so " winrm_smb " maps to "Network (SMB2/WinRM)". The argument must be
         * non-null.
         */
        public static String getPrettyNameOfProtocolInUse(String protocol) {
            switch (protocol.trim().toUpperCase()) {
                case "WEB":
                    return "Network (WEB)";
                case "SSH":
                    return "Network (SSH)";
                case "CIFS":
                    return "Network (SMB)";
                case "VSPHERE":
                    return "VMware";
                case "WINRM_SMB":
                    return "Network (SMB2/WinRM)";
                case "SMB2":
                    return "Network (SMB2)";
                default:
                    return "Unknown";
            }
        }
    }

    static class GetInstanceUUID implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // Reads the UUID from machineId, which must be non-null; a null UUID shows as empty.
            return Strings.nullToEmpty(vm.getMachineId().getUuid());
        }

    }

    static class GetToolsVersion implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            if (null == vm.getToolsVersion()) {
                return "";
            }
            return vm.getToolsVersion();
        }

    }

    static class GetToolsRunningStatus implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // RUNNING and NOT_RUNNING map to localized messages; any other constant is shown by
            // its enum toString.
            if (null == vm.getToolsRunningStatus()) {
                return "";
            }
            switch (vm.getToolsRunningStatus()) {
                case RUNNING:
                    return vm.staticMessages.get("controllersToolRunStatus");
                case NOT_RUNNING:
                    return vm.staticMessages.get("controllersToolNotRunStatus");
                default:
                    return vm.getToolsRunningStatus().toString();
            }
        }

    }

    static class GetPowerState implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // Uses its own power-state message keys, distinct from the "powered off" key that
            // GetStatus uses for the same OFF state. Constants with no case fall back to their
            // enum toString.
            if (null == vm.getVmPowerState()) {
                return "";
            }
            switch (vm.getVmPowerState()) {
                case OFF:
                    return vm.staticMessages.get("controllersPowerStateOff");
                case SUSPENDED:
                    return vm.staticMessages.get("controllersPowerStateSuspended");
                case UNKNOWN:
                    return vm.staticMessages.get("controllersPowerStateUnknown");
                case ON:
                    return vm.staticMessages.get("controllersPowerStateOn");
                default:
                    return vm.getVmPowerState().toString();
            }
        }

    }

    static class GetMachineType implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // Each of the four listed machine types has a localized label; any other type shows
            // its enum name.
            if (null == vm.getMachineType()) {
                return "";
            }
            switch (vm.getMachineType()) {
                case VM:
                    return vm.staticMessages.get("controllersAgentTypeVM");
                case STANDALONE:
                    return vm.staticMessages.get("controllersAgentTypeStandalone");
                case AWS:
                    return vm.staticMessages.get("controllersAgentTypeAWS");
                case AZURE:
                    return vm.staticMessages.get("controllersAgentTypeAzure");
                default:
                    return vm.getMachineType().toString();
            }
        }

    }

    static class GetTags implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // Joins tag names with a bare comma and no space, in the set's iteration order; a null
            // tag set gives an empty cell.
            if (vm.getTags() != null) {
                return Joiner.on(",").join(
                        Iterables.transform(vm.getTags(), new Function<CTag, String>() {

                            @Override
                            public String apply(@Nullable final CTag tag) {
                                return tag == null ? null : tag.getName();
                            }
                        }));
            } else {
                return "";
            }
        }

    }

    static class GetProperties implements Getter {

        @Override
        public String get(CVm vm) {
            // Writes each entry as key=value followed by a semicolon, so {os=linux, env=prod} may
            // become "os=linux;env=prod;" with order following the map's iteration. A null map
            // gives "".
            StringBuilder ans = new StringBuilder("");
            Map<String, String> propertiesMap = vm.getProperties();
            if (propertiesMap != null) {
                for (Entry<String, String> property : propertiesMap.entrySet()) {
                    ans.append(property.getKey())
                            .append("=")
                            .append(property.getValue())
                            .append(";");
                }
            }
            return ans.toString();
        }

    }

    static class GetGuestOs implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getGuestOSFullName());
        }

    }

    static class GetAwsPublicDnsName implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getAwsPublicDnsName());
        }

    }

    static class GetAwsPublicIpAddress implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getAwsPublicIpAddress());
        }

    }

    static class GetAwsRegion implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getAwsRegion());
        }

    }

    static class GetAwsZone implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getAwsZone());
        }

    }

    static class GetAwsInstanceType implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getAwsInstanceType());
        }

    }

    static class GetAwsVirtualzation implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getAwsVirtualzation());
        }

    }

    static class GetAwsLaunchTime implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            if (vm.getAwsLaunchTime() != null) {
                return DateTimeFormat
                        .getFormat(PredefinedFormat.DATE_TIME_MEDIUM)
                        .format(vm.getAwsLaunchTime());
            }
            return "";
        }

    }

    static class GetVmxPath implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getVmxName());
        }

    }

    static class GetHost implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getHostLabel());
        }

    }

    static class GetHostName implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getHostName());
        }

    }

    static class GetDnsName implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getDnsName());
        }

    }

    static class GetIp implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getIpsRepresentation());
        }

    }

    static class GetPackages implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            StringBuilder res = new StringBuilder();
            // Lists every agent's package name followed by two spaces; duplicates are kept here,
            // whereas the packageName filter values in getColumnValues are deduplicated.
            for (CVAgent agent : vm.getvAgents()) {
                res.append(agent.getPackageName()).append("  ");
            }
            return res.toString();
        }
    }

    static class GetServerName implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getName());
        }
    }

    static class GetServerId implements Getter {

        private static final long serialVersionUID = 6533347268000358743L;

        @Override
        public String get(CVm vm) {
            // Reads the core server id from machineId, which must be set.
            return Strings.nullToEmpty(vm.getMachineId().getCoreServerId());
        }
    }

    static class GetAccount implements Getter {

        private static final long serialVersionUID = -8116035155037878661L;

        @Override
        public String get(CVm vm) {
            // Shows the short name of the assigned credentials, or an empty cell when none are
            // assigned.
            if (vm.getCredentials() != null) {
                return Strings.nullToEmpty(vm.getCredentials().getShortName());
            } else {
                return "";
            }
        }
    }

    static class GetCluster implements Getter {

        private static final long serialVersionUID = -882812629602419536L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getClusterName());
        }
    }

    static class GetDatacenter implements Getter {

        private static final long serialVersionUID = -1251767154327713024L;

        @Override
        public String get(CVm vm) {
            return Strings.nullToEmpty(vm.getDatacenterName());
        }
    }

    /**
     * Extends both Java Serializable and GWT IsSerializable so the getter objects held in
     * columnValue can be serialized along with the CVm that owns them.
     */
    private interface Getter extends Serializable, IsSerializable {

        public String get(CVm vm);
    }

    /**
     * Adds tooltip text; only the six measurement getters implement it, and getColumnToolTip casts
     * to this type.
     */
    private interface ToolTipGetter extends Getter, Serializable, IsSerializable {

        public String getToolTip(CVm vm);
    }

    /**
     * Starts empty and only grows through addUnmanagedCause; duplicates are kept.
     */
    private List<UnmanageCause> unmanagedCauses = new ArrayList<>();
    /**
     * Null until setvAgents is called with a list; GetAgents and GetPackages iterate it without a
     * null check.
     */
    private List<CVAgent> vAgents;
    private boolean hasActiveInstallations;
    private boolean hasQueuedInstallations;
    private String guestOS;
    private String guestOSFullName;
    private OsInfo osInfo;
    private List<CNativeAgent> nativeAgents;
    private EndpointServerPowerState vmPowerState;
    private VmToolsStatus toolsStatus;
    private VmToolsRunningStatus toolsRunningStatus;
    private String toolsVersion;
    private MachineType type;
    private DiscoverySourceType discoverySourceType;
    /**
     * Starts as an empty set with initial capacity 5; setTags may replace it with null, which
     * GetTags and getColumnValues both handle.
     */
    private Set<CTag> tags = new HashSet<>(5);
    private Map<String, String> properties;
    private VLinkStatus vlinkStatus;
    private VLinkState vlinkState;
    private String vlinkVersion;
    private String protocolInUse;
    private MachineId machineId;
    private CCredentials credentials;
    /**
     * Localized text keyed by message name, filled through setStaticMessage and read by the
     * getters and the filter suffix code.
     */
    private Map<String, String> staticMessages = new HashMap<>();
    /**
     * Maps each column key to the getter that renders it; fixed keys come from the constructor,
     * agent keys from setvAgents.
     */
    private Map<String, Getter> columnValue = new HashMap<>();
    private String clusterName;
    private String datacenterName;
    private Long cpuCount;
    private Long cpuUtilizationMedian;
    private String memory;
    private String memoryUtilizationMedian;
    private String storage;
    private String storageUtilization;
    private Date measurementsReportedTime;
    private String coreServerUrl;
    private List<CPartition> partitions;
    /**
     * Held for callers through its getter and setter; getColumnValues does not read it and asks
     * the table controller for drift installations instead.
     */
    private List<CVAgent> driftedVAgents;
    private PushAccountType[] supportedPushAccountTypes;


    /**
     * Passes a null list, so only the fixed column getters are registered and vAgents stays null.
     */
    public CVm() {
        this((List<CVAgent>) null);
    }

    public CVm(List<CVAgent> agents) {
        // Agent getters are registered before the fixed keys, so if an agent's unique name equaled
        // a fixed key such as "agent", the fixed getter put afterwards would replace it.
        if (agents != null) {
            setvAgents(agents);
        }

        columnValue.put("coreid", new GetServerId());
        columnValue.put("name", new GetServerName());
        columnValue.put("packageName", new GetPackages());
        columnValue.put("ip", new GetIp());
        columnValue.put("hostname", new GetHostName());
        columnValue.put("dnsname", new GetDnsName());
        columnValue.put("hostLabel", new GetHost());
        columnValue.put("vmxPath", new GetVmxPath());

        columnValue.put("awsPublicDnsName", new GetAwsPublicDnsName());
        columnValue.put("awsPublicIpAddress", new GetAwsPublicIpAddress());
        columnValue.put("awsRegion", new GetAwsRegion());
        columnValue.put("awsZone", new GetAwsZone());
        columnValue.put("awsInstanceType", new GetAwsInstanceType());
        columnValue.put("awsVirtualzation", new GetAwsVirtualzation());
        columnValue.put("awsLaunchTime", new GetAwsLaunchTime());

        columnValue.put("osFullName", new GetGuestOs());

        // The key is the literal text "source,tagName" including the comma; getColumnValues
        // matches the same literal.
        columnValue.put("source,tagName", new GetTags());

        columnValue.put("property", new GetProperties());

        columnValue.put("machineType", new GetMachineType());
        columnValue.put("powerState", new GetPowerState());
        columnValue.put("toolsRunningStatus", new GetToolsRunningStatus());
        columnValue.put("toolsVersion", new GetToolsVersion());
        columnValue.put("instanceUuid", new GetInstanceUUID());
        columnValue.put("vlinkVersion", new GetVlinkVersion());

        columnValue.put("cpuCount", new GetCPU());
        columnValue.put("cpuUtilizationMedian", new GetCpuUtilization());
        columnValue.put("memory", new GetMemory());
        columnValue.put("memoryUtilizationMedian", new GetMemoryUtilization());
        columnValue.put("storage", new GetStorage());
        columnValue.put("storageUtilization", new GetStorageUtilization());

        // The vlinkStatus column shows the Yes/No/Unknown managed flag, not the raw link status.
        columnValue.put("vlinkStatus", new GetServerManaged());
        columnValue.put("protocolInUse", new GetProtocolInUse());
        columnValue.put("lastStatusCollected", new GetLastStatusCollected());
        columnValue.put("initialDiscoveredTime", new GetDiscoveryTime());
        columnValue.put("discoverySource", new GetVcenter());
        columnValue.put("status", new GetStatus());
        columnValue.put("vmware_status", new GetVmwareStatus());
        columnValue.put("agent", new GetAgents());
        columnValue.put("assignedAccount", new GetAccount());
        columnValue.put("clusterName", new GetCluster());
        columnValue.put("dataCenterName", new GetDatacenter());
    }

    public String getName() {
        return name;
    }

    public void setName(String username) {
        this.name = username;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getDnsName() {
        return dnsName;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public EndpointServerStatus getStatus() {
        return status;
    }

    public void setStatus(EndpointServerStatus status) {
        this.status = status;
    }

    public Date getLastStatusCollected() {
        return lastStatusCollected;
    }

    public void setLastStatusCollected(Date lastStatusCollected) {
        this.lastStatusCollected = lastStatusCollected;
    }

    public Date getDiscoveryTime() {
        return discoveryTime;
    }

    public void setDiscoveryTime(Date discoveryTime) {
        this.discoveryTime = discoveryTime;
    }

    public String getIpsRepresentation() {
        return getIps().toString().replace("[", "").replace("]", "");
    }

    public List<String> getIps() {
        // An unset list yields an empty list, so callers and getIpsRepresentation need no null
        // check; otherwise a read-only view of the stored copy is returned.
        List<String> result = Collections.emptyList();
        if (ips != null) {
            result = Collections.unmodifiableList(ips);
        }
        return result;
    }

    public void setIps(List<String> ips) {
        // Stores a copy, so later changes to the caller's list do not show here; the argument must
        // be non-null.
        this.ips = new ArrayList<String>(ips);
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public List<CVAgent> getvAgents() {
        return vAgents;
    }

    public List<CVAgent> getDriftedVAgents() {
        return driftedVAgents;
    }

    public void setDriftedVAgents(List<CVAgent> driftedVAgents) {
        this.driftedVAgents = driftedVAgents;
    }

    /**
     * Besides storing the list, registers a GetIndividualAgent per agent keyed by its unique name.
     * Entries are added or replaced by name and none are removed here. A null list fails in the
     * loop; the constructor only calls this with a non-null list.
     */
    public void setvAgents(List<CVAgent> vAgents) {

        this.vAgents = vAgents;

        for (CVAgent e : getvAgents()) {
            String key = e.getUniqueName();
            GetIndividualAgent getIndividualAgent = new GetIndividualAgent();
            getIndividualAgent.setAgent(e);
            columnValue.put(key, getIndividualAgent);
        }
    }

    public List<UnmanageCause> getUnmanagedCauses() {
        return unmanagedCauses;
    }

    /**
     * Appends without checking for duplicates; order of addition is the order GetVmwareStatus
     * scans.
     */
    public void addUnmanagedCause(UnmanageCause unmanagedCause) {
        this.unmanagedCauses.add(unmanagedCause);
    }

    public String getHostLabel() {
        return hostLabel;
    }

    public void setHostLabel(String hostLabel) {
        this.hostLabel = hostLabel;
    }

    public String getVmxName() {
        return vmxName;
    }

    public void setVmxName(String vmxName) {
        this.vmxName = vmxName;
    }

    public String getAwsPublicDnsName() {
        return awsPublicDnsName;
    }

    public void setAwsPublicDnsName(String awsPublicDnsName) {
        this.awsPublicDnsName = awsPublicDnsName;
    }

    public String getAwsPublicIpAddress() {
        return awsPublicIpAddress;
    }

    public void setAwsPublicIpAddress(String awsPublicIpAddress) {
        this.awsPublicIpAddress = awsPublicIpAddress;
    }

    public String getAwsRegion() {
        return awsRegion;
    }

    public void setAwsRegion(String awsRegion) {
        this.awsRegion = awsRegion;
    }

    public String getAwsZone() {
        return awsZone;
    }

    /**
     * Writes the zone field that getAwsZone and the awsZone column read.
     */
    public void setAwsLocation(String awsLocation) {
        this.awsZone = awsLocation;
    }

    public String getAwsInstanceType() {
        return awsInstanceType;
    }

    public void setAwsInstanceType(String awsInstanceType) {
        this.awsInstanceType = awsInstanceType;
    }

    public String getAwsVirtualzation() {
        return awsVirtualzation;
    }

    public void setAwsVirtualzation(String awsVirtualzation) {
        this.awsVirtualzation = awsVirtualzation;
    }

    public Date getAwsLaunchTime() {
        return awsLaunchTime;
    }

    public void setAwsLaunchTime(Date awsLaunchTime) {
        this.awsLaunchTime = awsLaunchTime;
    }

    public boolean hasActiveInstallations() {
        return hasActiveInstallations;
    }

    public void setHasActiveInstallations(boolean hasActiveInstallations) {
        this.hasActiveInstallations = hasActiveInstallations;
    }

    public boolean hasQueuedInstallations() {
        return hasQueuedInstallations;
    }

    public void setHasQueuedInstallations(boolean hasQueuedInstallations) {
        this.hasQueuedInstallations = hasQueuedInstallations;
    }

    public String getGuestOS() {
        return guestOS;
    }

    public void setGuestOS(String guestOS) {
        this.guestOS = guestOS;
    }

    public String getGuestOSFullName() {
        return guestOSFullName;
    }

    public void setGuestOSFullName(String guestOSFullName) {
        this.guestOSFullName = guestOSFullName;
    }

    public EndpointServerPowerState getVmPowerState() {
        return vmPowerState;
    }

    public void setVmPowerState(EndpointServerPowerState vmPowerState) {
        this.vmPowerState = vmPowerState;
    }

    public VmToolsStatus getToolsStatus() {
        return toolsStatus;
    }

    public void setToolsStatus(VmToolsStatus toolsStatus) {
        this.toolsStatus = toolsStatus;
    }

    public VmToolsRunningStatus getToolsRunningStatus() {
        return toolsRunningStatus;
    }

    public void setToolsRunningStatus(VmToolsRunningStatus toolsRunningStatus) {
        this.toolsRunningStatus = toolsRunningStatus;
    }

    public String getToolsVersion() {
        return toolsVersion;
    }

    public void setToolsVersion(String toolsVersion) {
        this.toolsVersion = toolsVersion;
    }

    public MachineType getMachineType() {
        return type;
    }

    public void setMachineType(MachineType type) {
        this.type = type;
    }

    public DiscoverySourceType getDiscoverySourceType() {
        return discoverySourceType;
    }

    public CVm setDiscoverySourceType(DiscoverySourceType discoverySourceType) {
        this.discoverySourceType = discoverySourceType;
        return this;
    }

    @Override
    public Set<CTag> getTags() {
        return tags;
    }

    @Override
    public void setTags(Set<CTag> tags) {
        this.tags = tags;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public VLinkStatus getVlinkStatus() {
        return vlinkStatus;
    }

    public void setVlinkStatus(VLinkStatus vlinkStatus) {
        this.vlinkStatus = vlinkStatus;
    }

    public VLinkState getVlinkState() {
        return vlinkState;
    }

    public void setVlinkState(VLinkState vlinkState) {
        this.vlinkState = vlinkState;
    }

    public String getVlinkVersion() {
        return vlinkVersion;
    }

    public void setVlinkVersion(String vlinkVersion) {
        this.vlinkVersion = vlinkVersion;
    }

    public String getProtocolInUse() {
        return protocolInUse;
    }

    public void setProtocolInUse(String protocolInUse) {
        this.protocolInUse = protocolInUse;
    }

    @Override
    public String toString() {
        // Unset fields print as "null", e.g. a machine named web01 without a DNS name gives "null
        // web01".
        return dnsName + " " + name;
    }

    public MachineId getMachineId() {
        return machineId;
    }

    public void setMachineId(MachineId machineId) {
        this.machineId = machineId;
    }

    public CCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(CCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public int hashCode() {
        // Hashing uses only the inherited id, which must be non-null when this is called.
        return getId().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Two CVm objects with the same id are equal whatever their other fields hold; a null id
        // on this object fails on dereference.
        return obj instanceof CVm && getId().equals(((CVm) obj).getId());
    }

    @Override
    public String getColumnValue(String columnKey) {
        // An unregistered key gives an empty cell, and a getter returning null is also turned into
        // "", so callers never receive null here.
        Getter getter = columnValue.get(columnKey);
        if (getter == null) {
            return "";
        }
        String value = getter.get(this);
        return value == null ? "" : value;
    }

    @Override
    public String getColumnToolTip(String columnKey) {
        // The cast assumes the key maps to one of the six measurement getters; a key registered
        // with a plain Getter makes the cast throw ClassCastException, while an unknown key
        // returns "".
        ToolTipGetter getter = (ToolTipGetter) columnValue.get(columnKey);
        if (getter == null) {
            return "";
        }
        String value = getter.getToolTip(this);
        return value == null ? "" : value;
    }

    public void setStaticMessage(String key, String value) {
        // Replaces any earlier text for the same key.
        this.staticMessages.put(key, value);
    }

    /**
     * Returns the distinct filter strings for a column, or null rather than an empty array when
     * there are none. A HashSet collects them, so duplicates merge and array order is unspecified.
     */
    @Override
    public String[] getColumnValues(String columnKey) {
        // The exact key "agent" is tested before the startsWith("agent") branch below, so it never
        // reaches the per-agent handling.
        if ("agent".equals(columnKey)) {
            Set<String> filterStringsSet = new HashSet<String>();
            if (null == getvAgents()) {
                return null;
            }
            for (CVAgent agent : getvAgents()) {
                if (!Strings.isNullOrEmpty(agent.getFullName())) {
                    // The suffix begins with a space, so each value reads as the agent's full
                    // name, a space, then the localized state word.
                    String statusSuffix = " ";
                    // The stopped suffix wins when a status exists and is not running-or-alerted;
                    // otherwise an ALERTED value in either status field gives not-connected, and
                    // everything else, including a null status, gives running.
                    if (agent.getStatus() != null && !agent.getStatus().isRunningOrAlerted()) {
                        statusSuffix += staticMessages.get("serversFilterAgentStoppedSuffix");
                    } else if (EndpointVagentStatus.ALERTED.equals(agent.getStatus())
                            || AgentStatus.ALERTED.equals(agent.getAgentStatus())) {
                        statusSuffix += staticMessages.get("serversFilterAgentNotConnectedSuffix");
                    } else {
                        statusSuffix += staticMessages.get("serversFilterAgentRunningSuffix");
                    }
                    filterStringsSet.add(agent.getFullName() + statusSuffix);
                }
            }
            if (filterStringsSet.isEmpty()) {
                return null;
            }
            return filterStringsSet.toArray(new String[filterStringsSet.size()]);
        } else if ("packageName".equals(columnKey)) {
            Set<String> filterStringsSet = new HashSet<String>();
            if (null == getvAgents()) {
                return null;
            }
            for (CVAgent agent : getvAgents()) {
                // Only non-empty package names become filter values; agents without one are
                // skipped.
                if (null != agent.getPackageName() && !agent.getPackageName().isEmpty()) {
                    filterStringsSet.add(agent.getPackageName());
                }
            }
            if (filterStringsSet.isEmpty()) {
                return null;
            }
            return filterStringsSet.toArray(new String[filterStringsSet.size()]);
        } else if ("source,tagName".equals(columnKey)) {
            Set<String> filterStringsSet = new HashSet<String>();
            if (getTags() == null) {
                return null;
            }
            for (CTag tag : getTags()) {
                // Tag names are collected without the comma joining GetTags uses, one filter value
                // per distinct name.
                if (tag.getName() != null && !tag.getName().isEmpty()) {
                    filterStringsSet.add(tag.getName());
                }
            }
            if (filterStringsSet.isEmpty()) {
                return null;
            }
            return filterStringsSet.toArray(new String[filterStringsSet.size()]);
        } else if (columnKey.startsWith("agent")) {
            // Fetched on every call from the table controller obtained through GinInjector, using
            // this entity's id.
            Collection<CVAgent> driftAgentInstallation =
                    GinInjector.INSTANCE.getVmsTableController().getDriftAgentInstallations(getId());

            Set<String> filterStringsSet = new HashSet<String>();
            // Returns null only when both sources are missing; if just one is null, the merge
            // yields the other.
            if (getvAgents() == null && driftAgentInstallation == null) {
                return null;
            }

            for (CVAgent e : mergeAgentsLists(getvAgents(), driftAgentInstallation)) {
                if (e.getUniqueName().equals(columnKey)) {
                    if (e.getPackageName() != null && !e.getPackageName().isEmpty()) {
                        String statusSuffix = " ";
                        // Drift is checked first, so a drifted agent gets the drift suffix even
                        // when it is also stopped or alerted.
                        if (e.getDriftState().isDrifted()) {
                            statusSuffix += staticMessages.get("serversFilterAgentDriftedSuffix");
                        } else if (e.getStatus() != null && !e.getStatus().isRunningOrAlerted()) {
                            statusSuffix += staticMessages.get("serversFilterAgentStoppedSuffix");
                        } else if (EndpointVagentStatus.ALERTED.equals(e.getStatus()) || AgentStatus.ALERTED.equals(
                                e.getAgentStatus())) {
                            statusSuffix += staticMessages.get("serversFilterAgentNotConnectedSuffix");
                        } else {
                            statusSuffix += staticMessages.get("serversFilterAgentRunningSuffix");
                        }
                        filterStringsSet.add(e.getPackageName() + statusSuffix);
                    }
                }
            }

            if (filterStringsSet.isEmpty()) {
                return null;
            }
            return filterStringsSet.toArray(new String[filterStringsSet.size()]);
        } else {
            return null;
        }
    }

    /**
     * Returns the other argument unchanged, without copying, when one argument is null; otherwise
     * builds a new list with the first collection's agents followed by the second's, keeping
     * duplicates. Both null gives null, which the caller rules out beforehand.
     */
    private Collection<CVAgent> mergeAgentsLists(List<CVAgent> vAgentsListFirst,
                                                 Collection<CVAgent> vagentAgentsListSecond) {
        List<CVAgent> merged = new ArrayList<CVAgent>();

        if (vAgentsListFirst == null) {
            return vagentAgentsListSecond;
        }
        if (vagentAgentsListSecond == null) {
            return vAgentsListFirst;
        }

        merged.addAll(vAgentsListFirst);
        merged.addAll(vagentAgentsListSecond);

        return merged;
    }

    public void setSupportedPushAccountTypes(PushAccountType[] supportedPushAccountTypes) {
        // Stores the array reference as given, so later changes to the caller's array show through
        // the getter.
        this.supportedPushAccountTypes = supportedPushAccountTypes;
    }

    public PushAccountType[] getSupportedPushAccountTypes() {
        return supportedPushAccountTypes;
    }

    public OsInfo getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(OsInfo osInfo) {
        this.osInfo = osInfo;
    }

    public List<CNativeAgent> getNativeAgents() {
        return nativeAgents;
    }

    public void setNativeAgents(List<CNativeAgent> nativeAgents) {
        this.nativeAgents = nativeAgents;
    }
}
