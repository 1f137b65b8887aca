/*
 * Callback that receives each wake-up direction read by InputThread as decimal text.
 */
package com.baidu.speech.client;

public interface MessageListener {
    public void Message(String message);
}
