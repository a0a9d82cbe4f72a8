/*
 * Supplies a fixed client id made of the JVM runtime name and the creation time as month/day/year,
 * hour:minute:second and milliseconds.
 */
package com.jd.cachecloud.cfs.client;

import java.lang.management.ManagementFactory;
import java.util.Date;

public class DefaultClientIdProvider implements ClientIdentifierProvider {

    private final String clientId;

    public DefaultClientIdProvider() {
        clientId = String.format("%s[%2$tD %2$tT.%2$tL]",ManagementFactory.getRuntimeMXBean().getName(), new Date());
    }

    /**
     * Reuses the id stored under the local root, or writes a fresh one there when none is found,
     * so restarts with the same root keep the same id.
     */
    public DefaultClientIdProvider(LocalConfigSupport localSupport) {
        String defaultId = localSupport.readClientIdByFile();
        if (defaultId == null) {
            clientId = String.format("%s[%2$tD %2$tT.%2$tL]", ManagementFactory.getRuntimeMXBean().getName(),
                    new Date());
            localSupport.writeClientIdToFile(clientId);
        } else {
            clientId = defaultId;
        }
    }

    @Override
    public String getClientId() {
        return clientId;
    }
}
