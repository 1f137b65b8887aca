/*
 * Tests event posting end to end, against DcsServerStandIn or small HttpServer instances built by
 * serve. Events go in through ACLDcsClient.sendRequest, as a text-input event or its raw JSON
 * body, or straight through SpeechEventManager's concurrent stream posts and DcsPostEventThread's
 * serialized queue. The fields capture the global settings at construction, before setUp changes
 * them: token, server base, post headers, chunk length and ASR mode. tearDown writes each one back
 * and closes everything registered in closeAfter, so no static state leaks into the next test.
 * gate holds requests at a latch so that ordering, concurrency, release and cancellation can be
 * observed, and Rec records the "dcs.partial" events a caller receives.
 */
package com.baidu.duer.dcs.link.acl;

import static com.baidu.duer.dcs.link.acl.AppFakes.settle;
import static com.baidu.duer.dcs.link.acl.AppFakes.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.baidu.duer.dcs.server.DcsServerStandIn;
import com.baidu.duer.dcs.util.http.*;
import com.baidu.duer.dcs.util.util.*;
import com.baidu.speech.EventListener;
import com.baidu.speech.asr.*;
import com.baidu.speech.core.BDSHttpRequestMaker;
import com.sun.net.httpserver.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

/** Events posted through the event-post workers and the dcs core to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventRequestTest {
    /**
     * JUnit builds the instance before calling setUp, so these fields hold the global values as
     * they were before the test overwrote them.
     */
    private final String token = HttpConfig.getAccessToken();
    /**
     * The ACL event URL with its event path removed; tearDown passes this base back to
     * setServerAddress.
     */
    private final String address = HttpConfig.getACLEventUrl().replace("/dcs/v1/acl/events", "");
    private final Map<String, String> headers = BDSHttpRequestMaker.postEventHeaders;
    private final int dataLen = SpeechConstant.DCS_EVENT_DATA_LEN;
    private final int asrMode = DcsGlobalConfig.asrMode;
    /**
     * Servers and gate latches opened during a test, closed in insertion order by tearDown.
     */
    private final List<Closeable> closeAfter = new ArrayList<>();
    private final AppFakes.Dispatcher dispatcher = new AppFakes.Dispatcher();
    private final AppFakes.Listener listener = new AppFakes.Listener();
    private DcsServerStandIn server;
    private ACLDcsClient client;

    @Before
    public void setUp() throws Exception {
        // The server starts first because its baseUrl is what HttpConfig is pointed at next.
        server = DcsServerStandIn.start();
        SystemServiceManager.setAppContext(RuntimeEnvironment.getApplication());
        HttpConfig.setServerAddress(server.baseUrl());
        HttpConfig.setAccessToken("test-token");
        client = new ACLDcsClient(dispatcher, new AppFakes.Provider(), new AppFakes.Decoder());
    }

    @After
    public void tearDown() throws IOException {
        // Some tests release the client themselves, so the check avoids a second release.
        if (!client.isReleased()) {
            client.release();
        }
        // The queue worker's static state is reset and streaming mode cleared, so the next test's
        // serialized posts start from a fresh, non-streaming state.
        DcsPostEventThread.reset();
        DcsPostEventThread.isStream = false;
        SpeechEventManager.destoryEventPost();
        SpeechConstant.DCS_EVENT_DATA_LEN = dataLen;
        DcsGlobalConfig.asrMode = asrMode;
        SpeechEventManager.setPostEventHeader(headers);
        SpeechEventManager.setHttpReadTimeout(30);
        HttpConfig.setAccessToken(token);
        HttpConfig.setServerAddress(address);
        // A gate registers its latch release before serve registers its server's stop, so a
        // handler still held is let go before its server stops.
        for (Closeable c : closeAfter) {
            c.close();
        }
        server.stop();
    }

    @Test
    public void textInputEventDispatchesTheSpeakAndSucceeds() {
        // A text event gets an empty request id back, unlike a voice request.
        assertEquals("", client.sendRequest(AppFakes.textInput("weather today"), null, null, listener));
        // Success and the Speak audio arrive separately, so the wait covers both before asserting.
        waitFor("the speak and success", () -> listener.done() && !dispatcher.audio.isEmpty());
        assertEquals("[200]", codes(listener));
        assertTrue(dispatcher.directives.toString(), dispatcher.has("\"Speak\"", "weather today"));
        // The recognised query comes back as the Speak directive's audio bytes.
        assertEquals("weather today", new String(dispatcher.audio.get(0).bytes, UTF_8));
    }

    @Test
    public void textInputFailsWithoutTokenOrServerOrAnHttpAnswer() throws IOException {
        // With no token the failure is reported before sendRequest returns, since codes is checked
        // without waiting.
        HttpConfig.setAccessToken(null);
        client.sendRequest(AppFakes.textInput("hi"), null, null, listener);
        assertEquals("[50000/50001]", codes(listener));
        HttpConfig.setAccessToken("test-token");
        // Binding and then closing a socket on port 0 yields a local port with nothing listening,
        // so the next connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            HttpConfig.setServerAddress("http://127.0.0.1:" + closed.getLocalPort());
        }
        AppFakes.Listener down = new AppFakes.Listener();
        client.sendRequest(AppFakes.textInput("hi"), null, null, down);
        // The outer 200 answer's body is what gets parsed as the event's HTTP response, so a body
        // without a status line fails in the codec.
        HttpConfig.setServerAddress(serve(ex -> answer(ex, 200, "no status line".getBytes(UTF_8))));
        AppFakes.Listener notHttp = new AppFakes.Listener();
        client.sendRequest(AppFakes.textInput("hi"), null, null, notHttp);
        waitFor("the failures", () -> down.done() && notHttp.done());
        // Waiting a little longer lets any late, duplicate callback land, so the one-entry lists
        // below prove each listener heard exactly one outcome.
        settle(200);
        assertEquals("[50000/2100]", codes(down)); // connection refused: the core's network error
        assertEquals("[10000/10004]", codes(notHttp)); // Http1Codec's MalformedStreamException
        // The first listener still holds only its earlier immediate failure.
        assertEquals("[50000/50001]", codes(listener));

        // A server error status fails both the event and the raw JSON event.
        HttpConfig.setServerAddress(serve(ex -> answer(ex, 200,
                "HTTP/1.1 500 Internal Server Error\r\nContent-Length: 0\r\n\r\n".getBytes(UTF_8))));
        // Both servers here wrap a full HTTP 500 response inside an outer 200, which the client
        // reports as 50000/500.
        AppFakes.Listener serverError = new AppFakes.Listener();
        AppFakes.Listener rawServerError = new AppFakes.Listener();
        client.sendRequest(AppFakes.textInput("hi"), null, null, serverError);
        client.sendRequest(AppFakes.textInput("hi").toJsonBody(), rawServerError);
        waitFor("the server errors", () -> serverError.done() && rawServerError.done());
        settle(200);
        assertEquals("[50000/500]", codes(serverError));
        assertEquals("[50000/500]", codes(rawServerError));
        // None of the requests in this test reached DcsServerStandIn.
        assertEquals(0, server.requestCount());
    }

    @Test
    public void rawJsonEventDispatchesAndSucceedsAndNeedsATokenInEveryMode() {
        // The raw overload takes the JSON body and a listener, with no attachment.
        client.sendRequest(AppFakes.textInput("raw query").toJsonBody(), listener);
        waitFor("the speak", () -> !dispatcher.audio.isEmpty());
        waitFor("success", listener::done);
        assertEquals("[200]", codes(listener));
        assertTrue(dispatcher.directives.toString(), dispatcher.has("\"Speak\"", "raw query"));

        // ASR mode 0 shows the token check also applies in this mode.
        DcsGlobalConfig.asrMode = 0;
        HttpConfig.setAccessToken(null);
        AppFakes.Listener noToken = new AppFakes.Listener();
        client.sendRequest(AppFakes.textInput("again").toJsonBody(), noToken);
        // As with a text event, the missing token fails synchronously.
        assertEquals("[50000/50001]", codes(noToken));
        settle(200);
        // Only the first raw request reached the server; the tokenless one never left the client.
        assertEquals(1, server.requestCount());
    }

    @Test
    public void releaseDropsTheAnswerThatArrivesAfterIt() throws Exception {
        CountDownLatch open = new CountDownLatch(1);
        AtomicInteger held = new AtomicInteger();
        // The gate's counter reads 1 once the request is held and 2 once its answer has been sent
        // back.
        HttpConfig.setServerAddress(gate(open, held));
        client.sendRequest(AppFakes.textInput("too late"), null, null, listener);
        waitFor("the request held at the gate", () -> held.get() == 1);
        // Release happens while the request is held, so the answer can only arrive after it.
        client.release();
        open.countDown();
        waitFor("the answer sent back", () -> held.get() == 2);
        settle(300);
        // The late answer dispatches nothing and the listener hears neither success nor failure.
        assertTrue(dispatcher.directives.isEmpty() && dispatcher.audio.isEmpty() && !listener.done());
    }

    @Test
    public void streamPostsGoConcurrentlyWithTheirHeadersAndCancelAndRebuild() throws Exception {
        // Set before the workers are built, and checked again after they are destroyed and
        // rebuilt.
        SpeechEventManager.setPostEventHeader(Map.of("X-Test", "t4"));
        CountDownLatch open = new CountDownLatch(1);
        String[] queries = {"alpha", "bravo", "charlie"};
        // holdThree returns only once all three posts are held at the gate at the same time, which
        // proves they run concurrently.
        Rec[] recs = holdThree(open, queries);
        open.countDown();
        waitFor("three answers", () -> recs[0].end > 0 && recs[1].end > 0 && recs[2].end > 0);
        for (int i = 0; i < 3; i++) {
            assertTrue(recs[i].text(), recs[i].text().contains("\"text\":\"" + queries[i] + "\""));
            // Each post receives only its own answer: for i = 2, "charlie"'s answer must not
            // contain "alpha".
            assertFalse(recs[i].text().contains(queries[(i + 1) % 3]));
        }

        // After destoryEventPost the next post rebuilds the machinery, and the server still sees
        // the X-Test header.
        SpeechEventManager.destoryEventPost();
        postAndWait(server.baseUrl(), request("rebuilt"), "isEnd");
        assertEquals("t4", server.lastHeaders.get("X-Test").get(0));

        CountDownLatch open2 = new CountDownLatch(1);
        Rec[] cancelled = holdThree(open2, queries);
        SpeechEventManager.cancelEventPost();
        open2.countDown();
        // Seven requests reach the server: three gated, one rebuilt, then the three cancelled
        // ones, which the gate still forwards once opened.
        waitFor("the server's answers", () -> server.requestCount() == 7);
        Rec next = new Rec();
        // A post made after cancelEventPost is still answered normally.
        post(server.baseUrl(), request("next"), next);
        waitFor("the answer to a post after cancelEventPost", () -> next.end > 0);
        for (Rec rec : cancelled) { // each cancelled post hears its end and no answer
            assertTrue(rec.last.optBoolean("isEnd") && rec.bytes.size() == 0);
        }
    }

    @Test
    public void theCoresErrorsReachTheListenerWithDomainAndCodeAndTheReadTimeoutApplies() throws Exception {
        // Bytes that are not an HTTP request draw a 400 from the server, reported as errorDomain 4
        // and errorCode 400.
        JSONObject error = postAndWait(server.baseUrl(), "not an HTTP request".getBytes(UTF_8), "HTTP status 400");
        assertEquals("4/400", error.getInt("errorDomain") + "/" + error.getInt("errorCode"));

        SpeechEventManager.setHttpReadTimeout(1);
        // The handler never answers, so the read times out and is reported as domain 2, code 2100.
        error = postAndWait(serve(ex -> { }), request("slow"), "Read timed out");
        assertEquals("2/2100", error.getInt("errorDomain") + "/" + error.getInt("errorCode"));
    }

    @Test
    public void serializedPostsGoOneAtATimeEachToItsListenerAndResetStops() throws Exception {
        // The first post creates the event manager on which the shared listener is registered
        // next.
        postAndWait(server.baseUrl(), request("warm up"), "isEnd"); // builds the workers
        // Registers the worker's shared listener so that answers are routed to each queued event's
        // own listener.
        SpeechEventManager.getEventManager().registerListener(DcsPostEventThread.mDcsEventsListener);
        Rec first = new Rec();
        Rec second = new Rec();
        queue("first", request("first one"), first);
        queue("second", request("second one"), second);
        // The worker is obtained only after both events are queued.
        DcsPostEventThread.getInstance();
        waitFor("both answers", () -> first.end > 0 && second.end > 0);
        // The second post started only after the first answer had ended, so the posts did not
        // overlap.
        assertTrue(first.end < second.start);
        assertTrue(first.text().contains("first one") && second.text().contains("second one"));

        byte[] streamed = request("streamed");
        // For a 300-byte request this is 151, so the stream is sent as a 151-byte chunk and then a
        // 149-byte chunk.
        SpeechConstant.DCS_EVENT_DATA_LEN = streamed.length / 2 + 1; // two chunks, the last shorter
        Rec stream = new Rec();
        // Under the queue's lock, the stream flag, the input stream keyed by "streamed" and the
        // event with null data become visible to the worker together.
        synchronized (DcsPostEventThread.mDCSEvents) {
            DcsPostEventThread.isStream = true;
            DcsPostEventThread.mDcsInputStream.put("streamed", new ByteArrayInputStream(streamed));
            queue("streamed", null, stream);
        }
        waitFor("the streamed answer", () -> stream.end > 0);
        assertTrue(stream.text().contains("\"text\":\"streamed\""));

        // After reset, a newly queued event is never posted: the server count stays at 4 (warm up,
        // first, second, streamed).
        DcsPostEventThread.reset();
        settle(300);
        Rec late = new Rec();
        queue("late", request("late"), late);
        settle(500);
        assertNull(late.last);
        assertEquals(4, server.requestCount());

        // An answer for the second of three queued events: the first fails, the third stays queued.
        Rec mid = new Rec();
        Rec tail = new Rec();
        queue("mid", null, mid);
        queue("tail", null, tail);
        // An end for "mid" arrives with "late", "mid" and "tail" queued: "late", ahead of it,
        // fails with -1000; "mid" ends; "tail" is left as the one queued event.
        DcsPostEventThread.mDcsEventsListener.onEvent("dcs.partial",
                "{\"errorCode\":0,\"isEnd\":true,\"dcsMessageid\":\"mid\"}", null, 0, 0);
        assertEquals(-1000, late.last.getInt("errorCode"));
        assertTrue(mid.end > 0);
        assertNull(tail.last);
        assertEquals(1, DcsPostEventThread.mDCSEvents.size());
    }

    /**
     * Successes come first, then failures as error/subError, for example "[200]" or
     * "[50000/50001]".
     */
    private static String codes(AppFakes.Listener l) {
        List<Object> all = new ArrayList<>(l.succeeded);
        l.failed.forEach(e -> all.add(e.error + "/" + e.subError));
        return all.toString();
    }

    /**
     * Builds the complete HTTP/1 request bytes for a text-input event, which post sends as the
     * stream body.
     */
    private static byte[] request(String query) throws IOException {
        return new Http1Codec().createRequestStream("post", "https", "/dcs/v1/events",
                AppFakes.textInput(query).toJsonBody()).readAllBytes();
    }

    private static void post(String url, byte[] data, EventListener listener) {
        // The URL points at the ACL event path of the given base.
        HashMap<String, Object> params = new HashMap<>(Map.of("decoder-server.url", url + "/dcs/v1/acl/events"));
        SpeechEventManager.startEventStreamPostConcurrent(RuntimeEnvironment.getApplication(), params,
                new ByteArrayInputStream(data), listener);
    }

    /** Posts and returns the last "dcs.partial" params, which must contain the expected text. */
    private static JSONObject postAndWait(String url, byte[] data, String expected) {
        // rec.end is set once an event carries isEnd or a non-zero errorCode, so the wait covers
        // both success and error.
        Rec rec = new Rec();
        post(url, data, rec);
        waitFor(expected, () -> rec.end > 0);
        assertTrue(rec.last.toString(), rec.last.toString().contains(expected));
        return rec.last;
    }

    /** Three posts, all held at a gate at once until open. */
    private Rec[] holdThree(CountDownLatch open, String[] queries) throws IOException {
        // Each call uses a fresh counter and a fresh gate server, so the wait below counts only
        // these three posts.
        AtomicInteger held = new AtomicInteger();
        String gated = gate(open, held);
        Rec[] recs = {new Rec(), new Rec(), new Rec()};
        for (int i = 0; i < 3; i++) {
            post(gated, request(queries[i]), recs[i]);
        }
        waitFor("three posts in flight at once", () -> held.get() == 3);
        return recs;
    }

    /**
     * The event's id and its "messageId" param are the same, which is what an answer's
     * dcsMessageid is matched against.
     */
    private void queue(String id, byte[] data, EventListener listener) {
        HashMap<String, Object> params = new HashMap<>(Map.of("messageId", id));
        params.put("decoder-server.url", server.baseUrl() + "/dcs/v1/acl/events");
        DcsPostEventThread.DCSEvents event = new DcsPostEventThread.DCSEvents();
        event.setParam(id, params, data, listener);
        // Adds under the lock that guards the queue.
        synchronized (DcsPostEventThread.mDCSEvents) {
            DcsPostEventThread.mDCSEvents.add(event);
        }
    }

    private String serve(HttpHandler handler) throws IOException {
        // Loopback on an ephemeral port.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so three handlers can block at a gate
        // together.
        s.setExecutor(Executors.newCachedThreadPool());
        s.createContext("/", handler);
        s.start();
        closeAfter.add(() -> s.stop(0));
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    /** Holds each request until open, then forwards it to the stand-in and sends its answer back. */
    private String gate(CountDownLatch open, AtomicInteger held) throws IOException {
        // Counting the latch down in tearDown frees any handler still waiting.
        closeAfter.add(open::countDown);
        return serve(ex -> {
            // The body is read before the count rises, so a raised count means the request has
            // fully arrived.
            byte[] body = ex.getRequestBody().readAllBytes();
            held.incrementAndGet();
            try {
                open.await();
            } catch (InterruptedException e) {
                // An interrupted handler returns without answering.
                return;
            }
            // setDoOutput makes this a POST, which forwards the held body to DcsServerStandIn; its
            // status and body are then relayed back.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl()).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body);
            answer(ex, c.getResponseCode(), c.getInputStream().readAllBytes());
            // The second increment marks that the answer has been sent.
            held.incrementAndGet();
        });
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        // Drains any unread request body before responding.
        ex.getRequestBody().readAllBytes();
        // With HttpServer, a length of 0 selects chunked encoding, so an empty body is sent as an
        // empty chunked body.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** A caller's "dcs.partial" listener: the answer's bytes, the last params, when it began and ended. */
    static class Rec implements EventListener {
        /**
         * Written on the callback thread and polled by waitFor on the test thread, hence volatile.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        volatile JSONObject last;
        volatile long start;
        volatile long end;

        @Override
        public synchronized void onEvent(String event, String params, byte[] data, int offset, int length) {
            try {
                // Params that are not JSON throw an AssertionError on the callback thread.
                last = new JSONObject(params);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (data != null) {
                bytes.write(data, offset, length);
            }
            // Set only by the first event.
            start = start == 0 ? System.nanoTime() : start;
            // end is non-zero when isEnd is true or errorCode is anything but 0, and a missing
            // errorCode reads as -1 and so also counts; otherwise end is reset to 0, so only the
            // latest event decides.
            end = last.optBoolean("isEnd") || last.optInt("errorCode", -1) != 0 ? System.nanoTime() : 0;
        }

        synchronized String text() {
            // Synchronized with onEvent, so the bytes are never read mid-write.
            return bytes.toString(UTF_8);
        }
    }
}
