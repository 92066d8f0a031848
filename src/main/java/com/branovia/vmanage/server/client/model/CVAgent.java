package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.AgentStatus;
import com.branovia.model.shared.EndpointVagentStatus;
import com.branovia.model.shared.OsSupportInfo;
import com.branovia.vmanage.server.shared.Tool;

import java.io.Serializable;
import java.util.List;

/**
 * An agent (tool version). As an entry of the agent catalogue it carries what the tool supports;
 * as an installation on a server it also carries the installation's state and package.
 */
public class CVAgent implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Tool tool;
    private String label;
    private List<OsSupportInfo> osSupportInfo;
    private CCustomConfig customConfig;
    private boolean stoppable;
    private boolean agentlessSupported;
    private Long installationId;
    private EndpointVagentStatus status;
    private AgentStatus agentStatus;
    private String agentStatusMessage;
    private Long packageId;
    private String packageName;
    private boolean hasActiveInstallation;
    private boolean hasQueuedInstallation;
    /**
     * Never null: it starts as NOT_DRIFTED, and setDrift turns null into NOT_DRIFTED.
     */
    private DriftState driftState = DriftState.NOT_DRIFTED;
    private String driftRepresentation;

    public CVAgent() {
    }

    public Tool getTool() {
        return tool;
    }

    public void setTool(Tool tool) {
        this.tool = tool;
    }

    /**
     * Null when no tool is set. The same holds for the version below.
     */
    public String getName() {
        return tool == null ? null : tool.getName();
    }

    public String getVersion() {
        return tool == null ? null : tool.getVersion();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The name shown for the agent: its label, else the tool's display name, else the tool name
     * and version.
     */
    public String getFullName() {
        // An empty label counts as none.
        if (label != null && !label.isEmpty()) {
            return label;
        }
        // With no tool and no label there is no name, and null is returned.
        if (tool == null) {
            return null;
        }
        if (tool.getDisplayName() != null && !tool.getDisplayName().isEmpty()) {
            return tool.getDisplayName();
        }
        // For example, tool "web" with version "3" and no display name gives "web 3". With no
        // version it gives just "web".
        if (tool.getVersion() == null || tool.getVersion().isEmpty()) {
            return tool.getName();
        }
        return tool.getName() + " " + tool.getVersion();
    }

    /**
     * Identifies the agent's column in the servers table; it is the key of the agent's facet,
     * "name,version".
     */
    public String getUniqueName() {
        // Null when no tool is set.
        return tool == null ? null : tool.getConcatedNameAndVersion();
    }

    public List<OsSupportInfo> getOsSupportInfo() {
        return osSupportInfo;
    }

    public void setOsSupportInfo(List<OsSupportInfo> osSupportInfo) {
        this.osSupportInfo = osSupportInfo;
    }

    public CCustomConfig getCustomConfig() {
        return customConfig;
    }

    public void setCustomConfig(CCustomConfig customConfig) {
        this.customConfig = customConfig;
    }

    public boolean isStoppable() {
        return stoppable;
    }

    public void setStoppable(boolean stoppable) {
        this.stoppable = stoppable;
    }

    public boolean isAgentlessSupported() {
        return agentlessSupported;
    }

    public void setAgentlessSupported(boolean agentlessSupported) {
        this.agentlessSupported = agentlessSupported;
    }

    /**
     * True when the tool has a package to install on at least one platform.
     */
    public boolean isAgentfullSupported() {
        // A null list means no platform support. Entries with a null or empty package name do not
        // count.
        if (osSupportInfo == null) {
            return false;
        }
        for (OsSupportInfo info : osSupportInfo) {
            if (info != null && info.getPackageName() != null && !info.getPackageName().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the tools of the management product itself (the services that report to the core
     * server).
     */
    public boolean isBranovia() {
        // False when no tool is set.
        return tool != null && tool.isBranovia();
    }

    public Long getInstallationId() {
        return installationId;
    }

    public void setInstallationId(Long installationId) {
        this.installationId = installationId;
    }

    public EndpointVagentStatus getStatus() {
        return status;
    }

    public void setStatus(EndpointVagentStatus status) {
        this.status = status;
    }

    public AgentStatus getAgentStatus() {
        return agentStatus;
    }

    public void setAgentStatus(AgentStatus agentStatus) {
        this.agentStatus = agentStatus;
    }

    public String getAgentStatusMessage() {
        return agentStatusMessage;
    }

    public void setAgentStatusMessage(String agentStatusMessage) {
        this.agentStatusMessage = agentStatusMessage;
    }

    public Long getPackageId() {
        return packageId;
    }

    public void setPackageId(Long packageId) {
        this.packageId = packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean hasActiveInstallation() {
        return hasActiveInstallation;
    }

    public void setHasActiveInstallation(boolean hasActiveInstallation) {
        this.hasActiveInstallation = hasActiveInstallation;
    }

    public boolean hasQueuedInstallation() {
        return hasQueuedInstallation;
    }

    public void setHasQueuedInstallation(boolean hasQueuedInstallation) {
        this.hasQueuedInstallation = hasQueuedInstallation;
    }

    public DriftState getDriftState() {
        return driftState;
    }

    public void setDrift(DriftState driftState) {
        // Null resets to NOT_DRIFTED, so getDriftState never returns null.
        this.driftState = driftState == null ? DriftState.NOT_DRIFTED : driftState;
    }

    /**
     * The text shown instead of the package name for a drifted agent.
     */
    public String getDriftRepresentation() {
        return driftRepresentation;
    }

    /**
     * Describes the drift: the kind of exception and the rule it breaks, and the package that is
     * actually deployed, if any. For example "Missing package: web 3" followed by
     * "Deployed: web 2" on a second line.
     */
    public void setDriftRepresentation(String ruleDisplay, String exceptionType, String actuallyDeployed) {
        StringBuilder representation = new StringBuilder();
        // The ": " is added only when both exception type and rule are present. With type "Missing
        // package" alone the text is just "Missing package".
        if (exceptionType != null && !exceptionType.isEmpty()) {
            representation.append(exceptionType);
            if (ruleDisplay != null && !ruleDisplay.isEmpty()) {
                representation.append(": ");
            }
        }
        // An empty rule adds nothing, and with all three parts missing the text is "", not null.
        if (ruleDisplay != null) {
            representation.append(ruleDisplay);
        }
        // The deployed package goes on its own line after "\nDeployed: ". Display code has to show
        // the line break for this to read as two lines.
        if (actuallyDeployed != null && !actuallyDeployed.isEmpty()) {
            representation.append("\nDeployed: ").append(actuallyDeployed);
        }
        this.driftRepresentation = representation.toString();
    }

    /**
     * A copy with the same values; tool, support info and custom config are shared.
     */
    public CVAgent duplicate() {
        CVAgent copy = new CVAgent();
        copy.tool = tool;
        copy.label = label;
        // The same list object. Adding to or removing from it on the copy changes this agent too.
        copy.osSupportInfo = osSupportInfo;
        copy.customConfig = customConfig;
        copy.stoppable = stoppable;
        copy.agentlessSupported = agentlessSupported;
        copy.installationId = installationId;
        copy.status = status;
        copy.agentStatus = agentStatus;
        copy.agentStatusMessage = agentStatusMessage;
        copy.packageId = packageId;
        copy.packageName = packageName;
        copy.hasActiveInstallation = hasActiveInstallation;
        copy.hasQueuedInstallation = hasQueuedInstallation;
        copy.driftState = driftState;
        copy.driftRepresentation = driftRepresentation;
        return copy;
    }

    /**
     * Agents are equal when they are of the same tool (name and version), whatever the
     * installation.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CVAgent)) {
            return false;
        }
        CVAgent other = (CVAgent) obj;
        // Label, installation, status, package and drift are ignored. A set of agents therefore
        // holds one entry per tool name and version. Agents without a tool are all equal.
        return equal(getName(), other.getName()) && equal(getVersion(), other.getVersion());
    }

    @Override
    public int hashCode() {
        String name = getName();
        String version = getVersion();
        // Built from the same name and version as equals, with null parts counted as 0. An agent
        // without a tool hashes to 0.
        return 31 * (name == null ? 0 : name.hashCode()) + (version == null ? 0 : version.hashCode());
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
