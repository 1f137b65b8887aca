/*
 * Static holder of the server address and the access token that all requests share; the URL
 * getters add fixed paths to whichever address was set last, and getCommonHead builds a new header
 * map from the current token on each call.
 */
package com.baidu.duer.dcs.util.http;

import android.text.TextUtils;

import com.baidu.duer.dcs.util.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The server address, the access token and the headers that every request carries.
 */
public class HttpConfig {
    private static final String ACL_ASR_PATH = "/dcs/v1/acl/asr";
    private static final String ACL_EVENT_PATH = "/dcs/v1/acl/events";
    private static String serverAddress = "https://dueros-h2.service.example";
    private static String accessToken;

    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static String getACLAsrUrl() {
        return serverAddress + ACL_ASR_PATH;
    }

    public static String getACLEventUrl() {
        return serverAddress + ACL_EVENT_PATH;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static String getUserAgent() {
        return "DcsSdk/1.7.5 (Android " + android.os.Build.VERSION.RELEASE + ")";
    }

    /**
     * The token and device headers of every request; null while there is no token.
     */
    public static Map<String, String> getCommonHead() {
        // TextUtils.isEmpty treats null and the empty string alike, so callers must expect a null
        // map until a non-empty token is set.
        if (TextUtils.isEmpty(accessToken)) {
            return null;
        }
        Map<String, String> head = new HashMap<>();
        head.put("Authorization", "Bearer " + accessToken);
        // CommonUtil caches the device id for the process, so every request carries the same
        // value.
        head.put("Dueros-Device-Id", CommonUtil.getDeviceUniqueID());
        head.put("User-Agent", getUserAgent());
        return head;
    }
}
