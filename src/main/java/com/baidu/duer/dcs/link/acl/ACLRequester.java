/*
 * Drives speech-recognition requests and event posts through SpeechEventManager, building a
 * parameter map from AsrParam defaults, provider settings and caller overrides. beginVoiceRequest
 * stores the audio and request streams in static fields, which the map refers to by the text names
 * of the static getters, then starts recognition with the caller's listener. The volatile
 * eventStatus, set from outside through updateAsrEventStatus, gates starts, ends and cancels:
 * while it is EXIT, end and cancel answer at once with 200, otherwise their listeners wait for
 * handleAsrExit. release tears down the engine, the streams and the registered listener and resets
 * the shared decoder setting.
 */
package com.baidu.duer.dcs.link.acl;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.duer.dcs.api.ICancelResponseListener;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.link.acl.listener.BaseAsrListener;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.HttpProxy;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.util.DcsGlobalConfig;
import com.baidu.duer.dcs.util.util.FileUtil;
import com.baidu.duer.dcs.util.util.IOUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SpeedInfoUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.speech.EventListener;
import com.baidu.speech.asr.SpeechConstant;
import com.baidu.speech.asr.SpeechEventManager;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ACLRequester {

    public static final String TAG = "ACLRequester";
    /**
     * Static so the getters below can be named in the parameter map; shared by every instance, so
     * another requester's begin or close replaces or closes this stream too.
     */
    private static InputStream audioDataStream;
    private static InputStream requestStream;
    private IResponseListener cancelVoiceRequestListener;
    private IResponseListener endVoiceRequestListener;
    /**
     * Starts as EXIT and changes only through updateAsrEventStatus; volatile so a change made on
     * one thread is seen by the next request check on another.
     */
    private volatile AsrEventStatus eventStatus;
    /**
     * Serial passed to an ICancelResponseListener when handleAsrExit completes a pending cancel;
     * starts empty.
     */
    private volatile String mSn = "";
    /**
     * Held weakly, so each read goes through get() and must allow for null; getDefaultAsrParam
     * then returns an empty map and beginVoiceRequest skips the realtime-data entry.
     */
    private WeakReference<SdkConfigProvider> sdkConfigProvider;
    private BaseAsrListener asrEventListener;

    /**
     * Setting EXIT here lets the first beginVoiceRequest through; the common HTTP header is
     * registered for event posts if one exists.
     */
    public ACLRequester(SdkConfigProvider sdkConfigProvider) {
        this.sdkConfigProvider = new WeakReference<>(sdkConfigProvider);
        eventStatus = AsrEventStatus.EXIT;
        setPostEventHeadIfNeed();
    }

    public static InputStream getRequestStream() {
        LogUtil.dc(TAG, "getRequestStream");
        return requestStream;
    }

    public static InputStream getAudioDataStream() {
        LogUtil.dc(TAG, "getAudioDataStream");
        return audioDataStream;
    }

    /**
     * Closes both streams, cancels with no listener, then exits, stops and destroys the engine's
     * post handling; ASR_DECODER is reset to 0, so later maps from AsrParam use decoder 0 until it
     * is set again.
     */
    public void release() {
        closeAudioDataStream();
        IOUtil.closeQuietly(requestStream);
        cancelVoiceRequest(null);
        SpeechEventManager.exitASR();
        SpeechEventManager.stopASR();
        SpeechEventManager.destoryEventPost();
        AsrParam.ASR_DECODER = 0;
        // The listener is unregistered and dropped so no further engine callbacks reach it after
        // release.
        if (asrEventListener != null) {
            asrEventListener.startReadTask();
            SpeechEventManager.unregisterASRListener(asrEventListener);
            asrEventListener = null;
        }
        LogUtil.dc(TAG, "release");
    }

    /**
     * Does nothing when HttpConfig has no common header; otherwise sets it for event posts with a
     * thread pool size of 3. Runs at construction and again before each postEvent.
     */
    private void setPostEventHeadIfNeed() {
        Map<String, String> commonHead = HttpConfig.getCommonHead();
        if (commonHead == null) return;
        SpeechEventManager.setPostEventHeader(commonHead);
        SpeechEventManager.setPostEventThreadSize(3);
    }

    /**
     * Both old streams are closed before the status check, so even a rejected call leaves no
     * previous stream open. If eventStatus is not EXIT the listener gets error 10000, the engine
     * is told to exit, and the new streams are neither stored nor closed.
     */
    public void beginVoiceRequest(DcsRequestBody dcsRequestBody, InputStream audioDataStream, InputStream requestStream,
            HashMap<String, Object> asrParams, boolean vad, boolean asrOnly, boolean longSpeech,
            BaseAsrListener receiveListener) {
        LogUtil.ic(TAG, "beginVoiceRequest,vad:" + vad);
        final String messageId = dcsRequestBody.getMessageId();
        DialogRequestIdHeader header = (DialogRequestIdHeader)dcsRequestBody.getEvent().getHeader();
        final String dialogRequestId = header.getDialogRequestId();
        SpeedInfoUtil.getInstance().addMessage("dialogRequestId", dialogRequestId);
        SpeedInfoUtil.getInstance().addMessage("messageId:", messageId);
        closeAudioDataStream();
        IOUtil.closeQuietly(this.requestStream);
        if (eventStatus != AsrEventStatus.EXIT) {
            if (receiveListener != null) {
                receiveListener.onError(new DcsErrorCode(10000, 1, "last asr not exit", ""));
            }
            LogUtil.wc(TAG, "acl not exit return !!");
            SpeechEventManager.exitASR();
            return;
        }
        this.requestStream = requestStream;
        this.audioDataStream = audioDataStream;
        HashMap<String, Object> asrParam = getDefaultAsrParam();
        // These values are text references to the static getters above, not the streams
        // themselves.
        asrParam.put("dcs_data", "#com.baidu.duer.dcs.link.acl.ACLRequester.getRequestStream()");
        asrParam.put("infile", "#com.baidu.duer.dcs.link.acl.ACLRequester.getAudioDataStream()");
        // Later puts win, so the order matters. Example: with vad true outside oneshot, vad
        // becomes "dnn" and early return true; in oneshot vad is always "touch" while early return
        // still mirrors the vad flag.
        asrParam.put(SpeechConstant.ENABLE_EARLY_RETURN, vad);
        asrParam.put("accept-audio-volume", true);
        if (DcsGlobalConfig.isOneshot) {
            asrParam.put("vad", "touch");
        } else {
            asrParam.put("vad", vad ? "dnn" : "touch");
            if (vad)
                asrParam.put(SpeechConstant.ENABLE_EARLY_RETURN, true);
        }
        SdkConfigProvider sdkConfigProviderCopy = sdkConfigProvider.get();
        LogUtil.ic(TAG, "asrOnly: " + asrOnly + " longSpeech: " + longSpeech);
        if (longSpeech)
         {
            // A timeout of 0 replaces any VAD_ENDPOINT_TIMEOUT set by AsrParam; the caller's
            // asrParams can still override it below.
            asrParam.put(SpeechConstant.VAD_ENDPOINT_TIMEOUT, 0); // 长语音模式
        }

        if (LogUtil.isSaveAudio())
        {
            // Every saved session writes to the same AudioAsr.pcm path in the PCM directory.
            asrParam.put("outfile", getPcmFilePath());
            asrParam.put("accept-audio-data", true);
        }

        String modelAndMic = null;
        if (sdkConfigProviderCopy != null)
            modelAndMic = sdkConfigProviderCopy.modelAndMic();
        if (!TextUtils.isEmpty(modelAndMic)) {
            asrParam.put("realtime-data", modelAndMic);
        }
        // Caller entries are merged last, so they override any key set above, including the stream
        // references.
        if (asrParams != null && !asrParams.isEmpty())
            asrParam.putAll(asrParams);
        LogUtil.dc(TAG, "asrParams: " + asrParam.toString());
        if (receiveListener != null)
            receiveListener.notifyAsrStatus(AsrEventStatus.PREPARE);
        Context appContext = SystemServiceManager.getAppContext();
        JSONObject params = new JSONObject(asrParam);
        Map<String, String> commonHead = HttpConfig.getCommonHead();
        if (commonHead != null)
            SpeechEventManager.setAsrHeader(commonHead);
        // Kept so cancelVoiceRequest can call cancelRequest on it and release can unregister it;
        // replaced on each accepted start, even by null.
        asrEventListener = receiveListener;
        SpeechEventManager.setEnableQuic(false);
        SpeechEventManager.startAsr(appContext, params, receiveListener);
    }

    private String getPcmFilePath() {
        return FileUtil.getPcmDir() + File.separator + "AudioAsr.pcm";
    }

    /**
     * With nothing running the listener gets 200 at once; otherwise it is kept and answered by
     * handleAsrExit after the engine stops. A second call before that replaces the earlier
     * listener, which is then never answered.
     */
    public void endVoiceRequest(IResponseListener listener) {
        LogUtil.ic(TAG, "endVoiceRequest, eventStatus: " + eventStatus);
        if (eventStatus == AsrEventStatus.EXIT) {
            if (listener != null)
                listener.onSucceed(HttpURLConnection.HTTP_OK);
            return;
        }
        endVoiceRequestListener = listener;
        LogUtil.dc(TAG, "endVoiceRequest, SpeechEventManager.stopAsr()");
        SpeechEventManager.stopASR();
    }

    /**
     * The audio stream is closed first in every case, so input ends even when no recognition is
     * running. On the immediate path an ICancelResponseListener gets an empty serial.
     */
    public void cancelVoiceRequest(IResponseListener listener) {
        LogUtil.ic(TAG, "cancelVoiceRequest, eventStatus: " + eventStatus);
        closeAudioDataStream();
        if (eventStatus == AsrEventStatus.EXIT) {
            if (listener != null) {
                if (listener instanceof ICancelResponseListener)
                    ((ICancelResponseListener)listener).onSucceed(HttpURLConnection.HTTP_OK, "");
                else
                    listener.onSucceed(HttpURLConnection.HTTP_OK);
            }
            return;
        }
        LogUtil.dc(TAG, "cancelVoiceRequest, SpeechEventManager.cancelAsr");
        // Stored for handleAsrExit, which answers it with mSn.
        cancelVoiceRequestListener = listener;
        if(asrEventListener != null){
            asrEventListener.cancelRequest();
        }
        SpeechEventManager.exitASR();
    }

    /**
     * Reuses the default parameters but overrides decoder-server.url with the event URL; the
     * common header is set again before each post.
     */
    public void postEvent(InputStream eventStream, EventListener eventListener) {
        HashMap<String, Object> params = getDefaultAsrParam();
        params.put("decoder-server.url", HttpConfig.getACLEventUrl());
        Context appContext = SystemServiceManager.getAppContext();
        setPostEventHeadIfNeed();
        SpeechEventManager.setEnableQuic(false);
        SpeechEventManager.startEventStreamPostSync(appContext, params, eventStream, eventListener);
    }

    /**
     * Returns an empty map when the provider is gone. Without a proxy it passes a null IP and port
     * 0, which AsrParam treats as no proxy; compression type is 2 when compressPCM is on, else 1.
     */
    private HashMap<String, Object> getDefaultAsrParam() {
        SdkConfigProvider sdkConfigProviderCopy = sdkConfigProvider.get();
        if (sdkConfigProviderCopy != null) {
            HttpProxy proxy = sdkConfigProviderCopy.httpProxy();
            return AsrParam.getAsrParam(
                    sdkConfigProviderCopy.pid(),
                    sdkConfigProviderCopy.clientId(),
                    proxy == null ? null : proxy.proxyIp,
                    proxy == null ? 0 : proxy.proxyPort,
                    sdkConfigProviderCopy.compressPCM() ? 2 : 1,
                    sdkConfigProviderCopy.appKey());
        }
        return new HashMap<>();
    }

    public void updateAsrEventStatus(AsrEventStatus status) {
        this.eventStatus = status;
    }

    public void updateSn(String sn) {
        mSn = sn;
    }

    public void closeAudioDataStream() {
        if (audioDataStream != null) {
            IOUtil.closeQuietly(audioDataStream);
            audioDataStream = null;
        }
    }

    /**
     * Answers whichever of the pending cancel and end listeners exist, cancel first, clearing each
     * so it fires once per request.
     */
    public void handleAsrExit() {
        if (cancelVoiceRequestListener != null) {
            if (cancelVoiceRequestListener instanceof ICancelResponseListener)
                ((ICancelResponseListener)cancelVoiceRequestListener).onSucceed(HttpURLConnection.HTTP_OK, mSn);
            else
                cancelVoiceRequestListener.onSucceed(HttpURLConnection.HTTP_OK);
            cancelVoiceRequestListener = null;
        }
        if (endVoiceRequestListener != null) {
            endVoiceRequestListener.onSucceed(HttpURLConnection.HTTP_OK);
            endVoiceRequestListener = null;
        }
    }
}
