/*
 * Adds one field to the base header; the three-argument constructor lets Header pick a random
 * message id, and the four-argument one keeps the given id.
 */
package com.baidu.duer.dcs.util.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A header that also carries the dialog request id tying a directive to its request.
 */
public class DialogRequestIdHeader extends Header {
    private String dialogRequestId;

    public DialogRequestIdHeader(String namespace, String name, String dialogRequestId) {
        super(namespace, name);
        this.dialogRequestId = dialogRequestId;
    }

    public DialogRequestIdHeader(String namespace, String name, String messageId, String dialogRequestId) {
        super(namespace, name, messageId);
        this.dialogRequestId = dialogRequestId;
    }

    public String getDialogRequestId() {
        return dialogRequestId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Adds dialogRequestId to the base keys; a null id leaves that key out.
        return super.toJson().put("dialogRequestId", dialogRequestId);
    }
}
