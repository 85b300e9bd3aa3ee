/*
 * Stand-in for the encoder library's IMA ADPCM encoder (native code that can't be had here):
 * plain Java IMA ADPCM, 16-bit little-endian PCM in, two 4-bit codes a byte out, low nibble first.
 * Its step function is shared by the decoders of com.syrevio.util.
 */
package com.encoder.util;

public class EncADPCM {

    private static final int[] STEPS = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
            73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
            449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
            9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
            32767};
    private static final int[] INDEX_ADJUST = {-1, -1, -1, -1, 2, 4, 6, 8};

    /** The encoder's prediction and step index. */
    private static final int[] state = new int[2];

    public static synchronized void ResetEncoder() {
        state[0] = 0;
        state[1] = 0;
    }

    /**
     * Encodes len bytes of PCM into len / 4 bytes of out and returns that length.
     */
    public static synchronized int Encode(byte[] pcm, int len, byte[] out) {
        return encode(state, pcm, len, out);
    }

    public static int encode(int[] state, byte[] pcm, int len, byte[] out) {
        int samples = len / 2;
        for (int i = 0; i < samples; i++) {
            int sample = (short) ((pcm[2 * i] & 0xFF) | pcm[2 * i + 1] << 8);
            int step = STEPS[state[1]];
            int diff = sample - state[0];
            int code = 0;
            if (diff < 0) {
                code = 8;
                diff = -diff;
            }
            if (diff >= step) { code |= 4; diff -= step; }
            if (diff >= step / 2) { code |= 2; diff -= step / 2; }
            if (diff >= step / 4) { code |= 1; }
            decodeStep(state, code);
            if (i % 2 == 0)
                out[i / 2] = (byte) code;
            else
                out[i / 2] |= (byte) (code << 4);
        }
        return samples / 2;
    }

    /**
     * Applies one 4-bit code to the prediction and step index and returns the new sample.
     */
    public static int decodeStep(int[] state, int code) {
        int step = STEPS[state[1]];
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        int predicted = state[0] + ((code & 8) != 0 ? -diff : diff);
        state[0] = Math.max(-32768, Math.min(32767, predicted));
        state[1] = Math.max(0, Math.min(STEPS.length - 1, state[1] + INDEX_ADJUST[code & 7]));
        return state[0];
    }
}
