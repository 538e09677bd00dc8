package com.mivorio.dev842139.app1004651;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a live stream server (the SHOUTcast kind), which can't be had here. Added to a
 * StubHttpServer, it answers for any host:
 * - STREAM_PATH ("/live"): an endless stream that repeats the given audio at its bitrate, for as
 *   long as the listener stays connected;
 * - STATUS_PATH ("/7.html"): the status line computed from its own state, inside the usual HTML
 *   tags: current listeners, server status (1), peak listeners, max listeners, unique listeners,
 *   bitrate, song title.
 */
public class StubLiveStream {
    public static final String STREAM_PATH = "/live";
    public static final String STATUS_PATH = "/7.html";
    public static final int MAX_LISTENERS = 32;

    private final byte[] audio;
    private final int bitrateKbps;
    private final String songTitle;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public StubLiveStream(byte[] audio, int bitrateKbps, String songTitle) {
        this.audio = audio;
        this.bitrateKbps = bitrateKbps;
        this.songTitle = songTitle;
    }

    public void addTo(StubHttpServer server) {
        server.addHandler(STREAM_PATH, this::stream);
        server.addHandler(STATUS_PATH, this::status);
    }

    public synchronized String statusLine() {
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listenerAddresses.size() + ","
                + bitrateKbps + "," + songTitle;
    }

    private void status(HttpExchange exchange) throws IOException {
        String page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + statusLine()
                + "</body></html>";
        StubHttpServer.send(exchange, 200, "text/html", page.getBytes("UTF-8"));
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            // Listeners past MAX_LISTENERS are still served and counted here, unlike a SHOUTcast
            // server, which turns them away when it is full.
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", StubHttpServer.contentType("live.ogg"));
        // Only icy-name and icy-br are sent here. A request asking for Icy-MetaData gets no
        // icy-metaint header and no in-stream titles, unlike SHOUTcast, which interleaves them.
        exchange.getResponseHeaders().set("icy-name", songTitle);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrateKbps));
        long pauseMillis = audio.length * 8L / bitrateKbps;
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            while (true) {
                out.write(audio);
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left or the server stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
