/*
 * Stand-in for the echo canceller library (native code that can't be had here, and that no
 * served package offers): it takes the far end's audio and hands the microphone's signal on
 * unchanged.
 */
package com.ihome.ihomecare.echoutil;

public class EchoTool {
    private static boolean started = false;

    public static synchronized void state(int on) {
    }

    public static synchronized void begin(int sampleRate, int channels) {
        started = true;
    }

    public static synchronized void end() {
        started = false;
    }

    /**
     * Gives len bytes of the microphone's signal into out, or -1 before begin.
     */
    public static synchronized int work(byte[] in, byte[] out, int len) {
        if (!started)
            return -1;
        System.arraycopy(in, 0, out, 0, len);
        return len;
    }

    /**
     * Takes len bytes of the far end's audio, which a real canceller would subtract.
     */
    public static synchronized void addqueue(byte[] pcm, int len) {
    }
}
