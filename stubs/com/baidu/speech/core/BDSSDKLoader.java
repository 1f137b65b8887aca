/*
 * Stand-in for the native core library and its loader: nothing is loaded; the "DcsEventPostCore"
 * object is written in Java. It collects the bytes of each event post, POSTs them through
 * BDSHttpRequestMaker and answers "DCSEVENTPOST.callback" messages with the response.
 */
package com.baidu.speech.core;

import android.content.Context;

import com.baidu.speech.utils.quic.NetError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BDSSDKLoader {
    private static final String TAG = "BDSSDKLoader";

    private static volatile String soCustomPath;

    public interface BDSSDKInterface {
        boolean instanceInitialized();

        void setListener(BDSCoreEventListener l);

        int postMessage(BDSMessage m);
    }

    public interface BDSCoreEventListener {
        void receiveCoreEvent(BDSMessage msg, BDSSDKInterface coreObject);
    }

    /**
     * The cores are Java here, so there is nothing to load.
     */
    public static void loadLibraries() {
    }

    public static void setSoCustomPath(String path) {
        soCustomPath = path;
    }

    public static String getSoCustomPath() {
        return soCustomPath;
    }

    /**
     * A new core per call for "DcsEventPostCore"; null for any other type.
     */
    public static BDSSDKInterface getSDKObjectForSDKType(String type, Context ctx) {
        if ("DcsEventPostCore".equals(type)) {
            return new DcsEventPostCore();
        }
        return null;
    }

    /**
     * The recognition error code of a failed request: 5004 for an unknown host, else 2100.
     */
    static int asrErrorOf(IOException e) {
        int netError = (e instanceof UnknownHostException)
                ? NetError.ERR_NAME_NOT_RESOLVED : NetError.ERR_CONNECTION_TIMED_OUT;
        return NetError.netErrorToAsrError(netError);
    }

    /**
     * Collects "eventpost.start" and "eventpost.data" bytes per message id. A start with data is a
     * whole request; otherwise a data chunk shorter than the chunk length (or none) ends it. The
     * request is POSTed on its own thread and the response comes back as status 0 chunks, then
     * status 1; a failure gives status 2.
     */
    private static final class DcsEventPostCore implements BDSSDKInterface {
        private static final String CMD_START = "eventpost.start";
        private static final String CMD_DATA = "eventpost.data";
        private static final String CMD_CANCEL = "eventpost.cancel";

        private static final String KEY_MESSAGE_ID = "messageId.string";
        private static final String KEY_URL = "upl_param_key_url.string";
        private static final String KEY_DATA_LEN = "dcs_data_len.int";

        private static final String CB_NAME = "DCSEVENTPOST.callback";
        private static final String CB_STATUS = "cb.asr.status.int";
        private static final String CB_MESSAGE_ID = "cb.postevent.messageid.string";
        private static final String CB_ERROR_DOMAIN = "cb.error.domain.int16_t";
        private static final String CB_ERROR_CODE = "cb.error.code.int16_t";
        private static final String CB_ERROR_DESC = "cb.error.desc.string";

        private static final int STATUS_PARTIAL = 0;
        private static final int STATUS_END = 1;
        private static final int STATUS_ERROR = 2;

        private static final int ERROR_DOMAIN_NET = 2;
        private static final int ERROR_DOMAIN_HTTP = 4;

        private static final int RESPONSE_CHUNK = 4096;

        private volatile BDSCoreEventListener listener;
        // requests still collecting their bytes, by message id
        private final HashMap<String, Request> collecting = new HashMap<String, Request>();
        // requests posted and not yet answered to the end
        private final List<Request> inFlight = new ArrayList<Request>();

        private static final class Request {
            final String messageId;
            final String url;
            int dataLen;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            volatile boolean cancelled;
            volatile HttpURLConnection connection;

            Request(String messageId, String url, int dataLen) {
                this.messageId = messageId;
                this.url = url;
                this.dataLen = dataLen;
            }
        }

        @Override
        public boolean instanceInitialized() {
            return true;
        }

        @Override
        public void setListener(BDSCoreEventListener l) {
            listener = l;
        }

        @Override
        public synchronized int postMessage(BDSMessage m) {
            if (m == null || m.m_messageName == null) {
                return 0;
            }
            if (CMD_START.equals(m.m_messageName)) {
                String messageId = stringParam(m, KEY_MESSAGE_ID);
                Request request = new Request(messageId, stringParam(m, KEY_URL), intParam(m, KEY_DATA_LEN, 0));
                if (m.m_messageData != null && m.m_messageData.length > 0) {
                    // A start that carries data holds the whole request: no data messages follow.
                    request.bytes.write(m.m_messageData, 0, m.m_messageData.length);
                    inFlight.add(request);
                    startPost(request);
                } else {
                    collecting.put(messageId, request);
                }
            } else if (CMD_DATA.equals(m.m_messageName)) {
                Request request = collecting.get(stringParam(m, KEY_MESSAGE_ID));
                if (request == null) {
                    LogUtil.log_e(TAG + " data for a message id that was not started: " + m);
                    return 0;
                }
                // The data message carries the chunk length its sender splits with.
                request.dataLen = intParam(m, KEY_DATA_LEN, request.dataLen);
                byte[] data = m.m_messageData;
                if (data != null) {
                    request.bytes.write(data, 0, data.length);
                }
                if (data == null || data.length == 0 || data.length < request.dataLen) {
                    collecting.remove(request.messageId);
                    inFlight.add(request);
                    startPost(request);
                }
            } else if (CMD_CANCEL.equals(m.m_messageName)) {
                // Each stopped post is answered with its end and nothing else, so that whoever
                // waits on it goes on.
                List<Request> stopped = new ArrayList<Request>(collecting.values());
                stopped.addAll(inFlight);
                collecting.clear();
                inFlight.clear();
                for (Request request : stopped) {
                    request.cancelled = true;
                    HttpURLConnection connection = request.connection;
                    if (connection != null) {
                        connection.disconnect();
                    }
                    BDSCoreEventListener l = listener;
                    if (l != null) {
                        l.receiveCoreEvent(message(request, STATUS_END), this);
                    }
                }
            }
            // "eventpost.config" and unknown names are ignored.
            return 0;
        }

        private void startPost(final Request request) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    post(request);
                    synchronized (DcsEventPostCore.this) {
                        inFlight.remove(request);
                    }
                }
            }, "DcsEventPostCore-" + request.messageId);
            thread.setDaemon(true);
            thread.start();
        }

        private void post(Request request) {
            HttpURLConnection connection = null;
            try {
                connection = BDSHttpRequestMaker.post(request.url, BDSHttpRequestMaker.postEventHeaders,
                        request.bytes.toByteArray());
                request.connection = connection;
                if (request.cancelled) {
                    connection.disconnect();
                    return;
                }
                int code = connection.getResponseCode();
                if (code != 200) {
                    deliverError(request, ERROR_DOMAIN_HTTP, code,
                            "HTTP status " + code + " " + connection.getResponseMessage());
                    return;
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[RESPONSE_CHUNK];
                int filled = 0;
                int n;
                while ((n = in.read(buffer, filled, buffer.length - filled)) != -1) {
                    filled += n;
                    if (filled == buffer.length) {
                        deliverPartial(request, buffer, filled);
                        filled = 0;
                    }
                }
                if (filled > 0) {
                    deliverPartial(request, buffer, filled);
                }
                in.close();
                deliver(request, message(request, STATUS_END));
            } catch (IOException e) {
                if (request.cancelled) {
                    return;
                }
                deliverError(request, ERROR_DOMAIN_NET, asrErrorOf(e), String.valueOf(e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void deliverPartial(Request request, byte[] buffer, int length) {
            BDSMessage msg = message(request, STATUS_PARTIAL);
            msg.m_messageData = new byte[length];
            System.arraycopy(buffer, 0, msg.m_messageData, 0, length);
            msg.m_dataOffset = length;
            deliver(request, msg);
        }

        private void deliverError(Request request, int domain, int code, String desc) {
            BDSMessage msg = message(request, STATUS_ERROR);
            msg.m_messageParams.put(CB_ERROR_DOMAIN, BDSParamBase.intParam(domain));
            msg.m_messageParams.put(CB_ERROR_CODE, BDSParamBase.intParam(code));
            msg.m_messageParams.put(CB_ERROR_DESC, BDSParamBase.objectParam(desc, "java.lang.String"));
            deliver(request, msg);
        }

        private BDSMessage message(Request request, int status) {
            BDSMessage msg = new BDSMessage();
            msg.m_messageName = CB_NAME;
            msg.m_messageParams = new HashMap<String, BDSParamBase>();
            msg.m_messageParams.put(CB_STATUS, BDSParamBase.intParam(status));
            msg.m_messageParams.put(CB_MESSAGE_ID, BDSParamBase.objectParam(request.messageId, "java.lang.String"));
            return msg;
        }

        private void deliver(Request request, BDSMessage msg) {
            BDSCoreEventListener l = listener;
            if (request.cancelled || l == null) {
                return;
            }
            l.receiveCoreEvent(msg, this);
        }

        private static String stringParam(BDSMessage m, String key) {
            if (m.m_messageParams == null) {
                return "";
            }
            BDSParamBase param = m.m_messageParams.get(key);
            if (param instanceof BDSParamBase.BDSObjectParam
                    && ((BDSParamBase.BDSObjectParam) param).iValue != null) {
                return String.valueOf(((BDSParamBase.BDSObjectParam) param).iValue);
            }
            return "";
        }

        private static int intParam(BDSMessage m, String key, int fallback) {
            if (m.m_messageParams == null) {
                return fallback;
            }
            BDSParamBase param = m.m_messageParams.get(key);
            if (param instanceof BDSParamBase.BDSIntParam) {
                return ((BDSParamBase.BDSIntParam) param).iValue;
            }
            return fallback;
        }
    }
}
