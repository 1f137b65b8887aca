/*
 * Streams the body of a non-voice event request. dcs.partial events carry response bytes, which
 * are queued and written into the base buffer, and the read task parses them as an HTTP/1
 * response. The result reaches the response listener through fireOnSucceed, or through onError on
 * the main thread, which also records error statistics. onError clears running, so success
 * statistics are skipped after an error.
 */
package com.baidu.duer.dcs.link.acl.listener;

import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.link.acl.ACLDcsClient;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.http.Http1Codec;
import com.baidu.duer.dcs.util.http.HttpResponse;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.statistic.DCSStatisticsImpl;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * dcs事件返回监听
 */
public class DcsEventListener extends BaseStreamListener {
    /**
     * Written on the main thread by onError and read on the read task, hence volatile.
     */
    private volatile boolean running;

    public DcsEventListener(DcsRequestBody requestBody, IResponseListener responseListener, ACLDcsClient aclClient) {
        super(requestBody, responseListener, aclClient);
        this.running = true;
    }

    @Override
    public void handleEvent(String api, String params, byte[] data) {
        // Only dcs.partial is handled. errorCode defaults to -1, so params without it count as an
        // error.
        if ("dcs.partial".equals(api)) {
            try {
                JSONObject json = new JSONObject(params);
                int errorCode = json.optInt("errorCode", -1);
                // Example: {"errorCode":0,"isEnd":false} with data queues the bytes.
                // {"errorCode":0,"isEnd":true} lets the writer stop after draining.
                // {"errorCode":3} stops the tasks and fails with DcsErrorCode(50000, 3, params).
                if (errorCode == 0) {
                    boolean isFinish = json.optBoolean("isEnd", false);
                    if (!isFinish) {
                        // A non-final event with no data neither queues nor starts the writer.
                        if (data != null) {
                            streamState.chunks.add(data);
                            startWriteTask();
                        }
                    } else {
                        streamState.finished = true;
                    }
                } else {
                    streamState.finished = true;
                    cancelTasks();
                    onError(new DcsErrorCode(50000, errorCode, json.toString()));
                }

            } catch (JSONException e) {
                // Unparsable params end the stream and stop the tasks, but no failure is reported
                // to the listener.
                streamState.finished = true;
                cancelTasks();
                LogUtil.dcf(TAG, "DcsEventListener handleEvent JSONException,", e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void parseStream(InputStream responseStream) {
        try {
            HttpResponse response = new Http1Codec().parseResponse(responseStream);
            handleResponse(response);
        } catch (Http1Codec.MalformedStreamException e) {
            e.printStackTrace();
            // A malformed response fails with 10000/10004, the same code a write error gets.
            onError(new DcsErrorCode(10000, 10004, e.getMessage()));
        }
    }

    @Override
    public void onError(final DcsErrorCode error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread. The listener is told even after release; only the
                // statistics are skipped then.
                running = false;
                String id = requestBody.getMessageId();
                String eventName = requestBody.getEventName();
                if (responseListener != null) {
                    responseListener.onFailed(error);

                }
                if (!aclClient.isReleased()) {
                    DCSStatisticsImpl.getInstance().reportError("301", id, eventName, "-1",
                            error.toString(), 104,
                            error.subError);
                }

            }
        });

    }

    /**
     * A 200 or 204 answer succeeds with 200. Any other status fails with that status under 50000,
     * and a parse error with 10000/10004, as a malformed stream does.
     */
    protected void handleResponse(HttpResponse response) {
        DcsErrorCode error = null;
        try {
            aclClient.parseResponse(response, aclClient.isNeedStatistics(requestBody), false);
            if (response.statusLine.code == HttpURLConnection.HTTP_OK || response.statusLine.code ==
                    HttpURLConnection.HTTP_NO_CONTENT) {
                String id = requestBody.getMessageId();
                String eventName = requestBody.getEventName();
                // Success statistics are reported only while no earlier error has cleared running.
                if (running) {
                    DCSStatisticsImpl.getInstance().reportSuccess(id, eventName);
                }
            } else {
                error = new DcsErrorCode(50000, response.statusLine.code, response.statusLine.message);
            }
        } catch (IOException e) {
            e.printStackTrace();
            error = new DcsErrorCode(10000, 10004, e.getMessage());
        } finally {
            // Success and failure both leave from the finally block, so exactly one of them
            // follows each parse attempt.
            if (error == null) {
                aclClient.fireOnSucceed(responseListener, HttpURLConnection.HTTP_OK);
            } else {
                onError(error);
            }
        }


    }


}
