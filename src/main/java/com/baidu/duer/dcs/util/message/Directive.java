package com.baidu.duer.dcs.util.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A directive from the server, or one the client builds itself. fillJsonObjectDirective builds
 * its JSON form, which toString returns.
 */
public class Directive {
    public Header header;
    public Payload payload;
    private JSONObject jsonObjectDirective;

    public String getName() {
        return header == null ? null : header.getName();
    }

    public void fillJsonObjectDirective() {
        try {
            JSONObject directive = new JSONObject();
            directive.put("header", header.toJson());
            directive.put("payload", payload == null ? new JSONObject() : payload.toJson());
            jsonObjectDirective = new JSONObject().put("directive", directive);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return jsonObjectDirective == null ? super.toString() : jsonObjectDirective.toString();
    }
}
