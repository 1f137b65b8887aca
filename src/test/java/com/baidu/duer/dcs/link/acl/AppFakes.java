/*
 * Test doubles for the client's app-side interfaces, plus polling helpers for Robolectric tests.
 * Each fake appends what it receives to CopyOnWriteArrayList fields or volatile counters, so
 * background threads can write while the test thread reads. A test hands the fakes to the client
 * and starts the work. It then calls waitFor with a condition over those fields, such as
 * Listener.done or Dispatcher.has. waitFor idles the main looper between checks so callbacks
 * queued there run.
 */
package com.baidu.duer.dcs.link.acl;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.duer.dcs.api.BaseDcsClient;
import com.baidu.duer.dcs.api.ICancelResponseListener;
import com.baidu.duer.dcs.api.IDcsResponseDispatcher;
import com.baidu.duer.dcs.api.config.SdkConfigProvider;
import com.baidu.duer.dcs.devicemodule.textinput.message.TextInputPayload;
import com.baidu.duer.dcs.devicemodule.voiceinput.message.ListenStartedPayload;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.HttpProxy;
import com.baidu.duer.dcs.util.decoder.IDecoder;
import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.message.DcsResponseBody;
import com.baidu.duer.dcs.util.message.DialogRequestIdHeader;
import com.baidu.duer.dcs.util.message.Event;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What an app hands the client: a dispatcher, a config provider, a decoder and listeners, each
 * recording what it hears. Also the wait that idles the main looper while background threads work.
 */
public final class AppFakes {
    /**
     * Holds only static helpers and nested classes, so it is never instantiated.
     */
    private AppFakes() {
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is fixed at 15 seconds from the call; a condition that is already true
        // returns at once without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Idling runs whatever is queued on the main looper, letting posted callbacks update
            // the fakes before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending background work and main-looper posts run for a while. */
    public static void settle(long millis) {
        // Unlike waitFor, this has no condition and always spends the full time; settle(200) makes
        // about ten idle passes 20 ms apart, plus a final one.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The final idle runs posts queued during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static DcsRequestBody listenStarted(String dialogRequestId) {
        return new DcsRequestBody(new Event(new DialogRequestIdHeader("ai.dueros.device_interface.voice_input",
                "ListenStarted", dialogRequestId), new ListenStartedPayload("AUDIO_L16_RATE_16000_CHANNELS_1", "TAP")));
    }

    public static DcsRequestBody textInput(String query) {
        // Each call gets a fresh random dialog request id.
        return new DcsRequestBody(new Event(new DialogRequestIdHeader("ai.dueros.device_interface.text_input",
                "TextInput", UUID.randomUUID().toString()), new TextInputPayload(query)));
    }

    public static class Dispatcher implements IDcsResponseDispatcher {
        public final List<String> directives = new CopyOnWriteArrayList<>();
        public final List<AudioData> audio = new CopyOnWriteArrayList<>();
        public final List<String> parseFailures = new CopyOnWriteArrayList<>();

        @Override
        public void onResponseBody(DcsResponseBody responseBody) {
            // Directives are stored as their toString text, which has() searches.
            directives.add(responseBody.getDirective().toString());
        }

        @Override
        public void onAudioData(AudioData audioData) {
            audio.add(audioData);
        }

        @Override
        public void onAttachment(String contentId, String header) {
        }

        @Override
        public void onParseFailed(String message) {
            parseFailures.add(message);
        }

        /**
         * True when a single directive contains every part; parts spread across different
         * directives do not count. With no parts, any recorded directive matches.
         */
        public boolean has(String... parts) {
            for (String directive : directives) {
                boolean all = true;
                for (String part : parts) {
                    // &= keeps checking after a miss, but the result equals stopping at the first
                    // miss.
                    all &= directive.contains(part);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class Provider implements SdkConfigProvider {
        /**
         * Public fields let a test switch modes before handing the provider to the client.
         */
        public boolean asrOnly;
        public boolean longSpeech;
        public HttpProxy proxy;

        @Override
        public int pid() {
            return 729;
        }

        @Override
        public String clientId() {
            return "test-client";
        }

        @Override
        public String appKey() {
            return "test-key";
        }

        @Override
        public boolean asrOnly() {
            return asrOnly;
        }

        @Override
        public boolean longSpeech() {
            return longSpeech;
        }

        @Override
        public String modelAndMic() {
            return "";
        }

        @Override
        public HttpProxy httpProxy() {
            // Returns null unless a test set proxy.
            return proxy;
        }

        @Override
        public boolean compressPCM() {
            return false;
        }
    }

    public static class Decoder implements IDecoder {
        /**
         * Counts calls to interruptDecode and is volatile so the test thread sees updates.
         */
        public volatile int interrupts;

        @Override
        public void interruptDecode() {
            interrupts++;
        }
    }

    /** Records every outcome a request reports; also a cancel listener. */
    public static class Listener extends ICancelResponseListener.SimpleCancelResponseListener {
        public final List<Integer> succeeded = new CopyOnWriteArrayList<>();
        public final List<DcsErrorCode> failed = new CopyOnWriteArrayList<>();
        /**
         * Holds the sn from the latest two-argument onSucceed and stays null when only the
         * one-argument form was called.
         */
        public volatile String sn;

        @Override
        public void onSucceed(int statusCode) {
            succeeded.add(statusCode);
        }

        @Override
        public void onSucceed(int statusCode, String sn) {
            // sn is written before the status is added, so a test that sees the status also sees
            // the sn.
            this.sn = sn;
            succeeded.add(statusCode);
        }

        @Override
        public void onFailed(DcsErrorCode errorCode) {
            failed.add(errorCode);
        }

        public boolean done() {
            // Done after the first outcome of either kind; the test then checks which list filled.
            return !succeeded.isEmpty() || !failed.isEmpty();
        }
    }

    public static class ClientEvents implements BaseDcsClient.IDcsClientListener {
        public final List<Integer> volumes = new CopyOnWriteArrayList<>();
        public final List<String> voiceErrors = new CopyOnWriteArrayList<>();
        public volatile int voiceEnds;

        @Override
        public void onRequestBodySent(DcsRequestBody requestBody) {
        }

        @Override
        public void onVoiceEnd() {
            voiceEnds++;
        }

        @Override
        public void onVolume(int volume, int percent) {
            // Only the volume is kept and percent is dropped.
            volumes.add(volume);
        }

        @Override
        public void onVoiceError(int error, int subError) {
            // Errors are recorded as text, so error 3 with subError 1 becomes "3/1".
            voiceErrors.add(error + "/" + subError);
        }

        @Override
        public void onAudioException(String message) {
        }
    }
}
