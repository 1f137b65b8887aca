package com.baidu.duer.dcs.util.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Writes an up-link request as HTTP/1.1 text and reads the HTTP/1.1 response that comes back in
 * the response stream.
 */
public class Http1Codec {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CRLF = "\r\n";

    /**
     * The whole request: request line, headers, blank line and the UTF-8 body. The scheme is
     * not part of an origin-form request line.
     */
    public InputStream createRequestStream(String method, String scheme, String path, String body) {
        byte[] bodyBytes = body == null ? new byte[0] : body.getBytes(UTF_8);
        StringBuilder head = new StringBuilder();
        head.append(method.toUpperCase(Locale.US)).append(' ').append(path).append(" HTTP/1.1").append(CRLF);
        head.append("Content-Type: application/json; charset=UTF-8").append(CRLF);
        head.append("Content-Length: ").append(bodyBytes.length).append(CRLF);
        head.append(CRLF);
        byte[] headBytes = head.toString().getBytes(UTF_8);
        byte[] request = new byte[headBytes.length + bodyBytes.length];
        System.arraycopy(headBytes, 0, request, 0, headBytes.length);
        System.arraycopy(bodyBytes, 0, request, headBytes.length, bodyBytes.length);
        return new ByteArrayInputStream(request);
    }

    /**
     * Reads the status line and headers. The body is the rest of the stream, limited to
     * Content-Length when the response gives one.
     */
    public HttpResponse parseResponse(InputStream in) throws MalformedStreamException {
        InputStream source = new BufferedInputStream(in);
        HttpResponse response;
        try {
            String statusLine = readLine(source);
            if (statusLine == null || !statusLine.startsWith("HTTP/1.")) {
                throw new MalformedStreamException("not an HTTP/1 response: " + statusLine);
            }
            String[] parts = statusLine.split(" ", 3);
            int code;
            try {
                code = parts.length < 2 ? -1 : Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                code = -1;
            }
            if (code < 100 || code > 999) {
                throw new MalformedStreamException("bad status line: " + statusLine);
            }
            response = new HttpResponse(new HttpResponse.StatusLine(parts[0], code,
                    parts.length > 2 ? parts[2] : ""), null);
            while (true) {
                String line = readLine(source);
                if (line == null) {
                    throw new MalformedStreamException("stream ended inside the response headers");
                }
                if (line.length() == 0) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    throw new MalformedStreamException("bad header line: " + line);
                }
                response.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        } catch (MalformedStreamException e) {
            throw e;
        } catch (IOException e) {
            MalformedStreamException malformed = new MalformedStreamException(e.getMessage());
            malformed.initCause(e);
            throw malformed;
        }
        String contentLength = response.header("Content-Length");
        if (contentLength != null) {
            long length;
            try {
                length = Long.parseLong(contentLength);
            } catch (NumberFormatException e) {
                throw new MalformedStreamException("bad Content-Length: " + contentLength);
            }
            response.body = new LimitedInputStream(source, length);
        } else {
            response.body = source;
        }
        return response;
    }

    /**
     * The bytes collected for one line, up to its LF, as text without a trailing CR.
     */
    public static String lineText(ByteArrayOutputStream line) {
        byte[] bytes = line.toByteArray();
        int length = bytes.length;
        if (length > 0 && bytes[length - 1] == '\r') {
            length--;
        }
        return new String(bytes, 0, length, UTF_8);
    }

    /**
     * One line without its CR LF, or null at the end of the stream before any byte.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                return lineText(line);
            }
            line.write(b);
        }
        if (line.size() == 0) {
            return null;
        }
        throw new MalformedStreamException("stream ended inside a line");
    }

    /**
     * Ends after the given number of bytes.
     */
    private static class LimitedInputStream extends FilterInputStream {
        private long remaining;

        LimitedInputStream(InputStream in, long remaining) {
            super(in);
            this.remaining = remaining;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int b = in.read();
            if (b != -1) {
                remaining--;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n > 0) {
                remaining -= n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = in.skip(Math.min(n, remaining));
            remaining -= skipped;
            return skipped;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(in.available(), remaining);
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

    /**
     * The stream is not an HTTP/1.1 response, or it could not be read up to the end of the
     * headers.
     */
    public static class MalformedStreamException extends IOException {
        public MalformedStreamException(String message) {
            super(message);
        }
    }
}
