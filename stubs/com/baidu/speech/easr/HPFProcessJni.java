/*
 * Stand-in for the native high-pass filter library: a first-order high-pass filter
 * y[n] = a * (y[n-1] + x[n] - x[n-1]) with a cut-off of 100 Hz at 16 kHz, run in place on 16-bit
 * samples. The filter state carries over between calls until HPFReset, HPFInit or HPFUninit.
 */
package com.baidu.speech.easr;

public class HPFProcessJni {
    private static final double SAMPLE_RATE = 16000.0;
    private static final double CUT_OFF = 100.0;
    // a = RC / (RC + dt), about 0.962
    private static final double A;

    static {
        double rc = 1.0 / (2.0 * Math.PI * CUT_OFF);
        double dt = 1.0 / SAMPLE_RATE;
        A = rc / (rc + dt);
    }

    private static double prevX;
    private static double prevY;

    public static synchronized void HPFInit() {
        prevX = 0;
        prevY = 0;
    }

    public static synchronized void HPFReset() {
        prevX = 0;
        prevY = 0;
    }

    /**
     * Filters the first len samples of data in place; outputs are saturated to the short range.
     */
    public static synchronized void HPFProcess(short[] data, int len) {
        int n = Math.min(len, data.length);
        for (int i = 0; i < n; i++) {
            double x = data[i];
            double y = A * (prevY + x - prevX);
            prevX = x;
            prevY = y;
            long out = Math.round(y);
            if (out > Short.MAX_VALUE) {
                out = Short.MAX_VALUE;
            } else if (out < Short.MIN_VALUE) {
                out = Short.MIN_VALUE;
            }
            data[i] = (short) out;
        }
    }

    public static synchronized void HPFUninit() {
        prevX = 0;
        prevY = 0;
    }
}
