/*
 * Holds one partition's name, allocated and utilized sizes as text, and usage as a number; each
 * setter returns this, so values can be set in one chain.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * A disk partition of a server, with its size and usage.
 */
public class CPartition implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Kept as Strings, so no arithmetic or unit conversion happens here.
     */
    private String allocated;
    private String utilized;
    /**
     * A Long wrapper, null until set.
     */
    private Long percentage;

    public CPartition() {
    }

    public String getName() {
        return name;
    }

    /**
     * Returns this, as in new CPartition().setName("C:").setPercentage(40L).
     */
    public CPartition setName(String name) {
        this.name = name;
        return this;
    }

    public String getAllocated() {
        return allocated;
    }

    public CPartition setAllocated(String allocated) {
        this.allocated = allocated;
        return this;
    }

    public String getUtilized() {
        return utilized;
    }

    public CPartition setUtilized(String utilized) {
        this.utilized = utilized;
        return this;
    }

    public Long getPercentage() {
        return percentage;
    }

    public CPartition setPercentage(Long percentage) {
        this.percentage = percentage;
        return this;
    }
}
