/*
 * Stand-in for the native Unix-domain-socket library (its obfuscated names kept): listens at a
 * socket file with the JDK's Unix-domain sockets and serves one connection from the device side,
 * shared by the input stream a() and the output stream b().
 */
package com.etsy.net;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

public class a {
    private final String file;
    private final ServerSocketChannel server;
    private final Object acceptLock = new Object();
    private volatile SocketChannel channel;
    private volatile boolean closed = false;
    private final UnixDomainSocket.a input;
    private final OutputStream output;

    /**
     * Makes dir, removes a stale socket file and listens at file. type is not used.
     */
    public a(String dir, String file, int type) throws IOException {
        // ".." parts are resolved as mkdirs resolves them, so the socket lies where dir was made.
        this.file = Paths.get(file).normalize().toString();
        new File(dir).mkdirs();
        Files.deleteIfExists(Paths.get(this.file));
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            server.bind(UnixDomainSocketAddress.of(this.file));
        } catch (IOException e) {
            server.close();
            throw e;
        }
        input = new UnixDomainSocket.a(this);
        output = new SocketOutputStream(this);
    }

    /**
     * The input stream; its first read waits for the device side to connect.
     */
    public UnixDomainSocket.a a() {
        return input;
    }

    /**
     * The output stream; its first write waits for the device side to connect.
     */
    public OutputStream b() {
        return output;
    }

    /**
     * Closes the connection and the listening channel; blocked reads and writes end.
     */
    public void c() {
        closed = true;
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (acceptLock) {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the socket file.
     */
    public void d() {
        new File(file).delete();
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * The one connection, accepted by whichever stream needs it first; null once closed before a
     * peer connected.
     */
    SocketChannel connection() throws IOException {
        synchronized (acceptLock) {
            if (channel == null) {
                if (closed) {
                    return null;
                }
                try {
                    channel = server.accept();
                } catch (IOException e) {
                    if (closed) {
                        return null;
                    }
                    throw e;
                }
            }
            return channel;
        }
    }

    private static class SocketOutputStream extends OutputStream {
        private final a socket;

        SocketOutputStream(a socket) {
            this.socket = socket;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            SocketChannel channel = socket.connection();
            if (channel == null) {
                throw new IOException("socket closed");
            }
            ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
            while (buffer.hasRemaining()) {
                channel.write(buffer);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            socket.c();
        }
    }
}
