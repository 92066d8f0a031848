/*
 * Settings of a script within a package, with a natural order for listing: compareTo sorts by name
 * ignoring case, then by healthTestScriptId, placing nulls last at each step. The start-delay
 * setter turns null into zero so that the getter can return a primitive.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.VariableOsType;

import java.io.Serializable;

/**
 * A health test script as attached to a management package: whether it runs, how often and after
 * what delay.
 */
public class CPackageHealthTestScript implements Serializable, IsSerializable, Comparable<CPackageHealthTestScript> {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Separate from id; compareTo uses this one, not id, to break ties between equal names.
     */
    private Long healthTestScriptId;
    private String name;
    private VariableOsType os;
    private LogLevel logLevel;
    private boolean enabled;
    /**
     * Primitive and 0 until set; no unit or range is enforced here.
     */
    private int testInterval;
    private int healthTestStartDelayInSecs;

    public CPackageHealthTestScript() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getHealthTestScriptId() {
        return healthTestScriptId;
    }

    public void setHealthTestScriptId(Long healthTestScriptId) {
        this.healthTestScriptId = healthTestScriptId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VariableOsType getOs() {
        return os;
    }

    public void setOs(VariableOsType os) {
        this.os = os;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTestInterval() {
        return testInterval;
    }

    public void setTestInterval(int testInterval) {
        this.testInterval = testInterval;
    }

    public int getHealthTestStartDelayInSecs() {
        return healthTestStartDelayInSecs;
    }

    /**
     * A null delay means no delay.
     */
    public void setHealthTestStartDelayInSecs(Integer healthTestStartDelayInSecs) {
        // Unboxes only after the null check; for example null stores 0 and 30 stores 30.
        this.healthTestStartDelayInSecs = healthTestStartDelayInSecs == null ? 0 : healthTestStartDelayInSecs;
    }

    /**
     * Orders scripts by name, ignoring case, then by script id; scripts without a name come last.
     */
    @Override
    public int compareTo(CPackageHealthTestScript other) {
        if (name == null || other.name == null) {
            // A reference comparison, true exactly when one name is null, since two null names
            // fall through to the id step.
            if (name != other.name) {
                // A null name sorts after any named script.
                return name == null ? 1 : -1;
            }
        } else {
            // For example "alpha" against "Beta" compares "alpha" with "beta" and gives a negative
            // number, so alpha comes first.
            int byName = name.toLowerCase().compareTo(other.name.toLowerCase());
            if (byName != 0) {
                return byName;
            }
        }
        if (healthTestScriptId == null || other.healthTestScriptId == null) {
            // The same null rule as for names: both null give 0, and a null id goes last.
            return healthTestScriptId == other.healthTestScriptId ? 0 : (healthTestScriptId == null ? 1 : -1);
        }
        return healthTestScriptId.compareTo(other.healthTestScriptId);
    }
}
