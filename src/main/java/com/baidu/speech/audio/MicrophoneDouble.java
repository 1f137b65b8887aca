/*
 * Passes the bytes of a PrivateMicrophoneInputStream through unchanged. Every constructor chains
 * down to the five-argument one. That one builds the wrapped stream at a fixed rate of 16000 and
 * rejects any other requested rate, so a built instance always has sample equal to 16000. The
 * millisecond helpers convert the wrapped stream's position by a factor of 32, and seeking goes
 * back through micIn.
 */
package com.baidu.speech.audio;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public final class MicrophoneDouble extends InputStream {

    private static final String TAG = "MicrophoneDouble";

    private static final Logger logger = Logger.getLogger(TAG);
    private final PrivateMicrophoneInputStream micIn;
    private final InputStream in;
    private final int sample;

    /**
     * Defaults the channel to 1; any sample other than 16000 ends in UnsupportedOperationException
     * from the full constructor.
     */
    public MicrophoneDouble(int sample) throws IOException {
        this(1, sample);
    }

    public MicrophoneDouble(AudioRecord record) throws IOException {
        // 16k
        this(1, 16000, null, record);
    }

    public MicrophoneDouble(int channel, int sample) throws IOException {
        this(channel, sample, null);
    }

    public MicrophoneDouble(int sample, InputStream in) throws IOException {
        this(1, sample, in);
    }

    public MicrophoneDouble(int channel, int sample, InputStream in) throws IOException {
        this(channel, sample, in, null);
    }

    public MicrophoneDouble(int channel, int sample, InputStream in, AudioRecord record) throws IOException {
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
    public MicrophoneDouble(int channel, int sample,
                            InputStream in, AudioRecord record,
                            long offset) throws IOException {

        this.sample = sample;
        // The wrapped stream is built at 16000 whatever rate was asked for, and the rate check
        // runs only after it exists.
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
        // Single-byte reads are refused, so callers must read into arrays.
        throw new UnsupportedOperationException();
    }

    @Override
    public int read(byte[] b) throws IOException {

        return in.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int bOfs, int bLen) throws IOException {
        return in.read(b, bOfs, bLen);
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
        // With sample 16000, 2*16000/1000 is 32, so a position of 3200 gives 100; integer division
        // drops any remainder below one unit.
        return position() / (2*sample/1000);
    }

    public void mills(long mills) {
        // Uses the same factor of 32, so mills(100) moves micIn to 3200.
        position(mills * (2*sample/1000));
    }

    public long globalMills() {
        // Divides by a fixed 32 rather than using the sample field, which matches the 16000 rate
        // the wrapped stream is always built with.
        return micIn.globalPosition() / 32;
    }

    @Override
    public void close() throws IOException {
        // InputStream.close does nothing, so closing the wrapped stream next is the step that
        // takes effect.
        super.close();
        in.close();
    }
}
