package com.baidu.duer.dcs.util.util;

/**
 * Settings shared by the whole client.
 */
public class DcsGlobalConfig {
    /**
     * 1: online recognition, where a request needs a token; 2 and 3 use the offline decoder.
     */
    public static int asrMode = 1;
    public static boolean enablePreconn = true;
    public static boolean enableBdBus = false;
    public static boolean isOneshot = false;
}
