package com.branovia.core.agents.entities;

import com.branovia.os.OsFamily;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A tool version as the services hand it out: the stored version with its packages, and whether
 * it reached a user through one of the user's groups (inherited) rather than directly.
 */
public class ToolVersionBo {

    /**
     * Capabilities are matched exactly and case-sensitively against each package's capability
     * list.
     */
    public static final String AGENTLESS = "AGENTLESS";

    public static final String UNSTOPPABLE = "UNSTOPPABLE";

    private final ToolVersion toolVersion;

    private final boolean inherited;

    public ToolVersionBo(ToolVersion toolVersion, boolean inherited) {
        this.toolVersion = toolVersion;
        this.inherited = inherited;
    }

    public ToolVersion getToolVersion() {
        return toolVersion;
    }

    public String getName() {
        return toolVersion.getTool().getName();
    }

    public String getVersion() {
        return toolVersion.getVersion();
    }

    /**
     * The display name of the version's first package, else the tool's, else the tool name.
     */
    public String getDisplayName() {
        // The first package in list order with a non-empty display name wins. Display names of
        // later packages of the same version do not change the result.
        for (Vai vai : toolVersion.getVais()) {
            if (vai.getToolDisplayName() != null && !vai.getToolDisplayName().isEmpty()) {
                return vai.getToolDisplayName();
            }
        }
        String displayName = toolVersion.getTool().getDisplayName();
        return displayName == null || displayName.isEmpty() ? getName() : displayName;
    }

    public boolean isInherited() {
        return inherited;
    }

    /**
     * Stoppable unless a package lists UNSTOPPABLE.
     */
    public boolean isStoppable() {
        // One UNSTOPPABLE package makes the whole version unstoppable. A version with no packages
        // is stoppable.
        return !hasCapability(UNSTOPPABLE);
    }

    /**
     * Agent-less when a package lists AGENTLESS.
     */
    public boolean isAgentLess() {
        // A version with no packages is not agent-less.
        return hasCapability(AGENTLESS);
    }

    /**
     * The operating system families of the packages, in package order.
     */
    public Set<OsFamily> getSupportedOSFamilies() {
        // The linked set keeps first-seen order and drops repeats. For example, two architectures
        // of one family give that family once.
        Set<OsFamily> families = new LinkedHashSet<>();
        for (Vai vai : toolVersion.getVais()) {
            families.add(vai.getOsFamily());
        }
        return families;
    }

    private boolean hasCapability(String capability) {
        for (Vai vai : toolVersion.getVais()) {
            Collection<String> capabilities = vai.getCapabilities();
            // A null list is possible after setCapabilities(null) and counts as listing nothing.
            if (capabilities != null && capabilities.contains(capability)) {
                return true;
            }
        }
        return false;
    }
}
