/*
 * Exposes a PrivateMicrophoneInputStream built over a caller-supplied input stream at 16000,
 * passing array reads and close straight through to it.
 */
package com.baidu.speech.audio;

import java.io.IOException;
import java.io.InputStream;

public final class MicrophonePCM extends InputStream {
	private final PrivateMicrophoneInputStream micIn;
	private final InputStream in;
	private final int sample;

	public MicrophonePCM(InputStream in, long globalOffset) throws IOException {
		this(16000, in, globalOffset);
	}
	
	public MicrophonePCM(int sample, InputStream in, long globalOffset) throws IOException {
		this.sample = sample;
		// Passes channel 0, no recorder and 1 as the fifth argument; the rate check runs only
		// after this stream exists.
		micIn = new PrivateMicrophoneInputStream(0, 16000, in, null, 1, globalOffset);
		if (16000 == sample) {
			this.in = micIn;
		}
		else {
			// The stream opened above is closed, so a refused rate holds no recorder.
			micIn.close();
			throw new UnsupportedOperationException("bad sample, " + sample);
		}
	}

	@Override
	public int read() throws IOException {
		// Single-byte reads are refused, so callers must read into arrays instead.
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
	
	@Override
	public void close() throws IOException {
        super.close();
		in.close();
	}
}
