/*
 * Builds the JSON of a ListenStarted event: {"format": ..., "initiator": {"type": ...}}, with the
 * initiator object left out when no initiator type was given.
 */
package com.baidu.duer.dcs.devicemodule.voiceinput.message;

import com.baidu.duer.dcs.util.message.Payload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of a ListenStarted event: the audio format and what started the listening.
 */
public class ListenStartedPayload extends Payload {
    public String format;
    public Initiator initiator;

    public ListenStartedPayload(String format, String initiatorType) {
        this.format = format;
        // A null type leaves initiator null, which toJson then omits. For example, ("X", null)
        // gives just {"format":"X"}.
        this.initiator = initiatorType == null ? null : new Initiator(initiatorType);
    }

    public static class Initiator {
        public String type;

        public Initiator(String type) {
            this.type = type;
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("format", format);
        if (initiator != null) {
            json.put("initiator", new JSONObject().put("type", initiator.type));
        }
        return json;
    }
}
