package com.baidu.duer.dcs.util.decoder;

/**
 * The app's audio decoder; a new request interrupts what it is decoding.
 */
public interface IDecoder {
    void interruptDecode();
}
