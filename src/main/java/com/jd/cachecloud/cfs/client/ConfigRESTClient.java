/*
 * Keeps per-node configuration in step with a remote service over HTTP GET requests, and falls
 * back to files written by LocalConfigSupport when the first fetch fails with an IOException. init
 * fetches or loads a node's content and versions, stores a VersionedConfigContext in usedConfigs
 * and schedules a HeartbeatTask for it. Each heartbeat pings with the held versions, fetches
 * changed content by digest, offers new used content to the watcher and records the new versions
 * only if the watcher accepts them. The context object is both the shared state and the lock
 * between init and heartbeats, and unwatch and close cancel heartbeats and drop contexts.
 */
package com.jd.cachecloud.cfs.client;

import com.google.common.hash.Hashing;
import com.jd.cachecloud.common.HttpClient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Client-side implementation with REST API.
 * 
 * 
 */
@ThreadSafe
class ConfigRESTClient implements ConfigClient {

    private final static Logger logger = LoggerFactory.getLogger(ConfigRESTClient.class);

    /**
     * Period between heartbeats, counted after the fixed 1000 ms first delay set in init.
     */
    private final long intervalMillis; // heartbeat interval in milliseconds.
    private final LocalConfigSupport localSupport;
    /**
     * Both maps are keyed by node name and are filled by init and cleared by unwatch and close
     * together.
     */
    private final ConcurrentMap<String, VersionedConfigContext> usedConfigs;
    private final ConcurrentMap<String, ScheduledFuture<?>> scheduledHeartbeats;
    private final HttpClient httpClient;
    private final ClientIdentifierProvider clientIdentifierProvider;
    private final ScheduledExecutorService heartbeatExecutor;

    ConfigRESTClient(LocalConfigSupport localSupport, HttpClient httpClient, ClientIdentifierProvider clientIdentifierProvider,
                     ScheduledExecutorService heartbeatExecutor, int intervalMillis) {
        super();
        this.localSupport = localSupport;
        this.httpClient = httpClient;
        this.usedConfigs = new ConcurrentHashMap<String, VersionedConfigContext>();
        this.scheduledHeartbeats = new ConcurrentHashMap<String, ScheduledFuture<?>>();
        this.clientIdentifierProvider = clientIdentifierProvider;
        this.heartbeatExecutor = heartbeatExecutor;
        this.intervalMillis = intervalMillis;
    }

    @Override
    public synchronized VersionedConfig init(String node, Map<String, String> env, ConfigWatcher watcher) throws IOException,
            ConfigException {

        // A repeated init for a known node only swaps watcher and env under the context lock, so
        // the running heartbeat sees them on its next round; nothing is fetched and no second
        // heartbeat is scheduled.
        VersionedConfigContext configContext = usedConfigs.get(node);
        if (configContext != null) {
            synchronized (configContext) {
                configContext.watcher = watcher;
                configContext.env = env;
                return configContext.toUsedVersionedConfig();
            }
        }

        try {
            configContext = initUsedConfigUsingREST(node, env);
        } catch (IOException e) {
            configContext = localSupport.initUsedConfigUsingLocal(node, clientIdentifierProvider.getClientId());
        }
        configContext.watcher = watcher;
        configContext.env = env;
        usedConfigs.put(node, configContext);
        // With the factory default of 8000, pings run about 1 s, 9 s and 17 s after init.
        ScheduledFuture<?> scheduledFuture = heartbeatExecutor.scheduleAtFixedRate(new HeartbeatTask(configContext), 1000, intervalMillis,
                TimeUnit.MILLISECONDS);
        scheduledHeartbeats.put(node, scheduledFuture);
        return configContext.toUsedVersionedConfig();
    }

    @Override
    public synchronized void unwatch(String node) {
        ScheduledFuture<?> scheduled = scheduledHeartbeats.remove(node);
        if (scheduled != null) {
            // cancel(false) lets a heartbeat already in progress finish on the context it holds,
            // even though that context is dropped from usedConfigs right after.
            scheduled.cancel(false);
        }
        usedConfigs.remove(node);
    }

