/*
 * Wraps a native event-post core behind the EventManager interface. send and postEvent turn a
 * command name and a JSON parameter string into a BDSMessage for the core. Core callbacks return
 * through receiveCoreEvent into dcsCallBack, which reshapes them into JSON "dcs.partial" events
 * for the single registered listener. The constructor must succeed first, because it loads the
 * native libraries and attaches this object as the core's listener. The URL from the latest start
 * command is kept and echoed in error callbacks.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.core.BDSErrorDescription;
import com.baidu.speech.core.BDSMessage;
import com.baidu.speech.core.BDSParamBase;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Policy;
import com.baidu.speech.utils.Utility;
import com.baidu.speech.utils.quic.QuicEngine;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DcsControl implements BDSSDKLoader.BDSCoreEventListener, EventManager {
    private static final String TAG="DcsControl";

    /**
     * Command names that postEvent recognises. Only start and data get a parameter map and payload
     * built here; any other name, such as config or cancel, is posted with just its name.
     */
    private static final String UPLOADER_CMD_CONFIG = "eventpost.config";
    private static final String UPLOADER_CMD_START = "eventpost.start";
    private static final String UPLOADER_CMD_DATA = "eventpost.data";
    private static final String UPLOADER_CMD_CANCEL = "eventpost.cancel";

    /**
     * Values of the core's "cb.asr.status.int" callback field: 0 is a partial result and 1 is the
     * end of the reply. dcsCallBack treats any other value as an error.
     */
    private static final int EDcsEventPostPartial = 0;
    private static final int EDcsEventPostEnd = 1;
    private static final int EDcsEventPostError = 2;

    /**
     * Native parameter keys end in a type suffix that matches how each value is wrapped: ".int"
     * keys get BDSParamBase.intParam, and ".string" keys get objectParam with "java.lang.String".
     */
    private static final String UPLOADER_NET_STATUS_KEY = "net.int";
    private static final String UPLOADER_PRODUCT_ID = "pdt.string";

    // Audio configuration
    private static String ASR_PARAM_KEY_SAMPLE_RATE = "audio_sample_rate.int";

    // Configuration of server connection
    private static final String UPLOADER_URL = "upl_param_key_url.string";
    private static String ASR_PARAM_KEY_CHUNK_KEY = "chunk_key.string";
    private static String PARAM_DUMI_CLIENT_ID="dumi_client_id.string";
    private static String PARAM_DCS_MESSAGEID="messageId.string";
    private static String ASR_PARAM_KEY_SERVER_AGENT_URL = "asr_param_key_server_agent_url.string";

    // Voice request parameters
    private static final String UPLOADER_CUID = "upl_param_key_cuid.string"; // CUID
    private static String ASR_PARAM_KEY_APP = "asr_param_key_app.string";

    // Internal build information
    private static String ASR_PARAM_KEY_SDK_VERSION = "ver.string";
    private static String ASR_PARAM_KEY_PLATFORM = "platform.string";
    private static String COMMON_PARAM_KEY_DEBUG_LOG_LEVEL="common_param_key_debug_log_level.int";
    //dcs
    private static String DCS_PARAM_KEY_DCS_DATA="dcs_data.string";
    private static String DCS_PARAM_KEY_DCS_DATA_LEN="dcs_data_len.int";

    private Context context;
    private EventListener mListener;
    private BDSSDKLoader.BDSSDKInterface mUploadcore;
    /**
     * Replaced by a freshly parsed object on every postEvent call, so values never carry over
     * between commands.
     */
    private JSONObject mParams;
    private boolean hasCancel = false;
    /**
     * URL from the most recent start command. It is reported as requestUrl in error callbacks and
     * stays empty until a start has been posted.
     */
    private String mUrl = "";

    /**
     * Loads the native libraries, fetches the "DcsEventPostCore" SDK object and registers this
     * instance for its callbacks. Each failing step throws, so a constructed instance has an
     * initialized core with this object as its listener.
     */
    public DcsControl(Context context) throws Exception{
        this.context = context;
        try {
            BDSSDKLoader.loadLibraries();
        } catch (Exception e) {
            throw new Exception("Can not load so library");
        }
        mUploadcore = BDSSDKLoader.getSDKObjectForSDKType("DcsEventPostCore", context);
        if (mUploadcore == null) {
            throw new Exception("ASR core support is not linked in package");
        }
        if (!mUploadcore.instanceInitialized()) {
            throw new Exception("Failed initialize ASR Core native layer");
        }
        mUploadcore.setListener(this);
    }

    public BDSErrorDescription postEvent(String messageName, String params) {
        return postEvent(messageName, params, null);
    }

    /**
     * Builds and posts one BDSMessage. It returns null on success, or an error in domain 1: code
     * -1 when the core is not initialized, and code -2 when postMessage returns nonzero. For start
     * and data commands the whole data array is attached, with m_dataOffset set to its length.
     */
    public BDSErrorDescription postEvent(String messageName, String params, byte[] data) {
        BDSErrorDescription localError = null;

        if (!mUploadcore.instanceInitialized()) {
            localError = new BDSErrorDescription();
            localError.errorCode = -1;
            localError.errorDomain = 1;
            localError.errorDescription = "JNI: ASR Core native layer is not initialized!";
            return localError;
        }

        BDSMessage message;
        try {
            // Null, empty or malformed params all leave mParams as an empty object, so every opt
            // lookup below falls back to its default.
            if(params != null && !params.equals("")) {
                mParams = new JSONObject(params);
            } else {
                mParams = new JSONObject();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mParams = new JSONObject();
        }

        if (mUploadcore.instanceInitialized()) {
            message = new BDSMessage();
            message.m_messageName = messageName;
            // Clearing hasCancel on start keeps dcsCallBack from dropping this post's callbacks.
            if (UPLOADER_CMD_START.equals(messageName)) {
                this.hasCancel =false;
                if(data != null && data.length > 0) {
                    message.m_messageData = data;
                    message.m_dataOffset = data.length;
                }

                message.m_messageParams = new HashMap<String, BDSParamBase>();
                String productId = mParams.optString("pid");
                // When keys are missing, defaults apply: the service URL falls back to a fixed
                // endpoint, the cuid to Policy.uid and the app key to Policy.app.
                mUrl = mParams.optString("decoder-server.url", "https://dueros-voice.baidu.com/dcs_event");
                String cuid = mParams.optString("decoder-server.uid", Policy.uid(context));
                String apiKey = mParams.optString("key", Policy.app(context));
                message.m_messageParams.put(UPLOADER_PRODUCT_ID, BDSParamBase.objectParam(productId, "java.lang.String"));
                message.m_messageParams.put(ASR_PARAM_KEY_SAMPLE_RATE, BDSParamBase.intParam(16000));
                message.m_messageParams.put(UPLOADER_URL, BDSParamBase.objectParam(mUrl, "java.lang.String"));

                // The chunk key comes from "decoder-server.key", otherwise from "key", otherwise
                // it is empty.
                String productKey = mParams.optString("decoder-server.key", mParams.optString("key",""));
                message.m_messageParams.put(ASR_PARAM_KEY_CHUNK_KEY, BDSParamBase.objectParam(productKey, "java.lang.String"));

                String dumiClientId=mParams.optString("dumi_client_id");
                message.m_messageParams.put(PARAM_DUMI_CLIENT_ID, BDSParamBase.objectParam(dumiClientId, "java.lang.String"));
                String messageId=mParams.optString("messageId");
                message.m_messageParams.put(PARAM_DCS_MESSAGEID, BDSParamBase.objectParam(messageId, "java.lang.String"));

                // Only the host part is published through CommonParam. A malformed URL is logged
                // and leaves the previous host value in place.
                try {
                    CommonParam.REQUEST_URL = new URL(mUrl).getHost();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // The agent URL falls back from "decoder-server.agent.url" to "agent.url". It is
                // stored globally even when empty, but is sent to the core only when non-empty.
                String agentUrl = mParams.optString("decoder-server.agent.url", mParams.optString("agent.url", ""));
                CommonParam.AGENT_URL = agentUrl;
                // The QUIC engine is given the resolved cuid and initialized only when turbo
                // networking is on and no external engine is in use.
                if (ConfigUtil.useTurboNet && !QuicEngine.USE_EXTERNAL_ENGINE) {
                    QuicEngine.getInstance().setCuid(cuid);
                    QuicEngine.getInstance().init(context);
                }
                if (!"".equals(agentUrl)) {
                    message.m_messageParams.put(ASR_PARAM_KEY_SERVER_AGENT_URL, BDSParamBase.objectParam(agentUrl, "java.lang.String"));
                }
                // log_level defaults to -1, which sends no level. A BDSPEECH tag loggable at DEBUG
                // forces Log.WARN, and one loggable only at VERBOSE forces Log.ERROR; either
                // overrides the parameter.
                int logLevel = mParams.optInt("log_level", -1);
                if(Log.isLoggable("BDSPEECH", android.util.Log.DEBUG)) {
                    logLevel = android.util.Log.WARN;
                } else if(Log.isLoggable("BDSPEECH", android.util.Log.VERBOSE)) {
                    logLevel = android.util.Log.ERROR;
                }
                if(logLevel != -1) {
                    message.m_messageParams.put(COMMON_PARAM_KEY_DEBUG_LOG_LEVEL, BDSParamBase.intParam(logLevel));
                }

                message.m_messageParams.put(UPLOADER_CUID, BDSParamBase.objectParam(cuid, "java.lang.String"));
                message.m_messageParams.put(ASR_PARAM_KEY_APP, BDSParamBase.objectParam(apiKey, "java.lang.String"));
                message.m_messageParams.put(ASR_PARAM_KEY_PLATFORM, BDSParamBase.objectParam("Android", "java.lang.String") );
                message.m_messageParams.put(ASR_PARAM_KEY_SDK_VERSION, BDSParamBase.objectParam("C++ ASR core", "java.lang.String"));

                int netStatus = Utility.getWifiOr2gOr3G(context);
                message.m_messageParams.put(UPLOADER_NET_STATUS_KEY, BDSParamBase.intParam(netStatus));


                String eventData=mParams.optString("dcs_data");
                message.m_messageParams.put(DCS_PARAM_KEY_DCS_DATA, BDSParamBase.objectParam(eventData, "java.lang.String"));

                // A positive max_data_len is forwarded as is. A zero, negative or missing value
                // sends the current global SpeechConstant.DCS_EVENT_DATA_LEN, which the start
                // branch, unlike the data branch, leaves unchanged.
                int maxEventDataLen = mParams.optInt("max_data_len",-1);
                message.m_messageParams.put(DCS_PARAM_KEY_DCS_DATA_LEN, BDSParamBase.intParam((maxEventDataLen > 0)?maxEventDataLen:SpeechConstant.DCS_EVENT_DATA_LEN));


            }

            // Data commands carry only the chunk, message id, network status, dcs_data and length
            // limit. Connection settings come from the preceding start.
            if(UPLOADER_CMD_DATA.equals(messageName)){
                if(data != null && data.length > 0) {
                    message.m_messageData = data;
                    message.m_dataOffset = data.length;
                }
                message.m_messageParams = new HashMap<String, BDSParamBase>();
                String messageId=mParams.optString("messageId");
                message.m_messageParams.put(PARAM_DCS_MESSAGEID, BDSParamBase.objectParam(messageId, "java.lang.String"));
                int netStatus = Utility.getWifiOr2gOr3G(context);
                message.m_messageParams.put(UPLOADER_NET_STATUS_KEY, BDSParamBase.intParam(netStatus));
                String eventData=mParams.optString("dcs_data");
                message.m_messageParams.put(DCS_PARAM_KEY_DCS_DATA, BDSParamBase.objectParam(eventData, "java.lang.String"));
                int maxEventDataLen = mParams.optInt("max_data_len",-1);
                message.m_messageParams.put(DCS_PARAM_KEY_DCS_DATA_LEN, BDSParamBase.intParam((maxEventDataLen > 0)?maxEventDataLen:SpeechConstant.DCS_EVENT_DATA_LEN));
                // A positive max_data_len also becomes the global chunk size read by the
                // queued-event sender. For example, max_data_len 2048 makes later chunks at most
                // 2048 bytes.
                if(maxEventDataLen > 0){
                    SpeechConstant.DCS_EVENT_DATA_LEN = maxEventDataLen;
                }
            }

            // Any nonzero return from the core becomes error code -2, with the native value
            // embedded in the description.
            int ret = mUploadcore.postMessage(message);

            if (ret != 0 ) {
                localError = new BDSErrorDescription();
                localError.errorCode = -2;
                localError.errorDomain = 1;
                localError.errorDescription = "JNI: readyParamsAsrStart Call to Native layer returned error! err( " + ret + " )";
            }
        }
        return localError;
    }

    public void setListener(EventListener eventListener) {
        mListener = eventListener;
    }

    /**
     * offset and length are ignored; the whole data array is forwarded.
     */
    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        postEvent(name, params, data);
    }

    @Override
    public void registerListener(EventListener listener) {
        setListener(listener);
    }

    /**
     * Detaches only when the given listener is the current one, so unregistering an older listener
     * leaves a newer one in place.
     */
    @Override
    public void unregisterListener(EventListener listener) {
        if (mListener == listener) {
            setListener(null);
        }
    }

    /**
     * Detaches this object from the core's callbacks only. The core object and the registered
     * EventListener are kept.
     */
    public void release() {
        mUploadcore.setListener(null);
    }

    @Override
    public void receiveCoreEvent(BDSMessage msg, BDSSDKLoader.BDSSDKInterface coreObject) {
        if (mListener != null && msg != null) {
            dcsCallBack(msg, mListener);
        }
    }

    /**
     * Handles only messages named "DCSEVENTPOST.callback", and skips them while hasCancel is set.
     * Each status maps to one "dcs.partial" event: partial and end carry errorCode "0", while
     * errors carry the native domain, code, description and the last start URL. Every payload
     * includes the message id so receivers can match it to a request.
     */
    private void dcsCallBack(BDSMessage msg, EventListener listener) {

        if (msg.m_messageName.equals("DCSEVENTPOST.callback")) {
            if(hasCancel){
                return;
            }
        } else {
            return;
        }

        LogUtil.d(TAG, "DcsCallBack:"+ msg.toString());

        // The status and message-id params are cast without null checks, so every callback with
        // this name is expected to contain both.
        int what = ((BDSParamBase.BDSIntParam)msg.m_messageParams.get("cb.asr.status.int")).iValue;
        String dcsMessageid=(String) ((BDSParamBase.BDSObjectParam)msg.m_messageParams.get("cb.postevent.messageid.string")).iValue;
        LogUtil.d(TAG, "DcsCallBack, dcsMessageid="+dcsMessageid);

        switch (what) {
            case EDcsEventPostPartial: {
                Map<Object, Object> reMap = new HashMap<>();
                reMap.put("errorCode", "0");
                reMap.put("dcsMessageid",dcsMessageid);
                byte[] data = msg.m_messageData;
                // A partial status without a data payload produces no event.
                if(data != null){
                    listener.onEvent("dcs.partial", new JSONObject(reMap).toString(),data,0,data.length);
                }
                break;
            }
            // The end is signalled with isEnd true and no data; the queued-event listener uses
            // this to retire the request for this message id.
            case EDcsEventPostEnd: {
                Map<Object, Object> reMap = new HashMap<>();
                reMap.put("errorCode", "0");
                reMap.put("isEnd", true);
                reMap.put("msg", "receive end");
                reMap.put("dcsMessageid",dcsMessageid);
                listener.onEvent("dcs.partial", new JSONObject(reMap).toString(),null,0,0);
                break;
            }
            default: {
                // any other status is reported as an error
                int errorDomain = ((BDSParamBase.BDSIntParam) msg.m_messageParams.get("cb.error.domain.int16_t")).iValue;
                String errorDesc = (String)((BDSParamBase.BDSObjectParam) msg.m_messageParams.get("cb.error.desc.string")).iValue;
                int errorCode = ((BDSParamBase.BDSIntParam) msg.m_messageParams.get("cb.error.code.int16_t")).iValue;

                Map<Object, Object> reMap = new HashMap<>();
                reMap.put("errorCode", "-1");
                reMap.put("errorDomain",errorDomain);
                reMap.put("errorCode",errorCode);
                reMap.put("errorDesc",errorDesc);
                reMap.put("dcsMessageid",dcsMessageid);
                reMap.put("requestUrl",mUrl);
                listener.onEvent("dcs.partial", new JSONObject(reMap).toString(),null,0,0);

            }
            break;
        }
    }

}
