/*
 * Shared base for speech-recognition listeners. It holds the per-request flags: the dialog id,
 * whether a StopListen directive is built locally, and long-speech mode. It turns recognizer
 * lifecycle signals into client callbacks. Subclasses call notifyAsrStatus, handleFinishParams and
 * finishListening from handleEvent, and those methods post work to the main-thread handler, so
 * client flags and listener callbacks change on one thread. Response bytes from the base stream
 * machinery reach parseStream on the read task, which decodes an HTTP/1 response and hands it to
 * the client for multipart parsing. startRequest lets one instance serve a later request.
 */
package com.baidu.duer.dcs.link.acl.listener;

import android.text.TextUtils;

import com.baidu.duer.dcs.api.ICancelResponseListener;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.devicemodule.voiceinput.message.StopListenPayload;
import com.baidu.duer.dcs.link.acl.ACLDcsClient;
import com.baidu.duer.dcs.parser.MultipartParser;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.http.Http1Codec;
import com.baidu.duer.dcs.util.http.HttpResponse;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Directive;
import com.baidu.duer.dcs.util.statistic.DCSStatisticsImpl;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * asr事件传递
 */
public abstract class BaseAsrListener extends BaseStreamListener {
    private volatile boolean finished;
    private volatile boolean longSpeech;
    private volatile boolean needStopDirective;
    private volatile boolean responseParsed;
    private String dialogId;

    /**
     * Takes needStopDirective before longSpeech. A subclass constructor that takes them in the
     * other order must swap them when calling this.
     */
    public BaseAsrListener(DcsRequestBody requestBody, IResponseListener responseListener, boolean needStopDirective,
                           boolean longSpeech, ACLDcsClient aclClient, String dialogId) {
        super(requestBody, responseListener, aclClient);
        this.responseParsed = false;
        this.finished = false;
        this.needStopDirective = needStopDirective;
        this.longSpeech = longSpeech;
        this.aclClient = aclClient;
        this.dialogId = dialogId;
    }

    /**
     * Rebinds this listener to a new request. Flags and dialog id are replaced, and
     * hasAcceptedData is cleared so finishListening reports 204 until new data arrives.
     * resetRequest then drops pending main-thread posts, swaps in a fresh StreamState and
     * interrupts both tasks.
     */
    public void startRequest(DcsRequestBody requestBody, IResponseListener responseListener, boolean needStopDirective,
                             boolean longSpeech, String dialogId) {
        this.needStopDirective = needStopDirective;
        this.longSpeech = longSpeech;
        this.dialogId = dialogId;
        hasAcceptedData = false;
        resetRequest(requestBody, responseListener);
    }

    /**
     * Hook run by cancelRequest after the tasks are cancelled. It does nothing here;
     * QueuedAsrListener overrides it to drop queued results.
     */
    public void resetResults() {

    }

    /**
     * Stops this request's write and read tasks and drops its queued results.
     */
    public void cancelRequest() {
        cancelTasks();
        resetResults();
    }

    @Override
    public void parseStream(InputStream responseStream) {
        try {
            HttpResponse response = new Http1Codec().parseResponse(responseStream);
            handleResponse(response);
        } catch (Http1Codec.MalformedStreamException e) {
            e.printStackTrace();
            onError(new DcsErrorCode(10000, 10004, e.getMessage()));
        }
    }

