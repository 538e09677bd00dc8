package com.mivorio.dev842139.app1004651;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the app reaches over http (podcast feeds, audio files, live
 * streams), which can't be had here. It serves a folder on an ephemeral loopback port: a request
 * for any host's http://host/a/b.mp3 gets the file a/b.mp3 of the folder, with its Content-Type.
 * Other paths (e.g. a live stream and its 7.html status) are added with addHandler.
 *
 * routeHttp() points the JVM's http.proxyHost/http.proxyPort here, so the app's HttpURLConnection
 * requests to any http address come to this server (a proxy gets the absolute URI; it is served
 * by its path). close() stops the server and restores the proxy settings.
 */
public class StubHttpServer implements Closeable {

    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;
    private String oldProxyHost, oldProxyPort;
    private boolean routed;

    public StubHttpServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One thread per request, so a long answer (a stream) doesn't hold up the others.
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StubHttpServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serveFile);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Serves the paths under pathPrefix with handler instead of the folder. */
    public void addHandler(String pathPrefix, HttpHandler handler) {
        server.createContext(pathPrefix, handler);
    }

    /** Sends the JVM's http requests (to any host) to this server. */
    public void routeHttp() {
        oldProxyHost = System.getProperty("http.proxyHost");
        oldProxyPort = System.getProperty("http.proxyPort");
        // Only the http proxy properties are set, so https requests never reach this server and go
        // straight out, while the remote hosts it stands in for would answer https too.
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        routed = true;
    }

    @Override
    public void close() {
        if (routed) {
            restore("http.proxyHost", oldProxyHost);
            restore("http.proxyPort", oldProxyPort);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase(java.util.Locale.US);
        if (n.endsWith(".xml") || n.endsWith(".rss")) return "application/rss+xml";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".ogg")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".m4a")) return "audio/mp4";
        if (n.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** Sends a whole answer. */
    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (!head) {
            out.write(body);
        }
        out.close();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }
}
