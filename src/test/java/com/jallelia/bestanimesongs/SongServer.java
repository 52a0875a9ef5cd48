/*
 * Runs an HTTP server on a free local port for download tests. The two songs are fixed random
 * bytes that tests can compare against, /page answers with a type that is not audio, and /slow.mp3
 * takes about five seconds to send.
 */
package com.jallelia.bestanimesongs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Test helper: serves songs over HTTP on 127.0.0.1 at a free port: /one.mp3 and /two.mp3 as
 * audio, /page as text/html, /slow.mp3 as audio that trickles in for seconds; other paths give 404.
 */
final class SongServer implements Closeable {
    /**
     * A fixed seed makes these bytes the same on every run: 20000 bytes for ONE and 30000 for TWO.
     */
    static final byte[] ONE = song(20000, 1);
    static final byte[] TWO = song(30000, 2);
    private final HttpServer server;

    SongServer() throws IOException {
        // Port 0 lets the system choose a free port; url() reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow response run alongside other requests instead of holding
        // them up.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/one.mp3", "audio/mpeg", ONE);
        serve("/two.mp3", "audio/mpeg", TWO);
        serve("/page", "text/html", "<html></html>".getBytes("UTF-8"));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 10000000);
            try (OutputStream out = exchange.getResponseBody()) {
                // 500 chunks of 1024 zero bytes, 10 ms apart, which adds up to about five seconds.
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    static byte[] song(final int size, final long seed) {
        final byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    void serve(final String path, final String type, final byte[] body) {
        server.createContext(path, (HttpExchange exchange) -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The length is known before sending, so the body goes out with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
