package com.branovia.event;

import com.branovia.model.DiscoverySource;

/**
 * A discovery source was added or changed; the object is the stored source.
 */
public class DiscoverySourceChangeEvent extends ModelObjectEvent<DiscoverySource> {

    private static final long serialVersionUID = 1L;

    /**
     * The discovery source itself is passed with setObject.
     */
    public DiscoverySourceChangeEvent(Object source) {
        super(source);
    }
}