    @Override
    public synchronized void close() {
        // Cancels every heartbeat but leaves the executor running; shutting it down is up to
        // whoever owns it.
        for (ScheduledFuture<?> scheduled : scheduledHeartbeats.values()) {
            scheduled.cancel(false);
        }
        scheduledHeartbeats.clear();
        usedConfigs.clear();
        logger.info("ConfigRESTClient closed.");
    }

    /**
     * Inner class so it can reach the client's httpClient, localSupport and identifier provider;
     * one instance is scheduled per node context.
     */
    class HeartbeatTask implements Runnable {

        private final VersionedConfigContext clientSide;

        HeartbeatTask(VersionedConfigContext clientSide) {
            this.clientSide = clientSide;
        }

        @Override
        public void run() {
            // Exceptions must not escape, or the scheduled task stops running.
            try {
                // Locks the same context object that init locks, so a watcher or env swap never
                // lands in the middle of a heartbeat.
                synchronized (clientSide) {
                    heartbeat();
                }
            } catch (Exception ignore) {
            }
        }

        void heartbeat() {
            try {

                // PING test
                Versions serverSideVersions = ping(clientSide.node, clientSide.env, clientSide.synedVersion, clientSide.usedVersion);
                // When ping yields no versions, this round ends with nothing changed and the next
                // scheduled run tries again.
                if (serverSideVersions == null) {
                    return;
                }

                // Save syned and used
                String serverSideUsedContent = null;
                if (!serverSideVersions.syned.equals(clientSide.synedVersion)) {
                    // Syned content is compared with no held content, so compareAndSaveConfig
                    // digests the local copy of that version if one is on disk; the result is
                    // discarded because only the saved file matters.
                    compareAndSaveConfig(clientSide.node, clientSide.env, serverSideVersions.syned, null);
                }
                if (!serverSideVersions.used.equals(clientSide.usedVersion)) {
                    // Used content is compared against the content held in memory; a null result
                    // means the server reported not-modified, so the watcher is not called.
                    serverSideUsedContent = compareAndSaveConfig(clientSide.node, clientSide.env, serverSideVersions.used, clientSide.usedContent);
                }

                // Process watcher
                if (serverSideUsedContent != null) {
                    // New syned and used version reload
                    logger.info("Received coming config. synedVersion:{}, usedVersion:{}", serverSideVersions.syned, serverSideVersions.used);
                    VersionedConfig comingConfig = new VersionedConfig(clientSide.node, serverSideUsedContent, serverSideVersions.used, clientIdentifierProvider.getClientId());
                    // If the watcher returns false, held versions and the versions file stay
                    // unchanged, so the next heartbeat pings with the old versions and offers the
                    // change again.
                    boolean applied = clientSide.watcher.processModification(comingConfig);
                    if (applied) {
                        clientSide.synedVersion = serverSideVersions.syned;
                        clientSide.usedVersion = serverSideVersions.used;
                        clientSide.usedContent = serverSideUsedContent;
                        // Save local
                        localSupport.saveVersionsUsingUTF8(clientSide.node, serverSideVersions);
                        logger.info("Applied and saved coming config. synedVersion:{}, usedVersion:{}", serverSideVersions.syned, serverSideVersions.used);
                    }
                } else if (!serverSideVersions.syned.equals(clientSide.synedVersion)) {
                    // Sync only version changed; not-modified means its content is saved already.
                    clientSide.synedVersion = serverSideVersions.syned;
                    // Save local, with the held used version, whose content is saved.
                    localSupport.saveVersionsUsingUTF8(clientSide.node, new Versions(clientSide.synedVersion, clientSide.usedVersion));
                    logger.info("Received and saved syned, synedVersion:{}", serverSideVersions.syned);
                }

                // PING test again
                ping(clientSide.node, clientSide.env, clientSide.synedVersion, clientSide.usedVersion);
            } catch (Exception e) {
                logger.error("Watcher occurs error:", e);
                // Any failure in this round, from the network or from the watcher, is handed to
                // the watcher; fields already updated before the failure stay updated.
                clientSide.watcher.processException(e);
            }
        }
    }

