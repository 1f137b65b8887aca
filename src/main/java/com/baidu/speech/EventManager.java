package com.baidu.speech;

/**
 * An engine that takes named commands and answers registered listeners with events.
 */
public interface EventManager {
    void send(String name, String params, byte[] data, int offset, int length);

    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);
}
