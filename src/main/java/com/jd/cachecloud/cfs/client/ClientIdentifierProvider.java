package com.jd.cachecloud.cfs.client;

/**
 * 
 * Client identifier provider.
 * 
 * Needs to be threadsafe!
 * 
 */
public interface ClientIdentifierProvider {

    /**
     * Gets the identifier for current client.
     * 
     * @return client identifier or <code>null</code> if no identifier can be
     *         provided currently.
     */
    String getClientId();
}
