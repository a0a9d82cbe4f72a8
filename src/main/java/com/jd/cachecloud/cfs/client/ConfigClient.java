package com.jd.cachecloud.cfs.client;

import java.io.IOException;
import java.util.Map;

/**
 * 
 * Config client API.
 * 
 * Needs to be threadsafe!
 * 
 */
public interface ConfigClient {

    /**
     * Initializes config client with in-memory config store.
     * 
     * Call it before use.
     * 
     * @param node
     *            name of node.
     * @param env
     *            context of node env.
     * @param watcher
     *            config watcher.
     * @return versioned config with versions.
     * @throws IOException
     *             most of network failure related exceptions..
     * @throws ConfigException
     *             config service internal problems.
     */
    VersionedConfig init(String node, Map<String, String> env, ConfigWatcher watcher) throws IOException, ConfigException;

    /**
     * Un-watch config change.
     * 
     * @param node
     *            name of node to un-watch.
     */
    void unwatch(String node);

    /**
     * Close this config client. Needs to be called after use.
     */
    void close();
}
