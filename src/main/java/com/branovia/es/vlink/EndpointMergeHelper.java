package com.branovia.es.vlink;

import com.branovia.es.cache.CacheHelper;
import com.branovia.es.sm.BaseVlinkState;

import org.springframework.stereotype.Component;

/**
 * Merges the connector states of two endpoints that stand for one machine.
 */
@Component
public class EndpointMergeHelper {

    /**
     * Keeps the state of the target ("to") and drops the source's from the cache. A connector
     * detected on the source is the machine's connector, so the target's not-detected mark is then
     * cleared. Returns the target's state.
     */
    public BaseVlinkState merge(BaseVlinkState from, BaseVlinkState to) {
        // A null mark on the source means its connector was detected.
        if (from.getVlinkNotDetectedOnServer() == null) {
            to.setVlinkNotDetectedOnServer(null);
        }
        // When both share a connector id, the cache entry also belongs to the target, so it is
        // kept.
        if (!from.getVlinkId().equals(to.getVlinkId())) {
            CacheHelper.getInstance().getServerCacheMap().removeServer(from.getVlinkId());
        }
        return to;
    }
}
