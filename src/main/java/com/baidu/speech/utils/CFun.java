package com.baidu.speech.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Conversions between ints and the bytes sent over the client socket.
 */
public class CFun {

    public static byte[] intToByteArray(int value, ByteOrder order) {
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }

    /**
     * Every 4 bytes an int, little-endian; trailing bytes short of 4 are left out.
     */
    public static int[] byteToIntArray(byte[] bytes) {
        int[] result = new int[bytes.length / 4];
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < result.length; i++) {
            result[i] = buffer.getInt(i * 4);
        }
        return result;
    }
}
