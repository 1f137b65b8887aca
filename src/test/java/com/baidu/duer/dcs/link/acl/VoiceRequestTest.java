package com.baidu.duer.dcs.link.acl;

import static com.baidu.duer.dcs.link.acl.AppFakes.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.duer.dcs.api.RequestAttachment;
import com.baidu.duer.dcs.server.DcsServerStandIn;
import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.SystemServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Jobs 1 to 3: voice requests through ACLDcsClient, the engine stand-in and the server stand-in.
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
        client.addClientListener(events);
    }

    @After
    public void tearDown() {
        client.release();
        server.stop();
    }

    private static RequestAttachment audio(String text) {
        return new RequestAttachment(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void dialogModeDispatchesTheSpeakOfTheRecognisedTextAndSucceeds() {
        AppFakes.Listener listener = new AppFakes.Listener();
        String id = client.sendRequest(AppFakes.listenStarted("dialog-1"), audio("play some jazz"), null, listener);

        waitFor("the speak directive and success", () -> listener.done() && !dispatcher.audio.isEmpty());
        assertEquals("ASR_REQUEST_ID", id);
        assertTrue(listener.failed.isEmpty());
        assertEquals(200, (int) listener.succeeded.get(0));
        assertTrue(dispatcher.directives.toString(), dispatcher.has("\"Speak\"", "play some jazz", "dialog-1"));
        assertEquals("play some jazz", new String(dispatcher.audio.get(0).bytes, StandardCharsets.UTF_8));
        assertFalse(events.volumes.isEmpty());
        assertEquals(1, events.voiceEnds);

        AppFakes.Listener second = new AppFakes.Listener();
        client.sendRequest(AppFakes.listenStarted("dialog-2"), audio("next song"), null, second);
        waitFor("the second request", () -> second.done() && dispatcher.has("next song", "dialog-2"));
        assertEquals(200, (int) second.succeeded.get(0));
    }
}
