/*
 * Recognition listener that delivers intermediate results through the client in arrival order.
 * Partial events with a results_recognition array are queued. The first partial starts one
 * executor task, latched by streamState.writable, which polls the queue, calls onAsrResult for
 * each entry and ends with a final null result. Lifecycle events map to notifyAsrStatus, and in
 * long-speech mode FINISH comes from the long-speech finish event instead. On exit, finish params
 * are checked for errors, and a final null result is sent directly if no result task ever started.
 */
package com.baidu.duer.dcs.link.acl.listener;

import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.link.acl.ACLDcsClient;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存asr识别结果并依次回调的listener
 */
public class QueuedAsrListener extends BaseAsrListener {

    /**
     * Chooses which finish event reports FINISH.
     */
    private boolean isLongSpeech;
    /**
     * Filled on the event thread and drained by the result task; emptied by startRequest and
     * resetResults.
     */
    private LinkedBlockingDeque<JSONObject> resultQueue;

    public QueuedAsrListener(DcsRequestBody requestBody, IResponseListener responseListener, boolean longSpeech,
                             boolean needStopDirective, ACLDcsClient aclClient, String dialogId) {
        // This constructor takes longSpeech before needStopDirective and swaps them for the base.
        super(requestBody, responseListener, needStopDirective, longSpeech, aclClient, dialogId);
        this.isLongSpeech = longSpeech;
        resultQueue = new LinkedBlockingDeque<JSONObject>();
    }

    @Override
    public void startRequest(DcsRequestBody requestBody, IResponseListener responseListener, boolean needStopDirective,
                             boolean longSpeech, String dialogId) {
        this.isLongSpeech = longSpeech;
        // Leftover results are dropped before the base swaps in a fresh state.
        resultQueue.clear();
        super.startRequest(requestBody, responseListener, needStopDirective, longSpeech, dialogId);
    }

    @Override
    public void resetResults() {
        if (resultQueue != null) {
            resultQueue.clear();
        }
        streamState.finished = false;
    }

    @Override
    public void handleEvent(String api, String params, byte[] data) {
        if ("asr.sn".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: ACL-SN: " + params);
        }
        if ("asr.ready".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            notifyAsrStatus(AsrEventStatus.READY);
        }
        if ("asr.begin".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            notifyAsrStatus(AsrEventStatus.BEGIN);
        }
        if ("asr.end".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            notifyAsrStatus(AsrEventStatus.END);
        }
        // Every partial reports PARTIAL, but only ones with a results_recognition array are
        // queued; flushResults runs either way, so the first partial starts the result task.
        if ("asr.partial".equals(api)) {
            notifyAsrStatus(AsrEventStatus.PARTIAL);
            try {
                JSONObject json = new JSONObject(params);
                if (json.optJSONArray("results_recognition") != null) {
                    resultQueue.add(json);
                }
                flushResults();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if ("asr.finish".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            // The params are always kept for the exit handler; FINISH is reported here only
            // outside long-speech mode.
            streamState.finishParams = params;
            if (!isLongSpeech) {
                notifyAsrStatus(AsrEventStatus.FINISH);
            }
        }
        if ("asr.long-speech.finish".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            if (isLongSpeech) {
                notifyAsrStatus(AsrEventStatus.FINISH);
            }
        }

        if ("asr.error".equals(api)) {
            // AsrError
            LogUtil.ec(TAG, "handleEvent " + api + " params " + params);
        }

        if ("asr.cancel".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            notifyAsrStatus(AsrEventStatus.CANCEL);
            // cancelled suppresses both the exit-time error check and the result task's final null
            // result.
            streamState.cancelled = true;
        }

        if ("asr.exit".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            // When no error was reported and writable is still true, no partial ever started the
            // result task, so the final null result is sent here instead.
            if (!(streamState.cancelled)) {
                handleFinishParams(streamState);
                if (!streamState.errorReported) {
                    if (streamState.writable) {
                        aclClient.onAsrResult(null, true, requestBody, responseListener);
                    }
                }
            }
            notifyAsrStatus(AsrEventStatus.EXIT);
            aclClient.handleAsrExit();
            // Lets the result task stop once the queue is empty and then send its final result.
            streamState.finished = true;
        }

        if ("asr.volume".equals(api)) {
            try {
                JSONObject json = new JSONObject(params);
                // Missing keys read as 0.
                int volume = json.optInt("volume", 0);
                int volumePercent = json.optInt("volume-percent", 0);
                aclClient.onUpdateVolume(volume, volumePercent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the result task at most once per state. The task reads streamState and resultQueue
     * through the fields on every pass. Example: partials A and B are queued, then exit sets
     * finished; the task delivers A, then B, then the null final result.
     */
    private void flushResults() {
        if (streamState.writable) {
            streamState.writable = false;
            aclClient.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            if (streamState.finished && resultQueue.size() == 0) {
                                break;
                            }
                            // The 100 ms timeout lets the loop recheck finished and release while
                            // the queue is empty.
                            JSONObject nextResult = resultQueue.pollFirst(100, TimeUnit.MILLISECONDS);
                            if (aclClient.isReleased()) {
                                break;
                            }
                            if (nextResult != null) {
                                aclClient.onAsrResult(nextResult, false, requestBody, responseListener);
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends polling, and results still queued are not delivered.
                        e.printStackTrace();
                    } finally {
                        // The final null result is sent once, even after release or interrupt,
                        // but not after a cancel or a reported error, as on the exit path.
                        if (!streamState.cancelled && !streamState.errorReported) {
                            aclClient.onAsrResult(null, true, requestBody, responseListener);
                        }
                    }
                }
            });
        }
    }
}
