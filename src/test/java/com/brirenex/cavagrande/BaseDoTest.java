/*
 * Each test gets a fresh TestServer and drives requests through TestServer.Do, then checks what
 * the server recorded in last and hits, or what the call returned. The tests cover how parameters
 * are encoded for POST, GET and multipart, how each Origin reads and writes the response cache,
 * the order of asynchronous callbacks from vai, and how action strings are built.
 */
package com.brirenex.cavagrande;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.cavagrande.utils.NetUtils.Origin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Requests through BaseDo and NetUtils against a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseDoTest {
    TestServer server;

    @Before
    public void setUp() throws Exception {
        Cavagrande.init(RuntimeEnvironment.getApplication());
        server = new TestServer();
        // Echoes the method and the body length as JSON, so a test can see how a request was sent.
        server.answers.put("/api/echo", r -> "{\"method\":\"" + r.method + "\",\"n\":\"" + r.body.length() + "\"}");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private TestServer.Do<JSONObject> req(String action) {
        return new TestServer.Do<>(server, action);
    }

    @Test
    public void postGetAndMultipartReachTheServer() throws Exception {
        TestServer.Do<JSONObject> post = req("echo?v=2");
        // tags[] is put twice and the second copy reaches the server as tags[1]; putGet values go
        // into the query after v=2, with spaces written as +.
        JSONObject r = post.put("tags[]", "a").put("tags[]", "b c").putGet("q", "x y").dai();
        assertEquals("POST", r.getString("method"));
        assertEquals(200, post.getResponseHttpStatusCode());
        assertEquals("b c", server.last.param("tags[1]"));
        assertEquals("v=2&q=x+y", server.last.query);

        // With GET, the form parameters move into the query string.
        req("echo").put("uid", "7").setMethod(NetUtils.Method.GET).dai();
        assertEquals("GET", server.last.method);
        assertEquals("uid=7", server.last.query);

        // Adding a file turns the body into multipart, with one part per parameter and CRLF
        // separators.
        req("echo").put("uid", "7").putFile("p.jpg", "photo", new ByteArrayInputStream("JPEGDATA".getBytes())).dai();
        assertTrue(server.last.contentType.startsWith("multipart/form-data"));
        assertTrue(server.last.body.contains("name=\"uid\"\r\n\r\n7\r\n"));
        assertTrue(server.last.body.contains("name=\"photo\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGDATA"));
    }

    @Test
    public void originsReadAndWriteTheCache() throws Exception {
        server.answer("/api/feed", "{\"v\":1}");
        // How hits add up: CACHE never calls the server, while WEB_NO_CACHE and this CACHE_OR_WEB
        // miss bring hits to 1 and 2. Below, the cached CACHE_OR_WEB and CACHE reads add none, WEB
        // makes 3 and overwrites the entry, and the uncacheable call makes 4.
        assertNull(req("feed").dai(Origin.CACHE));
        assertEquals(1, req("feed").dai(Origin.WEB_NO_CACHE).getInt("v"));
        assertNull("WEB_NO_CACHE writes nothing", req("feed").dai(Origin.CACHE));
        assertEquals(1, req("feed").dai(Origin.CACHE_OR_WEB).getInt("v"));
        assertEquals(2, server.hits("/api/feed"));

        server.answer("/api/feed", "{\"v\":2}");
        assertEquals("CACHE_OR_WEB stored the answer", 1, req("feed").dai(Origin.CACHE_OR_WEB).getInt("v"));
        assertEquals(1, req("feed").dai(Origin.CACHE).getInt("v"));
        assertEquals(2, server.hits("/api/feed"));
        assertEquals(2, req("feed").dai(Origin.WEB).getInt("v"));
        assertEquals(2, req("feed").dai(Origin.CACHE).getInt("v"));
        // The cache key includes the parameters, so adding page finds nothing.
        assertNull("other params, other entry", req("feed").put("page", "2").dai(Origin.CACHE));

        TestServer.Do<JSONObject> private_ = req("feed");
        private_.cacheable = false;
        assertEquals("uncacheable calls skip the cache", 2, private_.fai(Origin.CACHE_OR_WEB).getInt("v"));
        assertEquals(4, server.hits("/api/feed"));
    }

    @Test
    public void vaiDeliversTheCachedCopyThenTheWebOne() throws Exception {
        server.answer("/api/feed", "{\"v\":1}");
        req("feed").dai(Origin.WEB);
        server.answer("/api/feed", "{\"v\":2}");
        final List<String> got = new ArrayList<>();
        req("feed").vai(new NetUtils.RequestListener<JSONObject>() {
            @Override
            public void onComplete(JSONObject result) {
                got.add(origin + ":" + result.optInt("v"));
            }
        });
        // Callbacks are posted to the main looper, so await idles it until both have arrived.
        TestServer.await(() -> got.size() == 2);
        assertEquals("[CACHE:1, WEB:2]", got.toString());
    }

    @Test
    public void vaiReportsAFailedRequestToOnFail() throws Exception {
        // An HTML body cannot be parsed as JSON, so the expected order is onFail, then onComplete
        // with null.
        server.answer("/api/feed", "<html>Errore</html>");
        final List<String> got = new ArrayList<>();
        req("feed").vai(Origin.WEB_NO_CACHE, new NetUtils.RequestListener<JSONObject>() {
            @Override
            public void onFail(Exception e) {
                got.add("fail");
            }

            @Override
            public void onComplete(JSONObject result) {
                got.add("complete:" + result);
            }
        });
        TestServer.await(() -> got.contains("complete:null"));
        assertEquals("[fail, complete:null]", got.toString());
    }

    @Test
    public void repeatedArrayKeysAreNumberedAndQueryIsBuilt() {
        TestServer.Do<JSONObject> d = req("list?");
        d.put("a[]", "1").put("a[]", "2").put("a[]", "3").put("b", "x");
        // The first a[] keeps its name and later copies become a[1] and a[2]; the TreeSet sorts
        // the keys so the string is stable.
        assertEquals("[a[1], a[2], a[], b]", new TreeSet<>(d.getParams().keySet()).toString());
        assertEquals("3", d.get("a[2]"));
        // With no query parameters, the trailing ? is dropped.
        assertEquals("list", d.getActionWithParams());
        // Values are percent-encoded as UTF-8, with a space as + and & as %26; a null value gives
        // an empty k= after the existing x=1.
        assertEquals("list?q=%C3%A9+%26", d.putGet("q", "\u00e9 &").getActionWithParams());
        assertEquals("list?x=1&k=", req("list?x=1").putGet("k", null).getActionWithParams());
    }

    @Test
    public void emptyActionSendsNothing() throws Exception {
        assertNull(req("").dai());
        // Nothing reached the server, since last is still unset.
        assertNull(server.last);
    }
}
