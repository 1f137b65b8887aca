package com.baidu.speech.audio;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

/**
 * Both array reads return the first 16-bit sample of each 4-byte interleaved frame.
 */
public final class MicrophoneLeft extends InputStream {

    private static final String TAG = "MicrophoneLeft";

    private static final Logger logger = Logger.getLogger(TAG);
	private final PrivateMicrophoneInputStream micIn;
	private final InputStream in;
    private final int sample;

    public MicrophoneLeft(int sample, long globalOffset) throws IOException {
        this(1, sample, globalOffset);
    }

    public MicrophoneLeft(AudioRecord record) throws IOException {
        // 16k
        this(1, 16000, null, record);
    }

    public MicrophoneLeft(int channel, int sample, long globalOffset) throws IOException {
        this(channel, sample, null, globalOffset);
    }

    public MicrophoneLeft(int sample, InputStream in, long globalOffset) throws IOException {
        this(1, sample, in, globalOffset);
    }

    public MicrophoneLeft(int channel, int sample, InputStream in, long globalOffset) throws IOException {
        this(channel, sample, in, null, globalOffset);
    }

    public MicrophoneLeft(int channel, int sample, InputStream in, AudioRecord record) throws IOException {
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
    public MicrophoneLeft(int channel, int sample,
                          InputStream in, AudioRecord record,
                          long offset) throws IOException {

        this.sample = sample;
		this.micIn = new PrivateMicrophoneInputStream(channel, 16000,
                in, record, 1, offset);
        // Only 16000 is accepted and any other rate throws, so sample is always 16000 afterwards.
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
        // Single-byte reads are not supported; callers must read into an array.
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    private byte[] tempBuffer = new byte[2048];

    @Override
    public int read(byte[] b, int bOfs, int bLen) throws IOException {
        //  tempBuffer.length = 2048
        // 左右都读出来: whole frames, only as many as fill bLen bytes of one channel
        int ch = in.read(tempBuffer, 0, Math.min(tempBuffer.length, bLen / 2 * 4));

        int index = 0;
        int outIndex = 0;

        // 从交错的数据中取出左声道的采样
        for (index=0, outIndex=index; index <= ch; index+=2, outIndex+=4) {
            if (outIndex < ch) {
                b[bOfs+index] = tempBuffer[outIndex];
                b[bOfs+index+1] = tempBuffer[outIndex+1];
            }
        }

        return  ch < 0 ? -1 : ch /2;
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
        // 32 bytes per millisecond, because sample is always 16000.
        return position() / (2*sample/1000);
    }

    public void mills(long millis) {
        // The inverse of mills(): 32 bytes per millisecond, so 100 ms seeks to byte 3200.
        position(millis * (2*sample/1000));
    }

    public long globalMills() {
        return micIn.globalPosition() / 32;
    }

	@Override
	public void close() throws IOException {
        super.close();
		in.close();
	}
}
