package com.baidu.speech;

import android.content.Context;
import android.util.Log;

import com.baidu.speech.asr.DcsControl;
import com.baidu.speech.core.SpeechEngineStandIn;

/**
 * Gives the EventManager for an engine name: "dcs" the event uploader, "asr", "wp" and "slot" the
 * speech engine. Other names, or an engine that can't be built, give null.
 */
public class EventManagerFactory {

    private static final String TAG = "EventManagerFactory";

    public static EventManager create(Context context, String name) {
        if ("dcs".equals(name)) {
            try {
                return new DcsControl(context);
            } catch (Exception e) {
                Log.e(TAG, "create dcs failed: " + e.getMessage());
                return null;
            }
        }
        if ("asr".equals(name) || "wp".equals(name) || "slot".equals(name)) {
            return new SpeechEngineStandIn(context, name);
        }
        return null;
    }
}
