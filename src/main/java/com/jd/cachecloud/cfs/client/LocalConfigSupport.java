/*
 * Stores each node's config content and versions as UTF-8 files under root/cfs/<escaped node>/,
 * one file per version plus a file named current that holds the versions, and reads them back when
 * the service cannot be reached. Content paths are resolved canonically and must stay inside the
 * node's directory. The client id is kept in a separate file directly under the root.
 */
package com.jd.cachecloud.cfs.client;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

/**
 * Local config support for fail-back.
 * 
 * 
 */
class LocalConfigSupport {

    private final String configRootPath;

    LocalConfigSupport(String configRootPath) {
        this.configRootPath = configRootPath;
    }

    VersionedConfigContext initUsedConfigUsingLocal(String node, String clientId) throws IOException, ConfigException {
        // Loads the versions file first, then the content of its used version; a missing file ends
        // in NoSuchNode or NoSuchVersion respectively.
        Versions versions = loadVersions(node);
        return new VersionedConfigContext(node, loadConfig(node, versions.used), versions.syned, versions.used, clientId);
    }

    void saveConfigUsingUTF8(String node, String content, String version) throws IOException {
        File file = getVersionedConfigFile(node, version);
        checkWithinNodeDir(node, file);
        // Creates the node directory on the first save.
        file.getParentFile().mkdirs();
        Files.write(content, file, Charsets.UTF_8);
    }

    String loadConfig(String node, String version) throws IOException, ConfigException.NoSuchVersion {
        File file = getVersionedConfigFile(node, version);
        checkWithinNodeDir(node, file);
        if (!file.isFile()) {
            throw new ConfigException.NoSuchVersion();
        }
        return Files.toString(file, Charsets.UTF_8);
    }

    void saveVersionsUsingUTF8(String node, Versions versions) throws IOException {
        File file = getVersionsFile(node);
        file.getParentFile().mkdirs();
        Files.write(versions.toString(), file, Charsets.UTF_8);
    }

    Versions loadVersions(String node) throws IOException, ConfigException.NoSuchNode {
        File file = getVersionsFile(node);
        if (!file.isFile()) {
            throw new ConfigException.NoSuchNode();
        }
        return Versions.valueOf(Files.toString(file, Charsets.UTF_8));
    }

    private File getVersionedConfigFile(String node, String version) {
        return new File(String.format("%s/cfs/%s/%s", configRootPath, escapeForFilePath(node), version));
    }

    private void checkWithinNodeDir(String node, File file) throws IOException {
        File nodeDir = new File(String.format("%s/cfs/%s", configRootPath, escapeForFilePath(node)));
        String nodePath = nodeDir.getCanonicalPath() + File.separator;
        // Example: version "../other" resolves to root/cfs/other, which lacks the prefix
        // root/cfs/node/ and is rejected before any read or write; the trailing separator also
        // keeps a sibling such as root/cfs/node2 from matching.
        if (!file.getCanonicalPath().startsWith(nodePath)) {
            throw new IOException("Config version resolves outside of node directory: " + file.getPath());
        }
    }

    private File getVersionsFile(String node) {
        return new File(String.format("%s/cfs/%s/%s", configRootPath, escapeForFilePath(node), "current"));
    }

    /* CHECKSTYLE:OFF */
    // Escapes '$' as "$$" and '/' as '$' so a node name becomes a single path segment.
    static String escapeForFilePath(String name) {
        // Example: "a/b$c" first becomes "a/b$$c" and then "a$b$$c".
        return name.replaceAll("\\$", Matcher.quoteReplacement("$$")).replaceAll("/", Matcher.quoteReplacement("$"));
    }

    /* CHECKSTYLE:ON */

    String readClientIdByFile() {
        File file = new File(String.format("%s/%s", configRootPath, "redis_client_id"));
        if (file.exists()) {
            try {
                // The whole file is the id; a read failure is treated the same as no id.
                return Files.toString(file, Charsets.UTF_8);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    void writeClientIdToFile(String clientId) {
        File file = new File(String.format("%s/%s", configRootPath, "redis_client_id"));
        try {
            // A failed write is ignored, so the id then lasts only for this process.
            Files.write(clientId, file, Charsets.UTF_8);
        } catch (IOException ignore) {
        }
    }
}
