/*
 * Payload of a TextInput event; its JSON is {"query": query}.
 */
package com.baidu.duer.dcs.devicemodule.textinput.message;

import com.baidu.duer.dcs.util.message.Payload;

import org.json.JSONException;
import org.json.JSONObject;

public class TextInputPayload extends Payload {
    private String query;

    public TextInputPayload(String query) {
        this.query = query;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("query", query);
    }
}
