package com.baidu.duer.dcs.util.util;

import android.util.Log;

/**
 * Logging of the dialog client over android.util.Log.
 */
public class LogUtil {
    private static boolean saveAudio = false;

    public static void ic(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void dc(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void wc(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void ec(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void dcf(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void jsonCF(String tag, String json) {
        Log.d(tag, json);
    }

    /**
     * When true, the recogniser also writes the recorded audio to FileUtil.getPcmDir().
     */
    public static boolean isSaveAudio() {
        return saveAudio;
    }

    public static void setSaveAudio(boolean save) {
        saveAudio = save;
    }
}
