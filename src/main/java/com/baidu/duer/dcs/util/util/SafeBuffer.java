/*
 * A ring buffer guarded by the object's monitor: readPos marks the oldest unread byte and count
 * the number held, so the write position is derived as (readPos + count) mod size. Both stream
 * adapters call the synchronized read and write, and every change of state calls notifyAll to wake
 * the thread waiting on the other side.
 */
package com.baidu.duer.dcs.util.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A bounded byte pipe between one writing thread and one reading thread. Writes wait while it is
 * full and reads wait while it is empty. After closeOutputStream the reader drains what is left
 * and then sees end of stream; after closeInputStream the writer fails with an IOException.
 */
public class SafeBuffer {
    private final byte[] data;
    private int readPos;
    /**
     * Invariant: 0 <= count <= data.length; a count equal to the length means full.
     */
    private int count;
    private boolean outputClosed;
    private boolean inputClosed;

    private final InputStream inputStream = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 is not taken
            // for end of stream.
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return SafeBuffer.this.read(b, off, len);
        }

        @Override
        public void close() {
            closeInputStream();
        }
    };

    private final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            SafeBuffer.this.write(b, off, len);
        }

        @Override
        public void close() {
            closeOutputStream();
        }
    };

    /**
     * The size should be positive: with zero, count always equals the length, so write waits until
     * either side closes and then throws.
     */
    public SafeBuffer(int size) {
        data = new byte[size];
    }

    public InputStream inputStream() {
        return inputStream;
    }

    public OutputStream outputStream() {
        return outputStream;
    }

    public synchronized void closeOutputStream() {
        outputClosed = true;
        notifyAll();
    }

    public synchronized void closeInputStream() {
        inputClosed = true;
        notifyAll();
    }

    private synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (count == 0) {
            // Buffered data is still returned after either close; only an empty buffer reports end
            // of stream.
            if (outputClosed || inputClosed) {
                return -1;
            }
            waitQuietly();
        }
        int n = Math.min(len, count);
        for (int i = 0; i < n; i++) {
            b[off + i] = data[(readPos + i) % data.length];
        }
        // Example: size 8, readPos 6, count 5 and len 4 copy indices 6, 7, 0, 1, then readPos
        // becomes 2 and count 1.
        readPos = (readPos + n) % data.length;
        count -= n;
        notifyAll();
        return n;
    }

    private synchronized void write(byte[] b, int off, int len) throws IOException {
        // The close checks run on each round, so a close during a partial write ends it with an
        // IOException while part of the data is already buffered.
        while (len > 0) {
            if (inputClosed) {
                throw new IOException("SafeBuffer reader closed");
            }
            if (outputClosed) {
                throw new IOException("SafeBuffer writer closed");
            }
            if (count == data.length) {
                waitQuietly();
                continue;
            }
            // Copies no more than the free space, so a large write is split into rounds that wait
            // for the reader. Example: size 8, readPos 2 and count 3 give writePos 5 and room for
            // 5 bytes, stored at 5, 6, 7, 0, 1.
            int n = Math.min(len, data.length - count);
            int writePos = (readPos + count) % data.length;
            for (int i = 0; i < n; i++) {
                data[(writePos + i) % data.length] = b[off + i];
            }
            count += n;
            off += n;
            len -= n;
            notifyAll();
        }
    }

    private void waitQuietly() throws InterruptedIOException {
        try {
            wait();
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, since catching the exception cleared it, so callers
            // further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("SafeBuffer interrupted");
        }
    }
}
