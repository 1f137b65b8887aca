package com.baidu.speech.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Default ids taken from the context when the caller gives none.
 */
public class Policy {

    /**
     * The device's ANDROID_ID, or "" when there is none.
     */
    public static String uid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The app's package name.
     */
    public static String app(Context context) {
        return context.getPackageName();
    }
}
