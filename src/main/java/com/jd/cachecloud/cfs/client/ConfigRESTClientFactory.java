/*
 * Builds a ConfigRESTClient from settings given through setters, each with a default: service
 * endpoint, a 3000 ms timeout used for both connect and read, an 8000 ms heartbeat interval and
 * the system temp directory as the local root. create wires a LocalConfigSupport, an HttpClient
 * and an identifier provider into the client; setters must be called before create, which reads
 * the fields at that moment.
 */
package com.jd.cachecloud.cfs.client;

import com.jd.cachecloud.common.HttpClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 
 * ConfigClient factory.
 * 
 */
public class ConfigRESTClientFactory {

    private String serviceEndpoint = "http://cfs-service.example";
    private int serviceTimeout = 3000; // 3s
    private int intervalMillis = 8000; // 8s
    private ClientIdentifierProvider clientIdentifierProvider;
    private ScheduledExecutorService heartbeatExecutor;
    private String localConfigRoot = System.getProperty("java.io.tmpdir");

    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    public void setServiceTimeout(int serviceTimeout) {
        this.serviceTimeout = serviceTimeout;
    }

    public void setIntervalMillis(int intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void setClientIdentifierProvider(ClientIdentifierProvider clientIdentifierProvider) {
        this.clientIdentifierProvider = clientIdentifierProvider;
    }

    public void setHeartbeatExecutor(ScheduledExecutorService heartbeatExecutor) {
        this.heartbeatExecutor = heartbeatExecutor;
    }

    public void setLocalConfigRoot(String localConfigRoot) {
        this.localConfigRoot = localConfigRoot;
    }

    public ConfigClient create() {

        // Without a root there is nowhere to save fallback copies or the client id file.
        if (localConfigRoot == null) {
            throw new IllegalArgumentException("localConfigRoot cannot be null.");
        }
        LocalConfigSupport localSupport = new LocalConfigSupport(localConfigRoot);

        HttpClient httpClient = new HttpClient(serviceEndpoint);
        httpClient.setReadTimeout(serviceTimeout);
        httpClient.setConnectTimeout(serviceTimeout);

        if (clientIdentifierProvider == null) {
            // The default provider is stored back into the field, so later create calls reuse the
            // same id instead of reading the file again.
            clientIdentifierProvider = new DefaultClientIdProvider(localSupport);
        }

        // A caller-supplied executor is left running on close; only the single-thread pool made
        // here is shut down by the subclass, after super.close has cancelled the heartbeats.
        if (heartbeatExecutor == null) {
            // Internally created executor is shut down together with the client.
            final ScheduledExecutorService internalHeartbeatExecutor = Executors.newScheduledThreadPool(1);
            return new ConfigRESTClient(localSupport, httpClient, clientIdentifierProvider,
                    internalHeartbeatExecutor, intervalMillis) {
                @Override
                public synchronized void close() {
                    super.close();
                    internalHeartbeatExecutor.shutdown();
                }
            };
        }
        return new ConfigRESTClient(localSupport, httpClient, clientIdentifierProvider, heartbeatExecutor,
                intervalMillis);
    }

}
