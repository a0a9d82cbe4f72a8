/*
 * Checks client init when the service can't be reached. Before each test, versions syned 1 and
 * used 2 and the content of version 2 are saved for node app/redis under a temporary root. The
 * tests expect init to answer from that copy. They expect it to throw NoSuchNode or NoSuchVersion
 * when the node or its used content is absent locally, and to keep one default client id under the
 * root across clients.
 */
package com.jd.cachecloud.cfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Client uses that need no service: the endpoint points at a closed port.
 */
public class ConfigClientOfflineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private String root;

    @Before
    public void saveNodeLocally() throws IOException {
        root = folder.getRoot().getPath();
        LocalConfigSupport localSupport = new LocalConfigSupport(root);
        localSupport.saveVersionsUsingUTF8("app/redis", new Versions("1", "2"));
        localSupport.saveConfigUsingUTF8("app/redis", "used content", "2");
    }

    private VersionedConfig initOffline(String node) throws Exception {
        // Port 0 takes a free port and closing at once leaves it unbound, so connections there are
        // refused; getLocalPort still reports the number after close.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        socket.close();
        ConfigRESTClientFactory factory = new ConfigRESTClientFactory();
        factory.setServiceEndpoint("http://127.0.0.1:" + socket.getLocalPort());
        factory.setLocalConfigRoot(root);
        ConfigClient client = factory.create();
        try {
            // No env and no watcher are given; only the returned config is checked.
            return client.init(node, null, null);
        } finally {
            client.close();
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void createRefusesNullLocalRoot() {
        ConfigRESTClientFactory factory = new ConfigRESTClientFactory();
        factory.setLocalConfigRoot(null);
        factory.create();
    }

    @Test
    public void initFallsBackToLocalCopy() throws Exception {
        VersionedConfig config = initOffline("app/redis");
        assertEquals("2", config.getVersion());
        assertEquals("used content", config.getContent());
        try {
            initOffline("other");
            fail();
        } catch (ConfigException.NoSuchNode expected) {
        }
        // These versions name used version 1, whose content was never saved, so the node is known
        // locally but its used config is not.
        new LocalConfigSupport(root).saveVersionsUsingUTF8("bare", new Versions("1", "1"));
        try {
            initOffline("bare");
            fail();
        } catch (ConfigException.NoSuchVersion expected) {
        }
    }

    @Test
    public void defaultClientIdIsSavedUnderRootAndReused() throws Exception {
        String clientId = initOffline("app/redis").getClientId();
        assertEquals(clientId, Files.toString(new File(root, "redis_client_id"), Charsets.UTF_8));
        assertEquals(clientId, initOffline("app/redis").getClientId());
    }
}
