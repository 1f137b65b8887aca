package com.baidu.speech.utils;

import android.util.Log;

/**
 * Logging over android.util.Log. The level runs from 0 (nothing) to 6 (everything): 6 lets
 * verbose through, 5 debug, 4 info, 3 warn, 2 error.
 */
public class LogUtil {

    private static int logLevel = 0;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    private static boolean isLoggable(int priority) {
        // VERBOSE(2) needs level 6, ERROR(6) needs level 2
        return priority + logLevel >= 8;
    }

    public static void v(String tag, String msg) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isLoggable(Log.WARN)) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, msg);
        }
    }
}
