/*
 * Stand-in for the native Unix-domain-socket library (its obfuscated names kept): only the input
 * stream that com.etsy.net.a hands out. It reads from the connection that com.etsy.net.a accepts
 * with the JDK's Unix-domain sockets.
 */
package com.etsy.net;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class UnixDomainSocket {

    /**
     * The socket's input stream. The first read waits for the device side to connect.
     */
    public static class a extends InputStream {
        private final com.etsy.net.a socket;

        a(com.etsy.net.a socket) {
            this.socket = socket;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n <= 0 ? -1 : one[0] & 0xFF;
        }

        /**
         * Returns -1 at the end of the stream or once the socket is closed.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            SocketChannel channel = socket.connection();
            if (channel == null) {
                return -1;
            }
            try {
                return channel.read(ByteBuffer.wrap(b, off, len));
            } catch (IOException e) {
                if (socket.isClosed()) {
                    return -1;
                }
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            socket.c();
        }
    }
}
