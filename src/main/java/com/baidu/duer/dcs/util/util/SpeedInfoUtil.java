package com.baidu.duer.dcs.util.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the timing marks of the current request and logs each one.
 */
public class SpeedInfoUtil {
    private static final SpeedInfoUtil INSTANCE = new SpeedInfoUtil();
    private final Map<String, Object> messages = new LinkedHashMap<>();

    public static SpeedInfoUtil getInstance() {
        return INSTANCE;
    }

    public synchronized void addMessage(String key, Object value) {
        messages.put(key, value);
        LogUtil.dc("SpeedInfo", key + "=" + value);
    }
}