    @Override
    public void onError(final DcsErrorCode error) {
        // Posted to the main thread. For sub-error 10004 the failure callback waits until
        // cancelVoiceRequest reports success; any other error fails at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error.subError == 10004) {
                    aclClient.cancelVoiceRequest(new ICancelResponseListener.SimpleCancelResponseListener() {
                        @Override
                        public void onSucceed(int statusCode, String content) {
                            aclClient.onAsrFailed(error, requestBody, responseListener);
                        }
                    });
                } else {
                    aclClient.onAsrFailed(error, requestBody, responseListener);
                }
            }
        });

    }

    /**
     * The finally block runs whether or not parsing threw. It marks the response parsed and clears
     * the client's cancel flag. It reports success statistics only for a 200 or 204 status whose
     * parser reports ASR success. An IOException is only printed, so no error callback follows
     * from it here.
     */
    private void handleResponse(HttpResponse response) {
        MultipartParser multipartParser = null;
        try {
            multipartParser = aclClient.parseResponse(response, aclClient.isNeedStatistics(requestBody),
                    true);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            responseParsed = true;
            aclClient.updateIsCancel(false);
            if (response.statusLine.code == HttpURLConnection.HTTP_NO_CONTENT
                    || response.statusLine.code == HttpURLConnection.HTTP_OK) {
                if (multipartParser != null && multipartParser.isAsrParseSuccess()) {
                    String id = requestBody.getMessageId();
                    String eventName = requestBody.getEventName();
                    DCSStatisticsImpl.getInstance().reportSuccess(id, eventName);
                }
            }
        }
    }


    /**
     * The client's status is updated at once on the calling thread; only the END handling is
     * posted to the main thread, using a final copy of the status.
     */
    public void notifyAsrStatus(AsrEventStatus status) {
        final AsrEventStatus current = status;
        aclClient.updateAsrEventStatus(status);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current == AsrEventStatus.END) {
                    aclClient.fireVoiceEnd();
                    // Outside long-speech mode, when a stop directive is wanted, a locally built
                    // StopListen directive is fed to the response dispatcher as if it had arrived
                    // in a response body.
                    if (needStopDirective && !longSpeech) {
                        DcsResponseBody dcsResponseBody = new DcsResponseBody();
                        Directive stopDirective = buildStopDirective(requestBody);
                        dcsResponseBody.setDirective(stopDirective);
                        aclClient.dcsResponseDispatcher.onResponseBody(dcsResponseBody);
                    }
                }
            }
        });
    }

    /**
     * Posted to the main thread. It clears the client's ASR, speak and listen flags in every case.
     * It calls the response listener only while this listener's dialog id still equals the
     * client's current one, so a superseded dialog ends without a callback.
     */
    public void finishListening() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                aclClient.isAsring = false;
                finished = true;
                if (aclClient.currentDialogId.equals(dialogId)) {
                    LogUtil.dc(TAG, "is current dialogId, hasAcceptedData:" + hasAcceptedData);
                    // 200 means data was accepted during this request, and 204 means none was.
                    if (hasAcceptedData) {
                        responseListener.onSucceed(HttpURLConnection.HTTP_OK);
                    } else {
                        responseListener.onSucceed(HttpURLConnection.HTTP_NO_CONTENT);
                    }
                } else {
                    LogUtil.dc(TAG, "not current dialogId");
                }
                aclClient.hasSpeakDirective = false;
                aclClient.hasListenDirective = false;
            }
        });
    }

    /**
     * Reads the JSON stored from the finish event. Null or empty params finish listening right
     * here. Otherwise a nonzero error or sub_error goes to onVoiceError, and successful finishing
     * is left to the caller, which checks errorReported.
     */
    public void handleFinishParams(StreamState streamState) {
        String finishParams = streamState.finishParams;
        if (TextUtils.isEmpty(finishParams)) {
            LogUtil.dc(TAG, "finishParams is null!");
            finishListening();
        } else {
            try {
                JSONObject finishParamsJson = new JSONObject(finishParams);
                int errorCode = finishParamsJson.optInt("error");
                int subCode = finishParamsJson.optInt("sub_error");
                if (errorCode != 0 || subCode != 0) {
                    LogUtil.jsonCF(TAG, finishParams);
                    aclClient.onVoiceError(errorCode, subCode);
                }
                //判断是否需要 上报错误
                if (errorCode != 0 && errorCode != -3005) {
                    streamState.errorReported = true;
                    String desc = finishParamsJson.optString("desc", "");
                    postError(new DcsErrorCode(10000, subCode, desc, finishParams));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches like onError: on the main thread, and for sub-error 10004 the failure is
     * delivered only after the voice request is cancelled successfully.
     */
    public void postError(final DcsErrorCode error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error.subError == 10004) {
                    aclClient.cancelVoiceRequest(new ICancelResponseListener.SimpleCancelResponseListener() {
                        @Override
                        public void onSucceed(int statusCode, String content) {
                            aclClient.onAsrFailed(error, requestBody, responseListener);
                        }
                    });
                } else {
                    aclClient.onAsrFailed(error, requestBody, responseListener);
                }
            }
        });
    }

    /**
     * Builds a StopListen directive in the voice_input namespace with the request's dialog request
     * id and a new StopListenPayload.
     */
    private Directive buildStopDirective(DcsRequestBody asrRequestBody) {
        String dialogRequestId = asrRequestBody.getDialogRequestId();
        DialogRequestIdHeader header = new DialogRequestIdHeader("ai.dueros.device_interface.voice_input",
                "StopListen", dialogRequestId);
        StopListenPayload payload = new StopListenPayload();
        Directive directive = new Directive();
        directive.header = header;
        directive.payload = payload;
        directive.fillJsonObjectDirective();
        return directive;
    }
}
