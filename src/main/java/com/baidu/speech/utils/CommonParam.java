package com.baidu.speech.utils;

/**
 * Values shared across the speech side.
 */
public class CommonParam {

    // log tags of the time-cost lines
    public static final String TAG_TIME_TYPE_ASR = "TimeCost_ASR";
    public static final String TAG_TIME_TYPE_WP = "TimeCost_WP";

    // host of the last event-post url
    public static String REQUEST_URL = "";

    // proxy url, empty for none
    public static String AGENT_URL = "";

    // start time in ms of the audio a recognition takes, passed to the readers as their offset
    public static long Audio_MILS = 0L;
}
