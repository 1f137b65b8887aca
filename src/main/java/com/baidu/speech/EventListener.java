package com.baidu.speech;

/**
 * Receives engine events: a name such as "asr.partial", JSON params and an optional data chunk.
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
