/*
 * Runs a real HTTP server on the loopback interface and handles every path in handle() on pooled
 * threads, so a slow response does not hold up the others. Each request is counted in hits by its
 * path before its body is read. This lets tests wait until a request has reached the server.
 * await() drives the Robolectric main looper, so callbacks posted there run while a test polls for
 * them.
 */
package com.garnonia.hyperion.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garnonia.hyperion.core.hfutils.HFIOUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on loopback for the tests. Paths:
 * /echo answers "METHOD query|body|header x-test|cookie" (status from ?status=, a Set-Cookie
 * from ?cookie=), /raw the same with the query as sent; /bytes/N sends N bytes with their
 * length, ?slow=ms pauses after each KiB; /flaky/N fails (500) the first N requests to it.
 */
public class LoopbackServer implements HttpHandler, AutoCloseable {

    private final HttpServer server;
    /**
     * Keyed by path without the query, so requests that differ only in query share one count.
     * Tests read it from their own thread, which is why it is a concurrent map.
     */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    public LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Returns the text after the first "name=" pair, or null when the query is null or has no such
     * pair. For example, param("x=1&status=500", "status") gives "500", and "a" does not match
     * "ab=1".
     */
    private static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // /raw keeps percent escapes as sent. Other paths see the decoded query, in which + stays
        // as it is.
        String query = path.equals("/raw") ? ex.getRequestURI().getRawQuery() : ex.getRequestURI().getQuery();
        int hit = hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        byte[] body = HFIOUtils.readAllBytes(ex.getRequestBody());
        OutputStream out = null;
        try {
            if (path.startsWith("/bytes/")) {
                // "/bytes/" is seven characters long, so "/bytes/4000" gives 4000.
                int size = Integer.parseInt(path.substring(7));
                String slow = param(query, "slow");
                ex.sendResponseHeaders(200, size);
                out = ex.getResponseBody();
                for (int i = 0; i < size; i++) {
                    // Cycles through a to z, so every body starts with "abcdefgh".
                    out.write('a' + i % 26);
                    // Pauses after bytes 1024, 2048 and so on. 4000 bytes with slow=100 give three
                    // pauses, about 300 ms in all.
                    if (slow != null && i % 1024 == 1023) {
                        out.flush();
                        Thread.sleep(Long.parseLong(slow));
                    }
                }
            } else if (path.startsWith("/flaky/") && hit <= Integer.parseInt(path.substring(7))) {
                // A length of -1 sends no body at all.
                ex.sendResponseHeaders(500, -1);
            } else {
                String status = param(query, "status");
                String cookie = param(query, "cookie");
                if (cookie != null) {
                    ex.getResponseHeaders().add("Set-Cookie", java.net.URLDecoder.decode(cookie, "UTF-8"));
                }
                // An absent query or header prints as "null", so a plain GET gives "GET
                // null||null|null".
                byte[] answer = (ex.getRequestMethod() + " " + query + "|" + new String(body, "UTF-8") + "|"
                        + ex.getRequestHeaders().getFirst("x-test") + "|" + ex.getRequestHeaders().getFirst("Cookie"))
                        .getBytes("UTF-8");
                ex.getResponseHeaders().add("x-answer", "yes");
                ex.sendResponseHeaders(status == null ? 200 : Integer.parseInt(status), answer.length);
                out = ex.getResponseBody();
                out.write(answer);
            }
        } catch (Exception ignore) {
            // the client went away
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                    // the client went away
                }
            }
            // Ends the exchange even when writing failed part way.
            ex.close();
        }
    }

    /** Runs the main looper, as Android would, until the condition holds (10 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is tested before each idle, so one that already holds returns at once.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the messages posted to the main looper so far, such as the callbacks the
            // condition waits for.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
