/*
 * Pulls whole interleaved 4-byte frames from a PrivateMicrophoneInputStream into a scratch buffer
 * on each array read. It copies bytes 2 and 3 of each frame into the caller's array and reports
 * half the bytes read. Constructors chain down to one that accepts only 16000, and the millisecond
 * helpers scale the wrapped stream's position by 32.
 */
package com.baidu.speech.audio;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Both array reads return the second 16-bit sample of each 4-byte interleaved frame.
 */
public final class MicrophoneRight extends InputStream {

    private static final String TAG = "MicrophoneRight";

    private static final Logger logger = Logger.getLogger(TAG);
    private final PrivateMicrophoneInputStream micIn;
    private final InputStream in;
    private final int sample;

    /**
     * Defaults the channel to 1; only a sample of 16000 gets past the full constructor.
     */
    public MicrophoneRight(int sample) throws IOException {
        this(1, sample);
    }

    public MicrophoneRight(AudioRecord record) throws IOException {
        // 16k
        this(1, 16000, null, record);
    }

    public MicrophoneRight(int channel, int sample) throws IOException {
        this(channel, sample, null);
    }

    public MicrophoneRight(int sample, InputStream in) throws IOException {
        this(1, sample, in);
    }

    public MicrophoneRight(int channel, int sample, InputStream in) throws IOException {
        this(channel, sample, in, null);
    }

    public MicrophoneRight(int channel, int sample, InputStream in, AudioRecord record) throws IOException {
        this(channel, sample, in, record,0L);
    }
    /**
     * 构造函数
     *
     * @param channel 声道
     * @param sample 采样率
     * @param in 输入流
     * @param record 录音对象
     * @param offset 录音偏移
     * @throws IOException 异常处理
     */
    public MicrophoneRight(int channel, int sample,
                           InputStream in, AudioRecord record,
                           long offset) throws IOException {

        this.sample = sample;
        // Built at 16000, with 0 as the fifth argument, regardless of the requested rate.
        this.micIn = new PrivateMicrophoneInputStream(channel, 16000,
                in, record, 0, offset);
        if (16000 == sample) {
            this.in = micIn;
        } else {
            // The stream opened above is closed, so a refused rate holds no recorder.
            micIn.close();
            // 只支持 16k 采样率
            throw new UnsupportedOperationException("bad sample, " + sample);
        }
    }

    @Override
    public int read() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    /**
     * Reused on every read, it caps one call at 2048 source bytes, which is 512 frames or 1024
     * output bytes.
     */
    private byte[] tempBuffer = new byte[2048];
    @Override
    public int read(byte[] b, int bOfs, int bLen) throws IOException {
        //  tempBuffer.length = 2048
        // 左右都读出来: whole frames, only as many as fill bLen bytes of one channel
        int ch = in.read(tempBuffer, 0, Math.min(tempBuffer.length, bLen / 2 * 4));

        int index = 0;
        int outIndex = 2;
        // 从交错的数据中取出右声道的采样
        for (index=0, outIndex = index+2; index <= ch; index+=2,outIndex+=4) {
            // outIndex tracks 2*index+2, the first byte of the frame's second sample: index 0
            // copies bytes 2 and 3, and index 2 copies bytes 6 and 7. With bLen 1000, 2000 bytes
            // are requested, and if all arrive, 1000 bytes land in b.
            if (outIndex <= ch) {
                b[bOfs+index] = tempBuffer[outIndex];
                b[bOfs+index+1] = tempBuffer[outIndex+1];
            }
        }

        // A negative ch means end of stream, and then the loop never runs and -1 is returned;
        // otherwise half the frame bytes read is reported.
        return  ch < 0 ? -1 : ch/2;
    }

    private long position() {
        long r = micIn.position();
        if (8000 == sample) {
            r /= 2;
        }
        return r;
    }

    private long globalPosition() {
        return micIn.globalPosition() / (16000/sample);
    }

    public void position(long pos) {
        micIn.position(pos, 0);
    }

    public long mills() {
        // 2*16000/1000 is 32, so a position of 3200 reads as 100.
        return position() / (2*sample/1000);
    }

    public void mills(long mills) {
        position(mills * (2*sample/1000));
    }

    public long globalMills() {
        return micIn.globalPosition() / 32;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // super.close is a no-op, so closing the wrapped stream is the step that takes effect.
        in.close();
    }
}