    /**
     * The versions file is saved after the content it names, so a failed fetch leaves the last
     * local copy whole. Syned content is always fetched, and used content needs a second fetch
     * only when it differs.
     */
    VersionedConfigContext initUsedConfigUsingREST(String node, Map<String, String> env) throws IOException, ConfigException {
        Versions serverSideVersions = ping(node, env, null, null);
        String configContent = getAndSaveConfig(node, env, serverSideVersions.syned);
        // Example: the server reports syned v2 and used v1, so v2 is fetched and saved, then v1 is
        // fetched and its content is what the context holds.
        if (!serverSideVersions.syned.equals(serverSideVersions.used)) {
            configContent = getAndSaveConfig(node, env, serverSideVersions.used);
        }
        localSupport.saveVersionsUsingUTF8(node, serverSideVersions);
        return new VersionedConfigContext(node, configContent, serverSideVersions.syned, serverSideVersions.used, clientIdentifierProvider.getClientId());
    }

    /**
     * Fetches with no digest; a not-modified reply returns null and saves nothing.
     */
    String getAndSaveConfig(String node, Map<String, String> env, String version) throws IOException, ConfigException {
        String content = get(node, env, version, null);
        if (content != null) {
            localSupport.saveConfigUsingUTF8(node, content, version);
        }
        return content;
    }

    @Nullable
    String compareAndSaveConfig(String node, Map<String, String> env, String version, @Nullable String clientSideContent) throws IOException, ConfigException {
        // use local config
        if (clientSideContent == null) {
            try {
                // A missing or unreadable local copy is not an error; it only means no digest is
                // sent and the server is asked for full content.
                clientSideContent = localSupport.loadConfig(node, version);
            } catch (ConfigException.NoSuchVersion ignore) {
            } catch (IOException ignore) {
            }
        }
        String digest = null;
        if (clientSideContent != null) {
            // Hex SHA-1 of the held content, sent so the server can answer not-modified when its
            // content matches.
            digest = Hashing.sha1().hashString(clientSideContent).toString();
        }
        String serverSideContent = get(node, env, version, digest);
        if (serverSideContent != null) {
            // Saved under its version name only when content came back, so a not-modified reply
            // leaves the local file as it is.
            localSupport.saveConfigUsingUTF8(node, serverSideContent, version);
        }
        return serverSideContent;
    }

    @Nullable
    String get(String node, @Nullable Map<String, String> env, String version, @Nullable String digest) throws IOException, ConfigException {
        HttpClient.RequestOption option = HttpClient.RequestOption.get();
        option.addParameter("client", clientIdentifierProvider.getClientId());
        option.addParameter("node", node);
        option.addParameter("version", version);
        if (env != null) {
            for (Map.Entry<String, String> entry : env.entrySet()) {
                option.addParameter(entry.getKey(), entry.getValue());
            }
        }
        // An empty digest is treated the same as none.
        if (digest != null && !digest.isEmpty()) {
            option.addParameter("digest", digest);
        }
        return doRequest("/config/get", option);
    }

    @Nullable
    Versions ping(String node, @Nullable Map<String, String> env, @Nullable String synedVersion, @Nullable String usedVersion) throws IOException,
            ConfigException {
        HttpClient.RequestOption option = HttpClient.RequestOption.get();
        option.addParameter("client", clientIdentifierProvider.getClientId());
        option.addParameter("node", node);
        if (env != null) {
            for (Map.Entry<String, String> entry : env.entrySet()) {
                option.addParameter(entry.getKey(), entry.getValue());
            }
        }
        // Null versions are left out; the first ping from initUsedConfigUsingREST sends neither.
        if (synedVersion != null) {
            option.addParameter("synedVersion", synedVersion);
        }
        if (usedVersion != null) {
            option.addParameter("usedVersion", usedVersion);
        }
        return Versions.valueOf(doRequest("/config/ping", option));
    }

    private String doRequest(String url, HttpClient.RequestOption option) throws IOException, ConfigException {
        HttpClient.Response<String> response = httpClient.text(url, option);
        // Not-modified becomes null for callers, OK returns the body, and any other status throws
        // a ConfigException built from the response body.
        if (response.notModified()) {
            return null;
        } else if (response.ok()) {
            return response.getBody();
        } else {
            throw ConfigException.valueOf(response.getBody());
        }
    }
}
