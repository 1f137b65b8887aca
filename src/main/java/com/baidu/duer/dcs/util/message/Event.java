/*
 * Pairs a header with a payload, both fixed at construction; DcsRequestBody reads them to build
 * the upload JSON.
 */
package com.baidu.duer.dcs.util.message;

public class Event {
    private Header header;
    private Payload payload;

    public Event(Header header, Payload payload) {
        this.header = header;
        this.payload = payload;
    }

    public Header getHeader() {
        return header;
    }

    public Payload getPayload() {
        return payload;
    }
}
