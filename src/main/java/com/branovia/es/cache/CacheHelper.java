/*
 * Holds, as one instance per class loader, the execution server's shared ServerCacheMap, so every
 * caller of getInstance sees the same connector states.
 */
package com.branovia.es.cache;

/**
 * The execution server's caches of the process.
 */
public final class CacheHelper {

    /**
     * Created during class initialization, before getInstance can run; the JVM does this once.
     */
    private static final CacheHelper INSTANCE = new CacheHelper();

    private final ServerCacheMap serverCacheMap = new ServerCacheMap();

    /**
     * The private constructor keeps INSTANCE the only instance.
     */
    private CacheHelper() {
    }

    public static CacheHelper getInstance() {
        return INSTANCE;
    }

    public ServerCacheMap getServerCacheMap() {
        return serverCacheMap;
    }
}
