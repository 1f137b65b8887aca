package com.baidu.duer.dcs.devicemodule.custominteraction.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * The empty payload of a SpeakRequested event.
 */
public class SpeakRequestedPayload extends Payload {
}
