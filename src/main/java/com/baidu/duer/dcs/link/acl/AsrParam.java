/*
 * Builds the speech-recognition parameter map from call arguments plus static settings that other
 * code assigns before a request. The static fields are process-wide, so a change affects every map
 * built afterwards, and ACLRequester.release resets ASR_DECODER to 0. Optional file paths and the
 * proxy enter the map only when present; decoder, punctuation, contact and device-id entries are
 * added on every call.
 */
package com.baidu.duer.dcs.link.acl;

import android.text.TextUtils;

import com.baidu.duer.dcs.util.http.HttpConfig;
import com.baidu.duer.dcs.util.util.CommonUtil;
import com.baidu.duer.dcs.util.util.DcsGlobalConfig;
import com.baidu.speech.asr.SpeechConstant;

import java.util.HashMap;

import org.json.JSONArray;

public class AsrParam {
    public static String ASR_VAD_RES_FILE_PATH;
    public static String ASR_GLOBAL_RES_FILE_PATH;
    public static String ASR_VAD_RES_PATH;

    public static String ASR_OFFLINE_ENGINE_DAT_FILE_PATH;

    public static int ASR_OFFLINE_PUNCTUATION_SETTING_VALUE = 0;

    /**
     * Only the value 1 makes getAsrParam add the extra offline entries below.
     */
    public static int ASR_DECODER = 0;
    public static String ASR_OFFLINE_ENGINE_LICENSE_FILE_PATH;

    public static boolean DISABLE_PUNCTUATION = false;
    public static boolean ASR_OFFLINE_VAD_LONG = false;
    public static String ASR_OFFLINE_CONTACTS;
    public static String ASR_OFFLINE_APPNAMES;

    /**
     * audioCompressionType is passed through unchanged; ACLRequester sends 2 for compressed PCM
     * and 1 otherwise.
     */
    public static HashMap<String, Object> getAsrParam(int pid, String clientId, String proxyIp, int proxyPort, int audioCompressionType, String appKey) {
        HashMap<String, Object> asrParam = new HashMap<>();
        asrParam.put("decoder-server.url", HttpConfig.getACLAsrUrl());
        asrParam.put("pid", pid);
        asrParam.put("key", appKey);
        asrParam.put("dumi_client_id", clientId);
        asrParam.put("audio_compression_type", audioCompressionType);

        asrParam.put(SpeechConstant.DECODER, ASR_DECODER);
        // With decoder 1, mode 3 adds keyword uploads and mode 2 with ASR_OFFLINE_VAD_LONG sets
        // the endpoint timeout to 1300; other modes add only the early-return value.
        if (1 == ASR_DECODER) {
            asrParam.put("tiny-early-return-value", 1300);
            if (DcsGlobalConfig.asrMode == 3) {
                // The two arrays stay parallel: contacts go in with type "1" and app names with
                // type "2". Example: only app names set gives type ["2"] and corpus [names]; with
                // neither set, both keys are left out.
                JSONArray kwsUploadType = new JSONArray();
                JSONArray kwsUploadCorpus = new JSONArray();
                if (!TextUtils.isEmpty(ASR_OFFLINE_CONTACTS)) {
                    kwsUploadType.put("1");
                    kwsUploadCorpus.put(ASR_OFFLINE_CONTACTS);
                }
                if (!TextUtils.isEmpty(ASR_OFFLINE_APPNAMES)) {
                    kwsUploadType.put("2");
                    kwsUploadCorpus.put(ASR_OFFLINE_APPNAMES);
                }
                if (kwsUploadType.length() != 0) {
                    asrParam.put("kws_upload_type", kwsUploadType);
                    asrParam.put("kws_upload_corpus", kwsUploadCorpus);
                }
            } else if (DcsGlobalConfig.asrMode == 2 && ASR_OFFLINE_VAD_LONG) {
                asrParam.put(SpeechConstant.VAD_ENDPOINT_TIMEOUT, 1300);
            }
        }

        //代理设置
        if (!TextUtils.isEmpty(proxyIp) && proxyPort > 0) {
            asrParam.put("decoder-server.agent.url", "http://" + proxyIp + ":" + proxyPort);
        }

        ////语音端点检测资源文件
        if (!TextUtils.isEmpty(ASR_VAD_RES_FILE_PATH)) {
            asrParam.put(SpeechConstant.MFE_DNN_DAT_FILE, ASR_VAD_RES_FILE_PATH);
        }

        //前端vad需要资源:cmvn文件
        if (!TextUtils.isEmpty(ASR_GLOBAL_RES_FILE_PATH)) {
            asrParam.put(SpeechConstant.MFE_CMVN_DAT_FILE, ASR_GLOBAL_RES_FILE_PATH);
        }

        //语音端点检测资源文件
        if (!TextUtils.isEmpty(ASR_VAD_RES_PATH)) {
            asrParam.put(SpeechConstant.ASR_VAD_RES_PATH, ASR_VAD_RES_PATH);
        }

        //离线资源dat文件
        if (!TextUtils.isEmpty(ASR_OFFLINE_ENGINE_DAT_FILE_PATH)) {
            asrParam.put("asr-base-file-path", ASR_OFFLINE_ENGINE_DAT_FILE_PATH);
        }

        //离线本地标点
        asrParam.put("tiny-punctuation-value", ASR_OFFLINE_PUNCTUATION_SETTING_VALUE);
        asrParam.put("disable-punctuation", DISABLE_PUNCTUATION);

        //离线授权文件
        if (!TextUtils.isEmpty(ASR_OFFLINE_ENGINE_LICENSE_FILE_PATH)) {
            asrParam.put("license-file-path", ASR_OFFLINE_ENGINE_LICENSE_FILE_PATH);
        }

        asrParam.put("contact", true);//是否需要联系人上传

        asrParam.put("decoder-server.uid", CommonUtil.getDeviceUniqueID());

        return asrParam;
    }
}
