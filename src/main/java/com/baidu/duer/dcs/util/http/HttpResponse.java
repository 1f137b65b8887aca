package com.baidu.duer.dcs.util.http;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP/1.1 response read by Http1Codec: status line, headers and the body stream.
 */
public class HttpResponse {
    public StatusLine statusLine;
    /**
     * Header names are looked up without regard to case.
     */
    public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    public InputStream body;

    public HttpResponse(StatusLine statusLine, InputStream body) {
        this.statusLine = statusLine;
        this.body = body;
    }

    /**
     * The value of the named header, or null when the response has none.
     */
    public String header(String name) {
        return headers.get(name);
    }

    public static class StatusLine {
        public String protocol;
        public int code;
        public String message;

        public StatusLine(String protocol, int code, String message) {
            this.protocol = protocol;
            this.code = code;
            this.message = message;
        }
    }
}
