/*
 * Stand-in for the native recognition ("asr"), wake-up ("wp") and upload ("slot") engine: an
 * EventManager that answers the library's commands with the events the native engine sends.
 * Its "recognition" is the audio bytes read so far decoded as UTF-8 text; the volume is computed
 * from the 16-bit little-endian samples; the dcs request is really POSTed through
 * BDSHttpRequestMaker and the response is handed back in "asr.partial" third_result chunks.
 */
package com.baidu.speech.core;

import android.content.Context;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.MicrophoneInputStream;
import com.baidu.speech.utils.quic.NetError;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SpeechEngineStandIn implements EventManager {
    private static final String TAG = "SpeechEngineStandIn";

    private static final int AUDIO_CHUNK_SIZE = 1024;
    private static final int RESPONSE_CHUNK_SIZE = 4096;
    /**
     * The level in dB of a full-scale 16-bit sample, which maps to 100 percent.
     */
    private static final double FULL_SCALE_DB = 20 * Math.log10(32768);
    /**
     * The network error code, in NetError's numbering, of an answer other than 200.
     */
    private static final int ERR_INVALID_RESPONSE = -320;
    /**
     * "asr.finish" error and sub_error when the audio source can't be opened.
     */
    private static final int ERROR_AUDIO = 1;
    private static final int SUB_ERROR_AUDIO_OPEN = 1001;

    private final String name;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    /**
     * Guards the running recognition and its stop, cancel and read state.
     */
    private final Object lock = new Object();
    private AsrSession session;

    public SpeechEngineStandIn(Context context, String name) {
        this.name = name;
    }

    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        if ("asr".equals(this.name)) {
            sendAsr(name, params);
        } else if ("wp".equals(this.name)) {
            if ("wp.start".equals(name)) {
                emit("wp.ready", params, null, 0, 0);
            } else if ("wp.stop".equals(name)) {
                emit("wp.exit", params, null, 0, 0);
            }
        } else if ("slot".equals(this.name)) {
            if ("uploader.start".equals(name)) {
                emit("uploader.finish", params, null, 0, 0);
            } else if ("uploader.cancel".equals(name)) {
                emit("uploader.cancel", params, null, 0, 0);
            }
        }
    }

    @Override
    public void registerListener(EventListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    @Override
    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    private void emit(String event, String params, byte[] data, int offset, int length) {
        for (EventListener listener : listeners) {
            listener.onEvent(event, params, data, offset, length);
        }
    }

    /**
     * "asr.kws.load", "asr.kws.unload" and "asr.config" are accepted and ignored. A start while a
     * recognition runs is refused, as the engine does; stop and cancel act on the running one.
     */
    private void sendAsr(String command, String params) {
        if ("asr.start".equals(command)) {
            JSONObject startParams;
            try {
                startParams = new JSONObject(params);
            } catch (JSONException e) {
                startParams = new JSONObject();
            }
            synchronized (lock) {
                if (session != null) {
                    LogUtil.log_e(TAG + " asr.start refused: a recognition is running");
                    return;
                }
                session = new AsrSession(startParams, BDSHttpRequestMaker.totalData);
                session.thread = new Thread(session, "asr-engine");
                session.thread.setDaemon(true);
                session.thread.start();
            }
        } else if ("asr.stop".equals(command)) {
            synchronized (lock) {
                if (session != null) {
                    session.stopped = true;
                    if (session.reading) {
                        session.thread.interrupt();
                    }
                }
            }
        } else if ("asr.cancel".equals(command)) {
            synchronized (lock) {
                if (session != null && !session.cancelled) {
                    session.cancelled = true;
                    if (session.reading) {
                        session.thread.interrupt();
                    }
                    if (session.connection != null) {
                        session.connection.disconnect();
                    }
                }
            }
        }
    }

    /**
     * Thrown inside a recognition once "asr.cancel" has been seen.
     */
    private static class Cancelled extends Exception {
    }

    /**
     * One recognition, run on its own thread. Only this thread sends its events, so nothing
     * follows "asr.cancel" but "asr.exit".
     */
    private class AsrSession implements Runnable {
        private final JSONObject params;
        private final byte[] totalData;
        private Thread thread;
        // The fields below are guarded by lock.
        private boolean stopped;
        private boolean cancelled;
        private boolean reading;
        private HttpURLConnection connection;

        AsrSession(JSONObject params, byte[] totalData) {
            this.params = params;
            this.totalData = totalData;
        }

        @Override
        public void run() {
            InputStream audio = null;
            try {
                try {
                    audio = openAudio(params.optString("infile", ""));
                } catch (Exception e) {
                    LogUtil.log_e(TAG + " audio open failed: " + e);
                }
                if (audio == null) {
                    send("asr.finish", errorParams(ERROR_AUDIO, SUB_ERROR_AUDIO_OPEN,
                            "audio open failed: " + params.optString("infile", "")));
                    exit();
                    return;
                }
                send("asr.sn", UUID.randomUUID().toString());
                send("asr.ready", "{}");
                String text = recognize(audio);
                send("asr.end", "{}");
                send("asr.partial", "{\"results_recognition\":[" + JSONObject.quote(text)
                        + "],\"result_type\":\"final_result\",\"best_result\":" + JSONObject.quote(text) + "}");
                String finishParams = "{\"error\":0}";
                String dcsData = params.optString("dcs_data", "");
                if (dcsData.length() > 0 && totalData != null) {
                    finishParams = postRequest(text);
                }
                send("asr.finish", finishParams);
                if (params.optInt("vad.endpoint-timeout", -1) == 0) {
                    send("asr.long-speech.finish", "{}");
                }
                exit();
            } catch (Cancelled c) {
                closeQuietly(audio);
                end();
                emit("asr.cancel", "{}", null, 0, 0);
                emit("asr.exit", "{}", null, 0, 0);
            }
        }

        /**
         * Reads the audio in chunks until its end, a read failure or "asr.stop", sending
         * "asr.begin" at the first chunk and "asr.volume" and a partial result for each; returns
         * the text of all the audio read.
         */
        private String recognize(InputStream audio) throws Cancelled {
            ByteArrayOutputStream heard = new ByteArrayOutputStream();
            byte[] buffer = new byte[AUDIO_CHUNK_SIZE];
            boolean begun = false;
            try {
                while (true) {
                    int n = readChunk(audio, buffer);
                    if (n < 0) {
                        break;
                    }
                    if (n == 0) {
                        continue;
                    }
                    if (!begun) {
                        begun = true;
                        send("asr.begin", "{}");
                    }
                    heard.write(buffer, 0, n);
                    send("asr.volume", volumeParams(buffer, n));
                    String text = new String(heard.toByteArray(), StandardCharsets.UTF_8);
                    send("asr.partial", "{\"results_recognition\":[" + JSONObject.quote(text)
                            + "],\"result_type\":\"partial_result\"}");
                }
            } finally {
                closeQuietly(audio);
            }
            return new String(heard.toByteArray(), StandardCharsets.UTF_8);
        }

        /**
         * One read of the audio; -1 at its end, after "asr.stop" or when the read fails. Stop and
         * cancel interrupt this thread only while it is inside the read.
         */
        private int readChunk(InputStream audio, byte[] buffer) throws Cancelled {
            synchronized (lock) {
                if (cancelled) {
                    throw new Cancelled();
                }
                if (stopped) {
                    return -1;
                }
                reading = true;
            }
            int n;
            try {
                n = audio.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                LogUtil.log_e(TAG + " audio read ended: " + e);
                n = -1;
            } finally {
                synchronized (lock) {
                    reading = false;
                    Thread.interrupted();
                }
            }
            return n;
        }

        /**
         * POSTs the dcs request with the ASR headers and the recognised text, hands the response
         * body back as third_result chunks and returns the "asr.finish" params.
         */
        private String postRequest(String text) throws Cancelled {
            Map<String, String> headers = new HashMap<String, String>();
            if (BDSHttpRequestMaker.asrHeaders != null) {
                headers.putAll(BDSHttpRequestMaker.asrHeaders);
            }
            HttpURLConnection posted = null;
            try {
                headers.put("X-Asr-Text", URLEncoder.encode(text, "UTF-8"));
                posted = BDSHttpRequestMaker.post(params.optString("decoder-server.url", ""), headers, totalData);
                synchronized (lock) {
                    if (cancelled) {
                        throw new Cancelled();
                    }
                    connection = posted;
                }
                int code = posted.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return errorParams(2, NetError.netErrorToAsrError(ERR_INVALID_RESPONSE),
                            "HTTP " + code + " " + posted.getResponseMessage());
                }
                InputStream body = posted.getInputStream();
                byte[] buffer = new byte[RESPONSE_CHUNK_SIZE];
                int n;
                while ((n = body.read(buffer)) != -1) {
                    if (n > 0) {
                        send("asr.partial", "{\"result_type\":\"third_result\"}", Arrays.copyOf(buffer, n), n);
                    }
                }
                body.close();
                return "{\"error\":0}";
            } catch (IOException e) {
                synchronized (lock) {
                    if (cancelled) {
                        throw new Cancelled();
                    }
                }
                LogUtil.log_e(TAG + " asr post failed: " + e);
                String desc = e.getMessage() != null ? e.getMessage() : e.toString();
                return errorParams(2, BDSSDKLoader.asrErrorOf(e), desc);
            } finally {
                synchronized (lock) {
                    connection = null;
                }
                if (posted != null) {
                    posted.disconnect();
                }
            }
        }

        private void send(String event, String eventParams) throws Cancelled {
            send(event, eventParams, null, 0);
        }

        /**
         * Sends one event of the running recognition, unless it has been cancelled.
         */
        private void send(String event, String eventParams, byte[] data, int length) throws Cancelled {
            synchronized (lock) {
                if (cancelled) {
                    throw new Cancelled();
                }
            }
            emit(event, eventParams, data, 0, length);
        }

        /**
         * Ends the recognition and sends "asr.exit", after "asr.cancel" when a cancel came in
         * just before.
         */
        private void exit() {
            if (end()) {
                emit("asr.cancel", "{}", null, 0, 0);
            }
            emit("asr.exit", "{}", null, 0, 0);
        }

        /**
         * Clears the running recognition so that stop and cancel are ignored and a new start is
         * taken; returns whether it had been cancelled.
         */
        private boolean end() {
            synchronized (lock) {
                if (session == this) {
                    session = null;
                }
                return cancelled;
            }
        }
    }

    /**
     * "#pkg.Class.method()" calls that static method for the stream; the microphone names (or
     * none) open the microphone; anything else is a file path.
     */
    private static InputStream openAudio(String infile) throws Exception {
        if (infile.startsWith("#")) {
            return BDSHttpRequestMaker.openStream(infile);
        }
        if (infile.length() == 0 || "micLeft".equals(infile) || "micRight".equals(infile)
                || "micDouble".equals(infile)) {
            return new MicrophoneInputStream(infile);
        }
        return new FileInputStream(infile);
    }

    /**
     * The RMS level of the 16-bit little-endian samples in dB (0 to about 90), and that level as
     * a percentage of full scale.
     */
    private static String volumeParams(byte[] buffer, int length) {
        int samples = length / 2;
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = samples > 0 ? Math.sqrt(sum / samples) : 0;
        double db = rms > 1 ? 20 * Math.log10(rms) : 0;
        int volume = (int) Math.round(db);
        int percent = (int) Math.round(db * 100 / FULL_SCALE_DB);
        if (percent > 100) {
            percent = 100;
        }
        return "{\"volume\":" + volume + ",\"volume-percent\":" + percent + "}";
    }

    private static String errorParams(int error, int subError, String desc) {
        return "{\"error\":" + error + ",\"sub_error\":" + subError + ",\"desc\":" + JSONObject.quote(desc) + "}";
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                LogUtil.log_e(TAG + " close failed: " + e);
            }
        }
    }
}
