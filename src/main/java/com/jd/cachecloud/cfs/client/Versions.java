package com.jd.cachecloud.cfs.client;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * The syned and used versions of a node. The text form is the service's ping body and the saved
 * current file: one line syned=..., one line used=...
 * 
 * 
 */
class Versions {

    final String syned;
    final String used;

    Versions(String syned, String used) {
        this.syned = syned;
        this.used = used;
    }

    /**
     * Reads what toString writes. Null stands for not modified and gives null.
     */
    @Nullable
    static Versions valueOf(@Nullable String text) throws IOException {
        if (text == null) {
            return null;
        }
        Properties properties = new Properties();
        properties.load(new StringReader(text));
        Versions versions = new Versions(properties.getProperty("syned"), properties.getProperty("used"));
        if (versions.syned == null || versions.used == null) {
            throw new IOException("Malformed versions: " + text);
        }
        return versions;
    }

    @Override
    public String toString() {
        return "syned=" + syned + "\nused=" + used + "\n";
    }
}
