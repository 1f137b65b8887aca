package com.baidu.duer.dcs.util.dispatcher;

/**
 * The bytes of one audio part of a response, under its Content-ID.
 */
public class AudioData {
    public final String contentId;
    public final byte[] bytes;

    public AudioData(String contentId, byte[] bytes) {
        this.contentId = contentId;
        this.bytes = bytes;
    }
}
