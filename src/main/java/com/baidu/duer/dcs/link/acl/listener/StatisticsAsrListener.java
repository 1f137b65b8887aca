/*
 * Recognition listener that feeds the bytes of third_result partials into the base stream, where
 * they are parsed as an HTTP response. It also records timing and statistics. Lifecycle events map
 * to notifyAsrStatus. The sn event updates the client's sn and timing log, end records the
 * voice-activity end time, and a final_result partial records the best result. On exit, unless
 * cancelled, finish params are checked, and listening finishes when no error was reported. Exit
 * always marks the stream finished and closes the client's audio stream.
 */
package com.baidu.duer.dcs.link.acl.listener;

import android.text.TextUtils;

import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.link.acl.ACLDcsClient;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.statistic.DCSStatisticsImpl;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SpeedInfoUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * asr事件传递
 */
public class StatisticsAsrListener extends BaseAsrListener {
    public StatisticsAsrListener(DcsRequestBody requestBody, IResponseListener responseListener,
                                 boolean needStopDirective, boolean longSpeech, ACLDcsClient aclClient,
                                 String dialogId) {
        super(requestBody, responseListener, needStopDirective, longSpeech, aclClient, dialogId);
    }

    @Override
    public void handleEvent(String api, String params, byte[] data) {
        if ("asr.ready".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            notifyAsrStatus(AsrEventStatus.READY);
        }

        if ("asr.sn".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: ACL-SN: " + params);
            aclClient.updateSn(params);
            SpeedInfoUtil.getInstance().addMessage("sn", params);
        }

        if ("asr.begin".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            notifyAsrStatus(AsrEventStatus.BEGIN);
        }

        if ("asr.end".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            notifyAsrStatus(AsrEventStatus.END);
            DCSStatisticsImpl.getInstance().setVoiceObjectVadEndT();
            SpeedInfoUtil.getInstance().addMessage("vad_end", System.currentTimeMillis());
        }

        if ("asr.partial".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api);
            notifyAsrStatus(AsrEventStatus.PARTIAL);
            try {
                JSONObject json = new JSONObject(params);

                // Each third_result chunk sets hasAcceptedData, so finishListening later reports
                // 200, and is queued; the first one starts the writer. Null data is only logged.
                if (TextUtils.equals(json.optString("result_type"), "third_result") && data != null) {
                    hasAcceptedData = true;
                    streamState.chunks.add(data);
                    startWriteTask();
                } else if (data == null) {
                    LogUtil.dc(TAG, "data is null!");
                }

                if (TextUtils.equals("final_result", json.optString("result_type"))) {
                    DCSStatisticsImpl.getInstance().setVoiceObjectAsrFinalResultT(json.optString("best_result"));
                    SpeedInfoUtil.getInstance().addMessage("asr_final_result", System.currentTimeMillis());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if ("asr.finish".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            // Unlike QueuedAsrListener, FINISH is reported here in every mode, before the params
            // are stored.
            notifyAsrStatus(AsrEventStatus.FINISH);
            streamState.finishParams = params;
        }

        if ("asr.cancel".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            streamState.cancelled = true;
            notifyAsrStatus(AsrEventStatus.CANCEL);
        }

        if ("asr.error".equals(api)) {
            // AsrError
            LogUtil.ec(TAG, "handleEvent: " + api + " params " + params);
        }

        if ("asr.exit".equals(api)) {
            LogUtil.dc(TAG, "handleEvent: " + api + " params: " + params);
            SpeedInfoUtil.getInstance().addMessage("asr_exit", System.currentTimeMillis());
            // A cancelled request skips both the finish check and finishListening, so the response
            // listener gets no callback from this path.
            if (!streamState.cancelled) {
                handleFinishParams(streamState);
                if (!streamState.errorReported) {
                    finishListening();
                }
            }
            // Lets the write task stop once queued chunks are written, closing the output so
            // parseStream reaches the end.
            streamState.finished = true;

            notifyAsrStatus(AsrEventStatus.EXIT);
            aclClient.handleAsrExit();
            aclClient.closeAudioDataStream();
            aclClient.updateSn("");
        }

        if ("asr.volume".equals(api)) {
            try {
                JSONObject json = new JSONObject(params);
                // getInt throws when a key is missing, so such an event updates no volume, unlike
                // the optInt defaults in QueuedAsrListener.
                int volume = json.getInt("volume");
                int volumePercent = json.getInt("volume-percent");
                aclClient.onUpdateVolume(volume, volumePercent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
