package com.jd.cachecloud.cfs.client;

/**
 * 
 * Config service problems, as named by the service's error body.
 * 
 */
public class ConfigException extends Exception {

    ConfigException(String message) {
        super(message);
    }

    /**
     * Turns a service's error body into the exception it names, else a ConfigException carrying
     * the body as its message.
     */
    static ConfigException valueOf(String body) {
        if (NoSuchNode.class.getSimpleName().equals(body)) {
            return new NoSuchNode();
        } else if (NoSuchVersion.class.getSimpleName().equals(body)) {
            return new NoSuchVersion();
        }
        return new ConfigException(body);
    }

    public static class NoSuchNode extends ConfigException {

        public NoSuchNode() {
            super(NoSuchNode.class.getSimpleName());
        }
    }

    public static class NoSuchVersion extends ConfigException {

        public NoSuchVersion() {
            super(NoSuchVersion.class.getSimpleName());
        }
    }
}
