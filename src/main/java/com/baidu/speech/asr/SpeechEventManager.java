/*
 * Routes four kinds of speech work (recognition, wake-up, contact-list upload and streamed event
 * posting) to `EventManager` instances that are created on first use and kept in static fields;
 * each is driven by named commands that carry JSON parameter strings. The start methods write
 * defaults into the caller's own `JSONObject`, set process-wide statics such as the log level, the
 * `ClientManager.enableIPC` flag and `CommonParam.Audio_MILS`, and then send the start command;
 * the stop and exit methods send the matching command to that same manager. Event posting uses a
 * fixed pool of `DcsPostEventTask` workers, built on the first post. Each worker owns its own
 * "dcs" manager and drains one shared blocking queue that posts fill under `putLock`.
 * `destoryEventPost` tears the pool and queue down so the next post rebuilds them.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.MicrophoneInputStream;
import com.baidu.speech.client.ClientManager;
import com.baidu.speech.core.BDSHttpRequestMaker;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.postevent.DcsEvent;
import com.baidu.speech.postevent.DcsPostEventTask;
import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;
import com.baidu.speech.utils.Utility;
import com.baidu.speech.utils.audioproc.HPFManager;
import com.baidu.speech.utils.quic.QuicEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK消息的总入口
 * 负责设置参数，启动事件分发。
 */
public final class SpeechEventManager {

    private static String TAG = SpeechEventManager.class.getSimpleName();

    /**
     * Default wake-up word, sent as "wakeup_words" only in oneshot mode and only when the params
     * carry no "wpWords".
     */
    private static final String WP_WD = "小度小度";

    /**
     * Picks which default pid, key and server URL `startAsr` fills in when the caller gives none;
     * it is read on each `startAsr` call, so changing it affects only later starts.
     */
    private static boolean isOnlineEnvironment = true;

    // ASR manager
    private static EventManager mAsrManager = null;

    // WP manager
    private static EventManager mWpManager = null;

    // SLOT manager
    private static EventManager mSlotManager = null;

    /**
     * Ends up holding the last "dcs" manager made by the `initPostEvent` loop; `getEventManager`
     * returns it, and `destoryEventPost` does not clear it.
     */
    private static EventManager mEventPostManager = null;

    /**
     * Single shared microphone stream; `startMic` opens it only while it is null and `closeMic`
     * closes it and sets it back to null.
     */
    private static MicrophoneInputStream mMic = null;

    // 解码器种类
    private static int sDecoder = 0;


    // 存放回传事件的队列
    private static BlockingQueue<DcsEvent> postEventsQueue = new LinkedBlockingQueue<DcsEvent>();

    // 存放回传事件的EventManager
    private static List<EventManager> postEventManagerList = new ArrayList<EventManager>();

    /**
     * Set once the post worker pool exists; it is read and written only under `putLock` (or by
     * `destoryEventPost`), so concurrent first posts build a single pool.
     */
    private static boolean initPostEvent = false;

    /**
     * Read only when the pool is built, so a new size set later has no effect until
     * `destoryEventPost` resets the pool and the next post rebuilds it.
     */
    private static int postThreadSize = 3;

    private static ExecutorService postEventExecutorService;

    /**
     * Per-post counter, starting at -1 so the first post gets 0; it wraps at 1024 and is appended
     * to a random UUID to form each message id.
     */
    private static int eventId = -1;

    /**
     * Serializes pool creation, message-id numbering, the backlog purge and the enqueue in
     * `startEventStreamPostConcurrent`.
     */
    private static Object putLock = new Object();

    public static void isOnlineEnvironment(boolean isOnlineEnvironment) {
        SpeechEventManager.isOnlineEnvironment = isOnlineEnvironment;
    }


    private SpeechEventManager() {
    }


