package com.branovia.es.cache;

import com.branovia.es.sm.BaseVlinkState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connector states of the machines, by core server id.
 */
public class ServerCacheMap {

    private final Map<String, BaseVlinkState> servers = new ConcurrentHashMap<>();

    /**
     * The connector state of the machine with this core server id; a machine not seen before gets
     * a fresh state.
     */
    public BaseVlinkState getServerByCoreServerId(String coreServerId) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first calls get the same
        // state. A null id throws NullPointerException.
        return servers.computeIfAbsent(coreServerId, BaseVlinkState::new);
    }

    /**
     * Forgets the connector state of the machine with this core server id.
     */
    public void removeServer(String coreServerId) {
        // The next get for this id creates a fresh state.
        servers.remove(coreServerId);
    }
}
