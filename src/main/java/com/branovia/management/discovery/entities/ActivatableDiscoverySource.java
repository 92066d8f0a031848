package com.branovia.management.discovery.entities;

import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.DiscoverySourceType;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * What every kind of discovery source keeps besides its name and type: whether it is active
 * (deactivated sources are kept with their settings, but nothing is discovered from them). The
 * column lives in the table of each kind.
 */
@MappedSuperclass
public abstract class ActivatableDiscoverySource extends DiscoverySource {

    /**
     * New sources start active. The column is not nullable, so every row records a state, and
     * DiscoverySourceConverter lists an inactive one as DEACTIVATED.
     */
    @Column(name = "active", nullable = false)
    private boolean active = true;

    protected ActivatableDiscoverySource() {
    }

    protected ActivatableDiscoverySource(String name, DiscoverySourceType type) {
        setName(name);
        setType(type);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * How the source is named in the audit log and in the monitor's thread names.
     */
    public String getObjectDescription() {
        return getType() + " discovery source '" + getName() + "'";
    }

    @Override
    public String toString() {
        // Just the name, without the type that getObjectDescription adds.
        return getName();
    }
}