    /**
     * Returns early with a toast (or a log line when there is no context) if params or context is
     * null. Otherwise it fills in defaults, sets shared static state, and sends "asr.start"
     * (preceded by "asr.kws.load" for a local decoder) to the lazily created "asr" manager.
     */
    public static void startAsr(Context context, JSONObject params, EventListener listener) {
        if (params == null || TextUtils.isEmpty(params.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context, "语音识别必要参数为空，启动识别失败！", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.e(TAG, "语音识别必要参数为空，启动识别失败！");
            }
            return;
        }
        Log.d(TAG, "SDK VERSION:" + getSdkVersion());
        // A log_level of 0 means choose automatically: a VERBOSE-loggable "BDSPEECH" tag gives 6
        // and a DEBUG one gives 5. If the /sdcard/bd_log directory exists, the level is forced to
        // 6 either way. For example, DEBUG loggable with no such directory gives 5. The chosen
        // value is written back into params so the engine sees the same level.
        int logLevel = params.optInt("log_level", 0);
        if (logLevel == 0) {
            if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                logLevel = 6;
            } else if (Log.isLoggable("BDSPEECH", Log.DEBUG)) {
                logLevel = 5;
            }
            String logPath = "/sdcard/bd_log";
            boolean isExist = Utility.checkDirExists(logPath);
            if (isExist) {
                logLevel = 6;
            }
            try {
                params.put("log_level", logLevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtil.setLogLevel(logLevel);
        long startTime = System.currentTimeMillis();
        LogUtil.v(CommonParam.TAG_TIME_TYPE_ASR, "ASR TimeCostPeriod(START)=" + startTime);
        LogUtil.i(TAG, "startAsr params : " + params.toString());
        // 创建
        if (mAsrManager == null) {
            // The manager is created once and reused until `release()`; the listener is registered
            // again on every start.
            mAsrManager = EventManagerFactory.create(context, "asr");
        }
        mAsrManager.registerListener(listener);
        // These oneshot inputs are read before the defaults below run, and are only used when
        // wpIsOneshot is 1.
        int isOneshot = params.optInt("wpIsOneshot", 0);
        int wpBacktrackFrameLen = params.optInt("wpBacktrackFrameLen", -1);
        String wpWords = params.optString("wpWords", WP_WD);
        long wakeupTime = params.optLong("wakeupTime", -1);

        boolean enableHpf = params.optBoolean("mic.enable-hpf", false);
        // The high-pass filter flag is set on the shared singleton at every start, but the filter
        // is only initialised when it is enabled.
        HPFManager.getInstance().setEnableHpf(enableHpf);
        if (enableHpf) {
            HPFManager.getInstance().init();
        }
        String dcsData = params.optString("dcs_data", "");
        if (!TextUtils.isEmpty(dcsData)) {
            // The shared payload is cleared first, so a call to `getAllData` that returns null
            // leaves no payload from an earlier start.
            BDSHttpRequestMaker.totalData = null;
            byte[] totalData = BDSHttpRequestMaker.getAllData(dcsData);
            if (totalData != null) {
                BDSHttpRequestMaker.totalData = totalData;
            }
        }

        // This flag is a static shared with `startWakeUp` and defaults to true. It can still be
        // turned off further down when the server URL contains "dcs" and the caller did not set
        // it.
        ClientManager.enableIPC = params.optBoolean("enable_spil_ipc", true);
        LogUtil.d(TAG, "enableIPC:" + ClientManager.enableIPC);
        //设置默认参数
        try {
            // Every default below is added only when the key is missing, so values the caller
            // supplies always win. pid, key and URL take their online or offline values from
            // `isOnlineEnvironment`.
            params.put("asr_start_time", String.valueOf(startTime));
            int pid = 771;
            String key = "YOUR_ASR_KEY";
            String url = "https://asr.example/v2";
            //线下环境
            if (!isOnlineEnvironment) {
                pid = 1008;
                key = "YOUR_TEST_ASR_KEY";
                url = "https://asr-test.example/v2";
            }
            if (!params.has("pid")) {
                params.put("pid", pid);
            }
            if (!params.has("key")) {
                params.put("key", key);
            }
            if (!params.has("decoder-server.url")) {
                params.put("decoder-server.url", url);
            }
            if (!params.has("dec-type")) {
                params.put("dec-type", 1);
            }
            if (!params.has("vad")) {
                // early-return is defaulted on only together with the default "dnn" VAD; a caller
                // that chooses its own vad gets no early-return default.
                params.put("vad", "dnn");
                if (!params.has("enable-early-return")) {
                    params.put("enable-early-return", true);
                }
            }
            if (!params.has("nlu")) {
                params.put("nlu", "enable");
            }
            if (!params.has("auth")) {
                params.put("auth", false);
            }
            if (!params.has("infile")) {
                params.put("infile", "micLeft");
            }
            if (params.has("outfile")) {
                // Asking for an output file also switches on "accept-audio-data".
                params.put("accept-audio-data", true);
            }
            if (!params.has("dumi_client_id")) {
                params.put("dumi_client_id", "dumiclientid");
            }

            // 头静音时长换算为帧数
            if (params.has(SpeechConstant.ASR_HEAD_SIL_DURATION)) {
                // The head-silence duration arrives in milliseconds and is stored in 10 ms frames,
                // so 600 becomes 60. A value of zero or less, or a non-numeric one, removes the
                // key entirely.
                int silDuration = params.optInt(SpeechConstant.ASR_HEAD_SIL_DURATION, 0);
                if (silDuration > 0) {
                    silDuration = silDuration / 10;
                    params.put(SpeechConstant.ASR_HEAD_SIL_DURATION, silDuration);
                } else {
                    params.remove(SpeechConstant.ASR_HEAD_SIL_DURATION);
                }
            }
            // `sDecoder` is reset on every start. A "grammar" key selects decoder 1 and defaults
            // the base model to a file in the app's native library directory. An explicit decoder
            // value overrides this, and any non-zero result makes `startAsr` send "asr.kws.load"
            // and `exitASR` send "asr.kws.unload".
            sDecoder = 0;
            if (params.has("grammar")) {
                sDecoder = 1;
                if (!params.has("asr-base-file-path")) {
                    params.put("asr-base-file-path", context.getApplicationInfo().nativeLibraryDir + "/libbd_tiny_easr_normal_v1.dat.so");
                }
                if (!params.has(SpeechConstant.DECODER)) {
                    params.put(SpeechConstant.DECODER, sDecoder);
                }
            }

            if (params.has(SpeechConstant.DECODER)) {
                sDecoder = params.optInt(SpeechConstant.DECODER);
                if (!params.has("asr-base-file-path")) {
                    params.put("asr-base-file-path", context.getApplicationInfo().nativeLibraryDir + "/libbd_tiny_easr_normal_v1.dat.so");
                }
            }

            //combine
            if (!params.has("enable_combined.tts")) {
                params.put("enable_combined.tts", true);
            }
            if (!params.has("enable_config.tts")) {
                // The TTS config default is stored as a JSON string, not as a nested object.
                JSONObject json = new JSONObject();
                try {
                    json.put("ctp", 10);
                    json.put("lan", "zh");
                    json.put("aue", 4);// 音频压缩格式
                    json.put("rate", 0);// 音频采样率
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("enable_config.tts", json.toString());
            }
            // Oneshot start: the wake-up word, status and backtrack length are passed on, and the
            // audio start time is set back from the wake-up time by the backtrack frames (times 20
            // ms) plus 1200 ms. For example, wakeupTime 10000 with 100 frames gives
            // 10000-2000-1200=6800. With both defaults at -1 the result is negative, so
            // `Audio_MILS` keeps its old value.
            if (isOneshot == 1) {
                params.put("wakeup_words", wpWords);
                params.put("wakeup_status", 1);
                params.put("is_oneshot", isOneshot);
                params.put("backtrack_time", wpBacktrackFrameLen);
                long mils = wakeupTime - wpBacktrackFrameLen * 10 * 2 - 200L - 1000L;
                if (mils > 0) {
                    CommonParam.Audio_MILS = mils;
                }
                // In oneshot mode these VAD timings overwrite any values the caller passed.
                params.put("vad.min-speech-duration", 200);
                params.put(SpeechConstant.VAD_ENDPOINT_TIMEOUT, 1790);
                params.put(SpeechConstant.ASR_PARAM_KEY_MAX_WAIT_DURATION, 180);
                params.put(SpeechConstant.ASR_PARAM_KEY_END_BACK_FRAME, 178);
            } else {
                // Non-oneshot start: the audio start time comes from "mic.audio-mills" if present,
                // otherwise from now minus 150 ms. A non-numeric string makes `parseLong` throw
                // `NumberFormatException`, which the `JSONException` handler below does not catch.
                String audioMills = params.optString("mic.audio-mills", "");
                Log.d(TAG, "audio mills:" + audioMills);
                if (!TextUtils.isEmpty(audioMills)) {
                    CommonParam.Audio_MILS = Long.parseLong(audioMills);
                } else {
                    CommonParam.Audio_MILS = System.currentTimeMillis()
                            - 150L;
                }
                // The minimum speech duration is overwritten, and the wait and end-back defaults
                // of 70 and 69 frames pair with the default endpoint timeout of 690 ms.
                params.put("vad.min-speech-duration", 40);
                params.put(SpeechConstant.ASR_PARAM_KEY_MAX_WAIT_DURATION, 70);
                params.put(SpeechConstant.ASR_PARAM_KEY_END_BACK_FRAME, 69);
                if (!params.has(SpeechConstant.VAD_ENDPOINT_TIMEOUT)) {
                    params.put(SpeechConstant.VAD_ENDPOINT_TIMEOUT, 690);
                } else {
                    // A positive caller timeout is turned into frames: 1000 ms gives a max wait of
                    // 101 and an end-back of 100. A value of zero or less keeps 70 and 69. A
                    // non-integer value throws `JSONException` and ends the default filling.
                    int waitingTime = params.getInt(SpeechConstant.VAD_ENDPOINT_TIMEOUT);
                    if (waitingTime > 0) {
                        params.put(SpeechConstant.ASR_PARAM_KEY_MAX_WAIT_DURATION, waitingTime / 10 + 1);
                        params.put(SpeechConstant.ASR_PARAM_KEY_END_BACK_FRAME, waitingTime / 10);
                    }
                }

                if (params.has("decoder-server.url")) {
                    String url_def = params.getString("decoder-server.url");
                    // For a server URL containing "dcs", head silence defaults to 600, and IPC is
                    // turned off unless the caller set "enable_spil_ipc" explicitly.
                    if (!TextUtils.isEmpty(url_def) && url_def.contains("dcs")) {
                        if (!params.has(SpeechConstant.ASR_HEAD_SIL_DURATION)) {
                            params.put(SpeechConstant.ASR_HEAD_SIL_DURATION, 600);
                        }
                        // 默认 禁掉localsocket
                        if (!params.has("enable_spil_ipc")) {
                            ClientManager.enableIPC = false;
                            LogUtil.d(TAG, "enableIPC:" + ClientManager.enableIPC);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A `JSONException` stops the default filling at the failing key, but the start below
            // is still sent with whatever params now hold.
            e.printStackTrace();
        }


        if (mAsrManager != null) {
            LogUtil.i(TAG, "SDK VERSION: " + getSdkVersion() + ", send asr.start param : " + params.toString());
            // The keyword model is loaded before the start command, so a local decoder is ready
            // when recognition begins.
            if (sDecoder != 0) {
                mAsrManager.send("asr.kws.load", params.toString(), null, 0, 0);
            }
            mAsrManager.send("asr.start", params.toString(), null, 0, 0);
        }
    }


    /**
     * Cancels recognition and unloads the keyword model only if the last `startAsr` selected a
     * local decoder; it does nothing before any manager exists.
     */
    public static void exitASR() {
        LogUtil.i(TAG, "exitASR");
        if (mAsrManager != null) {
            mAsrManager.send("asr.cancel", null, null, 0, 0);
            if (sDecoder != 0) {
                mAsrManager.send("asr.kws.unload", null, null, 0, 0);
            }
        }
    }

    public static void stopASR() {
        LogUtil.i(TAG, "stopASR");
        long stopTime = System.currentTimeMillis();
        //语音输入结束
        LogUtil.v(CommonParam.TAG_TIME_TYPE_ASR, "time=" + stopTime + ", stop");
        // The stop time travels as a string inside a JSON object.
        Map<String, String> params = new HashMap<String, String>();
        params.put("asr_stop_time", String.valueOf(stopTime));
        if (mAsrManager != null) {
            String json = new JSONObject(params).toString();
            mAsrManager.send("asr.stop", json, null, 0, 0);
        }
    }


    /**
     * Forwards a runtime config to the recognizer. Unlike `startAsr`, it never creates a manager,
     * so before any start or listener registration the config is silently dropped.
     */
    public static void asrConfig(Context context, JSONObject params) {
        Log.i(TAG, "asrConfig");
        if (params == null || TextUtils.isEmpty(params.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context, "语音识别配置必要参数为空!", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.e(TAG, "语音识别配置必要参数为空!");
            }
            return;
        }
        Log.i(TAG, "asrConfig params : " + params.toString());

        if (mAsrManager != null) {
            mAsrManager.send("asr.config", params.toString(), null, 0, 0);
        }
    }

    /**
     * 设置离线so包的目录
     *
     * @param path so存放路径
     */
    public static void setOfflineSoPath(String path) {
        BDSSDKLoader.setSoCustomPath(path);
    }

    /**
     * 启动唤醒服务
     */
    public static void startWakeUp(Context context, JSONObject params, EventListener listener) {
        // Same guard as `startAsr`, except that a missing context is logged at info level.
        if (params == null || TextUtils.isEmpty(params.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context, "语音唤醒必要参数为空，启动唤醒失败！", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.i(TAG, "语音唤醒必要参数为空，启动唤醒失败！");
            }
            return;
        }

        // Same automatic log-level choice as `startAsr`, without the /sdcard/bd_log directory
        // check.
        int logLevel = params.optInt("log_level", 0);
        if (logLevel == 0) {
            if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                logLevel = 6;
            } else if (Log.isLoggable("BDSPEECH", Log.DEBUG)) {
                logLevel = 5;
            }
            try {
                params.put("log_level", logLevel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LogUtil.setLogLevel(logLevel);
        long startTime = System.currentTimeMillis();
        LogUtil.v(CommonParam.TAG_TIME_TYPE_WP, "time=" + startTime + ", start");
        LogUtil.v(TAG, "startWakeUp params : " + params.toString());

        // 创建
        if (mWpManager == null) {
            mWpManager = EventManagerFactory.create(context, "wp");
        }
        mWpManager.registerListener(listener);
        // This writes the same static IPC flag as `startAsr`, so the last start of either kind
        // decides it.
        ClientManager.enableIPC = params.optBoolean("enable_spil_ipc", true);
        LogUtil.d(TAG, "enableIPC:" + ClientManager.enableIPC);
        //设置默认参数
        try {
            params.put("wakeup_start_time", String.valueOf(startTime));
            // A caller-supplied infile also resets the shared audio start time to 0; without one,
            // the double-channel microphone is used. The sample rate defaults to 16000.
            if (!params.has("sample")) {
                params.put("sample", 16000);
            }
            // 如果wp的infile不为空 则录音时间设置为0
            // 如果wp的infile为空，则默认使用双声道麦克风
            if (params.has("infile")) {
                CommonParam.Audio_MILS = 0;
            } else {
                params.put("infile", "micDouble");
            }
            if (params.has("outfile")) {
                params.put("accept-audio-data", true);
            }

            // Oneshot frame window defaults of 8 and 23, used only when the caller gives none.
            if (!params.has(SpeechConstant.ONESHOT_BEGIN_FRAME)) {
                params.put(SpeechConstant.ONESHOT_BEGIN_FRAME, 8);
            }
            if (!params.has(SpeechConstant.ONESHOT_END_FRAME)) {
                params.put(SpeechConstant.ONESHOT_END_FRAME, 23);
            }
            if (!params.has("sockettype")) {
                params.put("sockettype", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mWpManager != null) {
            LogUtil.v(TAG, "send wp.start param : " + params.toString());
            mWpManager.send("wp.start", params.toString(), null, 0, 0);
        }
    }

    /**
     * 动态设置唤醒音量（0-3）
     *
     * @param volume 唤醒音量
     */
    public static void setWakeupVolume(int volume) {
        LogUtil.i(TAG, "seWakeuptVolume : " + volume);
        // The volume is clamped to 0..3, so -2 becomes 0 and 7 becomes 3. Nothing is sent if no
        // wake-up manager exists yet.
        if (volume < 0) {
            volume = 0;
        } else if (volume > 3) {
            volume = 3;
        }

        if (mWpManager != null) {
            Map<String, Integer> map = new HashMap<String, Integer>();
            map.put("kwd.volume", volume);
            String params = new JSONObject(map).toString();
            mWpManager.send("wak.kwd_volume", params, null, 0, 0);
        }
    }

    /**
     * 停止唤醒
     */
    public static void exitWakeup() {
        LogUtil.i(TAG, "exitWakeup");
        long stopTime = System.currentTimeMillis();
        //语音输入结束
        LogUtil.v(CommonParam.TAG_TIME_TYPE_WP, "time=" + stopTime + ", stop");
        Map<String, String> params = new HashMap<String, String>();
        // Sends "wp.stop" with the stop time as a string; it does nothing before any wake-up
        // manager exists.
        params.put("wakeup_stop_time", String.valueOf(stopTime));
        if (mWpManager != null) {
            String json = new JSONObject(params).toString();
            mWpManager.send("wp.stop", json, null, 0, 0);
        }
    }

    /**
     * 启动通讯录上传服务
     */
    public static void startUpload(Context context, JSONObject params, EventListener listener) {
        // Same guard as the other start methods. After it, pid, name and upload URL are defaulted
        // and "uploader.start" is sent to the lazily created "slot" manager.
        if (params == null || TextUtils.isEmpty(params.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context, "语音通讯录上传必要参数为空，启动失败！", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.e(TAG, "语音通讯录上传必要参数为空，启动失败！");
            }
            return;
        }
        LogUtil.i(TAG, "startWakeUp params : " + params.toString());
        // 创建
        if (mSlotManager == null) {
            mSlotManager = EventManagerFactory.create(context, "slot");
        }
        mSlotManager.registerListener(listener);
        //设置默认参数
        try {
            if (!params.has("name")) {
                params.put("name", "contacts");
            }
            if (!params.has("pid")) {
                // The default pid is stored as the string "400", unlike the integer pid used for
                // recognition.
                params.put("pid", "400");
            }
            if (!params.has("url")) {
                params.put("url", "http://upload.example/words/add");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mSlotManager != null) {
            LogUtil.i(TAG, "send uploader.start param : " + params.toString());
            mSlotManager.send("uploader.start", params.toString(), null, 0, 0);
        }
    }

    /**
     * 取消通讯录上传
     */
    public static void exitUpload() {
        LogUtil.i(TAG, "exitUpload");
        // Sends the cancel only if an upload manager already exists.
        if (mSlotManager != null) {
            mSlotManager.send("uploader.cancel", null, null, 0, 0);
        }
    }


    /**
     * 注册识别引擎事件
     * 当检测到语音识别事件时，回调对应的Listener
     *
     * @param listener 语音识别回调对象
     */

    public static void registerASRListener(Context context, EventListener listener) {
        // A null listener is ignored before any manager is created. Otherwise the manager is
        // created here if needed, so listeners can be attached before the matching start call.
        if (listener == null) {
            return;
        }
        if (mAsrManager == null) {
            mAsrManager = EventManagerFactory.create(context, "asr");
        }
        mAsrManager.registerListener(listener);
    }


    /**
     * 注册唤醒引擎事件
     * 当检测到语音唤醒事件时，回调对应的Listener
     *
     * @param listener 语音唤醒回调对象
     */
    public static void registerWpListener(Context context, EventListener listener) {
        if (listener == null) {
            return;
        }
        if (mWpManager == null) {
            mWpManager = EventManagerFactory.create(context, "wp");
        }
        mWpManager.registerListener(listener);
    }

    /**
     * 注册通信录上传事件
     * 当检测到通信录上传事件时，回调对应的Listener
     *
     * @param listener 通信录上传回调对象
     */
    public static void registerSlotListener(Context context, EventListener listener) {
        if (listener == null) {
            return;
        }
        if (mSlotManager == null) {
            mSlotManager = EventManagerFactory.create(context, "slot");
        }
        mSlotManager.registerListener(listener);
    }

    /**
     * 注销语音识别事件
     *
     * @param listener 语音识别回调对象
     */
    public static void unregisterASRListener(EventListener listener) {
        // Does nothing when either the manager or the listener is null.
        if (mAsrManager != null && listener != null) {
            mAsrManager.unregisterListener(listener);
        }
    }

    /**
     * 注销唤醒引擎事件
     *
     * @param listener 语音唤醒回调对象
     */
    public static void unregisterWpListener(EventListener listener) {
        if (mWpManager != null && listener != null) {
            mWpManager.unregisterListener(listener);
        }
    }

    /**
     * 注销通讯录上传事件
     *
     * @param listener 通讯录上传回调对象
     */
    public static void unregisterSlotListener(EventListener listener) {
        if (mSlotManager != null && listener != null) {
            mSlotManager.unregisterListener(listener);
        }
    }

    /**
     * 释放各引擎
     */
    public static void release() {
        // Only drops the three references and frees the filter: no cancel or stop is sent. The
        // microphone and the event-post pool are left as they are, and the next start or register
        // creates fresh managers.
        mAsrManager = null;
        mWpManager = null;
        mSlotManager = null;
        HPFManager.getInstance().free();
    }

    /**
     * 打开麦克风
     */
    public static void startMic() {
        LogUtil.i(TAG, "startMic");
        try {
            // The stream is opened only once, with an empty audio source.
            if (mMic == null) {
                mMic = new MicrophoneInputStream("");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开麦克风
     *
     * @param audioSource 音源，如果打开左声道 audioSource = "micLeft" 如果打开右声道 audioSource = "micRight"
     */
    public static void startMic(String audioSource) {
        LogUtil.i(TAG, "startMic, audioSource = " + audioSource);
        try {
            // While a stream is open, a second call with a different source is ignored; `closeMic`
            // must run first.
            if (mMic == null) {
                mMic = new MicrophoneInputStream(audioSource);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭麦克风
     */
    public static void closeMic() {
        LogUtil.i(TAG, "closeMic");
        // The reference is cleared even if `close` throws, so the next `startMic` always opens a
        // new stream.
        if (mMic != null) {
            try {
                mMic.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mMic = null;
        }
    }

    /**
     * 获取SDK版本号
     *
     * @return SDK版本号
     */
    public static String getSdkVersion() {
        // Fixed version string, also written to the log by `startAsr`.
        return "3.6.3.203";
    }


    /***
     * 创建SDK所需目录
     */
    public static void mkDir() {
        Util.mkDir();
    }

    /**
     * @param souceFilePath   原始botdata模型文件路径
     * @param targetFilePath  目标botdata模型文件路径
     * @return true if copy succeed, or else false
     */
    public static boolean initModelFile(String souceFilePath, String targetFilePath) {
        Log.i(TAG, "copyFile souceFilePath : " +  souceFilePath + " targetFilePath : " + targetFilePath);
        // Empty or null paths return false without touching files; otherwise
        // `Util.CheckMD5AndCopyFile` decides the result.
        if (TextUtils.isEmpty(souceFilePath) || TextUtils.isEmpty(targetFilePath)) {
            Log.w(TAG, "souceFilePath or targetFilePath is null");
            return false;
        }
        return Util.CheckMD5AndCopyFile(souceFilePath, targetFilePath);
    }



    /**
     * Feature of Turbonet
     */

    public static void useExternalTurbonetEngine(boolean use) {
        Log.i(TAG,"useExternalTurbonetEngine : " + use);
        // Sets a static flag read by `QuicEngine`, so it affects the whole process.
        QuicEngine.USE_EXTERNAL_ENGINE = use;
    }

    public static void setPreConnectHost(String host) {
        Log.i(TAG, "setPreConnectHost" + host);
        // Empty or null hosts are ignored.
        if (!TextUtils.isEmpty(host)) {
            QuicEngine.setPreConnectHost(host);
        }
    }

    public static HashMap getTurbonetParams() {
        Log.i(TAG, "getTurbonetParams");
        return QuicEngine.getTurbonetParams();
    }

    public static void setTurbonetEngine(Object engine) {
        Log.i(TAG, "setTurbonetEngine");
        QuicEngine.getInstance().setTurbonetEngine(engine);
    }


    /**
     * Delegates unchanged, so it also only enqueues the post and returns without waiting for it.
     */
    public static void startEventStreamPostSync(Context context, HashMap dcsParams,
                                                InputStream dataStream, EventListener listener) {
        startEventStreamPostConcurrent(context, dcsParams, dataStream, listener);
    }


    public static void startEventStreamPostConcurrent(Context context, HashMap dcsParams,
                                                      InputStream dataStream, EventListener listener) {
        // Writes its defaults and the message id into the caller's map. The post itself runs later
        // on a pool worker that takes the queued event.
        if (context == null || listener == null) {
            LogUtil.e(TAG, "context or listener为空，EventPost启动失败！");
            return;
        }

        if (dcsParams == null) {
            dcsParams = new HashMap();
        }
        //设置默认参数
        if (!dcsParams.containsKey("pid")) {
            dcsParams.put("pid", "708");
        }
        if (!dcsParams.containsKey("key")) {
            dcsParams.put("key", "YOUR_DCS_KEY");
        }
        // The URL default applies only when neither "decoder-server.url" nor "url" is present.
        if (!dcsParams.containsKey("decoder-server.url") && !dcsParams.containsKey("url")) {
            dcsParams.put("decoder-server.url", "https://asr.example/v2");
        }
        if (!dcsParams.containsKey("dumi_client_id")) {
            dcsParams.put("dumi_client_id", "dumiclientid");
        }
        try {
            int logLevel = 0;
            try {
                if (dcsParams.containsKey("log_level")) {
                    // The cast expects an Integer. Any other type throws, the inner catch swallows
                    // the exception, and `setLogLevel` is skipped for this call.
                    logLevel = (Integer) dcsParams.get("log_level");
                }
                if (logLevel == 0) {
                    if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                        logLevel = 6;
                    } else if (Log.isLoggable("BDSPEECH", Log.DEBUG)) {
                        logLevel = 5;
                    }
                    String logPath = "/sdcard/bd_log";
                    boolean isExist = Utility.checkDirExists(logPath);
                    if (isExist) {
                        logLevel = 6;
                    }
                    dcsParams.put("log_level", logLevel);
                }
                LogUtil.setLogLevel(logLevel);
            } catch (Exception e) {
                e.printStackTrace();

            }
            synchronized (putLock) {
                if (!initPostEvent) {
                    // The first post builds the worker pool with whatever `postThreadSize` holds
                    // at that moment.
                    initPostEvent(context, postThreadSize);
                }
                // Counts 0..1023 and then wraps to 0; the UUID keeps ids unique across the wrap.
                eventId++;
                eventId = eventId % 1024;
                String dcsMessageid = UUID.randomUUID() + "-" + eventId;
                dcsParams.put("messageId", dcsMessageid);
                LogUtil.d(TAG, "startEventPost, dcsMessageid=" + dcsMessageid + "dataStream:" + dataStream);
                dcsParams.put("dcs_data", "stream");
                DcsEvent dcsEvent = new DcsEvent();
                dcsEvent.setParam(dcsMessageid, dcsParams, dataStream, listener);
                LogUtil.d(TAG, "eventQueue put begin");
                // 队列积压过多时关闭所有数据流并清空
                if (postEventsQueue.size() >= 512) {
                    try {
                        LogUtil.d(TAG, "eventQueue clear");
                        Iterator<DcsEvent> iterator = postEventsQueue.iterator();
                        while (iterator.hasNext()) {
                            DcsEvent uploadData = iterator.next();
                            if (uploadData.dataStream != null) {
                                uploadData.dataStream.close();
                            }
                        }
                        cancelEventPost();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    postEventsQueue.clear();
                }
                // The queue is unbounded, so `put` does not block here.
                postEventsQueue.put(dcsEvent);
                LogUtil.d(TAG, "eventQueue put end");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fixed-size pool over an unbounded task queue and gives it one long-running
     * `DcsPostEventTask` per thread. Each task has its own "dcs" manager with the task's listener
     * registered, and all tasks share `postEventsQueue`. A size of zero or less makes the
     * `ThreadPoolExecutor` constructor throw, which the caller's catch swallows.
     */
    private static void initPostEvent(Context context, int postThreadSize) {
        LogUtil.d(TAG, "initPostEvent");
        postEventExecutorService = new ThreadPoolExecutor(postThreadSize, postThreadSize,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
        for (int i = 0; i < postThreadSize; i++) {
            mEventPostManager = EventManagerFactory.create(context, "dcs");
            postEventManagerList.add(mEventPostManager);
            DcsPostEventTask dcsPostEventTask = new DcsPostEventTask(postEventsQueue, mEventPostManager);
            mEventPostManager.registerListener(dcsPostEventTask.mDcsEventsListener);
            postEventExecutorService.execute(dcsPostEventTask);
        }
        initPostEvent = true;
    }

    /**
     * Takes effect only when the pool is next built.
     */
    public static void setPostEventThreadSize(int threadSize) {
        LogUtil.d(TAG, "postThreadSize:" + threadSize);
        SpeechEventManager.postThreadSize = threadSize;
    }

    public static void cancelEventPost() {
        // With no workers built yet, this logs and returns.
        if (postEventManagerList == null || postEventManagerList.size() == 0) {
            LogUtil.e(TAG, "mEventPostManager为空，EventPost取消失败！");
            return;
        }
        LogUtil.d(TAG, "cancelEventPost");
        // Every worker manager gets the cancel, because the caller cannot tell which worker took a
        // given event.
        for (EventManager manager : postEventManagerList) {
            manager.send("eventpost.cancel", "", null, 0, 0);
        }

    }

    public static void destoryEventPost() {
        LogUtil.d(TAG, "destoryEventPost");
        if (postEventExecutorService != null) {
            // shutdownNow interrupts the workers. getEventManager still returns the last worker
            // manager. The next post rebuilds everything because initPostEvent becomes false.
            postEventExecutorService.shutdownNow();
            postEventExecutorService = null;
        }
        // Queued streams are closed before they are dropped, as in the overflow purge.
        for (DcsEvent queued : postEventsQueue) {
            // Closing each stream is tried separately, so one failure does not stop the rest.
            try {
                if (queued.dataStream != null) {
                    queued.dataStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        postEventsQueue.clear();
        postEventManagerList.clear();
        // Resetting this flag makes the next post rebuild the pool with the current
        // `postThreadSize`.
        initPostEvent = false;
    }

    public static EventManager getEventManager() {
        // Returns the last worker manager created, or null if no pool has ever been built.
        return mEventPostManager;
    }

    public static void setPostEventHeader(Map<String, String> requestHeader) {
        // Stores the map reference in a shared static used for post-event requests; later changes
        // to the caller's map are seen through it.
        BDSHttpRequestMaker.postEventHeaders = requestHeader;
    }

    public static void setAsrHeader(Map<String, String> requestHeader) {
        // Same as above, for recognition requests.
        BDSHttpRequestMaker.asrHeaders = requestHeader;
    }

    public static void setHttpConnectTimeout(int timeout) {
        BDSHttpRequestMaker.setConnectTimeout(timeout);
    }

    public static void setHttpReadTimeout(int timeout) {
        BDSHttpRequestMaker.setTimeoutDuration(timeout);
    }


    /**
     * 从InputStream中读取byte数组
     *
     * @param stream InputStream
     * @return byte数组
     */
    private static byte[] getByteDataByStream(InputStream stream) {
        // Reads the stream in 4096-byte chunks until end of stream and then closes it. If a read
        // throws, the bytes read up to that point are still returned.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] btBuffer = new byte[4096];
        int iReadSize = 0;
        try {
            while (-1 != (iReadSize = stream.read(btBuffer))) {
                byteArrayOutputStream.write(btBuffer, 0, iReadSize);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] data = byteArrayOutputStream.toByteArray();
        try {
            stream.close();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * 使用turbonet
     */
    public static void setEnableTurboNet(boolean enable) {
        // Sets a process-wide flag in `ConfigUtil`.
        ConfigUtil.useTurboNet = enable;
    }

    /**
     * 使用内嵌的quic网络引擎
     */
    public static void setEnableQuic(boolean enable) {
        Log.i(TAG,"setEnableQuic : " + enable);
        // Process-wide flag in `ConfigUtil`, read by the network layer.
        ConfigUtil.useQuic = enable;
    }

    public static void setEnableE2E(boolean enable) {
        Log.i(TAG,"setEnableE2E: " + enable);
        ConfigUtil.isE2E = enable;
    }

    /**
     * 设置动态库的名称
     * 不带路径
     * @param name
     */
    public static void setTurboNetLibraryName(String name) {
        Log.i(TAG,"setTurboNetLibraryName: " + name);
        // Passes the bare library name to the `QuicEngine` singleton.
        QuicEngine.getInstance().setLibraryPath(name);
    }




}
