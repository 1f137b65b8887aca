/*
 * Sends the client's uplink requests through a requester object and turns the responses into
 * directives and audio for the response dispatcher. sendRequest picks the path from the event
 * payload: a ListenStarted payload starts a speech recognition that streams audio, and any other
 * payload is posted as a plain event. The returned request id lets endRequest and cancelRequest
 * tell the voice request apart from plain events. The volatile flags isAsring, isCanceled,
 * isFailed and isCancelRequested are reset when a recognition starts. They are changed by cancels
 * and by the listener objects, which call back into onAsrResult, onAsrFailed and parseResponse.
 */
package com.baidu.duer.dcs.link.acl;

import android.text.TextUtils;

import com.baidu.duer.dcs.api.BaseDcsClient;
import com.baidu.duer.dcs.api.ICancelResponseListener;
import com.baidu.duer.dcs.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.devicemodule.custominteraction.message.SpeakRequestedPayload;
import com.baidu.duer.dcs.devicemodule.textinput.message.TextInputPayload;
import com.baidu.duer.dcs.devicemodule.voiceinput.message.ListenStartedPayload;
import com.baidu.duer.dcs.http.HttpManager;
import com.baidu.duer.dcs.link.acl.listener.BaseAsrListener;
import com.baidu.duer.dcs.link.acl.listener.QueuedAsrListener;
import com.baidu.duer.dcs.link.acl.listener.StatisticsAsrListener;
import com.baidu.duer.dcs.link.acl.listener.DcsEventListener;
import com.baidu.duer.dcs.parser.MultipartParser;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.StatisticsHelper;
import com.baidu.duer.dcs.util.async.AsyncCaller;
import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.devicemodule.asr.message.HandleAsrResultPayload;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.http.Http1Codec;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.http.HttpResponse;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.message.Payload;
import com.baidu.duer.dcs.util.statistic.DCSStatisticsImpl;
import com.baidu.duer.dcs.util.util.DcsGlobalConfig;
import com.baidu.duer.dcs.util.util.DeviceUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SystemServiceManager;
import com.baidu.speech.asr.SpeechEventManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACL方式的client
 */
public class ACLDcsClient extends BaseDcsClient {

    // 上行请求 1.ASR 2.EVENT
    private ACLRequester aclRequester;
    /**
     * True from the start of a recognition until its last result, a failure, or a confirmed
     * cancel. onAsrResult ignores partial results while it is false, and cancelRequest only calls
     * the requester while it is true. It is volatile because listener callbacks and the handler
     * both write it.
     */
    public volatile boolean isAsring;
    /**
     * Set by a cancel or by updateIsCancel; while set, the last result of a recognition does not
     * report success to the caller.
     */
    private volatile boolean isCanceled;
    /**
     * Set by onAsrFailed so a later last result does not report success as well; cleared when the
     * next recognition starts.
     */
    private volatile boolean isFailed;
    /**
     * The same fixed id is returned for every voice request, so endRequest and cancelRequest
     * cannot tell two voice requests apart.
     */
    private static final String ASR_REQUEST_ID = "ASR_REQUEST_ID";
    /**
     * Created on the first ASR-only recognition and reused afterwards, with startRequest loading
     * the new request body, listener and dialog id.
     */
    private QueuedAsrListener asrResultListener;
    /**
     * Same reuse pattern as the ASR-only listener, but for the general mode.
     */
    private StatisticsAsrListener asrEventListener;
    //当前交互录音的dialogId
    public volatile String currentDialogId = "";
    /**
     * Exposed through getExecutor; this class never submits work to it itself.
     */
    private AsyncCaller executor;
    /**
     * Wraps each event JSON into a request stream with method, scheme and path, for both voice and
     * plain events.
     */
    private Http1Codec httpCodec;
    /**
     * Checked by parseResponse to drop the directives and audio of a recognition response. It is
     * reset at each new recognition, and again right away when a cancel finds nothing to cancel.
     */
    private volatile boolean isCancelRequested;  // asr is canceled by user

