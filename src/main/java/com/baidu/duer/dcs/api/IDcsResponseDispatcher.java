package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.dispatcher.AudioData;
import com.baidu.duer.dcs.util.message.DcsResponseBody;

/**
 * Takes what the server answers: directives, their audio and attachments. Handed in by the app.
 */
public interface IDcsResponseDispatcher {
    void onResponseBody(DcsResponseBody responseBody);

    void onAudioData(AudioData audioData);

    void onAttachment(String contentId, String header);

    void onParseFailed(String message);
}
