/*
 * Base for listeners that receive speech events and pipe their byte chunks into a response parser.
 * Events arrive through onEvent, are ignored once the client is released, and go to the subclass's
 * handleEvent. handleEvent queues data in the current StreamState and calls startWriteTask. The
 * write task starts at most once per state and drains the chunk queue into a SafeBuffer. It
 * creates the buffer and the read task on the first chunk, and the read task hands the buffer's
 * input stream to parseStream. Callbacks that touch the client are posted to a main-looper
 * handler.
 */
package com.baidu.duer.dcs.link.acl.listener;

import android.os.Handler;
import android.os.Looper;

import com.baidu.duer.dcs.api.IResponseListener;
import com.baidu.duer.dcs.link.acl.ACLDcsClient;
import com.baidu.duer.dcs.util.DcsErrorCode;
import com.baidu.duer.dcs.util.message.DcsRequestBody;
import com.baidu.duer.dcs.util.util.IOUtil;
import com.baidu.duer.dcs.util.util.LogUtil;
import com.baidu.duer.dcs.util.util.SafeBuffer;
import com.baidu.speech.EventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * event数据写入缓冲区并解析响应的基类
 */
public abstract class BaseStreamListener implements EventListener {
    protected static final String TAG = "BaseEventListener";
    protected DcsRequestBody requestBody;
    protected IResponseListener responseListener;
    protected FutureTask writeTask;
    protected FutureTask readTask;
    /**
     * Bound to the main looper, so every posted runnable runs on the UI thread in posting order;
     * resetRequest empties its queue.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected ACLDcsClient aclClient;
    /**
     * Volatile because subclasses set it on the event thread while finishListening reads it on the
     * main thread.
     */
    protected volatile boolean hasAcceptedData;
    /**
     * Replaced, not cleared, for each new request; each task captures the instance current when it
     * started.
     */
    protected StreamState streamState;

    public BaseStreamListener(DcsRequestBody requestBody, IResponseListener responseListener, ACLDcsClient aclClient) {
        this.requestBody = requestBody;
        this.responseListener = responseListener;
        this.aclClient = aclClient;
        this.streamState = new StreamState();
    }

    @Override
    public void onEvent(String api, String params, byte[] data, int startIndex, int length) {
        // startIndex and length are not passed on: handleEvent gets the whole array, and nothing
        // reaches it once release is seen here.
        if (aclClient.isReleased()) {
            return;
        }
        handleEvent(api, params, data);
    }

    public abstract void handleEvent(String api, String params, byte[] data);

    public abstract void parseStream(InputStream responseStream);

    public abstract void onError(DcsErrorCode error);

    protected void resetRequest(DcsRequestBody requestBody, IResponseListener responseListener) {
        this.requestBody = requestBody;
        this.responseListener = responseListener;
        // Pending callbacks are removed first. They read requestBody and responseListener when
        // they run, so left queued they would act on the new request.
        handler.removeCallbacksAndMessages(null);
        // A fresh state, so a task of the previous request keeps its own chunks and buffer. Both
        // tasks are then interrupted.
        streamState = new StreamState();
        if (writeTask != null) {
            writeTask.cancel(true);
        }
        if (readTask != null) {
            readTask.cancel(true);
        }
    }

    /**
     * Sizes the buffer from the first chunk: 8 KiB, or twice the chunk when it is larger. A
     * 3000-byte chunk gives 8192; a 10000-byte chunk gives 20000.
     */
    private int bufferSize(byte[] data) {
        int defaultSize = 8 * 1024;
        return data.length > defaultSize ? data.length * 2 : defaultSize;
    }

