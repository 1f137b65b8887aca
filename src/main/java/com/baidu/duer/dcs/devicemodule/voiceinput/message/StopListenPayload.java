package com.baidu.duer.dcs.devicemodule.voiceinput.message;

import com.baidu.duer.dcs.util.message.Payload;

/**
 * The empty payload of a StopListen directive.
 */
public class StopListenPayload extends Payload {
}
