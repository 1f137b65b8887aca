/*
 * Feeds hand-built byte strings through Http1Codec.parseResponse,
 * MultipartParser.parseUpLinkResponse and SafeBuffer, and checks how each handles malformed or
 * edge-case input. The parser's listener appends one label per callback to seen, so tests can
 * assert the exact order of callbacks and whether parsing continued after a failure.
 */
package com.baidu.duer.dcs.link.acl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.baidu.duer.dcs.parser.MultipartParser;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.http.Http1Codec;
import com.baidu.duer.dcs.util.http.HttpResponse;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.util.SafeBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Error paths of what an event's answer passes through: Http1Codec, MultipartParser, SafeBuffer.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseStreamRulesTest {
    /**
     * Labels appended in callback order: a directive's name, "audio", "close", "failed" or "audio
     * failed".
     */
    private final List<String> seen = new ArrayList<>();
    private final MultipartParser parser = new MultipartParser(null, false, new MultipartParser.IMultipartParserListener() {
        public void onResponseBody(DcsResponseBody body) {
            seen.add(body.getDirective().header.getName());
        }

        public void onAudioData(AudioData audioData) {
            seen.add("audio");
        }

        public void onAttachment(String contentId, String header) {
        }

        public void onClose() {
            seen.add("close");
        }

        public void onParseFailed(String message) {
            seen.add("failed");
        }

        public void onAudioException(String message) {
            seen.add("audio failed");
        }
    });

    /**
     * Uses a fresh codec for each call.
     */
    private static HttpResponse response(String raw) throws IOException {
        return new Http1Codec().parseResponse(new ByteArrayInputStream(raw.getBytes(UTF_8)));
    }

    @Test
    public void codecRefusesAStreamThatIsNotAnHttpResponse() {
        // Cases: an empty stream, no status line, a status line without a code, a header line
        // without a colon, and headers never ended by a blank line.
        for (String raw : new String[]{"", "no status line", "HTTP/1.1 OK\r\n\r\n", "HTTP/1.1 200 OK\r\nbad\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 3\r\n"}) {
            assertThrows(raw, Http1Codec.MalformedStreamException.class, () -> response(raw));
        }
    }

    @Test
    public void parserReportsABadJsonPartAndGoesOnAndParsesNoBodyOfA204() throws IOException {
        String part = "--b\r\nContent-Type: application/json\r\n\r\n";
        // Two JSON parts under boundary b, the first of them broken: the parser reports the
        // failure, goes on to parse "Next", then closes, and keeps the failure in
        // isAsrParseSuccess.
        parser.parseUpLinkResponse(response("HTTP/1.1 200 OK\r\nContent-Type: multipart/related; boundary=b\r\n\r\n"
                + part + "{not json\r\n" + part
                + "{\"directive\":{\"header\":{\"namespace\":\"n\",\"name\":\"Next\"}}}\r\n--b--\r\n"), true);
        assertEquals(List.of("failed", "Next", "close"), seen);
        assertFalse(parser.isAsrParseSuccess());

        seen.clear();
        // A 204 has no body to parse, so only the close callback fires and the parse counts as a
        // success.
        parser.parseUpLinkResponse(response("HTTP/1.1 204 No Content\r\n\r\n"), true);
        assertEquals(List.of("close"), seen);
        assertTrue(parser.isAsrParseSuccess());
    }

    @Test
    public void bufferEndsAfterTheWriterClosesAndFailsTheWriterAfterTheReaderCloses() throws Exception {
        // Three bytes fit in a capacity of 4; after the writer closes, the reader gets them all
        // and then -1.
        SafeBuffer buffer = new SafeBuffer(4);
        buffer.outputStream().write("abc".getBytes(UTF_8));
        buffer.closeOutputStream();
        assertEquals("abc", new String(buffer.inputStream().readAllBytes(), UTF_8));
        assertEquals(-1, buffer.inputStream().read());

        // Eight bytes cannot fit in a capacity of 2, so the writer blocks; the reader takes one
        // zero byte and closes its side, which makes the blocked write fail with an IOException,
        // wrapped by the FutureTask and bounded by a 15-second wait.
        SafeBuffer full = new SafeBuffer(2);
        FutureTask<Void> writer = new FutureTask<>(() -> {
            full.outputStream().write(new byte[8]);
            return null;
        });
        new Thread(writer).start();
        assertEquals(0, full.inputStream().read());
        full.closeInputStream();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> writer.get(15, TimeUnit.SECONDS));
        assertTrue(failure.getCause() instanceof IOException);
    }
}
