/*
 * Payload that carries one speech-recognition result; toJson writes it as a JSON object with the
 * keys text and type.
 */
package com.baidu.duer.dcs.util.devicemodule.asr.message;

import com.baidu.duer.dcs.util.message.Payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recognised text and its type: INTERMEDIATE or FINAL.
 */
public class HandleAsrResultPayload extends Payload {
    private String text;
    private String type;

    public HandleAsrResultPayload(String text, String type) {
        this.text = text;
        this.type = type;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // JSONObject.put removes a key when its value is null, so a null text or type is left out
        // of the JSON.
        return new JSONObject().put("text", text).put("type", type);
    }
}
