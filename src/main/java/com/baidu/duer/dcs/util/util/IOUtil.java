/*
 * Closes any number of resources in turn and skips nulls.
 */
package com.baidu.duer.dcs.util.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtil {
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // A failing close is logged as a warning, and the loop goes on with the
                    // remaining resources.
                    LogUtil.wc("IOUtil", "close failed: " + e);
                }
            }
        }
    }
}
