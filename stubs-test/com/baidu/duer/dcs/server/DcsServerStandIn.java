/*
 * Stand-in for the remote dialog server: a real HTTP server on a loopback port. Each POST carries
 * a whole HTTP/1.1 request (as Http1Codec writes it); the answer's body is a whole raw HTTP/1.1
 * response: for an event with text (payload.query, else the X-Asr-Text header) a multipart/related
 * Speak directive plus an audio part holding the text's UTF-8 bytes, otherwise a 204.
 */
package com.baidu.duer.dcs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from start(), which builds and starts the server; callers take the address
 * from baseUrl(), may check requestCount() and lastHeaders after sending requests, and call stop()
 * to free the port and the handler threads.
 */
public class DcsServerStandIn {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CRLF = "\r\n";

    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicInteger requestCount = new AtomicInteger();
    /**
     * The outer headers of the last request (names looked up without regard to case).
     */
    public volatile Map<String, List<String>> lastHeaders;

    private DcsServerStandIn() throws IOException {
        // Port 0 lets the operating system pick a free loopback port, so port() has to be read
        // after creation; a backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each exchange on a thread of its own, so requests can be answered at
        // the same time; that is why requestCount is atomic and lastHeaders is volatile.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    // Closing in finally ends the exchange even when answer throws, so the client
                    // is not left waiting for a response.
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static DcsServerStandIn start() throws IOException {
        return new DcsServerStandIn();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int requestCount() {
        return requestCount.get();
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for running exchanges; shutdownNow then
        // interrupts any handler threads still in the pool.
        server.stop(0);
        executor.shutdownNow();
    }

    private void answer(HttpExchange exchange) throws IOException {
        // Counted before any parsing, so requests that get a 400 are counted too.
        requestCount.incrementAndGet();
        lastHeaders = exchange.getRequestHeaders();
        byte[] outer = readAll(exchange.getRequestBody());
        // The outer POST body is itself an HTTP request, and only that inner request's body is
        // parsed as JSON.
        String body = innerRequestBody(outer);
        String text = null;
        String dialogRequestId = "";
        if (body != null) {
            try {
                // getJSONObject throws when "event" is missing, which leads to the catch and a
                // 400. A missing header only leaves the id empty, and a missing payload only
                // leaves the text unset.
                JSONObject event = new JSONObject(body).getJSONObject("event");
                JSONObject header = event.optJSONObject("header");
                if (header != null) {
                    dialogRequestId = header.optString("dialogRequestId", "");
                }
                JSONObject payload = event.optJSONObject("payload");
                if (payload != null && payload.has("query")) {
                    text = payload.getString("query");
                }
            } catch (JSONException e) {
                // Setting body to null reuses the check below, so a body that is not JSON gets the
                // same 400 as one that is not an HTTP request.
                body = null;
            }
        }
        if (body == null) {
            byte[] message = "request body is not an HTTP/1.1 request with a JSON event".getBytes(UTF_8);
            // Unlike every other answer, this is a real outer 400 with plain text, not an inner
            // HTTP response wrapped in a 200.
            exchange.sendResponseHeaders(400, message.length);
            exchange.getResponseBody().write(message);
            return;
        }
        if (text == null) {
            String asrText = exchange.getRequestHeaders().getFirst("X-Asr-Text");
            if (asrText != null) {
                // The sender URL-encodes the header value; for example, "hello%20world" and
                // "hello+world" both decode to "hello world".
                text = URLDecoder.decode(asrText, "UTF-8");
            }
        }
        byte[] response;
        // An empty text, such as a payload of {"query": ""}, also gives the 204 rather than an
        // empty Speak.
        if (text == null || text.length() == 0) {
            response = ("HTTP/1.1 204 No Content" + CRLF + CRLF).getBytes(UTF_8);
        } else {
            response = speakResponse(text, dialogRequestId);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // The outer status is 200 whenever the event parsed. The real outcome, a 204 or a 200 with
        // parts, is inside the response bytes, and the client has to parse it from them.
        exchange.sendResponseHeaders(200, response.length);
        OutputStream out = exchange.getResponseBody();
        out.write(response);
        out.flush();
    }

    /**
     * The body of a whole HTTP/1.x request (request line, headers, Content-Length body), or null
     * when the bytes are not one.
     */
    private static String innerRequestBody(byte[] request) {
        // A one-element array lets line() move the read position forward for this caller.
        int[] pos = new int[]{0};
        String requestLine = line(request, pos);
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        // The request line must split into exactly three tokens on single spaces, as in "POST
        // /dcs/v1/events HTTP/1.1". A target containing a space, or a doubled space, fails.
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.") || parts[0].length() == 0) {
            return null;
        }
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        while (true) {
            String header = line(request, pos);
            // Bytes that end before the blank line closing the headers do not form a request.
            if (header == null) {
                return null;
            }
            if (header.length() == 0) {
                break;
            }
            int colon = header.indexOf(':');
            // colon <= 0 rejects both a line with no colon and a line that starts with ':'. A
            // repeated header name replaces the earlier value.
            if (colon <= 0) {
                return null;
            }
            headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
        // Without Content-Length, the body is every byte after the headers.
        int length = request.length - pos[0];
        String contentLength = headers.get("Content-Length");
        if (contentLength != null) {
            try {
                length = Integer.parseInt(contentLength);
            } catch (NumberFormatException e) {
                return null;
            }
            // A declared length longer than what remains is refused; for example, Content-Length
            // 50 with 30 bytes left returns null. A shorter length simply drops the trailing
            // bytes.
            if (length < 0 || length > request.length - pos[0]) {
                return null;
            }
        }
        return new String(request, pos[0], length, UTF_8);
    }

    /**
     * The line starting at pos[0] without its CR LF (pos[0] moves past it), or null when no line
     * end follows.
     */
    private static String line(byte[] bytes, int[] pos) {
        for (int i = pos[0]; i < bytes.length; i++) {
            if (bytes[i] == '\n') {
                // A bare LF also ends a line. The CR is dropped only when it sits directly before
                // the LF and inside this line.
                int end = i > pos[0] && bytes[i - 1] == '\r' ? i - 1 : i;
                String line = new String(bytes, pos[0], end - pos[0], UTF_8);
                pos[0] = i + 1;
                return line;
            }
        }
        // Bytes after the last LF are never returned, so a header line without a line end makes
        // the whole request invalid.
        return null;
    }

    /**
     * HTTP/1.1 200 multipart/related: the Speak directive, then its audio part (the text's bytes).
     */
    private static byte[] speakResponse(String text, String dialogRequestId) throws IOException {
        String boundary = "dcs-" + UUID.randomUUID().toString();
        // The same id appears as "cid:" plus the id in payload.url and inside the audio part's
        // Content-ID, which is how the directive points to its audio.
        String contentId = UUID.randomUUID().toString();
        String directive;
        try {
            JSONObject header = new JSONObject();
            header.put("namespace", "ai.dueros.device_interface.voice_output");
            header.put("name", "Speak");
            header.put("messageId", UUID.randomUUID().toString());
            header.put("dialogRequestId", dialogRequestId);
            JSONObject payload = new JSONObject();
            payload.put("format", "AUDIO_MPEG");
            payload.put("token", UUID.randomUUID().toString());
            payload.put("url", "cid:" + contentId);
            payload.put("text", text);
            // toString gives compact JSON without line breaks, so the metadata part stays on one
            // line before its CRLF.
            directive = new JSONObject().put("directive",
                    new JSONObject().put("header", header).put("payload", payload)).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + CRLF
                + "Content-Type: application/json; charset=utf-8" + CRLF
                + "Content-Disposition: form-data; name=\"metadata\"" + CRLF
                + CRLF
                + directive + CRLF
                + "--" + boundary + CRLF
                + "Content-Type: application/octet-stream" + CRLF
                + "Content-ID: <" + contentId + ">" + CRLF
                + CRLF).getBytes(UTF_8));
        // The text's raw UTF-8 bytes are used as the audio, even though the format says
        // AUDIO_MPEG; for example, "hi" gives a 2-byte part.
        body.write(text.getBytes(UTF_8));
        // Under multipart rules, the CRLF before the closing delimiter belongs to the boundary,
        // not to the audio bytes.
        body.write((CRLF + "--" + boundary + "--" + CRLF).getBytes(UTF_8));

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(("HTTP/1.1 200 OK" + CRLF
                + "Content-Type: multipart/related; boundary=" + boundary + CRLF
                + "Content-Length: " + body.size() + CRLF
                + CRLF).getBytes(UTF_8));
        body.writeTo(response);
        return response.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // read blocks until the request body ends, and HttpServer reports the end of stream at the
        // end of this request's body.
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
