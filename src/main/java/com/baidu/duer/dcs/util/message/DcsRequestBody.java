/*
 * Wraps one event for upload: the getters read the name, message id and dialog request id from the
 * event's header, and toJsonBody builds the request text.
 */
package com.baidu.duer.dcs.util.message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of an up-link request: one event and its (here empty) client context.
 */
public class DcsRequestBody {
    private Event event;

    public DcsRequestBody(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    /**
     * The getters assume a non-null event that has a header; the constructor does not check this.
     */
    public String getEventName() {
        return event.getHeader().getName();
    }

    public String getMessageId() {
        return event.getHeader().getMessageId();
    }

    /**
     * Null when the event's header carries no dialog request id.
     */
    public String getDialogRequestId() {
        Header header = event.getHeader();
        return header instanceof DialogRequestIdHeader ? ((DialogRequestIdHeader) header).getDialogRequestId() : null;
    }

    public String toJsonBody() {
        try {
            JSONObject jsonEvent = new JSONObject();
            jsonEvent.put("header", event.getHeader().toJson());
            // A null payload becomes an empty object, so the event JSON always has a payload key.
            jsonEvent.put("payload", event.getPayload() == null ? new JSONObject() : event.getPayload().toJson());
            JSONObject body = new JSONObject();
            body.put("clientContext", new JSONArray());
            body.put("event", jsonEvent);
            return body.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
