/*
 * Serves fixed responses on the loopback interface from a port the system picks, handling every
 * request through one path switch on a cached thread pool. Tests build it, read addresses through
 * url() and must call stop(), which also releases any /slow.mp3 response still waiting on the
 * latch that resume() opens.
 */
package com.mivorio.dev455392.app1073054;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP server on loopback for the download tests: /track.mp3 (audio), /page.html (HTML),
 * /moved.mp3 (a redirect to /track.mp3), /slow.mp3 (a 3 MiB file that pauses after its first
 * SLOW_FIRST_PART bytes until resume() is called); anything else is 404.
 */
class LocalHttp {
    static final int TRACK_SIZE = 100000;
    static final int SLOW_SIZE = 3 * 1024 * 1024;
    static final int SLOW_FIRST_PART = 5 * 512 * 1024;

    /**
     * Opened once by resume() or stop(); a /slow.mp3 handler waits on it for at most 10 seconds
     * before sending the rest.
     */
    private final CountDownLatch slowResume = new CountDownLatch(1);
    private final HttpServer server;

    LocalHttp() throws IOException {
        // Port 0 lets the system choose a free port and backlog 0 takes the system default; url()
        // reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool that grows with demand keeps a /slow.mp3 handler blocked on the latch from
        // holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    void resume() {
        slowResume.countDown();
    }

    void stop() {
        // Counting down first lets a waiting /slow.mp3 handler finish before the server stops.
        slowResume.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/track.mp3")) {
                send(exchange, "audio/mpeg", new byte[TRACK_SIZE]);
            } else if (path.equals("/page.html")) {
                send(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
            } else if (path.equals("/moved.mp3")) {
                // The Location is relative, so the client resolves it against this server's
                // address; length -1 sends no body.
                exchange.getResponseHeaders().set("Location", "/track.mp3");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // With SLOW_SIZE 3145728 and SLOW_FIRST_PART 2621440, the client gets 2.5 MiB,
                // then a pause, then the last 524288 bytes.
                exchange.sendResponseHeaders(200, SLOW_SIZE);
                OutputStream out = exchange.getResponseBody();
                out.write(new byte[SLOW_FIRST_PART]);
                out.flush();
                slowResume.await(10, TimeUnit.SECONDS);
                out.write(new byte[SLOW_SIZE - SLOW_FIRST_PART]);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The body length is declared up front as the Content-Length, then the body is written
        // whole.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
