package com.baidu.speech.postevent;

import com.baidu.speech.EventListener;

import java.io.InputStream;
import java.util.HashMap;

/**
 * One queued event post: its message id, params, data stream and the listener of its results.
 * The params map and the stream are held by reference.
 */
public class DcsEvent {
    String messageId;
    HashMap paramsMap;
    public InputStream dataStream;
    EventListener listener;

    public void setParam(String messageId, HashMap paramsMap, InputStream dataStream, EventListener listener) {
        this.messageId = messageId;
        this.paramsMap = paramsMap;
        this.dataStream = dataStream;
        this.listener = listener;
    }
}
