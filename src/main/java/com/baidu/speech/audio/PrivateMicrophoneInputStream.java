package com.baidu.speech.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InputStream;

/**
 * 16-bit PCM from a source stream, a given AudioRecord, or an AudioRecord opened here (channel 0
 * mono, 1 stereo). Every captured byte is also kept in a history ring of the last
 * HISTORY_SECONDS seconds, so the read position can be moved back into what is still held and
 * those bytes are delivered again; a position ahead of the capture skips the bytes in between.
 */
final class PrivateMicrophoneInputStream extends InputStream {

    private static final int HISTORY_SECONDS = 10;

    private final InputStream in;
    private final AudioRecord record;
    private final boolean ownRecord;
    private final long offset;

    private final byte[] history;
    // bytes captured from the source so far
    private long captured = 0;
    // capture index of the next byte to deliver
    private long readPos = 0;
    private boolean closed = false;

    /**
     * @param channel    0 mono, 1 stereo
     * @param sampleRate 采样率
     * @param in         输入流, read when given
     * @param record     录音对象, read when no stream is given
     * @param mode       kept as given
     * @param offset     录音偏移, added to globalPosition()
     */
    PrivateMicrophoneInputStream(int channel, int sampleRate, InputStream in,
                                 AudioRecord record, int mode, long offset) throws IOException {
        this.in = in;
        this.offset = offset;
        int channels = (channel == 1) ? 2 : 1;
        this.history = new byte[sampleRate * 2 * channels * HISTORY_SECONDS];
        if (in != null || record != null) {
            this.record = record;
            this.ownRecord = false;
        } else {
            int channelConfig = (channel == 1) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // at least 100 ms of audio
            bufferSize = Math.max(bufferSize, sampleRate * 2 * channels / 10);
            AudioRecord own = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (own.getState() != AudioRecord.STATE_INITIALIZED) {
                own.release();
                throw new IOException("AudioRecord init failed");
            }
            own.startRecording();
            this.record = own;
            this.ownRecord = true;
        }
    }

    @Override
    public int read() throws IOException {
        // Single-byte reads are not supported; callers must read into an array.
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (closed) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        // re-deliver from the history
        if (readPos < captured) {
            int n = (int) Math.min(len, captured - readPos);
            copyFromHistory(readPos, b, off, n);
            readPos += n;
            return n;
        }
        // skip ahead to the read position
        while (captured < readPos) {
            int want = (int) Math.min(len, readPos - captured);
            int n = readSource(b, off, want);
            if (n < 0) {
                return -1;
            }
            addToHistory(b, off, n);
        }
        int n = readSource(b, off, len);
        if (n < 0) {
            return -1;
        }
        addToHistory(b, off, n);
        readPos += n;
        return n;
    }

    private int readSource(byte[] b, int off, int len) throws IOException {
        if (in != null) {
            return in.read(b, off, len);
        }
        int n = record.read(b, off, len);
        if (n < 0) {
            throw new IOException("AudioRecord read error " + n);
        }
        return n;
    }

    private void addToHistory(byte[] b, int off, int n) {
        int cap = history.length;
        for (int i = 0; i < n; ) {
            int pos = (int) ((captured + i) % cap);
            int count = Math.min(n - i, cap - pos);
            System.arraycopy(b, off + i, history, pos, count);
            i += count;
        }
        captured += n;
    }

    private void copyFromHistory(long from, byte[] b, int off, int n) {
        int cap = history.length;
        for (int i = 0; i < n; ) {
            int pos = (int) ((from + i) % cap);
            int count = Math.min(n - i, cap - pos);
            System.arraycopy(history, pos, b, off + i, count);
            i += count;
        }
    }

    /**
     * The read position: the number of bytes delivered, unless the position was moved.
     */
    synchronized long position() {
        return readPos;
    }

    /**
     * The offset plus the bytes captured from the source.
     */
    synchronized long globalPosition() {
        return offset + captured;
    }

    /**
     * Moves the read position. A position before the oldest byte still held goes to that byte;
     * a position beyond the capture makes the next read skip up to it.
     */
    synchronized void position(long pos, int unused) {
        long oldest = Math.max(0, captured - history.length);
        readPos = Math.max(pos, oldest);
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (ownRecord) {
            record.stop();
            record.release();
        }
        if (in != null) {
            in.close();
        }
    }
}
