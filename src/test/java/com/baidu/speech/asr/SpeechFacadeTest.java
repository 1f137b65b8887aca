/*
 * Robolectric tests that drive the static speech facade in SpeechEventManager, the microphone
 * stream readers and the high-pass filter. They check the parameters each start call fills in and
 * the commands it sends. Before each test the fields listed in STATICS are read into saved and the
 * manager and microphone fields are cleared. After it they are written back in the same order, so
 * a test may swap in a Spy or change globals freely. Several tests put a Spy in a manager's place
 * and inspect its recorded "name params" lines, while the first recognition and wake-up tests let
 * the facade build its real managers and listen for their events.
 */
package com.baidu.speech.asr;

import static com.baidu.duer.dcs.link.acl.AppFakes.waitFor;
import static com.baidu.speech.asr.SpeechEventManager.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.baidu.duer.dcs.link.acl.*;
import com.baidu.duer.dcs.link.acl.listener.BaseAsrListener;
import com.baidu.duer.dcs.util.AsrEventStatus;
import com.baidu.duer.dcs.util.util.*;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.audio.*;
import com.baidu.speech.client.ClientManager;
import com.baidu.speech.core.BDSHttpRequestMaker;
import com.baidu.speech.utils.*;
import com.baidu.speech.utils.audioproc.HPFManager;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/** The speech facade, the microphone readers, the high-pass filter. */
@RunWith(RobolectricTestRunner.class)
public class SpeechFacadeTest {
    /**
     * Short aliases for the three keys whose values the frame-limit tests compare: the endpoint
     * timeout, the maximum wait and the end back frame.
     */
    static final String ET = SpeechConstant.VAD_ENDPOINT_TIMEOUT, MW = SpeechConstant.ASR_PARAM_KEY_MAX_WAIT_DURATION,
            EB = SpeechConstant.ASR_PARAM_KEY_END_BACK_FRAME;
    /**
     * Each row is a class followed by the names of its static fields that tests change. setUp and
     * tearDown walk the rows in the same order, so saved lines up with them. Entries 1 to 4 of the
     * first row are also cleared before each test, while sDecoder is only saved and restored.
     */
    static final Object[][] STATICS = {{SpeechEventManager.class, "mAsrManager", "mWpManager", "mSlotManager", "mMic",
            "sDecoder"}, {CommonParam.class, "Audio_MILS"}, {ClientManager.class, "enableIPC"},
            {BDSHttpRequestMaker.class, "totalData", "asrHeaders", "postEventHeaders"}, {ConfigUtil.class, "useQuic"},
            {DcsGlobalConfig.class, "isOneshot", "asrMode"},
            {AsrParam.class, "ASR_DECODER", "ASR_OFFLINE_CONTACTS", "ASR_OFFLINE_APPNAMES"}};
    /**
     * A "#class.method()" reference to audio() below. The recognition and dcs_data tests expect
     * the engine to call it and read its "turn on the light" bytes, while a reference to an
     * unknown method leaves BDSHttpRequestMaker.totalData null.
     */
    static final String AUDIO = "#com.baidu.speech.asr.SpeechFacadeTest.audio()";
    /**
     * Values of the STATICS fields in row order, filled by setUp and consumed in the same order by
     * tearDown.
     */
    final List<Object> saved = new ArrayList<>();
    final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        for (Object[] c : STATICS) for (int i = 1; i < c.length; i++) saved.add(field((Class<?>) c[0], (String) c[i]).get(null));
        // Clears mAsrManager, mWpManager, mSlotManager and mMic so the facade builds fresh ones or
        // uses a Spy the test sets.
        for (int i = 1; i < 5; i++) set((String) STATICS[0][i], null);
        SystemServiceManager.setAppContext(app);
        // Frees the filter so it starts uninitialised; the filter test checks that startAsr with
        // mic.enable-hpf initialises it again.
        HPFManager.getInstance().free();
    }

    @After
    public void tearDown() throws Exception {
        // Closes any reader still open before mMic gets its saved value back.
        closeMic();
        Iterator<Object> it = saved.iterator();
        // The iterator yields values in the order setUp stored them, so each one goes back to its
        // own field.
        for (Object[] c : STATICS) for (int i = 1; i < c.length; i++) field((Class<?>) c[0], (String) c[i]).set(null, it.next());
        // startAsr with mic.enable-hpf turns the shared filter on, so it is turned off here for
        // the tests that follow.
        HPFManager.getInstance().setEnableHpf(false);
        HPFManager.getInstance().free();
    }

    /**
     * Reflective access to a declared, possibly private field; static fields are read and written
     * with a null target.
     */
    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception { return field(SpeechEventManager.class, name).get(null); }

    static void set(String name, Object v) throws Exception { field(SpeechEventManager.class, name).set(null, v); }

    /**
     * Builds a JSON object from alternating keys and values; keys must be strings, and an odd
     * count throws when the missing value is read.
     */
    static JSONObject js(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Asserts each key of p has the value given after it (null: absent). */
    static void has(JSONObject p, Object... kv) {
        // Both sides are compared as text, so an int 400 matches the string "400", and a missing
        // key gives "null", which matches an expected null.
        for (int i = 0; i < kv.length; i += 2) assertEquals(p + "", kv[i + 1] + "", p.opt((String) kv[i]) + "");
    }

    /**
     * Checks that a recorded line starts with the event name and one space, then parses the rest
     * as JSON; a line such as "asr.cancel null" can't be read this way.
     */
    static JSONObject ev(String e, String record) throws Exception {
        assertTrue(record, record.startsWith(e + " "));
        return new JSONObject(record.substring(e.length() + 1));
    }

    /** Stands in the engine's place and records each command it is sent. */
    static class Spy implements EventManager {
        final List<String> sent = new CopyOnWriteArrayList<>();
        /**
         * Keeps only the name and params text; any audio bytes passed in d are dropped.
         */
        public void send(String name, String params, byte[] d, int o, int l) { sent.add(name + " " + params); }
        public void registerListener(EventListener l) {}
        public void unregisterListener(EventListener l) {}
        /**
         * Parses the most recent command, which must be asr.start, into its parameter object.
         */
        JSONObject start() throws Exception { return ev("asr.start", sent.get(sent.size() - 1)); }
    }

    /**
     * Puts the Spy into the named SpeechEventManager static so facade calls reach it instead of an
     * engine.
     */
    Spy spy(String manager) throws Exception {
        Spy spy = new Spy();
        set(manager, spy);
        return spy;
    }

    /**
     * Public and static so the AUDIO reference can reach it; each call returns a new stream over
     * the same text.
     */
    public static InputStream audio() {
        return new ByteArrayInputStream("turn on the light".getBytes());
    }

    @Test
    public void startAsrFillsTheDefaultsAndTheEngineRecognises() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
        EventListener l = (n, p, d, o, len) -> heard.add(n + " " + p);
        registerASRListener(app, l);
        // startAsr writes its defaults into the object it is given, so p is kept to check them
        // afterwards.
        JSONObject p = js("infile", AUDIO);
        startAsr(app, p, null);
        waitFor("asr.exit", () -> heard.toString().contains("asr.exit"));
        assertTrue(heard.toString(), heard.toString().contains("\"best_result\":\"turn on the light\""));
        // With no endpoint timeout given, the expected defaults are 690 for the timeout, 70 for
        // the maximum wait and 69 for the end back frame.
        has(p, "pid", 771, "key", "YOUR_ASR_KEY", "decoder-server.url", "https://asr.example/v2", "vad", "dnn",
                "enable-early-return", true, ET, 690, MW, 70, EB, 69);

        // Once the listener is unregistered, the second run's events should reach only the
        // listener passed to startAsr, so heard must not grow.
        unregisterASRListener(l);
        int before = heard.size();
        startAsr(app, js("infile", AUDIO), (n, q, d, o, len) -> second.add(n));
        waitFor("second asr.exit", () -> second.contains("asr.exit"));
        assertEquals(before, heard.size());
    }

    @Test
    public void asrCommandsGrammarDcsDataAndNullParams() throws Exception {
        Spy spy = spy("mAsrManager");
        // Null parameters show a toast and send nothing to the engine.
        startAsr(app, null, null);
        assertEquals("语音识别必要参数为空，启动识别失败！", ShadowToast.getTextOfLatestToast());
        assertTrue(spy.sent.isEmpty());

        // dcs_data names an audio stream, and its bytes are expected in
        // BDSHttpRequestMaker.totalData.
        startAsr(app, js("grammar", "g", "vad", "touch", "dcs_data", AUDIO), null);
        assertArrayEquals("turn on the light".getBytes(), BDSHttpRequestMaker.totalData);
        // The start command here carries DECODER 1 and no enable-early-return key.
        has(spy.start(), SpeechConstant.DECODER, 1, "enable-early-return", null);
        stopASR();
        exitASR();
        asrConfig(app, js("a", 1));
        // Expected order: 0 kws.load, 1 start, 2 stop, 3 cancel, 4 kws.unload, 5 config; the stop
        // line is matched by prefix only because it carries a time value.
        assertTrue(spy.sent.get(2), spy.sent.get(2).startsWith("asr.stop {\"asr_stop_time\":"));
        assertTrue(spy.sent.get(0).startsWith("asr.kws.load {"));
        assertEquals(Arrays.asList("asr.cancel null", "asr.kws.unload null", "asr.config {\"a\":1}"),
                spy.sent.subList(3, 6));

        // A reference to a method that doesn't exist leaves totalData null, and this time exitASR
        // is expected to send only asr.cancel.
        startAsr(app, js("dcs_data", "#no.Such.stream()"), null);
        assertNull(BDSHttpRequestMaker.totalData);
        exitASR();
        assertEquals("asr.cancel null", spy.sent.get(spy.sent.size() - 1));
    }

    @Test
    public void frameLimitsFollowTheEndpointTimeoutUnlessOneshot() throws Exception {
        Spy spy = spy("mAsrManager");
        // 800 gives 81 and 80, and the default 690 gives 70 and 69: in both cases the end back
        // frame is a tenth of the timeout and the maximum wait one more.
        startAsr(app, js(ET, 800), null);
        has(spy.start(), MW, 81, EB, 80);
        // A zero timeout is sent as 0, but the frame limits fall back to the default 70 and 69.
        startAsr(app, js(ET, 0), null);
        has(spy.start(), ET, 0, MW, 70, EB, 69);
        // In oneshot mode the start command gains the wake-up word, is_oneshot and backtrack_time,
        // and the timeout given as 800 is sent as 1790 with limits 180 and 178. Audio_MILS becomes
        // 46800.
        startAsr(app, js("wpIsOneshot", 1, "wakeupTime", 50000, "wpBacktrackFrameLen", 100, ET, 800), null);
        assertEquals(46800, CommonParam.Audio_MILS);
        has(spy.start(), "wakeup_words", "小度小度", "is_oneshot", 1, "backtrack_time", 100, ET, 1790, MW, 180, EB, 178);
        // A second oneshot start with wakeupTime 1000 leaves Audio_MILS at 46800.
        startAsr(app, js("wpIsOneshot", 1, "wakeupTime", 1000), null);
        assertEquals(46800, CommonParam.Audio_MILS);
    }

    @Test
    public void wakeUpAndContactUpload() throws Exception {
        List<String> wp = new CopyOnWriteArrayList<>(), slot = new CopyOnWriteArrayList<>();
        EventListener wl = (n, p, d, o, l) -> wp.add(n + " " + p), sl = (n, p, d, o, l) -> slot.add(n + " " + p);
        registerWpListener(app, wl);
        registerSlotListener(app, sl);
        // The real wake-up manager runs here. Its first event, wp.ready, echoes the filled
        // parameters: sample rate 16000, micDouble input, oneshot frames 8 and 23, and socket type
        // 0.
        startWakeUp(app, js("log_level", 1), null);
        has(ev("wp.ready", wp.get(0)), "sample", 16000, "infile", "micDouble",
                SpeechConstant.ONESHOT_BEGIN_FRAME, 8, SpeechConstant.ONESHOT_END_FRAME, 23, "sockettype", 0);
        exitWakeup();
        assertTrue(wp.get(1).startsWith("wp.exit "));
        unregisterWpListener(wl);
        // A sockettype already given is kept rather than replaced by the default 0, and with the
        // listener gone no third event arrives.
        JSONObject given = js("sockettype", 2);
        startWakeUp(app, given, null);
        has(given, "sockettype", 2);
        assertEquals(2, wp.size());
        Spy spy = spy("mWpManager");
        // The volume is sent as kwd.volume: 5 goes out as 3 and -1 as 0.
        setWakeupVolume(5);
        setWakeupVolume(-1);
        assertEquals(Arrays.asList("wak.kwd_volume {\"kwd.volume\":3}", "wak.kwd_volume {\"kwd.volume\":0}"), spy.sent);

        // Upload fills in name contacts, pid "400" and the default url, and reports
        // uploader.finish to the slot listener.
        startUpload(app, js("words", "x"), null);
        has(ev("uploader.finish", slot.get(0)), "name", "contacts", "pid", "400", "url",
                "http://upload.example/words/add");
        exitUpload();
        assertTrue(slot.get(1).startsWith("uploader.cancel"));
        unregisterSlotListener(sl);
        // A given url is kept, and after unregistering no further slot events arrive.
        JSONObject url = js("url", "http://u.example/");
        startUpload(app, url, null);
        has(url, "url", "http://u.example/");
        assertEquals(2, slot.size());
    }

    @Test
    public void startMicOpensTheReaderAndCloseMicClosesIt() throws Exception {
        byte[] b = new byte[2048];
        // startMic stores the opened reader in mMic.
        startMic("micDouble");
        InputStream mic = (InputStream) get("mMic");
        assertTrue(mic.read(b, 0, b.length) > 0);
        // A second startMic while a reader is open keeps the first reader, even when a different
        // channel is asked for.
        startMic("micLeft");
        assertSame(mic, get("mMic"));
        // closeMic clears mMic and closes the reader, which then reads -1.
        closeMic();
        assertNull(get("mMic"));
        assertEquals(-1, mic.read(b, 0, b.length));
        startMic("micLeft");
        // The left-channel reader returns 1024 bytes for a 2048-byte request, one channel of the
        // stereo frames.
        assertEquals(1024, ((InputStream) get("mMic")).read(b, 0, b.length));
    }

    /** n bytes: 1..8 for a short stream, else the millisecond (32 bytes each) the byte is in. */
    static ByteArrayInputStream stream(int n) {
        byte[] d = new byte[n];
        // Values above 127 wrap on the byte cast, so only streams of up to 4096 bytes keep every
        // value non-negative.
        for (int i = 0; i < n; i++) d[i] = (byte) (n <= 8 ? i + 1 : i / 32);
        return new ByteArrayInputStream(d);
    }

    @Test
    public void channelsPositionsAndRates() throws Exception {
        byte[] b = new byte[2048];
        InputStream[] readers = {new MicrophoneLeft(16000, stream(8), 0L), new MicrophoneRight(16000, stream(8)),
                new MicrophonePCM(stream(8), 0L), new MicrophoneDouble(16000, stream(8))};
        // Input 1..8 is two 4-byte frames. The left reader keeps the first 2-byte sample of each
        // frame (1,2 and 5,6), the right reader keeps the second (3,4 and 7,8), and the PCM and
        // double readers return all 8 bytes.
        assertEquals(4, readers[0].read(b, 0, 8));
        assertArrayEquals(new byte[]{1, 2, 5, 6}, Arrays.copyOf(b, 4));
        assertEquals(4, readers[1].read(b, 0, 8));
        assertArrayEquals(new byte[]{3, 4, 7, 8}, Arrays.copyOf(b, 4));
        assertEquals(8, readers[2].read(b, 0, 8));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOf(b, 8));
        assertEquals(8, readers[3].read(b, 0, 8));
        for (InputStream ended : readers) assertEquals(-1, ended.read(b, 0, 8));
        byte[] small = new byte[6];
        // Reading 2 bytes at offset 4 fills only positions 4 and 5 and leaves the rest as it was.
        assertEquals(2, new MicrophoneLeft(16000, stream(8), 0L).read(small, 4, 2));
        assertArrayEquals(new byte[]{0, 0, 0, 0, 1, 2}, small);
        // read(small) on a 6-byte buffer returns 4 bytes from the 8-byte source and leaves 1, 2
        // from the previous read in positions 4 and 5.
        assertEquals(4, new MicrophoneRight(16000, stream(8)).read(small));
        assertArrayEquals(new byte[]{3, 4, 7, 8, 1, 2}, small);

        MicrophoneDouble dbl = new MicrophoneDouble(16000, stream(6400));
        // 3200 bytes at 32 per ms put the position at 100 ms. After seeking to 50 ms, the next
        // byte read has value 50, and after 32 bytes the position is 51.
        assertEquals(3200, dbl.read(new byte[3200]));
        assertEquals(100, dbl.mills());
        dbl.mills(50);
        dbl.read(b, 0, 32);
        assertEquals(50, b[0]);
        assertEquals(51, dbl.mills());

        MicrophoneLeft left = new MicrophoneLeft(16000, stream(4096), 0L);
        // A 2048-byte request yields 1024 left-channel bytes from 2048 source bytes, so the
        // position is 2048 / 32 = 64 ms. Seeking to the current position changes nothing, and the
        // next read starts at source byte 2048, which holds 64.
        left.read(b, 0, b.length);
        left.mills(left.mills());
        assertEquals(64, left.mills());
        left.read(b, 0, b.length);
        assertEquals(64, b[0]);
        // Seeking back to 10 ms replays from source byte 320, which holds 10.
        left.mills(10);
        left.read(b, 0, b.length);
        assertEquals(10, b[0]);

        // a refused rate closes the source it opened
        AtomicInteger closed = new AtomicInteger();
        // Each supplied stream adds to one shared count when closed, one stream per constructor
        // below.
        Supplier<InputStream> counted = () -> new FilterInputStream(stream(8)) {
            @Override
            public void close() {
                closed.incrementAndGet();
            }
        };
        assertThrows(UnsupportedOperationException.class, () -> new MicrophoneLeft(8000, counted.get(), 0L));
        assertThrows(UnsupportedOperationException.class, () -> new MicrophoneRight(44100, counted.get()));
        assertThrows(UnsupportedOperationException.class, () -> new MicrophoneDouble(8000, counted.get()));
        assertThrows(UnsupportedOperationException.class, () -> new MicrophonePCM(8000, counted.get(), 0L));
        assertEquals(4, closed.get());
    }

    @Test
    public void highPassFilterTakesOutTheOffset() throws Exception {
        byte[] block = new byte[3200];
        // 1600 little-endian 16-bit samples alternating 1500 and 500: an offset of 1000 with a
        // swing of 500 at half of the 16 kHz rate.
        for (int i = 0; i < 3200; i += 2) {
            block[i] = (byte) (i % 4 == 0 ? 1500 : 500);
            block[i + 1] = (byte) ((i % 4 == 0 ? 1500 : 500) >> 8);
        }
        HPFManager hpf = HPFManager.getInstance();
        hpf.init();
        // The copy keeps the first result for the comparisons that follow.
        byte[] out = hpf.process(block).clone();
        // the 1000 offset is gone by the block's end, the 8 kHz swing of 500 is kept (490 after the filter)
        assertEquals(490, (short) ((out[3196] & 0xff) | (out[3197] << 8)), 2);
        assertEquals(-490, (short) ((out[3198] & 0xff) | (out[3199] << 8)), 2);
        // The filter carries state between calls, so the same block gives different output the
        // second time; after reset it gives the first output again.
        assertFalse(Arrays.equals(out, hpf.process(block)));
        hpf.reset();
        assertArrayEquals(out, hpf.process(block));
        hpf.free();

        // The Spy keeps the start away from the engine; only the filter flags set by startAsr are
        // checked.
        spy("mAsrManager");
        startAsr(app, js("mic.enable-hpf", true), null);
        assertTrue(hpf.getEnableHpf());
        assertTrue(field(HPFManager.class, "hasInit").getBoolean(hpf));
    }

    @Test
    public void asrParamKwsArraysAndProxy() throws Exception {
        // ASR_DECODER 1 and asrMode 3 with both word lists set; in the expected result, type "1"
        // goes with the contacts and "2" with the app names.
        AsrParam.ASR_DECODER = 1;
        DcsGlobalConfig.asrMode = 3;
        AsrParam.ASR_OFFLINE_CONTACTS = "alice";
        AsrParam.ASR_OFFLINE_APPNAMES = "maps";
        JSONObject p = new JSONObject(AsrParam.getAsrParam(729, "c", "proxy.local", 8080, 2, "k"));
        has(p, "kws_upload_type", "[\"1\",\"2\"]", "kws_upload_corpus", "[\"alice\",\"maps\"]",
                "tiny-early-return-value", 1300, "decoder-server.agent.url", "http://proxy.local:8080");
        // Without contacts only the app-name type and corpus remain, and a null host with port 0
        // adds no proxy url.
        AsrParam.ASR_OFFLINE_CONTACTS = null;
        p = new JSONObject(AsrParam.getAsrParam(729, "c", null, 0, 2, "k"));
        has(p, "kws_upload_type", "[\"2\"]", "kws_upload_corpus", "[\"maps\"]", "decoder-server.agent.url", null);
        // With one list null and the other empty, neither kws key is written.
        AsrParam.ASR_OFFLINE_APPNAMES = "";
        p = new JSONObject(AsrParam.getAsrParam(729, "c", null, 0, 2, "k"));
        has(p, "kws_upload_type", null, "kws_upload_corpus", null);
    }

    @Test
    public void aclRequesterOneshotAndLongSpeechParamsReachTheEngine() throws Exception {
        Spy spy = spy("mAsrManager");
        // Oneshot is set, yet the expected limits are those of a zero timeout: 0 and 70.
        DcsGlobalConfig.isOneshot = true;
        ACLRequester requester = new ACLRequester(new AppFakes.Provider());
        BaseAsrListener l = new BaseAsrListener(null, null, false, true, null, "d") {
            public void handleEvent(String api, String params, byte[] data) {}

            public void notifyAsrStatus(AsrEventStatus status) {}
        };
        // The requester's start command is expected to name its own getAudioDataStream method as
        // infile, and the audio text reaches totalData.
        requester.beginVoiceRequest(AppFakes.listenStarted("d"), audio(), audio(), null, true, false, true, l);
        has(spy.start(), "vad", "touch", "enable-early-return", true, ET, 0, MW, 70, "pid", 729,
                "infile", "#com.baidu.duer.dcs.link.acl.ACLRequester.getAudioDataStream()");
        assertArrayEquals("turn on the light".getBytes(), BDSHttpRequestMaker.totalData);
        // Closes the stream the requester opened for the request.
        requester.closeAudioDataStream();
    }
}