    /**
     * The requester and codec must exist before any sendRequest. loadNetworkConfig then configures
     * the shared HTTP manager and hands its engine to the speech library.
     */
    public ACLDcsClient(IDcsResponseDispatcher dcsResponseDispatcher, SdkConfigProvider sdkConfigProvider, IDecoder decoder) {
        super(dcsResponseDispatcher, sdkConfigProvider, decoder);
        aclRequester = new ACLRequester(sdkConfigProvider);
        executor = new AsyncCaller("ACL");
        httpCodec = new Http1Codec();
        loadNetworkConfig();
        LogUtil.ic("BaseDcsClient", "DcsSdk-acl-SpeechEventManager-SdkVersion:" + SpeechEventManager.getSdkVersion());
    }

    @Override
    public boolean isReleased() {
        return super.isReleased();
    }

    public AsyncCaller getExecutor() {
        return executor;
    }

    /**
     * Lets outside code mark the current recognition canceled, so that its last result does not
     * fire success.
     */
    public void updateIsCancel(boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    public void loadNetworkConfig() {
        // 使用turboenging网络库
        SpeechEventManager.useExternalTurbonetEngine(true);
        // Only the host part of the recognition URL is used for preconnecting, taken by parsing it
        // as a URI.
        SpeechEventManager.setPreConnectHost(URI.create(HttpConfig.getACLAsrUrl()).getHost());
        HttpManager httpManager = HttpManager.getInstance();
        httpManager.setNetworkConfig(SpeechEventManager.getTurbonetParams());
        StringBuilder appInfo = new StringBuilder();
        if (sdkConfigProvider != null) {
            appInfo.append("clientId/").append(sdkConfigProvider.clientId()).append(" ");
        }
        appInfo.append("DcsSdk/1.7.5.2-5700");
        appInfo.append(" app/").append(DeviceUtil.getVersionName(SystemServiceManager.getAppContext()));
        httpManager.init(HttpConfig.getUserAgent(), appInfo.toString(),
                "h2.service.example:443|100|10,h2-dbp.service.example:443|100|10", DcsGlobalConfig.enablePreconn,
                DcsGlobalConfig.enableBdBus,
                "assistant.service.example|203.0.113.1;203.0.113.2;203.0.113.3,h2.service.example|203.0.113.4;203.0.113.5;203.0.113.6,");
        SpeechEventManager.setTurbonetEngine(httpManager.getTurbonetEngine());
        // http上传连接超时时间10s
        SpeechEventManager.setHttpConnectTimeout(10);
        LogUtil.dc("BaseDcsClient", "loadNetworkConfig-end");
    }

    /**
     * Returns ASR_REQUEST_ID for a ListenStarted payload and an empty string for any other event.
     * This holds even when the call stops early for a missing token, so callers can still pass the
     * id to endRequest or cancelRequest.
     */
    public String sendRequest(DcsRequestBody requestBody, RequestAttachment attachment, HashMap<String, Object> customHead, IResponseListener listener) {
        Event event = requestBody.getEvent();
        Payload payload = event.getPayload();

        // The token check applies only when asrMode is 1. In that case nothing is sent, and the
        // failure reaches the listener synchronously with codes 50000/50001.
        if (DcsGlobalConfig.asrMode == 1 && TextUtils.isEmpty(HttpConfig.getAccessToken())) {

            LogUtil.dc("BaseDcsClient", requestBody.getEventName() + " event sendRequest AccessToken is null,return !");

            if (listener != null) {
                DcsErrorCode dcsErrorCode = new DcsErrorCode(50000, 50001,
                        requestBody.getEventName() + " event AccessToken is null !");
                listener.onFailed(dcsErrorCode);
            }
            if (payload instanceof ListenStartedPayload) {
                return ASR_REQUEST_ID;
            } else {
                return "";
            }
        }

        // Request-body listeners are told before the decoder is interrupted and before anything is
        // sent.
        fireRequestBodySent(requestBody);

        // A new speak, listen or text request stops any response audio still being decoded.
        if (payload instanceof SpeakRequestedPayload || payload instanceof ListenStartedPayload || payload instanceof TextInputPayload) {
            if (null != decoder) {
                decoder.interruptDecode();
            }
        }

        if (payload instanceof ListenStartedPayload) { // ASR
            // All four flags are reset so that the results, cancels and failures of an earlier
            // recognition do not carry into this one.
            isCancelRequested = false;
            isAsring = true;
            isCanceled = false;
            isFailed = false;
            ListenStartedPayload listenStartedPayload = (ListenStartedPayload) event.getPayload();
            currentDialogId = ((DialogRequestIdHeader) event.getHeader()).getDialogRequestId();
            // 是否非按住说话触发
            boolean isWakeTriggered = listenStartedPayload.initiator == null
                    || !"PRESS_AND_HOLD".equals(
                    listenStartedPayload.initiator.type);
            // isWakeTriggered is true unless the initiator type is exactly PRESS_AND_HOLD, and a
            // missing initiator also counts as true. Without a config provider, the recognition is
            // neither ASR-only nor long speech.
            boolean isAsrOnly = sdkConfigProvider != null && sdkConfigProvider.asrOnly();
            boolean isLongSpeech = sdkConfigProvider != null && sdkConfigProvider.longSpeech();

            BaseAsrListener asrListener;
            if (isAsrOnly) {        // Asr only
                if (asrResultListener == null) {
                    asrResultListener = new QueuedAsrListener(requestBody, listener, isLongSpeech, isAsrOnly, this, currentDialogId);
                } else {
                    asrResultListener.startRequest(requestBody, listener, isAsrOnly, isLongSpeech, currentDialogId);
                }
                asrListener = asrResultListener;
            } else {                // 通用模式
                if (asrEventListener == null) {
                    asrEventListener = new StatisticsAsrListener(requestBody, listener, isAsrOnly, isLongSpeech, this, currentDialogId);
                } else {
                    asrEventListener.startRequest(requestBody, listener, isAsrOnly, isLongSpeech, currentDialogId);
                }
                asrListener = asrEventListener;
            }
            // The event JSON is framed as a POST to /dcs/v1/events and sent together with the
            // attachment's audio stream, so the attachment must not be null on this path.
            InputStream inputStream = httpCodec.createRequestStream("post", "https", "/dcs/v1/events", requestBody.toJsonBody());
            aclRequester.beginVoiceRequest(requestBody, attachment.stream, inputStream, customHead, isWakeTriggered, isAsrOnly, isLongSpeech, asrListener);
            return ASR_REQUEST_ID;
        } else { // TTS/ALERTS/NORMAL EVENT
            // Each plain event gets a fresh listener, unlike the reused recognition listeners.
            DcsEventListener dcsEventListener = new DcsEventListener(requestBody, listener, this);
            InputStream inputStream = httpCodec.createRequestStream("post", "https", "/dcs/v1/events", requestBody.toJsonBody());
            aclRequester.postEvent(inputStream, dcsEventListener);
            return "";
        }
    }

    /**
     * Only the voice request has something to end; any other id gets an immediate 200, and a null
     * listener is accepted there.
     */
    public void endRequest(String requestId, IResponseListener listener) {
        if (ASR_REQUEST_ID.equals(requestId)) {
            // 结束语音请求
            aclRequester.endVoiceRequest(listener);
        } else {
            if (listener != null) {
                // 其他事件默认返回成功
                listener.onSucceed(HttpURLConnection.HTTP_OK);
            }
        }
    }

    /**
     * isCancelRequested is set first so response parsing drops directives and audio at once. It
     * stays set only when a running recognition is canceled through the requester, and in that
     * case the caller hears success only after the requester confirms.
     */
    public void cancelRequest(String requestId, final IResponseListener listener) {
        LogUtil.dc("BaseDcsClient", "cancelRequest, requestId: " + requestId + " isAsring:" + isAsring);
        isCancelRequested = true;
        //取消ASR的监听数据
        if (ASR_REQUEST_ID.equals(requestId)) { // cancel asr
            if (isAsring) {
                isCanceled = true;
                aclRequester.cancelVoiceRequest(new ICancelResponseListener.SimpleCancelResponseListener() {
                    @Override
                    public void onSucceed(final int statusCode, final String msg) {
                        // Posted to the handler so that isAsring is cleared and the caller's
                        // listener runs on the handler's thread. release removes these posts if
                        // they are still pending.
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                isAsring = false;
                                LogUtil.dc("BaseDcsClient", "hasSpeakDirective:" + hasSpeakDirective + ",hasListenDirective:" + hasListenDirective);
                                // A cancel-aware listener receives the status and the message,
                                // while a plain listener receives only the status.
                                if (listener instanceof ICancelResponseListener) {
                                    ((ICancelResponseListener) listener).onSucceed(statusCode, msg);
                                } else if (listener != null) {
                                    listener.onSucceed(statusCode);
                                }
                            }
                        });
                    }
                });
            } else {
                // There is nothing to cancel, so the flag is cleared again to keep later responses
                // from being dropped, and the cancel answers 200 at once.
                isCancelRequested = false;
                if (listener instanceof ICancelResponseListener) {
                    ((ICancelResponseListener) listener).onSucceed(HttpURLConnection.HTTP_OK, "");
                } else if (listener != null) {
                    listener.onSucceed(HttpURLConnection.HTTP_OK);
                }
            }

        } else { // cancel any other event
            isCancelRequested = false;
            if (listener != null) {
                if (listener instanceof ICancelResponseListener) {
                    ((ICancelResponseListener) listener).onSucceed(HttpURLConnection.HTTP_OK, "");
                } else {
                    listener.onSucceed(HttpURLConnection.HTTP_OK);
                }
            }
        }
    }

    /**
     * Posts raw event JSON with no request body object. Unlike the other overload, it checks the
     * token whatever asrMode is, and it returns no request id.
     */
    public void sendRequest(String eventJson, final IResponseListener responseListener) {
        if (TextUtils.isEmpty(HttpConfig.getAccessToken())) {
            if (responseListener != null) {
                DcsErrorCode dcsErrorCode = new DcsErrorCode(50000, 50001,
                        " event AccessToken is null !");
                responseListener.onFailed(dcsErrorCode);
            }
            return;
        }

        InputStream inputStream = httpCodec.createRequestStream("post", "https", "/dcs/v1/events", eventJson);
        // The base listener gets no request body; these overrides route both outcomes to
        // responseListener, which inside this class is the base listener's field.
        DcsEventListener requestListener = new DcsEventListener(null, responseListener, this) {
            @Override
            public void onError(DcsErrorCode dcsErrorCode) {
                if (responseListener != null) {
                    responseListener.onFailed(dcsErrorCode);
                }
            }

            @Override
            protected void handleResponse(HttpResponse dcsResponse) {
                DcsErrorCode error = null;
                try {
                    // The response is parsed before its status is checked, so directives in an
                    // error answer still reach the dispatcher. Statistics and ASR handling are off
                    // for this path.
                    parseResponse(dcsResponse, false, false);
                    if (dcsResponse.statusLine.code != HttpURLConnection.HTTP_OK && dcsResponse.statusLine.code != HttpURLConnection.HTTP_NO_CONTENT) {
                        error = new DcsErrorCode(50000, dcsResponse.statusLine.code, dcsResponse.statusLine.message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read failure becomes error 10000/10004 carrying the exception's message.
                    error = new DcsErrorCode(10000, 10004, e.getMessage());
                } finally {
                    // The listener always hears back: success for a 200 or 204 answer, else the
                    // status or the parse error, as the base listener reports them.
                    if (error == null) {
                        fireOnSucceed(responseListener, HttpURLConnection.HTTP_OK);
                    } else {
                        onError(error);
                    }
                }
            }
        };
        aclRequester.postEvent(inputStream, requestListener);
    }

    /**
     * Cancels through the requester without touching any of the flags that cancelRequest sets.
     */
    public void cancelVoiceRequest(ICancelResponseListener.SimpleCancelResponseListener cancelResponseListener) {
        aclRequester.cancelVoiceRequest(cancelResponseListener);
    }

    @Override
    public void fireOnSucceed(IResponseListener listener, int statusCode) {
        super.fireOnSucceed(listener, statusCode);
    }

    @Override
    public void fireVoiceEnd() {
        super.fireVoiceEnd();
    }

    /**
     * Forwards volume and voice-error callbacks from the recognition listeners to the base class's
     * fire methods.
     */
    public void onUpdateVolume(int angle, int volumePercent) {
        fireVolume(angle, volumePercent);
    }

    public void onVoiceError(int error, int subError) {
        fireVoiceError(error, subError);
    }

    /**
     * Marks the recognition failed so its last result will not report success, then reports the
     * failure to the listener and clears both directive flags. A statistic is sent only while the
     * client is not released.
     */
    public void onAsrFailed(DcsErrorCode dcsErrorCode, DcsRequestBody requestBody, IResponseListener listener) {
        isAsring = false;
        isCanceled = false;
        isFailed = true;

        String eventId = requestBody.getMessageId();
        String eventName = requestBody.getEventName();
        fireOnFailed(listener, dcsErrorCode);
        hasSpeakDirective = false;
        hasListenDirective = false;


        if (!isReleased()) {
            // Example: subError 7001 is reported under "304" with an int -1, while a subError such
            // as 5 goes under "301" with the string "-1".
            if (dcsErrorCode.subError == 7001 || dcsErrorCode.subError == 3101) {
                // 连接失败单独用304上报
                DCSStatisticsImpl.getInstance().reportError("304",
                        eventId, eventName, -1, dcsErrorCode.toString(), 104, dcsErrorCode.subError);
            } else {
                DCSStatisticsImpl.getInstance().reportError("301",
                        eventId, eventName, "-1", dcsErrorCode.toString(), 104, dcsErrorCode.subError);
            }
        }
    }

    /**
     * The last result only clears isAsring and, when neither a cancel nor a failure happened,
     * reports 200 with the extra true flag; its JSON is not parsed. Earlier results become
     * HandleAsrResult directives while isAsring is true. A JSON error in one partial result is
     * printed and skipped.
     */
    public void onAsrResult(JSONObject asrResult, boolean isLast, DcsRequestBody requestBody, IResponseListener listener) {
        if (isLast) {
            LogUtil.dc("BaseDcsClient", "Asr finished");
            isAsring = false;
            if (!isCanceled && !isFailed) {
                fireOnSucceed(listener, HttpURLConnection.HTTP_OK, true);
            }
        } else {
            if (isAsring) {
                try {
                    parseAsrResult(asrResult, requestBody);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 更新voiceTrigger之后的相关参数
     */
    public void updateAsrEventStatus(AsrEventStatus asrEventStatus) {
        // Passes the status to the requester for the parameters that follow a voice trigger.
        aclRequester.updateAsrEventStatus(asrEventStatus);
    }

    /**
     * 更新sn相关值
     */
    public void updateSn(String sn) {
        aclRequester.updateSn(sn);
    }

    public void closeAudioDataStream() {
        aclRequester.closeAudioDataStream();
    }

    public void handleAsrExit() {
        aclRequester.handleAsrExit();
    }

    /**
     * Builds a multipart parser whose callbacks forward directives, audio and attachments to the
     * dispatcher. It sets the directive interceptor before parsing starts and returns the parser
     * to the caller.
     */
    public MultipartParser parseResponse(HttpResponse dcsResponse, final boolean needStatistics, final boolean isAsr) throws IOException {
        MultipartParser multipartParser = new MultipartParser(decoder, needStatistics, new MultipartParser.IMultipartParserListener() {
            @Override
            public void onResponseBody(DcsResponseBody dcsResponseBody) {
                Directive directive = dcsResponseBody.getDirective();
                // Response bodies without a directive are dropped and are never dispatched.
                if (directive == null) {
                    return;
                }

                // For a recognition response, a cancel drops every later directive, so a canceled
                // request never dispatches late results.
                if (isAsr && isCancelRequested) {
                    LogUtil.wc("BaseDcsClient", "asr isCancelRequested give up:" + dcsResponseBody.getDirective().getName());
                    return;
                }

                // Records that the recognition's response contained a Listen directive;
                // cancelRequest logs this flag.
                if (isAsr && "Listen".equals(dcsResponseBody.getDirective().getName())) {
                    hasListenDirective = true;
                }
                dcsResponseDispatcher.onResponseBody(dcsResponseBody);
            }

            @Override
            public void onAudioData(AudioData audioData) {
                LogUtil.dc("BaseDcsClient", "onAudioData-isAsr:" + isAsr + ",isCancelRequested:" + isCancelRequested);
                if (isAsr && isCancelRequested) {
                    LogUtil.wc("BaseDcsClient", "asr isCancelRequested give up audioData!");
                    return;
                }
                // Any audio in a recognition response counts as a speak directive;
                // onAudioException clears this flag again.
                if (isAsr) {
                    hasSpeakDirective = true;
                }
                dcsResponseDispatcher.onAudioData(audioData);
            }

            @Override
            public void onAttachment(String contentId, String header) {
                dcsResponseDispatcher.onAttachment(contentId, header);
            }

            @Override
            public void onClose() {
            }


            // Passes parser failures to the dispatcher; this method carries no @Override.
            public void onParseFailed(String message) {
                dcsResponseDispatcher.onParseFailed(message);
            }

            @Override
            public void onAudioException(String message) {
                hasSpeakDirective = false;
                fireOnAudioException(message);
            }
        });

        multipartParser.setDirectiveInterceptor(interceptor);
        multipartParser.parseUpLinkResponse(dcsResponse, isAsr);
        return multipartParser;
    }

    /**
     * Returns true for ListenStarted and TextInput, and for any event the statistics helper
     * classes as a click. Every other event returns false.
     */
    public boolean isNeedStatistics(DcsRequestBody requestBody) {
        boolean needStatistics = false;
        String eventName = requestBody.getEventName();
        if (eventName.equals("ListenStarted") || eventName.equals("TextInput")) {
            needStatistics = true;
        } else {
            if (StatisticsHelper.getInstance().isClickEvent(eventName)) {    // 点击事件
                needStatistics = true;
            }
        }
        return needStatistics;
    }

    /**
     * Releases the base client first, then the requester, then pending handler work such as queued
     * cancel callbacks, and last the shared HTTP manager.
     */
    @Override
    public void release() {
        super.release();
        aclRequester.release();
        getHandler().removeCallbacksAndMessages(null);
        HttpManager.getInstance().release();
    }

    /**
     * 返回语音识别结果
     */
    private void parseAsrResult(JSONObject asrResult, DcsRequestBody requestBody) throws JSONException {
        JSONArray recognitionResults = asrResult.optJSONArray("results_recognition");
        // A missing or empty results array produces no directive at all.
        if (recognitionResults != null && recognitionResults.length() > 0) {
            String text = recognitionResults.getString(0);
            String status = "";
            if ("partial_result".equals(asrResult.optString("result_type", ""))) {
                status = "INTERMEDIATE";
            } else if ("final_result".equals(asrResult.optString("result_type", ""))) {
                status = "FINAL";
            }
            Directive directive = new Directive();
            // 与requestBody的DialogRequestId相同
            String dialogRequestId = requestBody.getDialogRequestId();
            // The directive reuses the request's dialog request id, so it belongs to the same
            // dialog as the recognition that produced it.
            directive.header = new DialogRequestIdHeader("ai.dueros.device_interface.extensions.asr", "HandleAsrResult", dialogRequestId);
            directive.payload = new HandleAsrResultPayload(text, status);
            directive.fillJsonObjectDirective();
            DcsResponseBody dcsResponseBody = new DcsResponseBody();
            dcsResponseBody.setDirective(directive);
            dcsResponseDispatcher.onResponseBody(dcsResponseBody);
        }

    }
}
