/*
 * Tests voice requests: ACLDcsClient.sendRequest with a listen-started event and an audio
 * attachment runs through the speech engine to DcsServerStandIn. Each test checks dispatched
 * directives, listener outcomes and the client events recorded by AppFakes.ClientEvents (volumes,
 * voice ends, voice errors). Other tests cover end and cancel by request id, refusal while a
 * recognition is still running, an unreachable server, a direct ACLRequester call, and
 * QueuedAsrListener and StatisticsAsrListener fed engine events by hand. Audio comes either from a
 * byte array that ends on its own or from a pipe that stays open, which keeps a recognition
 * running until it is ended or cancelled.
 */
package com.baidu.duer.dcs.link.acl;

import static com.baidu.duer.dcs.link.acl.AppFakes.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.link.acl.listener.QueuedAsrListener;
import com.baidu.duer.dcs.link.acl.listener.StatisticsAsrListener;
import com.baidu.duer.dcs.server.DcsServerStandIn;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.http.Http1Codec;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baidu.speech.EventListener;
import com.baidu.speech.asr.SpeechEventManager;
import com.baidu.speech.client.ClientManager;

import java.io.ByteArrayInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Voice requests through ACLDcsClient, the engine stand-in and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRequestTest {
    private DcsServerStandIn server;
    private AppFakes.Dispatcher dispatcher;
    private AppFakes.Provider provider;
    private AppFakes.ClientEvents events;
    private ACLDcsClient client;

    @Before
    public void setUp() throws Exception {
        server = DcsServerStandIn.start();
        SystemServiceManager.setAppContext(RuntimeEnvironment.getApplication());
        HttpConfig.setServerAddress(server.baseUrl());
        HttpConfig.setAccessToken("test-token");
        dispatcher = new AppFakes.Dispatcher();
        provider = new AppFakes.Provider();
        events = new AppFakes.ClientEvents();
        client = new ACLDcsClient(dispatcher, provider, new AppFakes.Decoder());
        // Records volumes, voice ends and voice errors reported by the client.
        client.addClientListener(events);
    }

    @After
    public void tearDown() {
        client.release();
        server.stop();
        // ClientManager.enableIPC is restored because startAsr turns the IPC off.
        HttpConfig.setAccessToken(null);
        // startAsr turns the IPC off for a dcs URL.
        ClientManager.enableIPC = true;
    }

    /** Audio that stays open until the request ends or is cancelled. */
    private RequestAttachment openAudio(String start) throws Exception {
        // Reads block until more is written, so the recognition stays under way.
        PipedInputStream in = new PipedInputStream();
        PipedOutputStream out = new PipedOutputStream(in);
        out.write(start.getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Keeps the writing end referenced while the test runs.
        pipes.add(out);
        return new RequestAttachment(in);
    }

    private final List<PipedOutputStream> pipes = new CopyOnWriteArrayList<>();

    /**
     * A byte-array stream ends after the text, so recognition finishes by itself.
     */
    private static RequestAttachment audio(String text) {
        return new RequestAttachment(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void dialogModeDispatchesTheSpeakOfTheRecognisedTextAndSucceeds() {
        AppFakes.Listener listener = new AppFakes.Listener();
        // A voice request returns the fixed id "ASR_REQUEST_ID".
        String id = client.sendRequest(AppFakes.listenStarted("dialog-1"), audio("play some jazz"), null, listener);

        waitFor("the speak directive and success", () -> listener.done() && !dispatcher.audio.isEmpty());
        assertEquals("ASR_REQUEST_ID", id);
        assertTrue(listener.failed.isEmpty());
        assertEquals(200, (int) listener.succeeded.get(0));
        // The recognised text is returned as a Speak directive carrying the dialog request id.
        assertTrue(dispatcher.directives.toString(), dispatcher.has("\"Speak\"", "play some jazz", "dialog-1"));
        assertEquals("play some jazz", new String(dispatcher.audio.get(0).bytes, StandardCharsets.UTF_8));
        assertFalse(events.volumes.isEmpty());
        // The engine reported volume levels and exactly one end of voice.
        assertEquals(1, events.voiceEnds);

        AppFakes.Listener second = new AppFakes.Listener();
        // A second request succeeding shows the engine is ready again after the first one.
        client.sendRequest(AppFakes.listenStarted("dialog-2"), audio("next song"), null, second);
        waitFor("the second request", () -> second.done() && dispatcher.has("next song", "dialog-2"));
        assertEquals(200, (int) second.succeeded.get(0));
    }

    @Test
    public void asrOnlyModeDispatchesIntermediateFinalAndStopListen() {
        // In ASR-only mode the results come as HandleAsrResult directives: INTERMEDIATE first,
        // then FINAL and StopListen, with no Speak.
        provider.asrOnly = true;
        AppFakes.Listener listener = new AppFakes.Listener();
        client.sendRequest(AppFakes.listenStarted("only-1"), audio("turn on the light"), null, listener);

        waitFor("success", listener::done);
        waitFor("the final result", () -> dispatcher.has("FINAL"));
        assertEquals(200, (int) listener.succeeded.get(0));
        String first = dispatcher.directives.get(0);
        assertTrue(first, first.contains("HandleAsrResult") && first.contains("INTERMEDIATE") && first.contains("only-1"));
        assertTrue(dispatcher.has("HandleAsrResult", "FINAL", "turn on the light", "only-1"));
        assertTrue(dispatcher.has("StopListen", "only-1"));
        assertFalse(dispatcher.has("\"Speak\""));

        // With long speech, the FINAL result still arrives but no StopListen follows.
        provider.longSpeech = true;
        dispatcher.directives.clear();
        AppFakes.Listener longListener = new AppFakes.Listener();
        client.sendRequest(AppFakes.listenStarted("only-2"), audio("a long talk"), null, longListener);
        waitFor("long speech success", () -> longListener.done() && dispatcher.has("FINAL", "a long talk"));
        assertEquals(200, (int) longListener.succeeded.get(0));
        assertFalse(dispatcher.has("StopListen"));
    }

    @Test
    public void endAndCancelAVoiceRequest() throws Exception {
        List<String> sns = new CopyOnWriteArrayList<>();
        // Each recognition reports one "asr.sn" event, so the size of sns counts the recognitions
        // started.
        EventListener snWatcher = (name, params, data, offset, length) -> {
            if ("asr.sn".equals(name)) {
                sns.add(params);
            }
        };
        SpeechEventManager.registerASRListener(RuntimeEnvironment.getApplication(), snWatcher);
        try {
            AppFakes.Listener request = new AppFakes.Listener();
            String id = client.sendRequest(AppFakes.listenStarted("end-1"), openAudio("stop here"), null, request);
            waitFor("recognition under way", () -> events.volumes.size() > 0);
            AppFakes.Listener end = new AppFakes.Listener();
            // Ending the running request completes both the end listener and the request's own
            // listener, and its Speak is still dispatched.
            client.endRequest(id, end);
            waitFor("end answered", () -> end.done() && request.done());
            assertEquals(200, (int) end.succeeded.get(0));
            assertTrue(dispatcher.has("\"Speak\"", "stop here", "end-1"));

            AppFakes.Listener cancelled = new AppFakes.Listener();
            client.sendRequest(AppFakes.listenStarted("cancel-1"), openAudio("never mind"), null, cancelled);
            waitFor("second recognition under way", () -> sns.size() == 2);
            AppFakes.Listener cancel = new AppFakes.Listener();
            // The first request's id also cancels the second request, because voice requests share
            // the same id; cancel.sn matches the second recognition's sn.
            client.cancelRequest(id, cancel);
            waitFor("cancel answered", () -> cancel.sn != null);
            assertEquals(200, (int) cancel.succeeded.get(0));
            assertEquals(sns.get(1), cancel.sn);
            AppFakes.settle(500);
            // The cancelled request dispatches nothing and its listener hears neither outcome.
            assertFalse(dispatcher.has("cancel-1"));
            assertTrue(cancelled.succeeded.isEmpty() && cancelled.failed.isEmpty());

            AppFakes.Listener other = new AppFakes.Listener();
            // For an unknown id, cancel and end both answer 200 at once, with an empty sn.
            client.cancelRequest("other-id", other);
            client.endRequest("other-id", other);
            assertEquals("[200, 200]", other.succeeded.toString());
            assertEquals("", other.sn);

            // A plain response listener hears 200 for a running and for an ended voice request.
            List<Integer> plain = new CopyOnWriteArrayList<>();
            IResponseListener plainListener = new IResponseListener() {
                @Override
                public void onSucceed(int statusCode) {
                    plain.add(statusCode);
                }

                @Override
                public void onFailed(DcsErrorCode errorCode) {
                    plain.add(errorCode.error);
                }
            };
            client.sendRequest(AppFakes.listenStarted("cancel-2"), openAudio("hold on"), null, new AppFakes.Listener());
            waitFor("third recognition under way", () -> sns.size() == 3);
            client.cancelRequest(id, plainListener);
            waitFor("plain cancel answered", () -> !plain.isEmpty());
            // A second cancel, with nothing left running, still answers 200.
            client.cancelRequest(id, plainListener);
            assertEquals("[200, 200]", plain.toString());
        } finally {
            SpeechEventManager.unregisterASRListener(snWatcher);
        }
    }

    @Test
    public void unreachableServerFailsWithTheEngineErrorAndTheNextRequestStarts() throws Exception {
        int closedPort;
        // The port is closed again before use, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        HttpConfig.setServerAddress("http://127.0.0.1:" + closedPort);
        AppFakes.Listener listener = new AppFakes.Listener();
        client.sendRequest(AppFakes.listenStarted("down-1"), audio("anyone there"), null, listener);
        waitFor("failure", listener::done);
        assertTrue(listener.succeeded.isEmpty());
        DcsErrorCode error = listener.failed.get(0);
        // Reported to the listener as 10000/2100, and to the client events as voice error
        // "2/2100".
        assertEquals(10000, error.error);
        assertEquals(2100, error.subError);
        assertTrue(events.voiceErrors.contains("2/2100"));

        // Once the address is restored, the next request starts and succeeds.
        HttpConfig.setServerAddress(server.baseUrl());
        AppFakes.Listener next = new AppFakes.Listener();
        client.sendRequest(AppFakes.listenStarted("up-1"), audio("back again"), null, next);
        waitFor("next request", () -> next.done() && dispatcher.has("back again"));
        assertEquals(200, (int) next.succeeded.get(0));
    }

    @Test
    public void aRequestBeforeTheEngineExitedIsRefused() throws Exception {
        AppFakes.Listener first = new AppFakes.Listener();
        // Pipe-fed audio keeps the first recognition running while the second request arrives.
        client.sendRequest(AppFakes.listenStarted("busy-1"), openAudio("still talking"), null, first);
        waitFor("recognition under way", () -> events.volumes.size() > 0);
        AppFakes.Listener second = new AppFakes.Listener();
        client.sendRequest(AppFakes.listenStarted("busy-2"), audio("me too"), null, second);
        waitFor("refusal", second::done);
        assertEquals(10000, second.failed.get(0).error);
        // The second request is refused with this message while the engine has not exited.
        assertEquals("last asr not exit", second.failed.get(0).msg);
    }

    @Test
    public void aVoiceRequestWithoutAListenerStartsTheEngine() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        EventListener watcher = (name, params, data, offset, length) -> heard.add(name);
        SpeechEventManager.registerASRListener(RuntimeEnvironment.getApplication(), watcher);
        try {
            // With a null listener, the request still drives the engine through to "asr.exit".
            new ACLRequester(provider).beginVoiceRequest(AppFakes.listenStarted("quiet-1"),
                    audio("nobody listens").stream, new Http1Codec().createRequestStream("post", "https",
                            "/dcs/v1/events", AppFakes.listenStarted("quiet-1").toJsonBody()),
                    null, true, false, false, null);
            waitFor("the engine's exit", () -> heard.contains("asr.exit"));
        } finally {
            SpeechEventManager.unregisterASRListener(watcher);
        }
    }

    @Test
    public void queuedResultsEndWithoutSuccessAfterACancelOrAnError() {
        // Two endings: a cancel, and a finish carrying error 2, sub-error 2100.
        String[][] endings = {{"asr.cancel", "{}"}, {"asr.finish", "{\"error\":2,\"sub_error\":2100}"}};
        for (String[] ending : endings) {
            AppFakes.Listener listener = new AppFakes.Listener();
            // Events are fed by hand in this order: a partial result, the ending, then exit.
            QueuedAsrListener asrListener = new QueuedAsrListener(AppFakes.listenStarted("q"), listener,
                    false, true, client, "q");
            asrListener.onEvent("asr.partial",
                    "{\"results_recognition\":[\"hi\"],\"result_type\":\"partial_result\"}", null, 0, 0);
            asrListener.onEvent(ending[0], ending[1], null, 0, 0);
            asrListener.onEvent("asr.exit", "{}", null, 0, 0);
            try {
                Thread.sleep(400); // the drain task ends before the main looper runs
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            AppFakes.settle(200);
            // After either ending the listener never reports success, even though a partial result
            // came first.
            assertTrue(ending[0], listener.succeeded.isEmpty());
        }
    }

    @Test
    public void finishErrorMinus3005IsAVoiceErrorButNoFailure() {
        AppFakes.Listener listener = new AppFakes.Listener();
        StatisticsAsrListener asrListener = new StatisticsAsrListener(AppFakes.listenStarted(""), listener,
                false, false, client, "");
        // A finish with -3005/3101 followed by exit gives a 204 success and no failure, while the
        // error still reaches the client events.
        asrListener.onEvent("asr.finish", "{\"error\":-3005,\"sub_error\":3101}", null, 0, 0);
        asrListener.onEvent("asr.exit", "{}", null, 0, 0);
        waitFor("the outcome", listener::done);
        assertTrue(listener.failed.isEmpty());
        assertEquals(204, (int) listener.succeeded.get(0));
        assertEquals("[-3005/3101]", events.voiceErrors.toString());
    }
}
