/*
 * Sends outbound byte messages either through a socket Client or, in single-command mode, as audio
 * parameter strings, and routes incoming strings to registered listeners. getInstance builds one
 * shared instance. startClient or startClientAsync opens the Client, caches its reader and writer,
 * and attaches a listener that forwards each received string to every registered EventListener as
 * a wakeup-angle event. setMsg and sendDataToRom send data, and closeClient tears the Client down.
 * Those calls lock on the instance, while the listener list has its own lock.
 */
package com.baidu.speech.client;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.asr.SpeechConstant;
import com.baidu.speech.utils.CFun;
import com.baidu.speech.utils.LogUtil;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Base64;

public final class ClientManager {

    private static final String TAG = ClientManager.class.getSimpleName();
    public static final int REQ_MSG_RECOGNIZE_BEGIN = 7;
    public static final int REQ_MSG_RECOGNIZE_END = 8;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private volatile static ClientManager sInstance;

    /**
     * Created by the first startClient and reused by every later start; closeClient does not clear
     * it.
     */
    private Client mClient;

    /**
     * Set by the most recent successful start and left in place by closeClient; setMsg checks
     * mOut.isThreadStart() before writing.
     */
    private InputThread mIn;
    private OutputThread mOut;

    private ExecutorService mThreadExecutor = Executors
            .newSingleThreadExecutor();

    /**
     * The constructor, startClient and startClientAsync each overwrite it, and closeClient and
     * setMsg follow the latest value.
     */
    private int mSocketType = Client.TYPE_DomainTCP;

    private AudioManager mAudioManager;

    /**
     * Static switch read only by sendDataToRom; when false that call returns before building
     * anything.
     */
    public static boolean enableIPC = true;

