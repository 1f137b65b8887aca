/*
 * Holds what every dialog client shares: the app's response dispatcher, config provider and
 * decoder, an optional directive interceptor, a released flag and a list of client listeners.
 * Request outcomes go to the per-request IResponseListener by posting to a Handler on the main
 * looper, so they arrive on the main thread after the calling method has returned; a null listener
 * is skipped. Client events such as body sent, voice end, volume and errors instead call every
 * registered IDcsClientListener directly on the calling thread.
 */
package com.baidu.duer.dcs.api;

import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.parser.MultipartParser;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.util.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The common part of a dialog client: the app's dispatcher, settings and decoder, the response
 * callbacks on the main thread, and the client's own listeners.
 */
public abstract class BaseDcsClient {
    private static final String TAG = "BaseDcsClient";

    /**
     * Hears what happens around a request: the body sent, the end of speech, the volume, voice
     * errors and audio failures. Called on the thread that reports them.
     */
    public interface IDcsClientListener {
        void onRequestBodySent(DcsRequestBody requestBody);

        void onVoiceEnd();

        void onVolume(int volume, int percent);

        void onVoiceError(int error, int subError);

        void onAudioException(String message);
    }

    public IDcsResponseDispatcher dcsResponseDispatcher;
    public volatile boolean hasSpeakDirective;
    public volatile boolean hasListenDirective;
    protected SdkConfigProvider sdkConfigProvider;
    protected IDecoder decoder;
    protected MultipartParser.IDirectiveInterceptor interceptor;
    /**
     * Volatile so that a release on one thread is seen by isReleased on another.
     */
    private volatile boolean released;
    /**
     * Bound to the main looper when the object is constructed, so every posted outcome runs there,
     * in posting order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners be added or removed while a fire method loops. The loop sees a
     * snapshot, so a listener removed mid-fire still gets that event. Adding the same listener
     * twice makes it called twice.
     */
    private final List<IDcsClientListener> clientListeners = new CopyOnWriteArrayList<>();

    public BaseDcsClient(IDcsResponseDispatcher dcsResponseDispatcher, SdkConfigProvider sdkConfigProvider, IDecoder decoder) {
        this.dcsResponseDispatcher = dcsResponseDispatcher;
        this.sdkConfigProvider = sdkConfigProvider;
        this.decoder = decoder;
    }

    public void setDirectiveInterceptor(MultipartParser.IDirectiveInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void addClientListener(IDcsClientListener listener) {
        clientListeners.add(listener);
    }

    public void removeClientListener(IDcsClientListener listener) {
        clientListeners.remove(listener);
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Only sets the flag. No method here checks it, so outcomes already posted, or posted later,
     * still run.
     */
    public void release() {
        released = true;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Returns without posting when the listener is null. Otherwise onSucceed runs later on the
     * main thread, never inside this call.
     */
    public void fireOnSucceed(final IResponseListener listener, final int statusCode) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSucceed(statusCode);
            }
        });
    }

    /**
     * The success of a voice request, once its recognition has finished.
     */
    public void fireOnSucceed(IResponseListener listener, int statusCode, boolean asrFinished) {
        // asrFinished only goes to the log. The listener receives just statusCode, the same as in
        // the two-argument form.
        LogUtil.dc(TAG, "fireOnSucceed " + statusCode + " asrFinished:" + asrFinished);
        fireOnSucceed(listener, statusCode);
    }

    /**
     * Same path as fireOnSucceed: no post for a null listener, otherwise onFailed runs on the main
     * thread.
     */
    public void fireOnFailed(final IResponseListener listener, final DcsErrorCode errorCode) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(errorCode);
            }
        });
    }

    /**
     * Runs on the caller's thread. An exception thrown by one listener stops the loop, so later
     * listeners miss the event; the same holds for the fire methods below.
     */
    public void fireRequestBodySent(DcsRequestBody requestBody) {
        for (IDcsClientListener listener : clientListeners) {
            listener.onRequestBodySent(requestBody);
        }
    }

    public void fireVoiceEnd() {
        for (IDcsClientListener listener : clientListeners) {
            listener.onVoiceEnd();
        }
    }

    public void fireVolume(int volume, int percent) {
        for (IDcsClientListener listener : clientListeners) {
            listener.onVolume(volume, percent);
        }
    }

    public void fireVoiceError(int error, int subError) {
        for (IDcsClientListener listener : clientListeners) {
            listener.onVoiceError(error, subError);
        }
    }

    public void fireOnAudioException(String message) {
        for (IDcsClientListener listener : clientListeners) {
            listener.onAudioException(message);
        }
    }
}