    /**
     * writable is a once-only latch: the first call flips it and submits the task, and later calls
     * rely on their chunk already being queued. The task keeps its own references to the state and
     * queue, so a later resetRequest cannot redirect it.
     */
    public void startWriteTask() {
        if (streamState.writable) {
            streamState.writable = false;
            final StreamState state = streamState;
            final LinkedBlockingDeque<byte[]> chunks = streamState.chunks;
            writeTask = (FutureTask) aclClient.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // Runs while the stream is unfinished or chunks remain, so chunks queued
                        // before finished was set are still written; an interrupt ends it.
                        if ((!state.finished || chunks.size() > 0) && !Thread.currentThread().isInterrupted()) {
                            try {
                                // The 100 ms timeout lets the loop recheck finished, release and
                                // interrupt while no data arrives.
                                byte[] nextData = chunks.pollFirst(100, TimeUnit.MILLISECONDS);
                                if (aclClient.isReleased()) {
                                    if (state.buffer != null) {
                                        IOUtil.closeQuietly(state.buffer.inputStream());
                                    }
                                    LogUtil.wc(TAG, "writeExecutor is isRelease!");
                                    break;
                                }
                                if (nextData == null) {
                                    continue;
                                }
                                // The buffer and reader are created on the first chunk, so a
                                // request that never gets data never starts a read task.
                                if (state.buffer == null) {
                                    state.buffer = new SafeBuffer(bufferSize(nextData));
                                    startReadTask();
                                }
                                if (!aclClient.isReleased()) {
                                    state.buffer.outputStream().write(nextData);
                                    state.buffer.outputStream().flush();
                                } else {
                                    IOUtil.closeQuietly(state.buffer.inputStream());
                                    break;
                                }
                            } catch (InterruptedException ie) {
                                // Restores the interrupt flag and closes the output so the reader
                                // reaches end of stream; continue then exits through the loop
                                // condition.
                                Thread.currentThread().interrupt();
                                LogUtil.dc(TAG, "InterruptedException，" + ie);
                                closeOutput(state.buffer);
                                continue;
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                LogUtil.wc(TAG, "ioException，" + ex);
                                closeOutput(state.buffer);
                                // A write failure closes the output and reports 10000/10004, which
                                // the ASR listeners answer by cancelling the voice request.
                                DcsErrorCode error = new DcsErrorCode(10000, 10004, ex.getMessage());
                                onError(error);
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // Closing the output marks end of data for parseStream. The input is closed
                    // too only when the task was interrupted, as by cancelTasks or resetRequest.
                    closeOutput(state.buffer);
                    if (Thread.currentThread().isInterrupted()) {
                        closeInput(state.buffer);
                    }
                }
            });

        }
    }

    /**
     * Reads the state's buffer as it is now; the write task calls this right after creating it.
     * The input is closed whether parsing returns or throws, and exceptions are only printed.
     */
    public void startReadTask() {
        final SafeBuffer buffer = streamState.buffer;
        readTask = (FutureTask) aclClient.getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (buffer != null) {
                        parseStream(buffer.inputStream());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeInput(buffer);
                }
            }
        });

    }

    /**
     * Interrupts both tasks; cancel has no effect on a task that has already completed.
     */
    public void cancelTasks() {
        if (writeTask != null) {
            writeTask.cancel(true);
        }
        if (readTask != null) {
            readTask.cancel(true);
        }
    }

    private void closeInput(SafeBuffer buffer) {
        if (buffer != null) {
            buffer.closeInputStream();
        }
    }

    private void closeOutput(SafeBuffer buffer) {
        if (buffer != null) {
            buffer.closeOutputStream();
        }
    }

    /**
     * Per-request state shared by the event thread, the tasks and the main thread. finished lets
     * the writer stop once the queue is empty. writable latches the single task start. cancelled
     * and errorReported gate the final callbacks at exit, and finishParams holds the finish
     * event's JSON.
     */
    public static class StreamState {
        volatile boolean finished = false;
        volatile boolean writable;
        final LinkedBlockingDeque<byte[]> chunks;
        SafeBuffer buffer;
        volatile boolean cancelled;
        public volatile boolean errorReported;
        public String finishParams;

        public StreamState() {
            this.writable = true;
            chunks = new LinkedBlockingDeque<byte[]>();
        }

        /**
         * Restores every field except finishParams to its constructor value.
         */
        public void reset() {
            this.finished = false;
            this.writable = true;
            this.chunks.clear();
            this.buffer = null;
            this.cancelled = false;
            this.errorReported = false;
        }
    }
}
