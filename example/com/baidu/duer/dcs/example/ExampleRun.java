/*
 * Drives an ACLDcsClient through three requests against a local DcsServerStandIn: a text query, a
 * voice request in dialog mode and a voice request in ASR-only mode. It prints every directive,
 * audio part, client event and outcome. Each request gets a new IResponseListener built by
 * listener(), which clears the shared done flag; waitUntilDone then pumps the main looper until a
 * callback sets the flag again, so the requests run one after another. The provider's asrOnly()
 * returns the field's current value, so setting the field before the third request changes what
 * the provider reports from then on.
 */
package com.baidu.duer.dcs.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.duer.dcs.api.BaseDcsClient;
import com.baidu.duer.dcs.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.devicemodule.textinput.message.TextInputPayload;
import com.baidu.duer.dcs.devicemodule.voiceinput.message.ListenStartedPayload;
import com.baidu.duer.dcs.link.acl.ACLDcsClient;
import com.baidu.duer.dcs.server.DcsServerStandIn;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.HttpProxy;
import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Event;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The example: plays the app's part against the server stand-in and prints what comes back. Run
 * it with `mvn -q -Pexample test` (Robolectric hosts Android); it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Volatile because it is written on the test thread and read by the provider on whatever
     * thread the client asks from.
     */
    private volatile boolean asrOnly;
    /**
     * Cleared by listener() and set by either callback. waitUntilDone polls it.
     */
    private volatile boolean done;

    @Test
    public void run() throws Exception {
        // Global settings are set before the client is constructed, pointing HttpConfig at the
        // local server's base URL.
        DcsServerStandIn server = DcsServerStandIn.start();
        SystemServiceManager.setAppContext(RuntimeEnvironment.getApplication());
        HttpConfig.setServerAddress(server.baseUrl());
        HttpConfig.setAccessToken("example-token");
        ACLDcsClient client = new ACLDcsClient(dispatcher, provider, decoder);
        client.addClientListener(clientListener);

        print("== TextInput event: \"what's the weather\"");
        // A text event carries no audio, so the attachment argument is null.
        client.sendRequest(new DcsRequestBody(new Event(new DialogRequestIdHeader(
                "ai.dueros.device_interface.text_input", "TextInput", UUID.randomUUID().toString()),
                new TextInputPayload("what's the weather"))), null, null, listener("TextInput"));
        // Waits for this outcome before the next request, so outcomes and prints do not
        // interleave.
        waitUntilDone();

        print("== Voice request, dialog mode, audio \"play some music\"");
        // A voice request is a ListenStarted event plus the audio stream as its attachment.
        client.sendRequest(listenStarted(), audio("play some music"), null, listener("voice (dialog)"));
        waitUntilDone();

        // Set before the third request, so the provider reports ASR-only for it.
        asrOnly = true;
        print("== Voice request, ASR-only mode, audio \"set an alarm\"");
        client.sendRequest(listenStarted(), audio("set an alarm"), null, listener("voice (ASR only)"));
        waitUntilDone();

        // The client is released before the server it talks to is stopped.
        client.release();
        server.stop();
        print("== released");
    }

    /**
     * Each call makes a new random dialog request id, so the two voice requests never share one.
     */
    private static DcsRequestBody listenStarted() {
        return new DcsRequestBody(new Event(new DialogRequestIdHeader("ai.dueros.device_interface.voice_input",
                "ListenStarted", UUID.randomUUID().toString()),
                new ListenStartedPayload("AUDIO_L16_RATE_16000_CHANNELS_1", "TAP")));
    }

    /** The stand-in engine "recognises" the audio bytes as UTF-8 text. */
    private static RequestAttachment audio(String text) {
        return new RequestAttachment(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * done is cleared here, while the sendRequest arguments are evaluated and before the request
     * starts. For example, after the first request done is true, and the second call to listener()
     * resets it before that request runs.
     */
    private IResponseListener listener(final String what) {
        done = false;
        return new IResponseListener() {
            @Override
            public void onSucceed(int statusCode) {
                print("callback " + what + ": onSucceed " + statusCode);
                done = true;
            }

            @Override
            public void onFailed(DcsErrorCode errorCode) {
                print("callback " + what + ": onFailed " + errorCode);
                done = true;
            }
        };
    }

    /** Callbacks come on the main looper, which runs here only while it is idled. */
    private void waitUntilDone() throws InterruptedException {
        // Deadline 15000 ms from now. If no callback arrives by then the loop just ends and the
        // run goes on without an error.
        long end = System.currentTimeMillis() + 15000;
        while (!done && System.currentTimeMillis() < end) {
            // Idling runs whatever the client's Handler has posted to the main looper, including
            // the outcome callback that sets done.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // After done, ten more idle rounds about 20 ms apart (roughly 200 ms) let work posted just
        // after the outcome run before the next request.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /**
     * Prints each thing the server answers. Audio bytes are shown as UTF-8 text, which makes the
     * echoed query readable.
     */
    private final IDcsResponseDispatcher dispatcher = new IDcsResponseDispatcher() {
        @Override
        public void onResponseBody(DcsResponseBody responseBody) {
            print("directive: " + responseBody.getDirective());
        }

        @Override
        public void onAudioData(AudioData audioData) {
            print("audio " + audioData.contentId + ": " + audioData.bytes.length + " bytes \""
                    + new String(audioData.bytes, StandardCharsets.UTF_8) + "\"");
        }

        @Override
        public void onAttachment(String contentId, String header) {
            print("attachment " + contentId + ": " + header);
        }

        @Override
        public void onParseFailed(String message) {
            print("parse failed: " + message);
        }
    };

    /**
     * Fixed settings: no proxy, no model/mic string, no long speech and no PCM compression. Only
     * asrOnly varies.
     */
    private final SdkConfigProvider provider = new SdkConfigProvider() {
        public int pid() {
            return 729;
        }

        public String clientId() {
            return "example-client";
        }

        public String appKey() {
            return "example-key";
        }

        public boolean asrOnly() {
            return asrOnly;
        }

        public boolean longSpeech() {
            return false;
        }

        public String modelAndMic() {
            return null;
        }

        public HttpProxy httpProxy() {
            return null;
        }

        public boolean compressPCM() {
            return false;
        }
    };

    /**
     * Only reports interruptions.
     */
    private final IDecoder decoder = new IDecoder() {
        @Override
        public void interruptDecode() {
            print("decoder: interrupted");
        }
    };

    /**
     * Prints each client event. A sent body is shown as its JSON.
     */
    private final BaseDcsClient.IDcsClientListener clientListener = new BaseDcsClient.IDcsClientListener() {
        public void onRequestBodySent(DcsRequestBody requestBody) {
            print("sent: " + requestBody.toJsonBody());
        }

        public void onVoiceEnd() {
            print("voice end");
        }

        public void onVolume(int volume, int percent) {
            print("volume " + volume + " (" + percent + "%)");
        }

        public void onVoiceError(int error, int subError) {
            print("voice error " + error + "/" + subError);
        }

        public void onAudioException(String message) {
            print("audio exception: " + message);
        }
    };
}
