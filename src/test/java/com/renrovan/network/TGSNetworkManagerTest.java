/*
 * Runs TGSNetworkManager against a local HttpServer whose handlers record the method, URI, header
 * and body they receive and answer with fixed replies. Each request passes its options as JSON
 * text, and the manager answers once, asynchronously, with a JSON string that request waits for on
 * a queue. The tests compare that answer with what the server saw, covering GET query building,
 * POST bodies and progress, and failures from a 404, a refused port and a timeout.
 */
package com.renrovan.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class TGSNetworkManagerTest {
    /**
     * Handlers run on these threads, so a stalled handler does not block the others.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    /**
     * Request bodies and the manager's answers cross threads through these queues.
     */
    private final BlockingQueue<byte[]> bodies = new ArrayBlockingQueue<>(4);
    private final BlockingQueue<String> responses = new ArrayBlockingQueue<>(4);
    private final TGSNetworkManager manager = new TGSNetworkManager();
    private HttpServer server;
    private String base;
    /**
     * Volatile because server threads write these fields and the test thread reads them.
     */
    private volatile String seenHeader;
    private volatile String seenMethod;
    private volatile String seenUri;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/echo", exchange -> {
            seenMethod = exchange.getRequestMethod();
            seenUri = exchange.getRequestURI().toString();
            seenHeader = exchange.getRequestHeaders().getFirst("X-A");
            bodies.add(exchange.getRequestBody().readAllBytes());
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-B", "2");
            // The declared length matches the five-byte body that the download progress check
            // expects.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/stall", exchange -> {
            try {
                // Sleeps far past the 300 ms timeout set in the failure test.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // the server is stopping
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts a handler still sleeping in /stall.
        serverThreads.shutdownNow();
    }

    private JSONObject request(String options, OnHttpProgressChange upload,
                               OnHttpProgressChange download) throws Exception {
        // The manager must accept the options; its answer comes later, so this waits up to 10
        // seconds for it.
        assertTrue(manager.tgsRequestTextHttp(options, responses::add, upload, download));
        String json = responses.poll(10, TimeUnit.SECONDS);
        return new JSONObject(json);
    }

    private JSONObject request(String options) throws Exception {
        return request(options, null, null);
    }

    @Test
    public void getSendsHeadersAndReportsResponse() throws Exception {
        JSONObject result = request("{\"url\":\"" + base + "/echo\",\"method\":\"GET\","
                + "\"headers\":{\"X-A\":\"1\"},\"paramsDict\":{\"page\":\"2\"}}");

        assertTrue(result.getBoolean("success"));
        assertEquals(200, result.getInt("httpCode"));
        // The response body comes back as Base64 in data.
        assertEquals("hello", new String(Base64.decode(result.getString("data"), 0), StandardCharsets.UTF_8));
        JSONObject headers = result.getJSONObject("responseHeaders");
        String seen = null;
        // Header names may come back in another case, so X-B is found by ignoring case.
        for (java.util.Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equalsIgnoreCase("X-B")) {
                seen = headers.getString(key);
            }
        }
        assertEquals("2", seen);
        assertEquals("GET", seenMethod);
        // GET sends paramsDict in the query and sends no body.
        assertEquals("/echo?page=2", seenUri);
        assertEquals(0, bodies.take().length);
        assertEquals("1", seenHeader);

        // A GET's fields join a query the URL already has.
        request("{\"url\":\"" + base + "/echo?sort=new\",\"method\":\"GET\","
                + "\"paramsDict\":{\"page\":\"2\",\"q\":\"a b\"}}");
        assertEquals("GET", seenMethod);
        // The space in q is form-encoded as a plus.
        assertEquals("/echo?sort=new&page=2&q=a+b", seenUri);
    }

    @Test
    public void postSendsDictFieldsOrRawBytes() throws Exception {
        AtomicLong uploaded = new AtomicLong();
        AtomicLong downloaded = new AtomicLong();
        // The dict wins over the bytes when both are given.
        JSONObject result = request("{\"url\":\"" + base + "/echo\",\"method\":\"POST\","
                + "\"paramsDict\":{\"a\":\"1\",\"b\":\"x y\"},\"paramsBytesBase64\":\"AAE=\"}",
                (current, total) -> uploaded.set(current == total ? total : -1),
                (current, total) -> downloaded.set(current == total ? total : -1));

        assertTrue(result.getBoolean("success"));
        assertEquals("POST", seenMethod);
        assertEquals("a=1&b=x+y", new String(bodies.take(), StandardCharsets.UTF_8));
        // 9 is the length of a=1&b=x+y, and 5 is the length of hello.
        assertEquals(9, uploaded.get());
        assertEquals(5, downloaded.get());

        byte[] raw = {0, 1, (byte) 0xfe, (byte) 0xff};
        request("{\"url\":\"" + base + "/echo\",\"method\":\"POST\",\"paramsBytesBase64\":\""
                + Base64.encodeToString(raw, Base64.NO_WRAP) + "\"}");
        // Bytes outside ASCII, including 0xfe and 0xff, arrive unchanged.
        assertArrayEquals(raw, bodies.take());
    }

    @Test
    public void failedRequestsReportFailure() throws Exception {
        JSONObject missing = request("{\"url\":\"" + base + "/missing\"}");
        assertFalse(missing.getBoolean("success"));
        assertEquals(404, missing.getInt("httpCode"));

        int closedPort;
        // Binding a free port and then closing it leaves a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        JSONObject refused = request("{\"url\":\"http://127.0.0.1:" + closedPort + "/\"}");
        assertFalse(refused.getBoolean("success"));
        // With no HTTP answer the code is 0, and the message describes the failure.
        assertEquals(0, refused.getInt("httpCode"));
        assertFalse(refused.getString("message").isEmpty());

        manager.setCustomTimeout(300);
        JSONObject stalled = request("{\"url\":\"" + base + "/stall\"}");
        assertFalse(stalled.getBoolean("success"));
        assertTrue(stalled.getString("message"), stalled.getString("message").contains("timed out"));
    }

    @Test
    public void badOptionsAreRejected() throws Exception {
        // An empty URL is rejected at once: false is returned and the answer is already queued, so
        // poll needs no wait.
        assertFalse(manager.tgsRequestTextHttp("{\"url\":\"\"}", responses::add, null, null));
        JSONObject empty = new JSONObject(responses.poll());
        assertFalse(empty.getBoolean("success"));
        assertEquals(0, empty.getInt("httpCode"));
        assertEquals("Url is empty", empty.getString("message"));

        // Options that are not JSON return false and give no answer at all.
        assertFalse(manager.tgsRequestTextHttp("not json", responses::add, null, null));
        assertNull(responses.poll());
    }
}