    /**
     * A null context leaves the TCP type and no AudioManager. The AudioManager is fetched only for
     * single-command mode, the one mode whose setMsg uses it.
     */
    private ClientManager(Context context, int socketType) {
        if (context == null) {
            return;
        }
        mSocketType = socketType;
        if (mSocketType == Client.TYPE_SINGLE_COMMAND) {
            mAudioManager = (AudioManager) context
                    .getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * context and socketType matter only on the call that creates the instance; later calls ignore
     * both.
     */
    public static ClientManager getInstance(Context context, int socketType) {
        if (ClientManager.sInstance == null) {
            synchronized (ClientManager.class) {
                if (ClientManager.sInstance == null) {
                    ClientManager.sInstance = new ClientManager(context,
                            socketType);
                }
            }
        }
        return ClientManager.sInstance;
    }

    /**
     * Single-command mode needs no socket, so it reports success at once. Otherwise it starts the
     * Client under the instance lock. On success it caches the reader and writer and reattaches
     * msgListener, which close detaches.
     */
    public boolean startClient(final int socketType, final String packageName) {
        mSocketType = socketType;
        if (mSocketType == Client.TYPE_SINGLE_COMMAND) {
            return true;
        }
        LogUtil.e(TAG, "startClient");
        synchronized (this) {
            if (mClient == null) {
                mClient = new Client();
            }
            boolean startSuccess = mClient.start(socketType, packageName);
            if (startSuccess) {
                mIn = mClient.getClientInputThread();
                mOut = mClient.getClientOutputThread();
                mIn.setListener(msgListener);
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Queued on a single-thread executor, so starts run one at a time in call order and their
     * results are discarded.
     */
    public void startClientAsync(final int socketType, final String packageName) {
        LogUtil.e(TAG, "startClientAsync");
        mSocketType = socketType;
        if (mSocketType == Client.TYPE_SINGLE_COMMAND) {
            return;
        }
        mThreadExecutor.execute(new Runnable() {
            public void run() {
                startClient(socketType, packageName);
            }
        });
    }

    /**
     * The instance lock keeps this from interleaving with startClient or setMsg; without a prior
     * start, nothing happens.
     */
    public void closeClient() {
        LogUtil.e(TAG, "closeClient");
        if (mSocketType == Client.TYPE_SINGLE_COMMAND) {
            return;
        }
        synchronized (this) {
            if (mClient != null) {
                mClient.close();
            }
        }
    }

    /**
     * In single-command mode the bytes are Base64-encoded and cut into at most four 63-character
     * pieces, sent as the baidu_spil0 to baidu_spil3 parameters. Otherwise they go to the socket
     * writer if it is running.
     */
    public void setMsg(byte[] dataArray) {
        synchronized (this) {
            if (mSocketType == Client.TYPE_SINGLE_COMMAND) {
                int start = 0;
                int space = 63;
                int spaceTimes1 = 1 * space;
                int spaceTimes2 = 2 * space;
                int spaceTimes3 = 3 * space;
                String spil0 = "";
                String spil1 = "";
                String spil2 = "";
                String spil3 = "";

                LogUtil.d(TAG, "AudioManager dataArray.length="
                        + (dataArray == null ? 0 : dataArray.length));
                String base64ArrayStr = new String(Base64.encodeBase64(dataArray));
                LogUtil.d(TAG, "AudioManager base64ArrayStr="
                        + base64ArrayStr);
                LogUtil.d(TAG, "AudioManager base64ArrayStr.length()="
                        + base64ArrayStr.length());
                int length = base64ArrayStr.length();
                // Number of full 63-character pieces. A 100-byte array encodes to 136 characters,
                // so times is 2: spil0 holds characters 0-62, spil1 63-125 and spil2 the last 10.
                // Up to 186 bytes (248 characters) fit; 187 bytes give 252 characters and times 4.
                int times = length / space;

                String param = "";
                switch (times) {
                    case 0 :
                        spil0 = base64ArrayStr.substring(0);
                        param = "baidu_spil0=" + spil0;
                        // Unused pieces are still sent as empty values, so all four keys appear in
                        // every case.
                        param = param + ";baidu_spil1=" + spil1 + ";";
                        param = param + ";baidu_spil2=" + spil2 + ";";
                        param = param + ";baidu_spil3=" + spil3 + ";";
                        mAudioManager.setParameters(param);
                        break;
                    case 1 :
                        spil0 = base64ArrayStr.substring(start, spaceTimes1);
                        // At exactly 63 characters there is no remainder, and spil1 stays empty.
                        if (length > spaceTimes1) {
                            spil1 = base64ArrayStr.substring(spaceTimes1);
                        }
                        param = "baidu_spil0=" + spil0;
                        param = param + ";baidu_spil1=" + spil1 + ";";
                        param = param + ";baidu_spil2=" + spil2 + ";";
                        param = param + ";baidu_spil3=" + spil3 + ";";
                        mAudioManager.setParameters(param);
                        break;
                    case 2 :
                        spil0 = base64ArrayStr.substring(start, spaceTimes1);
                        spil1 = base64ArrayStr.substring(spaceTimes1,
                                spaceTimes2);
                        if (length > spaceTimes2) {
                            spil2 = base64ArrayStr.substring(spaceTimes2);
                        }
                        param = "baidu_spil0=" + spil0;
                        param = param + ";baidu_spil1=" + spil1 + ";";
                        param = param + ";baidu_spil2=" + spil2 + ";";
                        param = param + ";baidu_spil3=" + spil3 + ";";
                        mAudioManager.setParameters(param);
                        break;
                    case 3 :
                        spil0 = base64ArrayStr.substring(start, spaceTimes1);
                        spil1 = base64ArrayStr.substring(spaceTimes1,
                                spaceTimes2);
                        spil2 = base64ArrayStr.substring(spaceTimes2,
                                spaceTimes3);
                        if (length > spaceTimes3) {
                            spil3 = base64ArrayStr.substring(spaceTimes3);
                        }
                        param = "baidu_spil0=" + spil0;
                        param = param + ";baidu_spil1=" + spil1 + ";";
                        param = param + ";baidu_spil2=" + spil2 + ";";
                        param = param + ";baidu_spil3=" + spil3 + ";";
                        mAudioManager.setParameters(param);
                        break;
                    // With four or more full pieces nothing is sent; only a log line is written.
                    default :
                        Log.i(TAG, "参数非法错误！");
                        break;
                }
                LogUtil.d(TAG, "param=" + param);
                String after = spil0 + spil1 + spil2 + spil3;
                LogUtil.d(TAG, "after=" + spil0 + spil1 + spil2 + spil3);
                // Log-only check that the pieces rejoin to the encoded string; in the default
                // branch every piece is empty, so it logs the split as wrong.
                if (after.endsWith(base64ArrayStr)) {
                    LogUtil.i(TAG, "param split right");
                } else {
                    LogUtil.i(TAG, "param split wrong");
                }
            } else {
                // Without a cached, running writer the message is dropped without error.
                if (mOut != null && mOut.isThreadStart()) {
                    mOut.setMsg(dataArray);
                }
            }
        }

    }

    /**
     * Packs x then y, each converted in little-endian order, into one array with x's bytes first,
     * and sends it through setMsg in whichever mode is current.
     */
    public void sendDataToRom(final int x, final int y) {
        if (!enableIPC) {
            return;
        }
        byte[] xByteArray = CFun.intToByteArray(x,
                ByteOrder.LITTLE_ENDIAN);
        byte[] yByteArray = CFun.intToByteArray(y,
                ByteOrder.LITTLE_ENDIAN);
        byte[] ret = new byte[xByteArray.length + yByteArray.length];
        System.arraycopy(xByteArray, 0, ret, 0, xByteArray.length);
        System.arraycopy(yByteArray, 0, ret, xByteArray.length,
                yByteArray.length);

        setMsg(ret);
    }

    /**
     * Attached to the reader by startClient. Each received string goes to every registered
     * listener as CALLBACK_EVENT_WAKEUP_ANGLE, with the string as the second argument and null and
     * zeros for the rest.
     */
    private final MessageListener msgListener = new MessageListener() {

        // 接收返回信息
        @Override
        public void Message(final String msg) {
            LogUtil.e(TAG, " receive msg: " + msg + ", listeners size = "
                    + listeners.size());
            // Listeners are called while the list lock is held, so registration from another
            // thread waits until dispatch ends.
            synchronized (listeners) {
                for (EventListener listener : listeners) {
                    listener.onEvent(SpeechConstant.CALLBACK_EVENT_WAKEUP_ANGLE,
                            msg, null, 0, 0);
                }
            }
        }
    };

    /**
     * Guarded by its own monitor rather than the instance lock, so dispatch does not wait on
     * setMsg or startClient.
     */
    private List<EventListener> listeners = new ArrayList<EventListener>();

    public void registerListener(final EventListener listener) {
        LogUtil.i(TAG,
                "[registerListener]listeners.size =" + listeners.size()
                        + ", listener" + listener);
        synchronized (listeners) {
            // Null listeners and ones already present by equals are skipped, so each listener gets
            // each message once.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregisterListener(final EventListener listener) {
        LogUtil.i(TAG,
                "[unregisterListener]listeners.size =" + listeners.size()
                        + ", listener" + listener);
        synchronized (listeners) {
            // Removes one matching entry; a null or absent listener leaves the list unchanged.
            listeners.remove(listener);
        }
    }

    public void unregisterListenerAll() {
        LogUtil.i(TAG,
                "[unregisterListenerAll]listeners.size =" + listeners.size());
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
