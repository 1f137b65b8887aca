/*
 * Creates the library folder on external storage and keeps copied files in sync by content.
 * CheckMD5AndCopyFile hashes the source with md5 and skips the copy when the destination already
 * matches. Otherwise it streams the bytes across and hashes the copy again to confirm it. Failures
 * come back as false with a log line rather than as exceptions.
 */
package com.baidu.speech.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The library's folder and model file copies.
 */
public class Util {

    private static final String TAG = "Util";

    /**
     * The library's folder under external storage.
     */
    private static final String SDK_DIR = "baidu/speech";

    public static void mkDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), SDK_DIR);
        // mkdirs also creates missing parents; an existing folder is left alone, and a failure is
        // only logged, not thrown.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "mkDir failed: " + dir.getPath());
        }
    }

    /**
     * Copies src to dst when dst is missing or its MD5 differs. True when dst then has the MD5 of
     * src; false when src is missing or the copy fails.
     */
    public static boolean CheckMD5AndCopyFile(String src, String dst) {
        File srcFile = new File(src);
        File dstFile = new File(dst);
        if (!srcFile.isFile()) {
            Log.w(TAG, "source missing: " + src);
            return false;
        }
        try {
            byte[] srcMd5 = md5(srcFile);
            // An identical destination returns true at once and is not rewritten.
            if (dstFile.isFile() && Arrays.equals(srcMd5, md5(dstFile))) {
                return true;
            }
            File parent = dstFile.getParentFile();
            if (parent != null && !parent.exists()) {
                // The result of mkdirs is not checked; a failure shows up as an IOException when
                // FileOutputStream opens dst below.
                parent.mkdirs();
            }
            InputStream in = new FileInputStream(srcFile);
            try {
                // FileOutputStream truncates an existing dst, so a copy that fails midway leaves a
                // partial file, and the method returns false.
                OutputStream out = new FileOutputStream(dstFile);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Hashing again catches a short or corrupt write that raised no exception.
            return Arrays.equals(srcMd5, md5(dstFile));
        } catch (IOException e) {
            Log.e(TAG, "copy failed: " + e.getMessage());
            return false;
        }
    }

    private static byte[] md5(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider becomes an IOException, so callers handle a single failure
            // type.
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return digest.digest();
    }
}
