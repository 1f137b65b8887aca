package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.DcsErrorCode;

/**
 * The outcome of one request, handed in by the app.
 */
public interface IResponseListener {
    void onSucceed(int statusCode);

    void onFailed(DcsErrorCode errorCode);
}
