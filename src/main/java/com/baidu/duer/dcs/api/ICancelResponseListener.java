package com.baidu.duer.dcs.api;

import com.baidu.duer.dcs.util.DcsErrorCode;

/**
 * The outcome of a cancel, with the sn of the cancelled recognition.
 */
public interface ICancelResponseListener extends IResponseListener {
    void onSucceed(int statusCode, String sn);

    class SimpleCancelResponseListener implements ICancelResponseListener {
        @Override
        public void onSucceed(int statusCode, String sn) {
        }

        @Override
        public void onSucceed(int statusCode) {
        }

        @Override
        public void onFailed(DcsErrorCode errorCode) {
        }
    }
}
