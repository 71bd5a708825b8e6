/*
 * Runs the JDK HttpServer on a free loopback port with one handler for every path. The handler
 * records the request as last, counts the hit by path, and replies with a file from files, else
 * with the answer function's result, else with a 404. Tests fill answers and files, point requests
 * at base(), and read last and hits afterwards; these fields are concurrent or volatile because
 * the handler runs on server threads. Do is a minimal BaseDo for this server, and await runs the
 * main looper, where results are posted.
 */
package com.brirenex.cavagrande;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** A loopback HTTP server for the tests: answers per path, counts hits, keeps the last request. */
public class TestServer implements Closeable {

    public static class Request {
        public String method, query, body, contentType;

        /** A form field of the body or the query string. */
        public String param(String name) throws IOException {
            // Body fields come before query fields, so the body wins on a shared name. A null
            // query becomes the text null, which has no = and is skipped.
            for (String part : (body + "&" + query).split("&")) {
                String[] kv = part.split("=", 2);
                if (kv.length == 2 && URLDecoder.decode(kv[0], "UTF-8").equals(name))
                    return URLDecoder.decode(kv[1], "UTF-8");
            }
            return null;
        }
    }

    private final HttpServer server;
    public final Map<String, Function<Request, String>> answers = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    public volatile Request last;

    public TestServer() throws IOException {
        // Port 0 asks for any free port, which base() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            r.query = ex.getRequestURI().getRawQuery();
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            // Set before replying, so it is in place by the time the client's call returns.
            last = r;
            String path = ex.getRequestURI().getPath();
            // Counted by path alone, so different query strings do not split the count.
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            Function<Request, String> answer = answers.get(path);
            byte[] file = files.get(path);
            // A file wins over an answer for the same path; with neither, a small JSON body still
            // goes out, with status 404 below.
            byte[] out = file != null ? file : (answer == null ? "{\"status\":\"missing\"}" : answer.apply(r)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", file != null ? "image/png" : "application/json");
            ex.sendResponseHeaders(answer == null && file == null ? 404 : 200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    public void answer(String path, String json) {
        answers.put(path, r -> json);
    }

    public int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read may return fewer bytes than asked for, so this loops until end of stream.
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs the main looper until done holds (background requests post their results there). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 seconds. Each round sleeps 5 ms so background threads can work, then
        // runs what they posted.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A BaseDo as an app writes one: actions under BASE/api/, the response handed on as is. */
    public static class Do<T> extends BaseDo<T> {
        final TestServer server;
        public boolean cacheable = true;

        public Do(TestServer server, String action) {
            super(action);
            this.server = server;
        }

        @Override
        protected URI getUri(String action) {
            // An action of echo?v=2 becomes base/api/echo?v=2.
            return URI.create(server.base() + "/api/" + action);
        }

        @Override
        protected boolean toCache(String action, ArrayMap<String, String> params) {
            // Lets a test turn caching off for one instance.
            return cacheable;
        }

        @Override
        protected JSONObject handleResponse(JSONObject response) {
            return response;
        }

        @Override
        protected boolean secure() {
            return false;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected T proc(JSONObject json) {
            // Unchecked cast, so callers must use JSONObject as T, as these tests do.
            return (T) json;
        }
    }
}
