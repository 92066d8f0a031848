package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Base of the client rows shown in paged tables: an id, and the cluster and datacenter the row's
 * machine belongs to.
 */
public class CBaseEntity implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is a Long and starts null, so callers must check it before unboxing or comparing.
     */
    private Long id;
    private String clusterName;
    private String datacenterName;

    /**
     * Subclasses and GWT serialization rely on this no-argument constructor.
     */
    public CBaseEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getDatacenterName() {
        return datacenterName;
    }

    public void setDatacenterName(String datacenterName) {
        this.datacenterName = datacenterName;
    }
}
