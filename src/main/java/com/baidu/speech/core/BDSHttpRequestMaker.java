package com.baidu.speech.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The Java HTTP maker that the cores call. The headers and timeouts set here go on every request
 * that post() makes.
 */
public class BDSHttpRequestMaker {
    private static final String TAG = "BDSHttpRequestMaker";

    /**
     * The dcs request read by getAllData for the current recognition.
     */
    public static byte[] totalData;
    public static Map<String, String> postEventHeaders;
    public static Map<String, String> asrHeaders;

    private static int connectTimeoutSeconds = 10;
    private static int readTimeoutSeconds = 30;

    public static void setConnectTimeout(int seconds) {
        connectTimeoutSeconds = seconds;
    }

    public static void setTimeoutDuration(int seconds) {
        readTimeoutSeconds = seconds;
    }

    /**
     * Resolves "#pkg.Class.method()" to that static method, reads the InputStream it returns to
     * its end and returns the bytes; null when the name, the call or the read fails.
     */
    public static byte[] getAllData(String method) {
        try {
            InputStream in = openStream(method);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            LogUtil.log_e(TAG + " getAllData failed: " + e);
            return null;
        }
    }

    /**
     * Calls the static method that "#pkg.Class.method()" names and returns the InputStream it
     * gives.
     */
    static InputStream openStream(String method) throws Exception {
        String name = method.trim();
        if (name.startsWith("#")) {
            name = name.substring(1);
        }
        if (name.endsWith("()")) {
            name = name.substring(0, name.length() - 2);
        }
        int dot = name.lastIndexOf('.');
        Method getter = Class.forName(name.substring(0, dot)).getMethod(name.substring(dot + 1));
        return (InputStream) getter.invoke(null);
    }

    /**
     * POSTs body to url with the given headers and this class's timeouts. The caller reads the
     * status and the response stream from the returned connection.
     */
    public static HttpURLConnection post(String url, Map<String, String> headers, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutSeconds * 1000);
        connection.setReadTimeout(readTimeoutSeconds * 1000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        byte[] data = body == null ? new byte[0] : body;
        connection.setFixedLengthStreamingMode(data.length);
        OutputStream out = connection.getOutputStream();
        out.write(data);
        out.close();
        return connection;
    }
}
