package com.baidu.duer.dcs.parser;

import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.http.Http1Codec;
import com.baidu.duer.dcs.util.http.HttpResponse;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Header;
import com.baidu.duer.dcs.util.message.Payload;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the multipart/related body of an up-link response part by part as it streams in: JSON
 * parts become directives, parts with a Content-ID become audio data.
 */
public class MultipartParser {
    private static final String TAG = "MultipartParser";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final IDecoder decoder;
    private final boolean needStatistics;
    private final IMultipartParserListener listener;
    private IDirectiveInterceptor directiveInterceptor;
    private volatile boolean asrParseSuccess;

    public MultipartParser(IDecoder decoder, boolean needStatistics, IMultipartParserListener listener) {
        this.decoder = decoder;
        this.needStatistics = needStatistics;
        this.listener = listener;
    }

    /**
     * A directive the interceptor takes (returns true for) is not passed to the listener.
     */
    public void setDirectiveInterceptor(IDirectiveInterceptor directiveInterceptor) {
        this.directiveInterceptor = directiveInterceptor;
    }

    /**
     * True when an ASR response was parsed through to its end without a parse failure.
     */
    public boolean isAsrParseSuccess() {
        return asrParseSuccess;
    }

    public void parseUpLinkResponse(HttpResponse response, boolean isAsr) throws IOException {
        asrParseSuccess = false;
        int code = response.statusLine.code;
        if (code != HttpURLConnection.HTTP_OK) {
            // A 204 and any other status carry no body to parse.
            LogUtil.dc(TAG, "response status " + code + ", no body parsed");
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                asrParseSuccess = isAsr;
            }
            listener.onClose();
            return;
        }
        String boundary = boundary(response.header("Content-Type"));
        if (boundary == null) {
            listener.onParseFailed("not a multipart response: " + response.header("Content-Type"));
            listener.onClose();
            return;
        }
        boolean failed = false;
        PartReader reader = new PartReader(response.body, boundary);
        boolean hasPart = reader.nextPart();
        while (hasPart) {
            Map<String, String> headers = reader.readHeaders();
            String contentId = headers.get("Content-ID");
            if (contentId != null) {
                contentId = contentId.trim();
                if (contentId.startsWith("<") && contentId.endsWith(">")) {
                    contentId = contentId.substring(1, contentId.length() - 1);
                }
                byte[] bytes;
                try {
                    bytes = reader.readPart();
                } catch (IOException e) {
                    LogUtil.dcf(TAG, "audio part " + contentId + " failed", e);
                    listener.onAudioException(e.getMessage());
                    return;
                }
                listener.onAudioData(new AudioData(contentId, bytes));
            } else {
                String text = new String(reader.readPart(), UTF_8);
                try {
                    Directive directive = parseDirective(text);
                    if (directiveInterceptor == null || !directiveInterceptor.onInterceptDirective(directive)) {
                        DcsResponseBody responseBody = new DcsResponseBody();
                        responseBody.setDirective(directive);
                        listener.onResponseBody(responseBody);
                    }
                } catch (JSONException e) {
                    failed = true;
                    LogUtil.wc(TAG, "part parse failed: " + e.getMessage());
                    listener.onParseFailed("part parse failed: " + e.getMessage() + ", content: " + text);
                }
            }
            hasPart = reader.nextPart();
        }
        asrParseSuccess = isAsr && !failed;
        listener.onClose();
    }

    /**
     * {"directive":{"header":{...},"payload":{...}}}; the header carries a dialog request id when
     * the JSON has one.
     */
    private Directive parseDirective(String text) throws JSONException {
        JSONObject directiveJson = new JSONObject(text).getJSONObject("directive");
        JSONObject headerJson = directiveJson.getJSONObject("header");
        String namespace = headerJson.getString("namespace");
        String name = headerJson.getString("name");
        String messageId = headerJson.optString("messageId", "");
        Header header;
        if (headerJson.has("dialogRequestId")) {
            header = new DialogRequestIdHeader(namespace, name, messageId, headerJson.getString("dialogRequestId"));
        } else {
            header = new Header(namespace, name, messageId);
        }
        JSONObject payloadJson = directiveJson.optJSONObject("payload");
        Directive directive = new Directive();
        directive.header = header;
        directive.payload = new Payload(payloadJson == null ? new JSONObject() : payloadJson);
        directive.fillJsonObjectDirective();
        return directive;
    }

    /**
     * The boundary parameter of a multipart Content-Type, quotes removed; null when there is none.
     */
    private static String boundary(String contentType) {
        if (contentType == null || !contentType.trim().toLowerCase(Locale.US).startsWith("multipart/")) {
            return null;
        }
        String[] params = contentType.split(";");
        for (int i = 1; i < params.length; i++) {
            String param = params[i].trim();
            int eq = param.indexOf('=');
            if (eq > 0 && "boundary".equalsIgnoreCase(param.substring(0, eq).trim())) {
                String value = param.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value.length() == 0 ? null : value;
            }
        }
        return null;
    }

    /**
     * Splits a stream at "CRLF--boundary" without holding more than one read buffer. A CRLF is
     * put in front of the stream so that a boundary on its first line is found the same way.
     */
    private static class PartReader {
        private final InputStream in;
        private final byte[] delimiter;
        private final byte[] buffer;
        private int head;
        private int tail;
        private boolean eof;

        PartReader(InputStream in, String boundary) {
            this.in = in;
            this.delimiter = ("\r\n--" + boundary).getBytes(UTF_8);
            this.buffer = new byte[Math.max(8192, delimiter.length * 2)];
            buffer[0] = '\r';
            buffer[1] = '\n';
            tail = 2;
        }

        /**
         * Drops the rest of the current part, or what comes before the first boundary; false when
         * no part follows.
         */
        boolean nextPart() throws IOException {
            while (readBody(null, 0, buffer.length) != -1) {
                // discarded
            }
            return afterDelimiter();
        }

        /**
         * The header lines of a part up to the blank line, names looked up without regard to case.
         */
        Map<String, String> readHeaders() throws IOException {
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            while (true) {
                String line = readLine();
                if (line.length() == 0) {
                    return headers;
                }
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        }

        /**
         * All the bytes of the current part's body.
         */
        byte[] readPart() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = readBody(chunk, 0, chunk.length)) != -1) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }

        /**
         * Up to len bytes of the current part (b null: just skipped), or -1 once the delimiter is
         * next in the buffer.
         */
        private int readBody(byte[] b, int off, int len) throws IOException {
            while (true) {
                int match = indexOfDelimiter();
                int safe;
                if (match == head) {
                    return -1;
                } else if (match > head) {
                    safe = match - head;
                } else {
                    // The last delimiter.length - 1 bytes may be the start of a delimiter.
                    safe = tail - head - (delimiter.length - 1);
                    if (safe <= 0) {
                        if (!fill()) {
                            throw new IOException("stream ended inside a multipart part");
                        }
                        continue;
                    }
                }
                int n = Math.min(safe, len);
                if (b != null) {
                    System.arraycopy(buffer, head, b, off, n);
                }
                head += n;
                return n;
            }
        }

        /**
         * Consumes the delimiter at the head; true when a part follows it, false after the
         * closing "--".
         */
        private boolean afterDelimiter() throws IOException {
            head += delimiter.length;
            while (tail - head < 2) {
                if (!fill()) {
                    if (tail - head == 0) {
                        // The closing "--" is missing; the stream simply ended.
                        return false;
                    }
                    break;
                }
            }
            if (tail - head >= 2 && buffer[head] == '-' && buffer[head + 1] == '-') {
                head += 2;
                return false;
            }
            // The rest of the boundary line (transport padding) up to its line end.
            readLine();
            return true;
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            while (true) {
                if (head == tail && !fill()) {
                    throw new IOException("stream ended inside multipart headers");
                }
                byte b = buffer[head++];
                if (b == '\n') {
                    return Http1Codec.lineText(line);
                }
                line.write(b);
            }
        }

        private int indexOfDelimiter() {
            int last = tail - delimiter.length;
            outer:
            for (int i = head; i <= last; i++) {
                for (int j = 0; j < delimiter.length; j++) {
                    if (buffer[i + j] != delimiter[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        /**
         * Moves the unread bytes to the front and reads more; false at the end of the stream.
         */
        private boolean fill() throws IOException {
            if (eof) {
                return false;
            }
            if (head > 0) {
                System.arraycopy(buffer, head, buffer, 0, tail - head);
                tail -= head;
                head = 0;
            }
            int n = in.read(buffer, tail, buffer.length - tail);
            if (n == -1) {
                eof = true;
                return false;
            }
            tail += n;
            return true;
        }
    }

    public interface IMultipartParserListener {
        void onResponseBody(DcsResponseBody responseBody);

        void onAudioData(AudioData audioData);

        void onAttachment(String contentId, String header);

        void onClose();

        void onParseFailed(String message);

        void onAudioException(String message);
    }

    public interface IDirectiveInterceptor {
        /**
         * True when the directive is taken and must not be passed on.
         */
        boolean onInterceptDirective(Directive directive);
    }
}
