package com.jd.cachecloud.cfs.client;

import java.util.Map;

/**
 * Client-side state of one initialised node. Guarded by its own lock while a heartbeat runs.
 * 
 * 
 */
class VersionedConfigContext {

    final String node;
    final String clientId;
    Map<String, String> env;
    ConfigWatcher watcher;
    String synedVersion;
    String usedVersion;
    String usedContent;

    VersionedConfigContext(String node, String usedContent, String synedVersion, String usedVersion, String clientId) {
        this.node = node;
        this.usedContent = usedContent;
        this.synedVersion = synedVersion;
        this.usedVersion = usedVersion;
        this.clientId = clientId;
    }

    VersionedConfig toUsedVersionedConfig() {
        return new VersionedConfig(node, usedContent, usedVersion, clientId);
    }
}
