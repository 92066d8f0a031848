package com.branovia.management.discovery.vcenter.services;

import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;

import java.util.List;

/**
 * Creates, reads and changes vCenter discovery sources; a new or changed source is (re)scheduled
 * for monitoring.
 */
public interface OldVCenterDiscoverySourceService {

    /**
     * @throws IllegalArgumentException when the name, host, user or password is empty, or the
     *             host and user are those of another source
     */
    VCenterDiscoverySource create(String name, String host, String userName, String password, Integer callRateLimit);

    /**
     * The source, or null when there is none with this id.
     */
    VCenterDiscoverySource readById(Long id);

    List<VCenterDiscoverySource> readAll();

    /**
     * @throws IllegalArgumentException when there is no such source, the host, user or password is
     *             empty, or the host and user are those of another source
     */
    VCenterDiscoverySource update(Long id, String host, String userName, String password, Integer callRateLimit);
}
