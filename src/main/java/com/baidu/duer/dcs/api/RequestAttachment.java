package com.baidu.duer.dcs.api;

import java.io.InputStream;

/**
 * The audio of a voice request.
 */
public class RequestAttachment {
    public InputStream stream;

    public RequestAttachment(InputStream stream) {
        this.stream = stream;
    }
}
