/*
 * Checks for a directory path and sorts the active network into the int codes 0 to 5 declared
 * below. getWifiOr2gOr3G asks ConnectivityManager for the active NetworkInfo. It treats any
 * connected non-mobile type as wifi and maps mobile subtypes to a generation.
 */
package com.baidu.speech.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.File;

/**
 * File and network helpers.
 */
public class Utility {

    private static final int NETWORK_NONE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_2G = 2;
    private static final int NETWORK_3G = 3;
    private static final int NETWORK_4G = 4;
    private static final int NETWORK_5G = 5;

    public static boolean checkDirExists(String path) {
        File dir = new File(path);
        // A path that names a regular file gives false.
        return dir.exists() && dir.isDirectory();
    }

    /**
     * The active network: NETWORK_NONE when not connected, NETWORK_WIFI for wifi (and other
     * non-mobile links such as ethernet), else the mobile generation NETWORK_2G to NETWORK_5G.
     */
    public static int getWifiOr2gOr3G(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is counted with LTE as 4G.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_5G;
            // Every subtype not listed above, such as UMTS, HSPA or an unknown value, falls back
            // to 3G.
            default:
                return NETWORK_3G;
        }
    }
}
