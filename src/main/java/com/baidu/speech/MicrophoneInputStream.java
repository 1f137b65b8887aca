package com.baidu.speech;

import com.baidu.speech.audio.MicrophoneDouble;
import com.baidu.speech.audio.MicrophoneLeft;
import com.baidu.speech.audio.MicrophonePCM;
import com.baidu.speech.audio.MicrophoneRight;
import com.baidu.speech.utils.CommonParam;

import java.io.IOException;
import java.io.InputStream;

/**
 * 16 kHz PCM from the microphone. "micLeft" and "micRight" give one channel of a stereo
 * recording, "micDouble" the interleaved stereo data, anything else a mono recording.
 */
public class MicrophoneInputStream extends InputStream {

    private final InputStream reader;

    public MicrophoneInputStream(String audioSource) throws IOException {
        if ("micLeft".equals(audioSource)) {
            reader = new MicrophoneLeft(16000, CommonParam.Audio_MILS);
        } else if ("micRight".equals(audioSource)) {
            reader = new MicrophoneRight(16000);
        } else if ("micDouble".equals(audioSource)) {
            reader = new MicrophoneDouble(16000);
        } else {
            // no stream given, so it records mono itself
            reader = new MicrophonePCM(16000, null, CommonParam.Audio_MILS);
        }
    }

    @Override
    public int read() throws IOException {
        return reader.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return reader.read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
