/*
 * Each test starts from node app/redis with syned version 1 and used version 2 in the service's
 * data folder, a fresh local root, and a client on a 100 ms heartbeat whose single-thread executor
 * the test owns. Tests change the service by rewriting data files. They observe the client through
 * init's return value, the files it saves under the root, the events its watchers put on a queue,
 * the request URIs the service prints to the captured standard output, and the executor's task
 * queue.
 */
package com.jd.cachecloud.cfs.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

import stubs.ConfigServer;

/**
 * Client uses against the config service stand-in, started in-process on a free port.
 */
public class ConfigClientServiceTest {

    private static final String NODE = "app/redis";
    private static final Map<String, String> ENV = Collections.singletonMap("zone", "test");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File data;
    private String root;
    private HttpServer server;
    private PrintStream out;
    /**
     * ConfigServer prints each request URI to System.out, which startService redirects here, so
     * the test can check the query the heartbeat sent.
     */
    private final ByteArrayOutputStream requests = new ByteArrayOutputStream();
    /**
     * Watchers run on the heartbeat thread, so they hand configs and exceptions to the test thread
     * through this blocking queue.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    /**
     * Supplied to the factory so tests can inspect its queue of scheduled heartbeats and see
     * whether close shuts it down.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    private ConfigRESTClientFactory factory;
    private ConfigClient client;

    @Before
    public void startService() throws IOException {
        data = folder.newFolder("data");
        root = folder.newFolder("root").getPath();
        // The versions text is written before the content files, but the service reads nothing
        // until the first request, so order doesn't matter here.
        write("current", "syned=1\nused=2\n");
        write("1", "syned content");
        write("2", "used content");
        // The real standard output is kept to be restored in stopService, after the server has
        // stopped printing.
        out = System.out;
        System.setOut(new PrintStream(requests, true));
        server = ConfigServer.start(0, data);
        // Cancelled heartbeats then leave the queue at once, which the empty-queue assertions
        // after unwatch and close need.
        executor.setRemoveOnCancelPolicy(true);
        factory = new ConfigRESTClientFactory();
        factory.setServiceEndpoint("http://127.0.0.1:" + server.getAddress().getPort());
        factory.setIntervalMillis(100);
        factory.setLocalConfigRoot(root);
        // A fixed id lets the request log assertion match client=test-client.
        factory.setClientIdentifierProvider(() -> "test-client");
        factory.setHeartbeatExecutor(executor);
        client = factory.create();
    }

    @After
    public void stopService() {
        client.close();
        executor.shutdownNow();
        server.stop(0);
        System.setOut(out);
    }

    /** Replaces a data file at once, so the service never reads it half written. */
    private void write(String name, String text) throws IOException {
        // The temporary file lies inside data, so the move stays on one file system, as
        // ATOMIC_MOVE requires.
        File file = new File(data, NODE + "/" + name);
        File part = new File(data, "part");
        file.getParentFile().mkdirs();
        Files.write(text, part, Charsets.UTF_8);
        java.nio.file.Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private String saved(String name) throws IOException {
        // Local copies sit under root/cfs, with the slash in app/redis written as $.
        return Files.toString(new File(root, "cfs/app$redis/" + name), Charsets.UTF_8);
    }

    private ConfigWatcher watcher(final boolean apply) {
        return new ConfigWatcher() {
            @Override
            public boolean processModification(VersionedConfig config) {
                events.add(config);
                return apply;
            }

            @Override
            public void processException(Exception e) {
                events.add(e);
            }
        };
    }

    private Object nextEvent() throws InterruptedException {
        // Gives null after five seconds without an event, which makes the callers' casts and
        // instanceof checks fail the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void initSavesSynedAndUsedAndReturnsUsed() throws Exception {
        VersionedConfig config = client.init(NODE, ENV, watcher(true));
        assertEquals("2", config.getVersion());
        assertEquals("used content", config.getContent());
        // Init saves the syned content as well as the used one, plus the versions file, in the
        // same text form the service serves.
        assertEquals("syned content", saved("1"));
        assertEquals("used content", saved("2"));
        assertEquals("syned=1\nused=2\n", saved("current"));
    }

    @Test
    public void serviceErrorsReachCaller() throws Exception {
        try {
            // The service answers 404 with body NoSuchNode, which ConfigException.valueOf turns
            // into that subclass.
            client.init("missing", ENV, watcher(true));
            fail();
        } catch (ConfigException.NoSuchNode expected) {
        }
        client.init(NODE, ENV, watcher(true));
        // Unwatch drops the held state, so the next init asks the service again instead of
        // returning the held config.
        client.unwatch(NODE);
        // No data file exists for version 3, so fetching it gets NoSuchVersion.
        write("current", "syned=1\nused=3\n");
        try {
            client.init(NODE, ENV, watcher(true));
            fail();
        } catch (ConfigException.NoSuchVersion expected) {
        }
        // The failed init leaves the copy saved before it to fall back on.
        server.stop(0);
        // With the service stopped, init falls back to the copy saved by the successful init.
        assertEquals("used content", client.init(NODE, ENV, watcher(true)).getContent());
    }

    /** Inits, publishes used version 3, waits for the watcher and inits again for the held config. */
    private VersionedConfig changeUsedVersion(boolean apply) throws Exception {
        client.init(NODE, ENV, watcher(apply));
        // The content of version 3 is written before current names it, so the service never offers
        // a version it can't serve.
        write("3", "new content");
        write("current", "syned=1\nused=3\n");
        assertEquals("new content", ((VersionedConfig) nextEvent()).getContent());
        // A second init returns the config the client now holds, after the watcher has answered.
        return client.init(NODE, ENV, watcher(apply));
    }

    @Test
    public void appliedChangeIsHeldAndSaved() throws Exception {
        assertEquals("3", changeUsedVersion(true).getVersion());
        assertEquals("syned=1\nused=3\n", saved("current"));
        // The heartbeat sends the supplied client id and the env given at init.
        assertTrue(requests.toString().contains("client=test-client&node=app%2Fredis&zone=test&synedVersion=1&usedVersion=2"));
    }

    @Test
    public void refusedChangeLeavesVersions() throws Exception {
        // The watcher refused version 3, so the client keeps used version 2.
        assertEquals("2", changeUsedVersion(false).getVersion());
        assertEquals("syned=1\nused=2\n", saved("current"));
    }

    @Test
    public void synedChangeAloneIsSaved() throws Exception {
        client.init(NODE, ENV, watcher(true));
        write("4", "next syned");
        write("current", "syned=4\nused=2\n");
        // A syned-only change raises no watcher event, so the test polls the saved versions file
        // instead.
        awaitSavedVersions("syned=4\nused=2\n");
        assertEquals("next syned", saved("4"));
        // Syned back to a version saved locally is answered not-modified and still saved, while a
        // used version of unchanged content is not held, so it isn't saved either.
        write("3", "used content");
        write("current", "syned=2\nused=3\n");
        awaitSavedVersions("syned=2\nused=2\n");
        // Neither the syned change nor the unchanged used content produced a watcher call.
        assertTrue(events.isEmpty());
    }

    private void awaitSavedVersions(String versions) throws Exception {
        // Polls up to 100 times, 50 ms apart, about five seconds in all.
        for (int i = 0; i < 100 && !saved("current").equals(versions); i++) {
            Thread.sleep(50);
        }
        assertEquals(versions, saved("current"));
    }

    @Test
    public void heartbeatFailureReachesWatcher() throws Exception {
        client.init(NODE, ENV, watcher(true));
        // The next heartbeat then fails to connect, and its IOException goes to processException.
        server.stop(0);
        assertTrue(nextEvent() instanceof IOException);
    }

    @Test
    public void initAgainReturnsHeldConfigAndUsesNewWatcher() throws Exception {
        // A null watcher is allowed; the later init supplies the one that receives the event.
        client.init(NODE, ENV, null);
        write("current", "syned=1\nused=1\n");
        // The second init returns the held version 2, not the service's new used version 1, and
        // installs the new watcher.
        assertEquals("2", client.init(NODE, ENV, watcher(true)).getVersion());
        // Init of an already watched node schedules no second heartbeat.
        assertEquals(1, executor.getQueue().size());
        assertEquals("1", ((VersionedConfig) nextEvent()).getVersion());
    }

    @Test
    public void unwatchStopsHeartbeatAndInitStartsAfresh() throws Exception {
        client.init(NODE, ENV, watcher(true));
        client.unwatch(NODE);
        // Unwatch cancelled the node's heartbeat, and the remove-on-cancel policy took it off the
        // queue.
        assertTrue(executor.getQueue().isEmpty());
        write("current", "syned=1\nused=1\n");
        // After unwatch, init fetches afresh and returns the service's current used version 1.
        assertEquals("1", client.init(NODE, ENV, watcher(true)).getVersion());
    }

    @Test
    public void closeShutsDownOnlyTheFactorysOwnExecutor() throws Exception {
        client.init(NODE, ENV, watcher(true));
        client.close();
        // Close cancels this client's heartbeat but leaves the executor it was given running.
        assertTrue(executor.getQueue().isEmpty());
        assertFalse(executor.isShutdown());

        // Without a supplied executor the factory makes its own, and the client's close shuts that
        // one down, so a later init's scheduling is rejected.
        factory.setHeartbeatExecutor(null);
        ConfigClient own = factory.create();
        own.init(NODE, ENV, watcher(true));
        own.close();
        try {
            own.init(NODE, ENV, watcher(true));
            fail();
        } catch (RejectedExecutionException expected) {
        }
    }

    @Test
    public void springFactoryBeanGivesClientClosedOnDestroy() throws Exception {
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        // Spring sets the properties by name and converts the string "100" for intervalMillis.
        beans.registerBeanDefinition("configClient", BeanDefinitionBuilder.rootBeanDefinition(ConfigRESTClientFactoryBean.class)
                .addPropertyValue("serviceEndpoint", "http://127.0.0.1:" + server.getAddress().getPort())
                .addPropertyValue("localConfigRoot", root).addPropertyValue("intervalMillis", "100").getBeanDefinition());
        ConfigClient bean = beans.getBean("configClient", ConfigClient.class);
        assertEquals("used content", bean.init(NODE, ENV, watcher(true)).getContent());
        // Destroying the singletons closes the client, so scheduling a heartbeat for the next init
        // is rejected.
        beans.destroySingletons();
        try {
            bean.init(NODE, ENV, watcher(true));
            fail();
        } catch (RejectedExecutionException expected) {
        }
    }
}
