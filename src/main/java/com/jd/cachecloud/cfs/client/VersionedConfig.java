/*
 * Holds one node's config as four final strings: the node, its content, that content's version and
 * a client id. The constructor sets them once without null checks, and each getter returns its
 * field unchanged.
 */
package com.jd.cachecloud.cfs.client;

/**
 * 
 * Config content of a node with its version.
 * 
 */
public class VersionedConfig {

    private final String node;
    private final String content;
    private final String version;
    private final String clientId;

    public VersionedConfig(String node, String content, String version, String clientId) {
        this.node = node;
        this.content = content;
        this.version = version;
        this.clientId = clientId;
    }

    public String getNode() {
        return node;
    }

    public String getContent() {
        return content;
    }

    public String getVersion() {
        return version;
    }

    public String getClientId() {
        return clientId;
    }
}
