package com.branovia.management.discovery.gwt.entities;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.DiscoverySourceType;

import java.io.Serializable;

/**
 * Client form of a discovery source with all its settings; each subclass is one discovery source
 * type. readMode marks a source that is only shown, not edited.
 */
public abstract class AbstractDiscoverySource implements Serializable, IsSerializable {

    /**
     * GWT RPC and Java serialization both carry these forms; the public no-argument constructors
     * here and in each subclass are what GWT needs to rebuild them.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private boolean readMode;

    public AbstractDiscoverySource() {
    }

    /**
     * Each subclass returns its fixed type; the form has no type field of its own.
     */
    public abstract DiscoverySourceType getDiscoverySourceType();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isReadMode() {
        return readMode;
    }

    public void setReadMode(boolean readMode) {
        this.readMode = readMode;
    }
}
