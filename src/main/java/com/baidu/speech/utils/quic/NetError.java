/*
 * Holds network error constants and translates engine errors. netErrorToAsrError maps a network
 * code to a speech error code. getInternalErrorCode reads the internal code from an exception of
 * an optionally present class, which is loaded by name and cached in a shared static field.
 */
package com.baidu.speech.utils.quic;

/**
 * 网络错误码相关实用方法.
 */

public final class NetError {
    public static final int ERR_CONNECTION_CLOSED = -100;
    public static final int ERR_CONNECTION_RESET = -101;
    public static final int ERR_NAME_NOT_RESOLVED = -105;
    public static final int ERR_INTERNET_DISCONNECTED = -106;
    public static final int ERR_ADDRESS_UNREACHABLE = -109;
    public static final int ERR_CONNECTION_TIMED_OUT = -118;
    public static final int ERR_TIMED_OUT = -7;

    /**
     * NetError to AsrError.
     *
     * @param errorCode 错误代码
     * @return 错误代码
     */
    public static int netErrorToAsrError(int errorCode) {
        // Only ERR_NAME_NOT_RESOLVED (-105) maps to 5004; every other value, including the other
        // constants here, gives 2100.
        switch (errorCode) {
            case ERR_NAME_NOT_RESOLVED:
                return 5004;

            default:
                return 2100;
        }
    }


    private NetError() {
    }

    /**
     * Set by the first successful Class.forName in either method; a missing class leaves it null,
     * so the lookup is retried on each call.
     */
    private static Class sUrlRequestErrorClazz = null;

    /**
     * 获取内核标准错误码.
     *
     * @param error UrlRequestException
     * @return 错误码
     */
    public static int getInternalErrorCode(Object error) {
        // A null argument, a non-matching object or an absent class all yield 0.
        if (!instanceOf(error)) {
            return 0;
        }
        int ret = 0;
        try {
            if (sUrlRequestErrorClazz == null) {
                sUrlRequestErrorClazz = Class.forName("com.baidu.turbonet.net.UrlRequestException");
                ret = (int) sUrlRequestErrorClazz.getDeclaredMethod("getCronetInternalErrorCode").invoke(error);

            } else {
                ret = (int) sUrlRequestErrorClazz.getDeclaredMethod("getCronetInternalErrorCode").invoke(error);

            }
        } catch (Exception e) {
            // Any reflective failure, including a null result failing to unbox to int, is reported
            // as 0.
            ret = 0;
        }
        return ret;
    }

    /**
     * 判断是不是 UrlRequestException.
     *
     * @param o 错误
     * @return true 是
     */
    private static boolean instanceOf(Object o) {
        if (sUrlRequestErrorClazz == null) {
            try {
                sUrlRequestErrorClazz = Class.forName("com.baidu.turbonet.net.UrlRequestException");
            } catch (ClassNotFoundException e) {
                return false;
            }
            return sUrlRequestErrorClazz.isInstance(o);
        } else {
            return sUrlRequestErrorClazz.isInstance(o);
        }

    }

}
