package com.baidu.speech.asr;

/**
 * Parameter keys and event names shared by the callers and the engines.
 */
public class SpeechConstant {

    // 解码器种类
    public static final String DECODER = "decoder";

    // VAD
    public static final String VAD_ENDPOINT_TIMEOUT = "vad.endpoint-timeout";
    public static final String ENABLE_EARLY_RETURN = "enable-early-return";
    public static final String ASR_PARAM_KEY_MAX_WAIT_DURATION = "vad.max-wait-duration";
    public static final String ASR_PARAM_KEY_END_BACK_FRAME = "vad.end-back-frame";
    public static final String ASR_HEAD_SIL_DURATION = "vad.head-sil-duration";

    // 唤醒 oneshot
    public static final String ONESHOT_BEGIN_FRAME = "wp.oneshot-begin-frame";
    public static final String ONESHOT_END_FRAME = "wp.oneshot-end-frame";

    // 资源文件
    public static final String MFE_DNN_DAT_FILE = "mfe-dnn-dat-file";
    public static final String MFE_CMVN_DAT_FILE = "mfe-cmvn-dat-file";
    public static final String ASR_VAD_RES_PATH = "asr-vad-res-path";

    // 回调事件
    public static final String CALLBACK_EVENT_WAKEUP_ANGLE = "wp.angle";

    /**
     * Chunk size of streamed event data; a positive max_data_len replaces it.
     */
    public static int DCS_EVENT_DATA_LEN = 4096;
}
