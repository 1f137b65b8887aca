/*
 * Three public static flags, all false by default and writable by any caller.
 */
package com.baidu.speech.utils;

/**
 * Network switches.
 */
public class ConfigUtil {

    public static boolean useTurboNet = false;

    public static boolean useQuic = false;

    public static boolean isE2E = false;
}
