/*
 * Error report for a failed request: numeric error and subError, a message and a detail. The
 * three-argument constructor sets detail to an empty string, and toString prints all four fields.
 */
package com.baidu.duer.dcs.util;

public class DcsErrorCode {
    public int error;
    public int subError;
    public String msg;
    public String detail;

    public DcsErrorCode(int error, int subError, String msg) {
        this(error, subError, msg, "");
    }

    public DcsErrorCode(int error, int subError, String msg, String detail) {
        this.error = error;
        this.subError = subError;
        this.msg = msg;
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "DcsErrorCode{error=" + error + ", subError=" + subError + ", msg='" + msg + "', detail='" + detail + "'}";
    }
}
