/*
 * Serves files from a directory over HTTP on a fixed loopback port, plus a looping live-stream
 * endpoint, a comma-separated status page built from that stream's listener counts, and a path
 * prefix that always fails with 500. start runs only once per process. setStreamOnline flips the
 * shared flag that the status page and every stream loop read.
 */
package com.garnonia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app's remote servers (track files, remote playlists and a SHOUTcast-style live
 * stream), for tests and the launcher. It serves the files under stubs/files on localhost:PORT;
 * "/stream" is the live stream, which plays a served file to each listener in a loop, and
 * "/7.html" is the stream's status page, computed from the stream's listeners.
 * A path under "/error/" answers 500, for failed downloads.
 */
public final class StubServer {
    public static final int PORT = 8931;
    /** The file the live stream plays. */
    private static final String STREAM_FILE = "stream.wav";
    private static final int MAX_LISTENERS = 32;
    /**
     * The status page always reports this fixed bitrate, whatever the served file holds, whereas a
     * SHOUTcast server reports the bitrate of the stream it carries.
     */
    private static final int BITRATE = 128;

    private static HttpServer server;
    private static File root;
    private static boolean streamOnline = true;
    private static int currentListeners;
    private static int peakListeners;
    private static final Set<String> uniqueListeners = new HashSet<>();

    private StubServer() {}

    /** Starts the server once per process; later calls return at once. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        root = new File(System.getProperty("stubs.files", "stubs/files")).getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 16);
        server.createContext("/", StubServer::serve);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Turns the live stream on or off; an off stream refuses listeners and reports status 0. */
    public static synchronized void setStreamOnline(boolean online) {
        streamOnline = online;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.startsWith("/error/")) {
                send(exchange, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** SHOUTcast v1 status line: current,status,peak,max,unique,bitrate,song title. */
    private static synchronized String statusPage() {
        return "<html><body>" + currentListeners + "," + (streamOnline ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + uniqueListeners.size() + "," + BITRATE + ","
                + (streamOnline ? STREAM_FILE : "") + "</body></html>";
    }

    private static void stream(HttpExchange exchange) throws IOException {
        synchronized (StubServer.class) {
            if (!streamOnline || currentListeners >= MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "offline".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress()
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        byte[] data = Files.readAllBytes(new File(root, STREAM_FILE).toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (streamOnline) {
                out.write(data);
                out.flush();
            }
        } catch (IOException listenerLeft) {
            // the listener closed the connection
        } finally {
            synchronized (StubServer.class) {
                currentListeners--;
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".pls")) {
            return "audio/x-scpls";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
