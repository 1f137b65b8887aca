package com.baidu.duer.dcs.api.config;

import com.baidu.duer.dcs.util.HttpProxy;

/**
 * The app's settings for the client, handed in by the app.
 */
public interface SdkConfigProvider {
    int pid();

    String clientId();

    String appKey();

    boolean asrOnly();

    boolean longSpeech();

    String modelAndMic();

    HttpProxy httpProxy();

    boolean compressPCM();
}
