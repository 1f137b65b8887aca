/*
 * Writes debug and error messages under one shared tag, but only while the static DEBUG flag is
 * set.
 */
package com.baidu.speech.core;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "Android_Audio";
    public static boolean DEBUG = false;

    public static void log_d(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public static void log_e(String msg) {
        if (DEBUG)
            Log.e(TAG, msg);
    }
}
