package com.baidu.duer.dcs.util.util;

import android.provider.Settings;

import java.util.UUID;

public class CommonUtil {
    private static String deviceId;

    /**
     * The device's ANDROID_ID, or a random id kept for this process when there is none.
     */
    public static synchronized String getDeviceUniqueID() {
        if (deviceId == null) {
            String androidId = SystemServiceManager.getAppContext() == null ? null
                    : Settings.Secure.getString(SystemServiceManager.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            deviceId = androidId == null || androidId.isEmpty() ? UUID.randomUUID().toString() : androidId;
        }
        return deviceId;
    }
}
