/*
 * A process-wide singleton that turns error, success and voice-timing reports into info log lines
 * through LogUtil. The two timing setters store wall-clock stamps in fields that only their own
 * log lines read, and no method combines the two stamps.
 */
package com.baidu.duer.dcs.util.statistic;

import com.baidu.duer.dcs.util.util.LogUtil;

/**
 * Records the client's statistics reports. The statistics service is remote, so each report is
 * written to the log and nothing is uploaded.
 */
public class DCSStatisticsImpl {
    private static final String TAG = "DCSStatistics";
    private static final DCSStatisticsImpl INSTANCE = new DCSStatisticsImpl();
    private long voiceVadEndTime;
    private long voiceAsrFinalResultTime;

    public static DCSStatisticsImpl getInstance() {
        return INSTANCE;
    }

    public void reportError(String code, String messageId, String eventName, int index, String desc, int type, int subError) {
        // The int-index overload turns the index into text and passes it to the String form, so
        // both produce the same line.
        reportError(code, messageId, eventName, String.valueOf(index), desc, type, subError);
    }

    public void reportError(String code, String messageId, String eventName, String index, String desc, int type, int subError) {
        LogUtil.ic(TAG, "error code=" + code + " messageId=" + messageId + " event=" + eventName + " index=" + index
                + " type=" + type + " subError=" + subError + " desc=" + desc);
    }

    public void reportSuccess(String messageId, String eventName) {
        LogUtil.ic(TAG, "success messageId=" + messageId + " event=" + eventName);
    }

    public void setVoiceObjectVadEndT() {
        // System.currentTimeMillis is wall-clock time, so a stamp can jump when the device clock
        // is changed.
        voiceVadEndTime = System.currentTimeMillis();
        LogUtil.ic(TAG, "vad end at " + voiceVadEndTime);
    }

    public void setVoiceObjectAsrFinalResultT(String result) {
        voiceAsrFinalResultTime = System.currentTimeMillis();
        LogUtil.ic(TAG, "asr final result at " + voiceAsrFinalResultTime + ": " + result);
    }
}
