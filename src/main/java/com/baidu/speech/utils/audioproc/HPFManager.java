/*
 * Wraps a native high-pass filter in a lazily created singleton. init and free bracket the native
 * state behind a guard flag. process decodes little-endian 16-bit PCM bytes into shorts, passes
 * them to the native filter, then re-encodes that same array. Both conversion buffers are fields
 * reused across calls.
 */
package com.baidu.speech.utils.audioproc;

import com.baidu.speech.easr.HPFProcessJni;
import com.baidu.speech.utils.LogUtil;

//单例
public final class HPFManager
{
    private static final String TAG = HPFManager.class.getSimpleName();
    
    private boolean hasInit = false;
    
    /**
     * Read back by getEnableHpf only; init, reset and process do not consult it.
     */
    private boolean enableHpf = false;
    
    /**
     * Reallocated only when the sample count changes, so a byte array returned by process is
     * overwritten by the next call of the same length.
     */
    private byte[] byteArray = null;
    
    private short[] shortArray = null;

    private static volatile  HPFManager mInstance;
    
    private HPFManager(){}
    
    public static HPFManager getInstance()
    {
        if (null == mInstance)
        {
            synchronized (HPFManager.class)
            {
                if (null == mInstance)
                {
                    mInstance = new HPFManager();  
                }
            }
        }
        return mInstance;
    }
    
    /**
     * 是否开启高通滤波
     * <p/>
     * 默认值：不开启
     *
     * @param enable boolean 开启为true，不开启为false
     */
    public void setEnableHpf(boolean enable)
    {
        enableHpf = enable;
    }
    
    public boolean getEnableHpf()
    {
        return enableHpf;
    }
    
    /**
     * 初始化HPF
     */
    public void init()
    {
        // 保证只初始化一次
        LogUtil.i(TAG, "[init]hasInit = " + hasInit);
        // Repeated init calls without free return here, so the native init runs once per init/free
        // pair.
        if (hasInit)
        {
            return;
        }

        HPFProcessJni.HPFInit();
    
        hasInit = true;
    }
    
    /**
     * HPF复位
     */
    public void reset()
    {
        HPFProcessJni.HPFReset();
    }
    
    /**
     * 调用JNI传入PCM数据，进行高通滤波
     *
     * @param oriPcmBuffer byte[] 待处理的音频数据
     * @return byte[] 滤波后的音频数据
     */
    public byte[] process(byte[] oriPcmBuffer)
    {
        short[] sPcmBuffer = byteArrayToShortArraySmallEnd(oriPcmBuffer);
        // The output is encoded from sPcmBuffer itself, so the filtered samples must be written
        // back into that array.
        HPFProcessJni.HPFProcess(sPcmBuffer, sPcmBuffer.length);
        return shortArrayToByteArraySmallEnd(sPcmBuffer);
    }
    
    /**
     * 释放HPF
     */
    public void free()
    {
        LogUtil.i(TAG, "[free]hasInit = " + hasInit);
        if (!hasInit)
        {
            return;
        }
        HPFProcessJni.HPFUninit();
    
        hasInit = false;
    }
    
    /**
     * short数组转byte数组（小端）
     *
     * @param shortArray short[]
     * @return byte[]
     */
    private byte[] shortArrayToByteArraySmallEnd(short[] shortArray)
    {
        int len = shortArray.length;
        if (byteArray == null || byteArray.length != len * 2)
        {
            byteArray = new byte[len * 2];
        }
        short mask = 0x00FF;
        for (int i = 0; i < len; i++)
        {
            short high = (short) (shortArray[i] & 0xFF00);
            short low = (short) (shortArray[i] & 0x00FF);
            // Low byte first: the sample 0x1234 is written as 0x34, then 0x12.
            byteArray[2 * i] = (byte) (low & mask);
            byteArray[2 * i + 1] = (byte) ((high & 0xFF00) >> 8 & mask);
        }
        return byteArray;
    }
    
    /**
     * byte数组转short数组（小端）
     *
     * @param byteArray byte[]
     * @return short[]
     */
    private short[] byteArrayToShortArraySmallEnd(byte[] byteArray)
    {
        // An odd trailing byte is dropped, so 5 bytes give 2 samples; a null buffer throws
        // NullPointerException here.
        int len = byteArray.length / 2;
        if (shortArray == null || shortArray.length != len)
        {
            shortArray = new short[len];
        }
        short mask = 0X00FF;
        for (int i = 0; i < len; i++)
        {
            // Masking stops sign extension, so byte 0xFF reads as 255. Bytes 0x34, 0x12 give
            // 0x1234, and bytes 0xFF, 0xFF give 0xFFFF, which the cast turns into -1.
            short low = (short) (byteArray[2 * i] & mask);
            short high = (short) (byteArray[2 * i + 1] & mask);
            shortArray[i] = (short) ((high << 8) | low);
        }
        return shortArray;
    }
}
