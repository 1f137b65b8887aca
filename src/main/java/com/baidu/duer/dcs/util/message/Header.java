/*
 * Holds the identifying fields of a message and turns them into a JSON object that subclasses
 * extend.
 */
package com.baidu.duer.dcs.util.message;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The header of an event or directive: namespace, name and a message id.
 */
public class Header {
    private String namespace;
    private String name;
    private String messageId;

    public Header(String namespace, String name) {
        // A random UUID string becomes the message id when none is given, so each header made this
        // way gets a fresh id.
        this(namespace, name, UUID.randomUUID().toString());
    }

    public Header(String namespace, String name, String messageId) {
        this.namespace = namespace;
        this.name = name;
        this.messageId = messageId;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Builds a new object on each call, so a subclass can add keys to the result without changing
     * shared state.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("namespace", namespace);
        json.put("name", name);
        json.put("messageId", messageId);
        return json;
    }
}
