package com.baidu.duer.dcs.util.util;

import java.io.File;

public class FileUtil {
    /**
     * The folder for saved recordings, under the app's files.
     */
    public static String getPcmDir() {
        File dir = new File(SystemServiceManager.getAppContext().getFilesDir(), "pcm");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
