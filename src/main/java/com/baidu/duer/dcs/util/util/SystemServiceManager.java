package com.baidu.duer.dcs.util.util;

import android.content.Context;

/**
 * Holds the app context that the app hands in before it makes a client.
 */
public class SystemServiceManager {
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
