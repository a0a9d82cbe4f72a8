/*
 * Stand-in for the config service, which can't be had here: serves /config/ping and /config/get
 * on 127.0.0.1 from files read on each request. DATA_DIR/<node>/current holds the versions text
 * (syned=... and used=... lines), DATA_DIR/<node>/<version> that version's content.
 * Run: java stubs/ConfigServer.java PORT DATA_DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Config service stand-in on port " + server.getAddress().getPort());
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config/", exchange -> {
            try {
                System.out.println(exchange.getRequestURI());
                serve(exchange, dataDir);
            } catch (Exception e) {
                reply(exchange, 500, e.toString());
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File dataDir) throws Exception {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        File nodeDir = new File(dataDir, query.get("node"));
        File current = new File(nodeDir, "current");
        if (!current.isFile()) {
            reply(exchange, 404, "NoSuchNode");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/config/ping")) {
            String versionsText = read(current);
            Properties versions = new Properties();
            versions.load(new StringReader(versionsText));
            boolean same = versions.getProperty("syned").equals(query.get("synedVersion"))
                    && versions.getProperty("used").equals(query.get("usedVersion"));
            reply(exchange, same ? 304 : 200, versionsText);
        } else if (path.equals("/config/get")) {
            File versionFile = new File(nodeDir, query.get("version"));
            if (!versionFile.isFile()) {
                reply(exchange, 404, "NoSuchVersion");
                return;
            }
            String content = read(versionFile);
            reply(exchange, sha1(content).equals(query.get("digest")) ? 304 : 200, content);
        } else {
            reply(exchange, 404, "No such path: " + path);
        }
    }

    /** SHA-1 over the content's chars as UTF-16LE bytes, in lower-case hex. */
    private static String sha1(String content) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(content.getBytes(StandardCharsets.UTF_16LE));
        return String.format("%040x", new BigInteger(1, digest));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        return query;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 304 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (status != 304) {
                out.write(bytes);
            }
        }
    }
}
