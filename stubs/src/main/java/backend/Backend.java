package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the app's backend server (the fuudly web API and its file host), which can't be
 * had. A small in-memory replacement on the JDK's HttpServer, seeded from
 * {@code backend/seed.json}: it answers {@code POST /api/<action>} with the envelope
 * {"status":"ok","data":...} (or {"status":"error","message":...}), keeps what the app writes,
 * and serves the files it holds under {@code /data/...}, ticket pages under {@code /ticket/...},
 * invite links under {@code /invite/...} and a GestPay payment page under {@code /gestpay/...}
 * that always declines. Payments are never made here: a PayPal payment id verifies only when a
 * test has registered it with {@link #fakePaypalPayment(String)}.
 */
public class Backend {

    private final HttpServer server;
    private final ExecutorService pool;
    final Store store;
    final Actions actions;

    private Backend(int port) throws IOException {
        store = Store.seeded();
        actions = new Actions(store);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    /**
     * Starts a server on every interface of this machine; port 0 picks a free port.
     */
    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (IOException e) {
            throw new IllegalStateException("backend: can't listen on port " + port, e);
        }
    }

    /**
     * The base URL, without a trailing slash, e.g. "http://localhost:8080".
     */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * A test's own fake of a completed PayPal payment: only an id registered here verifies.
     */
    public void fakePaypalPayment(String paymentId) {
        synchronized (store) {
            store.fakedPayments.add(paymentId);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Backend b = start(port);
        System.out.println("backend listening on " + b.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Req r = Req.parse(ex);
            if (path.startsWith("/api/")) {
                String action = URLDecoder.decode(path.substring(5), "UTF-8");
                JSONObject out;
                synchronized (store) {
                    out = actions.run(action, r);
                }
                send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/data/")) {
                byte[] file;
                synchronized (store) {
                    file = store.file(URLDecoder.decode(path, "UTF-8"));
                }
                if (file == null)
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else
                    send(ex, 200, contentType(path, file), file);
            } else if (path.startsWith("/ticket/")) {
                String code = URLDecoder.decode(path.substring(8), "UTF-8");
                synchronized (store) {
                    Pages.ticket(ex, store, code, "1".equals(r.get("pdf")));
                }
            } else if (path.startsWith("/gestpay")) {
                synchronized (store) {
                    Pages.gestpay(ex, store, path, r);
                }
            } else if (path.startsWith("/invite/")) {
                Pages.html(ex, 200, "Invito a Fuudly", "<p>Sei stato invitato su Fuudly! Scarica l'app e registrati.</p>");
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject err = Wire.o("status", "error", "message", String.valueOf(e));
            send(ex, 500, "application/json; charset=utf-8", err.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    static String contentType(String path, byte[] file) {
        if (file.length > 4 && (file[0] & 0xff) == 0x89 && file[1] == 'P')
            return "image/png";
        if (file.length > 3 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8)
            return "image/jpeg";
        if (path.endsWith(".mp4"))
            return "video/mp4";
        if (path.endsWith(".pdf"))
            return "application/pdf";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- request

    /**
     * One request's parameters (query string, form body or multipart fields) and uploaded files.
     */
    static class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();
        String host;
        /** Extra top-level keys of the answer (user_points, total_points, ...). */
        final JSONObject extras = new JSONObject();

        String get(String key) {
            return params.get(key);
        }

        static Req parse(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.host = ex.getRequestHeaders().getFirst("Host");
            form(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), r);
            } else if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
                form(new String(body, StandardCharsets.UTF_8), r.params);
            } else if (body.length > 0) {
                r.params.put("_body", new String(body, StandardCharsets.UTF_8));
            }
            return r;
        }

        private static void form(String s, Map<String, String> into) throws IOException {
            if (s == null || s.isEmpty())
                return;
            for (String pair : s.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.put(k, v);
            }
        }

        private static void multipart(byte[] body, String boundary, Req r) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                    break;
                start += 2; // CRLF
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, headEnd);
                if (headEnd < 0 || next < 0)
                    break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = next - 2; // CRLF before the delimiter
                byte[] data = new byte[Math.max(0, dataEnd - (headEnd + 4))];
                System.arraycopy(body, headEnd + 4, data, 0, data.length);
                String name = attr(head, "name");
                String fileName = attr(head, "filename");
                if (name != null) {
                    if (fileName != null) {
                        r.files.put(name, data);
                        r.fileNames.put(name, fileName);
                    } else {
                        r.params.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String attr(String head, String name) {
            String key = " " + name + "=\"";
            int i = head.indexOf(key);
            if (i < 0)
                i = head.indexOf(";" + name + "=\"");
            if (i < 0)
                return null;
            int s = i + key.length();
            return head.substring(s, head.indexOf('"', s));
        }

        private static int indexOf(byte[] a, byte[] b, int from) {
            outer:
            for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
                for (int j = 0; j < b.length; j++)
                    if (a[i + j] != b[j])
                        continue outer;
                return i;
            }
            return -1;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- placeholder art

    /**
     * A small solid-colour PNG, the colour taken from the path, for the seed's pictures.
     */
    static byte[] png(String seed, int w, int h) {
        int c = seed.hashCode();
        byte r = (byte) (96 + (c & 0x7f)), g = (byte) (96 + ((c >> 8) & 0x7f)), b = (byte) (96 + ((c >> 16) & 0x7f));
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = r;
                raw[i++] = g;
                raw[i++] = b;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished())
            z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        int n = data.length;
        out.write(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        out.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
    }

}
