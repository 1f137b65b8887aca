package com.baidu.duer.dcs.util.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of an event or directive. A parsed directive keeps its raw JSON payload; the typed
 * payloads override toJson.
 */
public class Payload {
    private JSONObject raw;

    public Payload() {
    }

    public Payload(JSONObject raw) {
        this.raw = raw;
    }

    public JSONObject toJson() throws JSONException {
        return raw == null ? new JSONObject() : raw;
    }
}
