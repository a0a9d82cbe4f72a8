package com.jd.cachecloud.cfs.client;

/**
 * 
 * Config watcher, implemented by the caller and called from the heartbeat.
 * 
 */
public interface ConfigWatcher {

    /**
     * Handles a coming config.
     * 
     * @param config
     *            the new used version and its content.
     * @return <code>true</code> if applied, so the client holds and saves the new versions.
     */
    boolean processModification(VersionedConfig config);

    /**
     * Handles a heartbeat failure. The held versions stay unchanged.
     * 
     * @param e
     *            the failure.
     */
    void processException(Exception e);
}
