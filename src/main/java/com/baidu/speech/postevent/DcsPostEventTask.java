package com.baidu.speech.postevent;

import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.asr.SpeechConstant;
import com.baidu.speech.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A worker that posts queued events one at a time through its own "dcs" EventManager. For each
 * event it sends "eventpost.start" with the params, then the event's stream as "eventpost.data"
 * chunks of SpeechConstant.DCS_EVENT_DATA_LEN bytes, the last one shorter (empty when the data
 * fills whole chunks, null data when there is no stream). It then waits until the event ends or
 * fails before taking the next. An interrupt ends the loop.
 */
public class DcsPostEventTask implements Runnable {

    private static final String TAG = "DcsPostEventTask";

    private static final String UPLOADER_CMD_START = "eventpost.start";
    private static final String UPLOADER_CMD_DATA = "eventpost.data";

    private final BlockingQueue<DcsEvent> queue;
    private final EventManager manager;

    // lock for the current event and its state
    private final Object lock = new Object();
    private DcsEvent currentEvent;
    private boolean currentFinished;

    public DcsPostEventTask(BlockingQueue<DcsEvent> queue, EventManager manager) {
        this.queue = queue;
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                DcsEvent event = queue.take();
                synchronized (lock) {
                    currentEvent = event;
                    currentFinished = false;
                }
                LogUtil.d(TAG, "post event, dcsMessageid=" + event.messageId);
                try {
                    postEvent(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 等待该事件结束或出错
                synchronized (lock) {
                    while (!currentFinished) {
                        lock.wait();
                    }
                    currentEvent = null;
                }
            }
        } catch (InterruptedException e) {
            LogUtil.d(TAG, "interrupted");
        } finally {
            synchronized (lock) {
                currentEvent = null;
            }
        }
        Log.d(TAG, "task exit");
    }

    private void postEvent(DcsEvent event) {
        String params = new JSONObject(event.paramsMap).toString();
        manager.send(UPLOADER_CMD_START, params, null, 0, 0);
        InputStream input = event.dataStream;
        if (input == null) {
            manager.send(UPLOADER_CMD_DATA, params, null, 0, 0);
            return;
        }
        try {
            while (true) {
                // read again for each chunk: a data send with max_data_len may change it
                int chunkLen = SpeechConstant.DCS_EVENT_DATA_LEN;
                byte[] buffer = new byte[chunkLen];
                int filled = fill(input, buffer);
                if (filled < chunkLen) {
                    byte[] last = new byte[filled];
                    System.arraycopy(buffer, 0, last, 0, filled);
                    LogUtil.d(TAG, "last data len " + filled);
                    manager.send(UPLOADER_CMD_DATA, params, last, 0, filled);
                    break;
                }
                manager.send(UPLOADER_CMD_DATA, params, buffer, 0, chunkLen);
            }
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads until the buffer is full or the stream ends. A read error ends the data like the end
     * of the stream, keeping what was read.
     */
    private static int fill(InputStream input, byte[] buffer) {
        int filled = 0;
        try {
            while (filled < buffer.length) {
                int n = input.read(buffer, filled, buffer.length - filled);
                if (n == -1) {
                    break;
                }
                filled += n;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filled;
    }

    /**
     * Passes each "dcs.partial" of the current event (matched by dcsMessageid) to that event's
     * listener. An end (isEnd) or an error (errorCode not 0) also finishes the event.
     */
    public EventListener mDcsEventsListener = new EventListener() {

        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            if (!"dcs.partial".equals(name)) {
                return;
            }
            JSONObject json;
            try {
                json = new JSONObject(params);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            String messageId = json.optString("dcsMessageid", "");
            int errorCode = json.optInt("errorCode", -1);
            boolean isEnd = json.optBoolean("isEnd", false);
            DcsEvent event;
            synchronized (lock) {
                event = currentEvent;
            }
            if (event == null || !messageId.equals(event.messageId)) {
                LogUtil.w(TAG, "no current event for dcsMessageid=" + messageId);
                return;
            }
            event.listener.onEvent(name, params, data, offset, length);
            if (isEnd || errorCode != 0) {
                synchronized (lock) {
                    if (currentEvent == event) {
                        currentFinished = true;
                        lock.notifyAll();
                    }
                }
            }
        }
    };
}
