/*
 * Static helpers for the connection layer: they gzip text into a byte-per-char string, convert
 * ints to and from 4-byte big-endian arrays, and read settings from DumiParams by reflection. Each
 * reflective getter loads that class by name and calls a static no-argument method of the same
 * name, so it works only while that class is on the classpath. When the lookup or the call fails,
 * the getter returns a fixed default instead of throwing.
 */
package com.baidu.speech.dcs.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

public class Util {

    public static String compress(String str) {

        // Null and empty input come back unchanged; on any failure the uncompressed input is also
        // returned, so callers cannot tell the two results apart.
        if (null == str || str.length() <= 0) {
            return str;
        }

        ByteArrayOutputStream out = null ;
        try {
            out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes());
            // Closing the gzip stream writes the trailer; reading out before this would give an
            // incomplete stream.
            gzip.close();

            // ISO-8859-1 maps each byte to one char, so calling getBytes("ISO-8859-1") on the
            // result gives back the exact gzip bytes.
            return out.toString("ISO-8859-1");

        } catch (Exception e) {
            return str;
        }finally {
            if(out!=null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Big-endian: 0x01020304 gives {1, 2, 3, 4}, and -1 gives four 0xFF bytes.
     */
    public static byte[] intToByteArray(int a) {
        byte[] ret = new byte[4];
        ret[0] = (byte) ((a >> 24) & 0xFF);
        ret[1] = (byte) ((a >> 16) & 0xFF);
        ret[2] = (byte) ((a >> 8) & 0xFF);
        ret[3] = (byte) (a & 0xFF);
        return ret;
    }




    public static int byteArrayToInt(byte[] arr) {
        // Masking with 0xff stops negative bytes from sign-extending; only the first four bytes
        // are read, and a shorter array throws ArrayIndexOutOfBoundsException.
        return ((arr[3] & 0xff) | (arr[2] & 0xff) << 8 | (arr[1] & 0xff) << 16 | (arr[0] & 0xff) << 24);
    }







    /**
     * 读取LCPam
     */
    public static String getDcsLCPam() {
        String ret = "";
        try {
            Class<?> dumiParams = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = dumiParams.getMethod("getDcsLCPam");
            // invoke(null) works only for a static method; a missing class or method lands in the
            // catch and leaves the empty default.
            ret = (String) method.invoke(null);
            if(null == ret){
                ret = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 读取LCUrl
     */
    public static String getDcsLCUrl() {
        String ret = "";
        try {
            Class<?> dumiParams = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = dumiParams.getMethod("getDcsLCUrl");
            ret = (String) method.invoke(null);
            if(null == ret){
                ret = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 读取LCPort
     */
    public static int getDcsLCPort() {
        int ret = -1;
        try {
            Class<?> dumiParams = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = dumiParams.getMethod("getDcsLCPort");
            // A null result fails on unboxing with a NullPointerException, which is caught and
            // gives SERVER_PORT like any other failure.
            ret = (Integer) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            return LcConstant.SERVER_PORT;
        }
        return ret;
    }


    /**
     * 读取pid
     */
    public static int getDcsLCPid() {
        int ret = 0;
        try {
            Class<?> dumiParams = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = dumiParams.getMethod("getDcsLCPid");
            ret = (Integer) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            // Zero is the pid default on any failure, including a null result.
            return 0;
        }
        return ret;
    }

    /**
     * 读取LCUid
     */
    public static String getDcsLCUid() {
        String ret = "";
        try {
            Class<?> dumiParams = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = dumiParams.getMethod("getDcsLCUid");
            ret = (String) method.invoke(null);
            if(null == ret){
                ret = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * 读取LCSSlSocket
     */
    public static int isDcsLCSSlSocket() {
        int ret = 1;
        try {
            Class<?> dumiParams = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = dumiParams.getMethod("isDcsLCSSlSocket");
            ret = (Integer) method.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
            // Returns 1 on any failure, the same value as the initial default.
            return 1;
        }
        return ret;
    }

    /**
     * 获取LogId
     */
    public static String getLogId() {
        String ret = "";
        try {
            Class<?> dumiParams = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = dumiParams.getMethod("getLogId");
            ret = (String) method.invoke(null);
            if(null == ret){
                ret = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 获取cuid
     */
    public static String getCuid() {
        String ret = "";
        try {
            Class<?> dumiParams = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = dumiParams.getMethod("getCuid");
            ret = (String) method.invoke(null);
            if(null == ret){
                ret = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
