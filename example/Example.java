/*
 * Builds a client from the three arguments and reads node demo once with env zone=test. A watcher
 * then reports each change and heartbeat failure while the main thread waits on standard input,
 * and close runs only after that wait ends.
 */
import com.jd.cachecloud.cfs.client.ConfigClient;
import com.jd.cachecloud.cfs.client.ConfigRESTClientFactory;
import com.jd.cachecloud.cfs.client.ConfigWatcher;
import com.jd.cachecloud.cfs.client.VersionedConfig;

import java.util.Collections;

/**
 * Follows node "demo": prints its config and each change until standard input ends.
 * Arguments: ENDPOINT LOCAL_ROOT INTERVAL_MILLIS
 */
public class Example {

    public static void main(String[] args) throws Exception {
        ConfigRESTClientFactory factory = new ConfigRESTClientFactory();
        factory.setServiceEndpoint(args[0]);
        factory.setLocalConfigRoot(args[1]);
        // Integer.parseInt throws NumberFormatException on a non-numeric third argument, before
        // any client is made.
        factory.setIntervalMillis(Integer.parseInt(args[2]));
        ConfigClient client = factory.create();
        VersionedConfig config = client.init("demo", Collections.singletonMap("zone", "test"), new ConfigWatcher() {
            @Override
            public boolean processModification(VersionedConfig config) {
                System.out.println("Modified to version " + config.getVersion() + ":\n" + config.getContent());
                return true;
            }

            @Override
            public void processException(Exception e) {
                System.out.println("Heartbeat failed: " + e);
            }
        });
        System.out.println("Version " + config.getVersion() + " for client " + config.getClientId() + ":\n" + config.getContent());
        // Each byte read is discarded; only -1, the end of standard input, leaves the loop and
        // reaches close.
        while (System.in.read() != -1) {
        }
        client.close();
    }
}
